/*
 * Holds one note attached to a track, with its fields mapped by Gson from the annotated JSON keys,
 * and passes it between Android components as a Parcelable. Equality and hashing use the uuid, and
 * the parcel writer and the private parcel constructor share one fixed field order.
 */
package com.obtania.android.track;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class TrackNote implements Parcelable {

	/**
	 * Rebuilds a note through the private constructor, which reads the fields in writeToParcel's
	 * order.
	 */
	public static final Parcelable.Creator<TrackNote> CREATOR = new Parcelable.Creator<TrackNote>() {
		public TrackNote createFromParcel(Parcel in) {
			return new TrackNote(in);
		}

		public TrackNote[] newArray(int size) {
			return new TrackNote[size];
		}
	};
	public TrackNote() {
	}

	@SerializedName("Authoruuid")
	public long authorUuid;
	@SerializedName("Lastedit")
	public String lastEdit;
	@SerializedName("Imagelastedit")
	public String imageLastEdit;
	@SerializedName("Date")
	public String date;
	@SerializedName("Trackuuid")
	public String trackUuid;
	@SerializedName("Name")
	public String name;
	@SerializedName("Note")
	public String note;
	@SerializedName("Trackpointprogressive")
	public int trackPointProgressive;
	@SerializedName("Type")
	public int type;
	@SerializedName("Uuid")
	public String uuid;

	public void setUuid(String noteId) {
		this.uuid = noteId;
	}

	/**
	 * Two notes are equal when their uuids match, whatever their other fields hold, so two edits
	 * of one note compare equal.
	 */
	@Override
	public boolean equals(Object other) {
		if (other instanceof TrackNote) {
			TrackNote note = (TrackNote) other;
			return note != null && uuid.equals(note.uuid);
		}
		return false;
	}

	/**
	 * Hashes the uuid, as equals compares it; a note without a uuid hashes to 0.
	 */
	@Override
	public int hashCode() {
		return uuid == null ? 0 : uuid.hashCode();
	}


	@Override
	public String toString() {
		return "TrackNote [noteId=" + uuid + ", trackId=" + trackUuid
				+ ", trackPointProgressive=" + trackPointProgressive + ", date=" + date
				+ ", name=" + name + ", note=" + note + ", lastEdit=" + lastEdit
				+ ", imageLastEdit=" + imageLastEdit + ", type=" + type + ", authorId="
				+ authorUuid + "]";
	}



	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Each write here must stay matched by a read at the same position in TrackNote(Parcel).
	 * Because several neighbouring fields are strings, swapping two of them would exchange their
	 * values without any error.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {

		out.writeLong(authorUuid);
		out.writeString(lastEdit);
		out.writeString(imageLastEdit);
		out.writeString(date);
		out.writeString(name);
		out.writeString(note);
		out.writeString(trackUuid);
		out.writeInt(trackPointProgressive);
		out.writeInt(type);
		out.writeString(uuid);

	}

	private TrackNote(Parcel in) {

		authorUuid = in.readLong();
		lastEdit = in.readString();
		imageLastEdit = in.readString();
		date = in.readString();
		name = in.readString();
		note = in.readString();
		trackUuid = in.readString();
		trackPointProgressive = in.readInt();
		type = in.readInt();
		uuid = in.readString();

	}

	public long getAuthorUuid() {
		return authorUuid;
	}

	public void setAuthorUuid(long authorUuid) {
		this.authorUuid = authorUuid;
	}
}
