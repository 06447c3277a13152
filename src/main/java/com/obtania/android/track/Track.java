/*
 * Holds one track's metadata, mapped by Gson from the JSON keys named in the annotations, together
 * with its points and notes, and passes it between Android components as a Parcelable. Points
 * start out null and loadPoints fills them from the local database or the REST client, depending
 * on pointsSource. getFirstPoint and getLastPoint read that list, and the distance and
 * line-crossing checks are built on them, so loadPoints must run before any of those. The uuid is
 * the identity for equals, hashCode and getKey. Feed sorting uses the date string.
 */
package com.obtania.android.track;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.obtania.android.MainApp;
import com.obtania.android.logic.Mode;
import com.obtania.android.net.TrackRESTClient;
import com.obtania.android.user.User;

import com.google.gson.annotations.SerializedName;

import app.workout.model.FeedItem;
import app.tracking.GeoUtils;
import app.social.Visibility;
import app.local.storage.LocalDatabase;

import java.util.ArrayList;
import java.util.List;

public class Track implements Parcelable, FeedItem, Comparable<FeedItem> {



	@SerializedName("Lastedit")
	public String lastEdit;
	@SerializedName("Uuid")
	public String uuid;
	@SerializedName("Type")
	public int type;
	@SerializedName("Name")
	public String name;
	@SerializedName("Description")
	public String description;
	@SerializedName("Date")
	public String date;
	@SerializedName("Imagelastedit")
	public String imageLastEdit;
	@SerializedName("Access")
	public Mode access;
	@SerializedName("Visibility")
	public Visibility visibility;

	@SerializedName("Length")
	public int length;
	@SerializedName("Altitude")
	public int altitude;
	@SerializedName("Maxaltitude")
	public int maxAltitude;
	@SerializedName("Minaltitude")
	public int minAltitude;
	@SerializedName("Totalheightdiff")
	public int totalHeightDiff;
	@SerializedName("Avgaltitude")
	public int avgAltitude;
	@SerializedName("Maxslope")
	public float maxSlope;
	@SerializedName("Avgslope")
	public float avgSlope;
	@SerializedName("Difficulty")
	public int difficulty;

	@SerializedName("Latitude")
	public float latitude;
	@SerializedName("Longitude")
	public float longitude;
	@SerializedName("Distancethreshold")
	public int distanceThreshold;
	@SerializedName("Useruuid")
	public long userUuid;


	@SerializedName("User")
	public UserProxy user;


	@SerializedName("Notes")
	public List<TrackNote> notes;
	/**
	 * Has no SerializedName, so Gson maps it under the plain field name. Null means the points are
	 * not loaded yet, and loadPoints fetches only while it is null.
	 */
	public List<TrackPoint> points;
	// Where the points are loaded from: 0 = local database, 1 = remote server
	public int pointsSource;
	/**
	 * Rebuilds a Track through the private parcel constructor, which reads the fields in the order
	 * writeToParcel wrote them.
	 */
	public static final Parcelable.Creator<Track> CREATOR = new Parcelable.Creator<Track>() {
		public Track createFromParcel(Parcel in) {
			return new Track(in);
		}

		public Track[] newArray(int size) {
			return new Track[size];
		}
	};
	public static final String TAG = Track.class.getName();

	@SerializedName("Ytid")
	public String ytid;
	@SerializedName("Maxsloperising")
	public float maxSlopeRising;
	@SerializedName("Maxslopedropping")
	public float maxSlopeDropping;
	@SerializedName("Avgsloperising")
	public float avgSlopeRising;
	@SerializedName("Avgslopedropping")
	public float avgSlopeDropping;
	@SerializedName("Totallengthrising")
	public float totalLengthRising;
	@SerializedName("Totallengthdropping")
	public float totalLengthDropping;
	@SerializedName("Heightdiffrising")
	public float heightDiffRising;
	@SerializedName("Heightdiffdropping")
	public float heightDiffDropping;

	public void setUserUuid(long userUuid) {
		this.userUuid = userUuid;
	}

	public Track() {
	}


	/**
	 * Measures from the fix to the first point, so the points must be loaded first; otherwise
	 * getFirstPoint hands null to GeoUtils.
	 */
	public float distanceToStart(Location fromLocation) {
		return GeoUtils.distanceToPoint(fromLocation, getFirstPoint());
	}

	@Override
	public String getKey() {
		return uuid;
	}

	/**
	 * Sorts by date in descending order because the other item's date is compared with this one.
	 * With this.date "B" and other "A", the result is negative, so this track sorts first. Dates
	 * are compared as strings, so the order follows their character order.
	 */
	@Override
	public int compareTo(FeedItem other) {
		return other.getDate().compareTo(this.date);
	}

	@Override
	public UserProxy getUserProxy() {
		return user;
	}

	@Override
	public void setUser(User user) {
		this.user = UserProxy.fromUser(user);

	}

	@Override
	public Mode getMode() {
		return access;
	}

	/**
	 * Reuses the list on later calls because it fetches only when no points are held. Source 0
	 * reads the local database through the application instance, and source 1 assigns whatever the
	 * REST client returns. Any other value leaves points null.
	 */
	public void loadPoints() {
		Log.d(Track.TAG, "getPoints(true) with points = " + points);
		if (points == null) {
			if (pointsSource == 0) {
				Log.d(TAG, "getPoints for local track");
				LocalDatabase localDatabase = LocalDatabase.getInstance(MainApp.instance);
				points = localDatabase.getTrackPoints(this);
			}
			else if (pointsSource == 1) {
				Log.d(TAG, "getPoints for remote track");
				TrackRESTClient trackREST = new TrackRESTClient();
				points = trackREST.retrieveTrackPoints(this);
			}
		}

	}

	public int getAltitude() {
		return altitude;
	}

	/**
	 * Identity is the uuid alone, so two copies of the same track with different edits are equal.
	 * A track without a uuid equals only itself.
	 */
	@Override
	public boolean equals(Object track2) {
		if (track2 instanceof Track) {
			return this == track2 || (this.uuid != null && this.uuid.equals(((Track) track2).uuid));
		}
		return false;
	}

	/**
	 * Uses the uuid alone, to match equals; all tracks without a uuid hash to 0.
	 */
	@Override
	public int hashCode() {
		return uuid == null ? 0 : uuid.hashCode();
	}

	public int getDistanceThreshold() {
		return distanceThreshold;
	}


	/**
	 * Returns null when the points are not loaded or the list is empty.
	 */
	public TrackPoint getLastPoint() {
		TrackPoint ret = null;
		if (points != null && !points.isEmpty()) {
			ret = points.get(points.size() - 1);
		}
		return ret;
	}

	@Override
	public String getDate() {
		return date;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Visibility getVisibility() {
		return visibility;
	}

	/**
	 * Returns null for a missing or empty list, as getLastPoint does; otherwise returns index 0.
	 */
	public TrackPoint getFirstPoint() {
		TrackPoint ret = null;
		if (points != null && !points.isEmpty()) {
			ret = points.get(0);
		}
		return ret;
	}








	public int getType() {
		return type;
	}


	public String getYtid() {
		return ytid;
	}




	/**
	 * Decides ownership from the stored userUuid through the application instance, not from the
	 * user proxy.
	 */
	public boolean isOwnedByCurrentUser() {
		return MainApp.instance.isLoggedUser(userUuid);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The order of these writes is the format that Track(Parcel) reads back. Adding, removing or
	 * reordering a write without the matching read shifts every later field.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {

		// A null access is written as id 0, so after a round trip it comes back as a Mode built
		// from 0, not as null.
		out.writeInt(access == null ? 0 : access.id);
		out.writeInt(altitude);
		out.writeInt(avgAltitude);
		out.writeFloat(avgSlope);
		out.writeString(imageLastEdit);
		out.writeString(date);
		out.writeString(description);
		out.writeInt(difficulty);
		out.writeInt(distanceThreshold);
		out.writeString(lastEdit);
		out.writeFloat(latitude);
		out.writeInt(length);
		out.writeFloat(longitude);
		out.writeInt(maxAltitude);
		out.writeFloat(maxSlope);
		out.writeInt(minAltitude);
		out.writeString(name);
		out.writeInt(totalHeightDiff);
		out.writeInt(type);
		out.writeFloat(maxSlopeRising);
		out.writeFloat(maxSlopeDropping);
		out.writeFloat(avgSlopeRising);
		out.writeFloat(avgSlopeDropping);
		out.writeFloat(totalLengthRising);
		out.writeFloat(totalLengthDropping);
		out.writeFloat(heightDiffRising);
		out.writeFloat(heightDiffDropping);

		out.writeLong(userUuid);
		out.writeString(uuid);
		out.writeString(visibility != null ? visibility.serialize() : null);
		out.writeString(ytid);
		// On reading, an empty points list is turned back into null, so loadPoints will fetch
		// again for the copy.
		out.writeTypedList(points);
		out.writeTypedList(notes);
		// The user proxy travels through Java serialization, so UserProxy must stay Serializable
		// for this write and for the cast on read.
		out.writeSerializable(user);
		// Carrying pointsSource lets the copy's loadPoints fetch from the same place.
		out.writeInt(pointsSource);

	}

	private Track(Parcel in) {

		access = new Mode(in.readInt());
		altitude = in.readInt();
		avgAltitude = in.readInt();
		avgSlope = in.readFloat();
		imageLastEdit = in.readString();
		date = in.readString();
		description = in.readString();
		difficulty = in.readInt();
		distanceThreshold = in.readInt();
		lastEdit = in.readString();
		latitude = in.readFloat();
		length = in.readInt();
		longitude = in.readFloat();
		maxAltitude = in.readInt();
		maxSlope = in.readFloat();
		minAltitude = in.readInt();
		name = in.readString();
		totalHeightDiff = in.readInt();
		type = in.readInt();
		maxSlopeRising = in.readFloat();
		maxSlopeDropping = in.readFloat();
		avgSlopeRising = in.readFloat();
		avgSlopeDropping = in.readFloat();
		totalLengthRising = in.readFloat();
		totalLengthDropping = in.readFloat();
		heightDiffRising = in.readFloat();
		heightDiffDropping = in.readFloat();

		userUuid = in.readLong();
		uuid = in.readString();

		visibility = Visibility.parse(in.readString());

		ytid = in.readString();
		// Reads into a fresh list and keeps it only if it is non-empty. This preserves the
		// null-means-not-loaded state that loadPoints and the point getters rely on.
		List<TrackPoint> ps = new ArrayList<>();
		in.readTypedList(ps, TrackPoint.CREATOR);
		if (!ps.isEmpty()) {
			points = ps;
		}
		// Unlike points, notes always end up as a list, which is empty when none were written.
		notes = new ArrayList<>();
		in.readTypedList(notes, TrackNote.CREATOR);
		user = (UserProxy) in.readSerializable();
		pointsSource = in.readInt();

	}



	/**
	 * Needs loaded points, as distanceToStart does, and measures to the last point.
	 */
	public float distanceToFinish(Location fromLocation) {
		return GeoUtils.distanceToPoint(fromLocation, getLastPoint());
	}



	/**
	 * Decides whether the move from prevLocation to currentLocation passed over the start point.
	 * The radius grows by the larger of the two fixes' speeds. The line counts as crossed only
	 * when three things hold: both fixes' bearings pass the half-turn check against the first
	 * point's bearing, the previous fix is inside the radius with the start ahead, and the current
	 * fix is inside the radius with the start behind. The first point's bearing is read directly,
	 * so the points must be loaded.
	 */
	public boolean isCrossingStartLine(Location prevLocation,Location currentLocation,int radius){

		float speedBoost = Math.max(prevLocation.getSpeed(),currentLocation.getSpeed());
		Log.d(TAG,"CROSSING-START-LINE: radius was "+radius+" m. After speed adjustment is "+(radius+speedBoost)+" m");
		// The compound assignment truncates back to int: radius 20 with a boost of 5.7 is logged
		// as 25.7 but compared as 25.
		radius += speedBoost;

		float prevDistanceToStart = GeoUtils.distanceToPoint(prevLocation,getFirstPoint());
		boolean prevSameDirectionOfStart = GeoUtils.isWithinHalfTurn(prevLocation.getBearing(),getFirstPoint().getBearing());
		float prevDirectionToStart = GeoUtils.bearingBetween(prevLocation,GeoUtils.toLocation(getFirstPoint()));

		float currentDistanceToStart = GeoUtils.distanceToPoint(currentLocation,getFirstPoint());
		boolean currentSameDirectionOfStart = GeoUtils.isWithinHalfTurn(currentLocation.getBearing(),getFirstPoint().getBearing());
		float currentDirectionToStart = GeoUtils.bearingBetween(currentLocation,GeoUtils.toLocation(getFirstPoint()));

		boolean direction = prevSameDirectionOfStart && currentSameDirectionOfStart;
		// Ahead means the bearing from the fix to the start point passes the half-turn check
		// against the start point's own bearing; behind means it fails that check.
		boolean prevAhead = prevDistanceToStart < radius && GeoUtils.isWithinHalfTurn(prevDirectionToStart,getFirstPoint().getBearing());
		boolean currBehind = currentDistanceToStart < radius && !GeoUtils.isWithinHalfTurn(currentDirectionToStart,getFirstPoint().getBearing());
		boolean crossed = prevAhead && currBehind && direction;

		Log.d(TAG, "START-LINE:" +
						"\n\tprevSameDir: "+prevSameDirectionOfStart +
						"\n\tprevDistanceToStart: "+prevDistanceToStart+" m" +
						"\n\tcurrSameDir: "+currentSameDirectionOfStart +
						"\n\tcurrDistanceToStart: "+currentDistanceToStart+" m" +
						"\n\tprevLineAhead: "+prevAhead+
						"\n\tcurrLineBehing: "+currBehind
		);
		Log.d(TAG,"START-LINE-CROSSED: "+crossed);

		return crossed;
	}

	/**
	 * Applies the same test as isCrossingStartLine, but against the last point, with the radius
	 * widened and truncated in the same way.
	 */
	public boolean isCrossingFinishLine(Location prevRecognizedLocation,Location currentRecognizedLocation,int radius){


		float speedBoost = Math.max(prevRecognizedLocation.getSpeed(),currentRecognizedLocation.getSpeed());
		Log.d(TAG,"CROSSING-FINISH-LINE: radius was "+radius+" m. After speed adjustment is "+(radius+speedBoost)+" m");
		radius += speedBoost;

		float currentDistanceToFinishLine = GeoUtils.distanceToPoint(currentRecognizedLocation,getLastPoint());
		boolean currentSameDirectionOfFinishLine = GeoUtils.isWithinHalfTurn(currentRecognizedLocation.getBearing(),getLastPoint().getBearing());
		float currentDirectionToFinishLine = GeoUtils.bearingBetween(currentRecognizedLocation,GeoUtils.toLocation(getLastPoint()));

		float prevDistanceToFinishLine = GeoUtils.distanceToPoint(prevRecognizedLocation,getLastPoint());
		boolean prevSameDirectionOfFinishLine = GeoUtils.isWithinHalfTurn(prevRecognizedLocation.getBearing(),getLastPoint().getBearing());
		float prevDirectionToFinishLine = GeoUtils.bearingBetween(prevRecognizedLocation,GeoUtils.toLocation(getLastPoint()));

		boolean direction = prevSameDirectionOfFinishLine && currentSameDirectionOfFinishLine;
		boolean prevAhead = prevDistanceToFinishLine < radius && GeoUtils.isWithinHalfTurn(prevDirectionToFinishLine,getLastPoint().getBearing());
		boolean currBehind = currentDistanceToFinishLine < radius && !GeoUtils.isWithinHalfTurn(currentDirectionToFinishLine,getLastPoint().getBearing());
		boolean crossed = prevAhead && currBehind && direction;


		Log.d(TAG,"prevDirectionToFinish: "+prevDirectionToFinishLine+" | currDirectionToFinish: "+currentDirectionToFinishLine);
		Log.d(TAG,"LastRecognized2Finish: "+prevDistanceToFinishLine+" m (sameDir: "+prevSameDirectionOfFinishLine+")");
		Log.d(TAG,"CurrentRecognized2Finish: "+currentDistanceToFinishLine+" m (sameDir: "+currentSameDirectionOfFinishLine+")");

		// These branches only log. They repeat the ahead/behind checks but do not feed into
		// crossed.
		if(prevDistanceToFinishLine < radius) {
			Log.i(TAG, "Prev in NEARNESS_RADIUS");
			if(GeoUtils.isWithinHalfTurn(prevDirectionToFinishLine,getLastPoint().getBearing() )){
				Log.i(TAG,"Prev has finish line of track "+uuid+" ahead");
			} else {
				Log.i(TAG,"Prev has finish line of track "+uuid+" behind");
			}
		}


		if(currentDistanceToFinishLine < radius) {
			Log.i(TAG, "Current in NEARNESS_RADIUS");
			if(GeoUtils.isWithinHalfTurn(currentDirectionToFinishLine,getLastPoint().getBearing() )){
				Log.i(TAG,"Current has finish line of track "+uuid+" ahead");
			} else {
				Log.i(TAG,"Current has finish line of track "+uuid+" behind");
			}
		}

		return crossed;
	}

}
