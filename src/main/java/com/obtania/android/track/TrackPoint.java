/*
 * Holds one recorded position of a track: accuracy, altitude, bearing, coordinates and a
 * progressive counter, mapped by Gson from the annotated JSON keys. It can be passed as a
 * Parcelable between Android components and can also be written with Java serialization.
 */
package com.obtania.android.track;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TrackPoint implements Parcelable, Serializable {
	/**
	 * Pinned explicitly so that serialized points stay readable after compatible class changes;
	 * otherwise the value would be computed from the class shape.
	 */
	public static final long serialVersionUID = 1L;

	public TrackPoint() {
	}

	@SerializedName("Accuracy")
	public int accuracy;
	@SerializedName("Altitude")
	public int altitude;
	@SerializedName("Bearing")
	public int bearing;
	@SerializedName("Latitude")
	public float latitude;
	@SerializedName("Longitude")
	public float longitude;
	@SerializedName("Progressive")
	public int progressive;


	public int getAccuracy() {
		return accuracy;
	}

	public int getAltitude() {
		return altitude;
	}

	public int getBearing() {
		return bearing;
	}

	public float getLatitude() {
		return latitude;
	}

	public float getLongitude() {
		return longitude;
	}

	public int getProgressive() {
		return progressive;
	}

	public void setProgressive(int progressiveness) {
		progressive = progressiveness;
	}

	public void setAccuracy(int accuracy) {
		this.accuracy = accuracy;
	}

	public void setAltitude(int altitude) {
		this.altitude = altitude;
	}

	public void setBearing(int bearing) {
		this.bearing = bearing;
	}

	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<TrackPoint> CREATOR = new Parcelable.Creator<TrackPoint>() {
		public TrackPoint createFromParcel(Parcel in) {
			return new TrackPoint(in);
		}

		public TrackPoint[] newArray(int size) {
			return new TrackPoint[size];
		}
	};

	/**
	 * Writes in the same order that TrackPoint(Parcel) reads. Neighbouring fields share a type, so
	 * reordering the three ints or the two floats would swap values without an error.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {

		out.writeInt(accuracy);
		out.writeInt(altitude);
		out.writeInt(bearing);
		out.writeFloat(latitude);
		out.writeFloat(longitude);
		out.writeInt(progressive);

	}

	private TrackPoint(Parcel in) {

		accuracy = in.readInt();
		altitude = in.readInt();
		bearing = in.readInt();
		latitude = in.readFloat();
		longitude = in.readFloat();
		progressive = in.readInt();

	}

}
