/*
 * Holds one training session's descriptive data and aggregate statistics, mapped to JSON keys
 * through Gson annotations, passed between Android components as a Parcelable and shown as a
 * FeedItem. Laps and their GPS points are loaded lazily: getLaps(true) fills laps from the local
 * SQLite database through StorageDao or from TrainingRESTClient, chosen by sourceType, and each
 * lap's getPoints reads the same sourceType through its back reference to this object. loadAllLaps
 * drives that whole chain. The notes field carries a MeasureList as JSON text, written by
 * setNotesFrom and read by parseNotes. create builds a new session for a user, and copyFrom
 * overwrites the statistics from another instance.
 */
package com.obtania.android.track;

import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.obtania.android.MainApp;
import com.obtania.android.logic.Mode;
import com.obtania.android.net.TrainingRESTClient;
import com.obtania.android.user.User;

import app.workout.model.FeedItem;
import app.workout.model.MeasureList;
import app.social.Visibility;
import app.local.storage.LocalDatabase;
import app.util.DateUtils;

import app.local.dao.StorageDao;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.StringReader;
import java.util.List;
import java.util.UUID;

/**
 * It contains descriptive and aggregated info about a training session
 */
public class Training implements Comparable<FeedItem>, Parcelable, FeedItem {

	//NOT PERSISTED TO LOCAL STORAGE OR SERVER STORAGE
	//0 = LOCAL STORAGE; 1 = SERVER REQUEST
	public int sourceType;
	
	@SerializedName("Altitude") public float altitude;
	@SerializedName("Authoruuid") public long authorId;
	@SerializedName("Avgaltitude") public float avgAltitude;
	@SerializedName("Avgslope") public float avgSlope;
	@SerializedName("Avgspeed") public float avgSpeed;
	@SerializedName("Date") public String date;
	@SerializedName("Description") public String description;
	@SerializedName("Kind") public int kind;
	@SerializedName("Latitude") public float latitude;
	@SerializedName("Lastedit") public String lastEdit;
	@SerializedName("Imagelastedit") public String imageLastEdit;
	@SerializedName ("Longitude") public float longitude;
	@SerializedName("Maxaltitude") public float maxAltitude;
	@SerializedName("Maxspeed") public float maxSpeed;
	@SerializedName("Maxslope") public float maxSlope ;
	@SerializedName("Minaltitude") public float minAltitude;
	@SerializedName("Mode") public Mode mode;
	@SerializedName("Name") public String name;
	@SerializedName("Notes") public String notes;
	@SerializedName("Totallength") public long totalLength;
	@SerializedName("Totaltime") public long totalTime;
	@SerializedName("Totalheightdiff") public int totalHeightDiff;
	@SerializedName("Uuid") public String uuid;
	@SerializedName("Visibility") public Visibility visibility;
	@SerializedName("Weather") public String weather;
	@SerializedName("Grouptraininguuid") public String groupTrainingUuid;
	@SerializedName("Status") public int status;
	@SerializedName("Maxsloperising") public float maxSlopeRising;
	@SerializedName("Maxslopedropping") public float maxSlopeDropping;
	@SerializedName("Avgsloperising") public float avgSlopeRising;
	@SerializedName("Avgslopedropping") public float avgSlopeDropping;
	@SerializedName("Totallengthrising") public float totalLengthRising;
	@SerializedName("Totallengthdropping") public float totalLengthDropping;
	@SerializedName("Heightdiffrising") public float heightDiffRising;
	@SerializedName("Heightdiffdropping") public float heightDiffDropping;
	@SerializedName("Totaltimerising") public float totalTimeRising;
	@SerializedName("Totaltimedropping") public float totalTimeDropping;
	@SerializedName("Maxspeedrising") public float maxSpeedRising;
	@SerializedName("Maxspeeddropping") public float maxSpeedDropping;
	@SerializedName("Avgspeedrising") public float avgSpeedRising;
	@SerializedName("Avgspeeddropping") public float avgSpeedDropping;
	@SerializedName("Burnedcalories") public float burnedCalories;
	/**
	 * Null means the laps are not loaded yet, and getLaps(true) fills the list on demand; a Laps
	 * array in the JSON fills it directly.
	 */
	@SerializedName("Laps") public List<TrainingLap> laps;
	@SerializedName("Ytid") public String youtubeId;
	
	/**
	 * The parcel carries this through writeSerializable, so UserProxy has to stay Serializable.
	 */
	@SerializedName("User") public UserProxy user;
	
	public Training() {
	}
	
	/**
	 * Gson turns a null measureList into the text null, which parseNotes reads back as null.
	 */
	public void setNotesFrom(MeasureList measureList) {
		Gson gson = new GsonBuilder().create();
		notes = gson.toJson(measureList);
	}
	
	@Override public UserProxy getUserProxy() {
		return user;
	}
	
	@Override public String getKey() {
		return uuid;
	}
	
	/**
	 * Compares the other item's date with this one, so the order is reversed: a training with a
	 * lexically greater date string gets a negative result and sorts first.
	 */
	@Override public int compareTo(FeedItem another) {
		return another.getDate().compareTo(date);
	}
	
	/**
	 * May query the local database or the server, once for the lap list and then once for each lap
	 * whose points are missing or empty.
	 */
	public void loadAllLaps() {
		getLaps(true);
		if (laps != null) {
			for (TrainingLap trLap : laps) {
				trLap.getPoints(true);
			}
		}
	}
	
	public float getAltitude() {
		return altitude;
	}
	
	/**
	 * Identity rests on uuid alone, so two instances with different statistics but the same uuid
	 * are equal; hashCode follows the same rule.
	 */
	@Override public boolean equals(Object o) {
		if (o instanceof Training) {
			Training tr2 = (Training) o;
			return tr2.uuid.equals(uuid);
		}
		return false;
	}
	
	@Override public int hashCode() {
		return uuid == null ? 0 : uuid.hashCode();
	}
	
	public String getGroupTrainingUuid() {
		return groupTrainingUuid;
	}
	
	/**
	 * Returns null both when notes is null and when parsing throws, because the exception is only
	 * printed, so callers cannot tell missing notes from malformed ones.
	 */
	public MeasureList parseNotes() {
		MeasureList measureList = null;
		try {
			GsonBuilder gsonBuilder = new GsonBuilder();
			gsonBuilder.setLenient();
			Gson gson = gsonBuilder.create();
			String json = notes;
			measureList = json == null ? null : gson.fromJson(new StringReader(json), MeasureList.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return measureList;
	}
	
	@Override public String getDate() {
		return date;
	}
	@Override public String getName() {
		return name;
	}
	@Override public Visibility getVisibility() {
		return visibility;
	}
	public String getNotes() {
		return notes;
	}
	
	// Own trainings use the locally stored picture, others the server one if an image exists
	public String getPicturePath() {
		if (MainApp.instance.isLoggedUser(authorId)) {
			return LocalDatabase.getInstance(MainApp.instance).pictureStorage.getTrainingPicturePath(this);
		} else {
			// Here imageLastEdit serves only as a flag that the server holds an image; without it
			// no server path is built and null is returned.
			if (imageLastEdit != null) {
				return TrainingRESTClient.getTrainingPicturePath(uuid);
			}
		}
		return null;
	}
	
	public String getYoutubeId() {
		return youtubeId;
	}
	
	public boolean isAuthoredLocally() {
		return MainApp.instance.isLoggedUser(authorId);
	}
	
	@Override public Mode getMode() {
		return mode;
	}
	
	@Override public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Training [sourceType=");
		builder.append(sourceType);
		builder.append(", uuid=");
		builder.append(uuid);
		builder.append(", name=");
		builder.append(name);
		builder.append(", description=");
		builder.append(description);
		builder.append(", weather=");
		builder.append(weather);
		builder.append(", totaltime=");
		builder.append(totalTime);
		builder.append(", totalLength=");
		builder.append(totalLength);
		builder.append(", maxSpeed=");
		builder.append(maxSpeed);
		builder.append(", avgSpeed=");
		builder.append(avgSpeed);
		builder.append(", date=");
		builder.append(date);
		builder.append(", lastEdit=");
		builder.append(lastEdit);
		builder.append(", mode=");
		builder.append(mode);
		builder.append(", visibility=");
		builder.append(visibility);
		builder.append(", authorId=");
		builder.append(authorId);
		builder.append(", laps=");
		builder.append(laps);
		builder.append(", youtubeId=");
		builder.append(youtubeId);
		builder.append("]");
		return builder.toString();
	}
	
	@Override public int describeContents() {
		return 0;
	}

	/**
	 * Values are written in a fixed order that the Parcel constructor reads back one for one, so a
	 * new field must go at the same position in both methods.
	 */
	@Override public void writeToParcel(Parcel dest, int flags) {
		dest.writeFloat(altitude);
		dest.writeLong(authorId);
		dest.writeFloat(avgAltitude);
		dest.writeFloat(avgSlope);
		dest.writeFloat(avgSpeed);
		dest.writeString(date);
		dest.writeString(description);
		dest.writeInt(kind);
		dest.writeFloat(latitude);
		dest.writeString(lastEdit);
		dest.writeString(imageLastEdit);
		dest.writeFloat(longitude);
		dest.writeFloat(maxAltitude);
		dest.writeFloat(maxSpeed);
		dest.writeFloat(maxSlope);
		dest.writeFloat(minAltitude);
		// Mode travels as its id, with 0 standing in for null; the constructor always builds a new
		// Mode from that id, so a null mode comes back as a Mode with id 0, not as null.
		dest.writeInt(mode == null ? 0 : mode.id);
		dest.writeString(name);
		dest.writeString(notes);
		dest.writeLong(totalLength);
		dest.writeLong(totalTime);
		dest.writeInt(totalHeightDiff);
		dest.writeString(uuid);
		// Visibility travels as its serialized string and is rebuilt with Visibility.parse; null
		// stays null.
		dest.writeString(visibility == null ? null : visibility.serialize());
		dest.writeString(weather);
		dest.writeString(groupTrainingUuid);
		dest.writeInt(status);
		dest.writeFloat(maxSlopeRising);
		dest.writeFloat(maxSlopeDropping);
		dest.writeFloat(avgSlopeRising);
		dest.writeFloat(avgSlopeDropping);
		dest.writeFloat(totalLengthRising);
		dest.writeFloat(totalLengthDropping);
		dest.writeFloat(heightDiffRising);
		dest.writeFloat(heightDiffDropping);
		dest.writeFloat(totalTimeRising);
		dest.writeFloat(totalTimeDropping);
		dest.writeFloat(maxSpeedRising);
		dest.writeFloat(maxSpeedDropping);
		dest.writeFloat(avgSpeedRising);
		dest.writeFloat(avgSpeedDropping);
		dest.writeFloat(burnedCalories);
		dest.writeTypedList(laps);
		dest.writeString(youtubeId);
		dest.writeSerializable(user);
		// sourceType is parcelled even though it is never stored, so the copy loads its laps from
		// the same source as this instance.
		dest.writeInt(sourceType);
	}

	public static final Parcelable.Creator<Training> CREATOR = new Parcelable.Creator<Training>() {
		@Override public Training createFromParcel(Parcel source) {
			return new Training(source);
		}

		@Override public Training[] newArray(int size) {
			return new Training[size];
		}
	};
	
	/**
	 * Reads in exactly the order writeToParcel writes; any mismatch shifts every later value.
	 */
	private Training(Parcel source) {
		this.altitude = source.readFloat();
		this.authorId = source.readLong();
		this.avgAltitude = source.readFloat();
		this.avgSlope = source.readFloat();
		this.avgSpeed = source.readFloat();
		this.date = source.readString();
		this.description = source.readString();
		this.kind = source.readInt();
		this.latitude = source.readFloat();
		this.lastEdit = source.readString();
		this.imageLastEdit = source.readString();
		this.longitude = source.readFloat();
		this.maxAltitude = source.readFloat();
		this.maxSpeed = source.readFloat();
		this.maxSlope = source.readFloat();
		this.minAltitude = source.readFloat();
		this.mode = new Mode(source.readInt());
		this.name = source.readString();
		this.notes = source.readString();
		this.totalLength = source.readLong();
		this.totalTime = source.readLong();
		this.totalHeightDiff = source.readInt();
		this.uuid = source.readString();
		this.visibility = Visibility.parse(source.readString());
		this.weather = source.readString();
		this.groupTrainingUuid = source.readString();
		this.status = source.readInt();
		this.maxSlopeRising = source.readFloat();
		this.maxSlopeDropping = source.readFloat();
		this.avgSlopeRising = source.readFloat();
		this.avgSlopeDropping = source.readFloat();
		this.totalLengthRising = source.readFloat();
		this.totalLengthDropping = source.readFloat();
		this.heightDiffRising = source.readFloat();
		this.heightDiffDropping = source.readFloat();
		this.totalTimeRising = source.readFloat();
		this.totalTimeDropping = source.readFloat();
		this.maxSpeedRising = source.readFloat();
		this.maxSpeedDropping = source.readFloat();
		this.avgSpeedRising = source.readFloat();
		this.avgSpeedDropping = source.readFloat();
		this.burnedCalories = source.readFloat();
		// Laps not yet loaded (null) stay null, so getLaps(true) still loads them from storage or
		// the server; an empty parcelled list gives an empty list.
		this.laps = source.createTypedArrayList(TrainingLap.CREATOR);
		// The lap back reference is transient and is not parcelled, so setLaps puts it back;
		// getPoints needs it to reach sourceType.
		if (laps != null)
			setLaps(laps);
		this.youtubeId = source.readString();
		this.user = (UserProxy)source.readSerializable();
		this.sourceType = source.readInt();
	}

	/**
	 * Only laps of type NORMAL count, and on equal times the first one wins; an empty list, or one
	 * with no NORMAL lap, gives null. With NORMAL laps of time 90 and 80 and another lap of time
	 * 70 whose type is not NORMAL, the lap with time 80 is returned.
	 */
	public static TrainingLap findFastestLap(List<TrainingLap> list) {
		long min = Long.MAX_VALUE;
		TrainingLap currFastest = null;
		for (TrainingLap trainingLap : list) {
			if (trainingLap.type == TrainingLap.NORMAL) {
				if (trainingLap.time < min) {
					min = trainingLap.time;
					currFastest = trainingLap;
				}
			}
		}
		return currFastest;
	}

	/**
	 * Loads only when laps is null and load is true, and keeps the result in the field so later
	 * calls do not reload it; an empty list counts as loaded. A sourceType other than 0 or 1
	 * leaves laps null.
	 */
	public List<TrainingLap> getLaps(boolean load) {
		if (laps == null && load) {
			
			if (sourceType == 0) {
				SQLiteDatabase database = LocalDatabase.getInstance(MainApp.instance).database;
				this.laps = StorageDao.loadLaps(database, this, false);
			} else if (sourceType == 1) {
				TrainingRESTClient trainingREST = new TrainingRESTClient();
				this.laps = trainingREST.retrieveTrainingLaps(this);
			}
		}
		return laps;
	}
	
	/**
	 * The list must not be null; each lap gets this training as its back reference, which
	 * getPoints relies on.
	 */
	public void setLaps(List<TrainingLap> laps) {
		this.laps = laps;
		for (TrainingLap trainingLap : laps) {
			trainingLap.training = this;
		}
	}
	
	/**
	 * Keeps a UserProxy snapshot, so later changes to u do not show here.
	 */
	@Override public void setUser(User u) {
		this.user = UserProxy.fromUser(u);
	}
	
	//sourceType is not copied
	public void copyFrom(Training t) {
		altitude = t.altitude;
		avgAltitude = t.avgAltitude;
		avgSlope = t.avgSlope;
		avgSpeed = t.avgSpeed;
		date = t.date;
		description = t.description;
		groupTrainingUuid = t.groupTrainingUuid;
		imageLastEdit = t.imageLastEdit;
		kind = t.kind;
		lastEdit = t.lastEdit;
		latitude = t.latitude;
		longitude = t.longitude;
		maxAltitude = t.maxAltitude;
		maxSlope = t.maxSlope;
		maxSpeed = t.maxSpeed;
		minAltitude = t.minAltitude;
		mode = t.mode;
		name = t.name;
		notes = t.notes;
		status = t.status;
		totalHeightDiff = t.totalHeightDiff;
		totalLength = t.totalLength;
		totalTime = t.totalTime;
		visibility = t.visibility;
		weather = t.weather;
		maxSlopeRising = t.maxSlopeRising;
		maxSlopeDropping = t.maxSlopeDropping;
		avgSlopeRising = t.avgSlopeRising;
		avgSlopeDropping = t.avgSlopeDropping;
		totalLengthRising = t.totalLengthRising;
		totalLengthDropping = t.totalLengthDropping;
		heightDiffRising = t.heightDiffRising;
		heightDiffDropping = t.heightDiffDropping;
		totalTimeRising = t.totalTimeRising;
		totalTimeDropping = t.totalTimeDropping;
		maxSpeedRising = t.maxSpeedRising;
		maxSpeedDropping = t.maxSpeedDropping;
		avgSpeedRising = t.avgSpeedRising;
		avgSpeedDropping = t.avgSpeedDropping;
		burnedCalories = t.burnedCalories;
		youtubeId = t.youtubeId;
	}
	
	/**
	 * sourceType keeps its default of 0, so laps of a new training load from local storage. date
	 * and lastEdit share one timestamp, and the name is that timestamp formatted as a full date.
	 */
	public static Training create(User u, int kind) {
		String now = DateUtils.nowString();
		
		Training training = new Training();
		training.uuid = UUID.randomUUID().toString();
		training.authorId = u.uuid;
		training.date = now;
		training.lastEdit = now;
		Mode currentMode = MainApp.instance.getMode();
		// Falls back to new Mode(1) when the app has no current mode, so a new training never has
		// a null mode.
		training.mode = currentMode == null ? new Mode(1) : currentMode;
		training.kind = kind;
		training.name = DateUtils.formatFullDate(now);
		
		// The users and everyone fields are copied into a new Visibility, so assigning those
		// fields on this training's visibility later does not change the shared EVERYONE instance.
		Visibility vis = new Visibility();
		Visibility tempVis = Visibility.EVERYONE; //DEFAULT
		vis.users = tempVis.users;
		vis.everyone = tempVis.everyone;
		training.visibility = vis;
		
		training.status = 3;
		
		return training;
	}
	
}
