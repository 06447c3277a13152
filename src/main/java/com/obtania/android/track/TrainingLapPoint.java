/*
 * Holds one GPS sample recorded during a lap: accuracy, altitude, bearing, position, speed, time
 * and a sequence number. Gson maps the fields to JSON keys, and the class is both Parcelable, for
 * passing between Android components inside a TrainingLap parcel, and Serializable. writeToParcel
 * and the private Parcel constructor handle the same eight values in the same order, and that
 * order has to stay in step.
 */
package com.obtania.android.track;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TrainingLapPoint implements Parcelable, Serializable {
	
	/**
	 * Keeping this value fixed lets Java serialization read earlier serialized forms only while
	 * the field layout stays compatible.
	 */
	public static final long serialVersionUID = 1L;
	
	/**
	 * TrainingLap reads its point list through this creator with readTypedList.
	 */
	public static final Parcelable.Creator<TrainingLapPoint> CREATOR = new Parcelable.Creator<TrainingLapPoint>() {
		@Override public TrainingLapPoint createFromParcel(Parcel source) {
			return new TrainingLapPoint(source);
		}
		@Override public TrainingLapPoint[] newArray(int size) {
			return new TrainingLapPoint[size];
		}
	};
	
	@SerializedName("Accuracy") public int accuracy;
	@SerializedName("Altitude") public int altitude;
	@SerializedName("Bearing") public int bearing;
	@SerializedName("Latitude") public float latitude;
	@SerializedName("Longitude") public float longitude;
	@SerializedName("Progressive") public int progressive;
	@SerializedName("Speed") public float speed;
	@SerializedName("Time") public long time;
	
	public TrainingLapPoint() {
	}
	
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
	
	public float getSpeed() {
		return speed;
	}
	
	public long getTime() {
		return time;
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

	public void setProgressive(int progressive) {
		this.progressive = progressive;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public void setTime(long time) {
		this.time = time;
	}

	@Override public int describeContents() {
		return 0;
	}

	/**
	 * Order must match the Parcel constructor below: three ints, two floats, an int, a float, then
	 * a long.
	 */
	@Override public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(accuracy);
		dest.writeInt(altitude);
		dest.writeInt(bearing);
		dest.writeFloat(latitude);
		dest.writeFloat(longitude);
		dest.writeInt(progressive);
		dest.writeFloat(speed);
		dest.writeLong(time);
	}
	
	/**
	 * Reads back in the exact order writeToParcel writes.
	 */
	private TrainingLapPoint(Parcel source) {
		this.accuracy = source.readInt();
		this.altitude = source.readInt();
		this.bearing = source.readInt();
		this.latitude = source.readFloat();
		this.longitude = source.readFloat();
		this.progressive = source.readInt();
		this.speed = source.readFloat();
		this.time = source.readLong();
	}
	
}
