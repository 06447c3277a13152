/*
 * Represents one lap of a training: its timing and speed statistics plus the GPS points recorded
 * during it, mapped to JSON keys by Gson and passed between components as a Parcelable. A
 * transient back reference to the owning Training lets getPoints load missing points from local
 * storage or from the server, chosen by that training's sourceType. Points travel in the parcel
 * with the lap, but the back reference does not; Training.setLaps sets it again.
 */
package com.obtania.android.track;

import app.local.dao.StorageDao;

import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.obtania.android.MainApp;
import com.obtania.android.net.TrainingRESTClient;

import app.local.storage.LocalDatabase;
import app.util.DateUtils;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class TrainingLap implements Parcelable {

	/**
	 * Training.findFastestLap considers only laps of this type.
	 */
	public static final int NORMAL = 1;
	
	@SerializedName("Avgspeed") public float avgSpeed;
	@SerializedName("Date") public String date;
	@SerializedName("Lastedit") public String lastEdit;
	@SerializedName("Maxspeed") public float maxSpeed;
	@SerializedName("Progressive") public int progressive;
	@SerializedName("Time") public long time;
	@SerializedName("Type") public int type;
	@SerializedName("Trackuuid") public String trackUuid;
	public List<TrainingLapPoint> points;
	
	/**
	 * Transient, so Gson and Java serialization skip it and do not follow the cycle of training,
	 * laps and training again.
	 */
	public transient Training training;
	
	/**
	 * Stamps lastEdit with the current time; Gson uses this constructor too, and then overwrites
	 * lastEdit when the JSON holds one.
	 */
	public TrainingLap() {
		lastEdit = DateUtils.nowString();
	}
	
	public float getAvgSpeed() {
		return avgSpeed;
	}

	@Override public int describeContents() {
		return 0;
	}
	
	/**
	 * Only progressive is compared, so laps of different trainings with the same sequence number
	 * are equal; hashCode matches this.
	 */
	@Override public boolean equals(Object o) {
		if (o instanceof TrainingLap) {
			TrainingLap trLap = (TrainingLap) o;
			return trLap != null && trLap.progressive == progressive;
		}
		return false;
	}
	
	@Override public int hashCode() {
		return progressive;
	}
	
	@Override public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("TrainingLap [progressive=");
		builder.append(progressive);
		builder.append(", date=");
		builder.append(date);
		builder.append(", time=");
		builder.append(time);
		builder.append(", maxSpeed=");
		builder.append(maxSpeed);
		builder.append(", avgSpeed=");
		builder.append(avgSpeed);
		builder.append(", lastEdit=");
		builder.append(lastEdit);
		builder.append(", type=");
		builder.append(type);
		builder.append(", trackUUID=");
		builder.append(trackUuid);
		builder.append(", points=");
		builder.append(points);
		builder.append("]");
		return builder.toString();
	}

	@Override public void writeToParcel(Parcel dest, int flags) {
		dest.writeFloat(avgSpeed);
		dest.writeString(date);
		dest.writeString(lastEdit);
		dest.writeFloat(maxSpeed);
		dest.writeInt(progressive);
		dest.writeLong(time);
		dest.writeInt(type);
		dest.writeString(trackUuid);
		dest.writeTypedList(points);
	}
	
	public void setTrackUuid(String trackUuid) {
		this.trackUuid = trackUuid;
	}
	
	public static final Parcelable.Creator<TrainingLap> CREATOR = new Parcelable.Creator<TrainingLap>() {
		@Override public TrainingLap createFromParcel(Parcel source) {
			return new TrainingLap(source);
		}
		@Override public TrainingLap[] newArray(int size) {
			return new TrainingLap[size];
		}
	};

	private TrainingLap(Parcel parcel) {
		this.avgSpeed = parcel.readFloat();
		this.date = parcel.readString();
		this.lastEdit = parcel.readString();
		this.maxSpeed = parcel.readFloat();
		this.progressive = parcel.readInt();
		this.time = parcel.readLong();
		this.type = parcel.readInt();
		this.trackUuid = parcel.readString();
		ArrayList<TrainingLapPoint> pts = new ArrayList<TrainingLapPoint>();
		parcel.readTypedList(pts, TrainingLapPoint.CREATOR);
		// An empty list read from the parcel leaves points null, so getPoints(true) still loads
		// them later.
		if (!pts.isEmpty())
			this.points = pts;
	}
	
	/**
	 * Builds a new lap for tr with an empty point list ready to be filled.
	 */
	public TrainingLap(Training tr) {
		this();
		this.training = tr;
		this.points = new ArrayList<TrainingLapPoint>();
	}
	
	/**
	 * Without a training the field is returned as it is. A null or empty list is loaded again on
	 * every call with load true, so a source that keeps returning nothing is queried each time.
	 */
	public List<TrainingLapPoint> getPoints(boolean load) {
		if (training != null) {
			if ((points == null || points.isEmpty()) && load) {
				if (training.sourceType == 0) {
					SQLiteDatabase database = LocalDatabase.getInstance(MainApp.instance).database;
					points = StorageDao.loadLapPoints(database, training, this);
				} else if (training.sourceType == 1) {
					TrainingRESTClient restClient = new TrainingRESTClient();
					points = restClient.retrieveTrainingLapPoints(training, this);
				}
			}
		}
		return points;
	}
	
}
