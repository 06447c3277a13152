/*
 * Holds one page of track search results decoded by gson, and implements Parcelable so it can be
 * passed between Android components. writeToParcel and the private Parcel constructor must keep
 * the same order: neighbourhood length, its ints, lastPage, currentPage, then the typed track
 * list.
 */
package com.obtania.android.net;

import android.os.Parcel;
import android.os.Parcelable;

import com.obtania.android.track.Track;

import app.text.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TrackSearchResult implements Parcelable {

	public static final Parcelable.Creator<TrackSearchResult> CREATOR = new Parcelable.Creator<TrackSearchResult>() {

		@Override
		public TrackSearchResult createFromParcel(final Parcel source) {
			return new TrackSearchResult(source);
		}

		@Override
		public TrackSearchResult[] newArray(final int size) {
			return new TrackSearchResult[size];
		}
	};
	public static final int PAGE_TO_SET = -1;
	/**
	 * Page numbers checked by hasMoreResults; null if the JSON lacks the field.
	 */
	public int[] neighbourhood;
	public int lastPage;
	public int currentPage;
	public List<Track> results;

	/**
	 * A public no-argument constructor for gson, which then fills the public fields from the JSON.
	 */
	public TrackSearchResult() {
		// Json no args constructor
	}

	/**
	 * The leading length sizes the array first, because readIntArray fills an existing array whose
	 * length must match.
	 */
	private TrackSearchResult(final Parcel source) {
		neighbourhood = new int[source.readInt()];
		source.readIntArray(neighbourhood);
		lastPage = source.readInt();
		currentPage = source.readInt();
		// The list is created here so readTypedList has a list to fill with Track.CREATOR.
		results = new ArrayList<Track>();
		source.readTypedList(results, Track.CREATOR);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public int getLastPage() {
		return lastPage;
	}

	public int[] getNeighbourhood() {
		return neighbourhood;
	}

	public List<Track> getResults() {
		return results;
	}

	/**
	 * True when any neighbourhood page is above currentPage; lastPage is not consulted. Example:
	 * neighbourhood [4,5,6] with currentPage 5 gives true, [3,4,5] gives false.
	 */
	public boolean hasMoreResults() {
		boolean more = false;
		if (neighbourhood != null) {
			for (final int i : neighbourhood) {
				if (i > currentPage) {
					more = true;
				}
			}
		}
		return more;
	}

	public void setCurrentPage(final int currentPage) {
		this.currentPage = currentPage;
	}

	public void setLastPage(final int lastPage) {
		this.lastPage = lastPage;
	}

	public void setNeighbourhood(final int[] neighbourhood) {
		this.neighbourhood = neighbourhood;
	}

	public void setResults(final List<Track> results) {
		this.results = results;
	}

	@Override
	public String toString() {
		// A null results list is reported as 0 tracks.
		return StringUtils.newBuilder("In current page (").append(currentPage).append(") there are ")
				.append(results == null ? 0 : results.size()).append(" tracks. Last page is #").append(lastPage)
				.append(" and the neighbourhood is ").append(Arrays.toString(neighbourhood)).toString();
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// A null neighbourhood is written as length 0 plus an empty array so the reader's layout
		// does not change. It comes back as an empty array, not null.
		if (neighbourhood == null) {
			dest.writeInt(0);
			dest.writeIntArray(new int[0]);
		} else {
			dest.writeInt(neighbourhood.length);
			dest.writeIntArray(neighbourhood);
		}
		dest.writeInt(lastPage);
		dest.writeInt(currentPage);
		dest.writeTypedList(results);
	}
}
