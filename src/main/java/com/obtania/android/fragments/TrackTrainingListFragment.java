/*
 * Lists the tracks or trainings stored on the device in blocks of 20 and reports clicked items to
 * a selection listener. loadMore starts a TrainingLoadTask or TrackLoadTask according to mode.
 * Each task reads the next block from LocalDatabase in the current order, starting at the shared
 * offset. onPostExecute fills a lazily created adapter, or shows the empty view. Reaching the last
 * visible row calls loadMore again, and changing mode or order goes through reset, which cancels
 * pending tasks, zeroes offset, drops both adapters and loads the first block. Mode and order
 * survive recreation through the saved state.
 */
package com.obtania.android.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obtania.android.R;
import com.obtania.android.TrackTrainingPickerActivity;
import com.obtania.android.track.Track;
import com.obtania.android.track.Training;
import com.obtania.android.view.SuperListView;

import app.adapter.TrackTrainingAdapter;
import app.local.storage.LocalDatabase;
import app.local.dao.StorageDao;
import app.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * This fragment is used in the {@link TrackTrainingPickerActivity} to show to the user the tracks
 * or the trainings saved on the device, one kind at a time: the tracks when the mode is 1, the trainings
 * when it is 2.
 * <br/><br/>
 * The parent is told of the selected items through the {@link #setSelectionListener(SelectionListener)}.
 */
public class TrackTrainingListFragment extends Fragment {

	public static final String TAG = TrackTrainingListFragment.class.getName();

	/**
	 * At most one of the two adapters is kept after a load, since each task's onPostExecute nulls
	 * the other kind's adapter.
	 */
	public TrackTrainingAdapter	trainingAdapter;
	public TrackTrainingAdapter	trackAdapter;
	public SuperListView			listView;
	public View					emptyView;
	/**
	 * Latest task started for each kind; reset, loadMore and onDetach cancel them through these
	 * references.
	 */
	public TrainingLoadTask		trainingLoadTask;
	public TrackLoadTask	trackLoadTask;
	/** 1 and 2: the two lists of the store, 3: by length, 4: by length descending. */
	public int	order				= 2;
	/** 1: tracks, 2: trainings. */
	public int					mode				= 2;
	/**
	 * Number of rows already loaded for the current mode and order, used as the start row of the
	 * next query.
	 */
	public int						offset				= 0;
	public SelectionListener selectionListener;

	public class TrainingLoadTask extends AsyncTask<Void, Void, List<Training>> {

		@Override
		public List<Training> doInBackground(final Void... arg0) {

			List<Training> newTrainings = null;
			final LocalDatabase store = LocalDatabase.getInstance(getActivity());
			// An order outside 1 to 4, such as the 0 that getInt returns for a missing key, falls
			// to the default branch and loads the first store list.
			switch (order) {
				case 1: {
					newTrainings = store.getTrainings(offset, 20, false, false);
				}
				break;

				case 2: {
					newTrainings = store.getTrainingsDescending(offset, 20, false, false);
				}
				break;

				case 3: {
					// Orders 3 and 4 sort on the totalLength column directly.
					newTrainings = StorageDao.getTrainings(store.database, null, "totalLength", offset,
							20, false, false);
				}
				break;

				case 4: {
					newTrainings = StorageDao.getTrainings(store.database, null, "totalLength DESC", offset,
							20, false, false);
				}
				break;

				default: {
					newTrainings = store.getTrainings(offset, 20, false, false);
				}

			}

			// offset is updated on the background thread before onPostExecute reads it. After this
			// line, offset equal to the block size means this was the first block. A cancelled task
			// leaves it alone, as reset() may already have put it back to 0.
			if (!isCancelled())
				offset += newTrainings.size();
			Log.d(TAG, "Loading trainings in background with mode = "+mode+" and order = "+order+" ... "+newTrainings.size()+" new trainings ("+offset+" overall)");
			// Builds a date window around this block and loads the stored tracks inside it, up to
			// 1000, newest _id first; each match is only written to the log.
			if(newTrainings.size() > 0) {
				// Example: the first block of 20 leaves offset at 20, equal to the size, so the
				// top bound is now; the next block leaves offset at 40, so the top bound is that
				// block's first date.
				String topDateBound =
						(offset == newTrainings.size()) ?
						DateUtils.nowString() :
						newTrainings.get(0).date;
				// Only the year is changed, so the lower bound keeps today's day and time in the
				// year 2010.
				Calendar lower = Calendar.getInstance();
				lower.set(Calendar.YEAR,  2010);
				// A block shorter than 20 is the last one, so the window reaches down to that 2010
				// bound. A full block instead stops at its last training's date.
				String downDateBound = (newTrainings.size() < 20)?
						DateUtils.formatCalendar(lower):
						newTrainings.get(newTrainings.size()-1).date;
				for(Track t : StorageDao.getTracks( store.database, "date <= '"+topDateBound+"' AND date >= '"+downDateBound+"'",
						"_id DESC", 0, 1000, false, false )) {
					Log.d(TAG, "Loaded also the track "+t.name+" recorded in date "+t.date);
				}
			}

			return newTrainings;
		}

		@Override
		public void onPostExecute(final List<Training> newTrainings) {
			// offset only grows until reset, so 0 here means not a single row exists for this mode
			// and order.
			if (offset == 0) {
				emptyView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			} else {
				if (trackAdapter != null)
					trackAdapter = null;
				// The adapter is built on the first non-empty block after a reset, so every later
				// block is appended to the same list.
				if (trainingAdapter == null) {
					trainingAdapter = new TrackTrainingAdapter(getActivity());
					listView.setAdapter(trainingAdapter);
				}

				if (!newTrainings.isEmpty()) {
					trainingAdapter.addAll(newTrainings);
					trainingAdapter.notifyDataSetChanged();
				}

				listView.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * Starts the loading with the selected order from scratch. <br/>
	 * Does nothing if the order hasn't changed.
	 */
	public void setOrder(final int order) {
		if (this.order != order) {
			this.order = order;
			reset();
		}
	}

	/**
	 * Needs trackAdapter to exist, which holds only after a track block has loaded in mode 1.
	 */
	public void toggleTrack(Track track) {
		if( trackAdapter.items.contains(track) ) {
			if( trackAdapter.getPosition(track) != -1 )
				trackAdapter.items.remove(track);
		} else {
			if( trackAdapter.getPosition(track) != -1 )
				trackAdapter.items.add(track);
		}
		trackAdapter.notifyDataSetChanged();
	}

	/** Resets the lists but not the ordering. */
	public void reset() {
		// A task still loading the old list is cancelled, so its block cannot land in the new one.
		if( trainingLoadTask != null )
			trainingLoadTask.cancel(true);
		if( trackLoadTask != null )
			trackLoadTask.cancel(true);
		offset = 0;
		trainingAdapter = null;
		trackAdapter = null;
		loadMore();
	}

	/** Asks for the next block to the AsyncTask (TrainingLoadTask or TrackLoadTask). */
	public final void loadMore() {
		// The task of the other kind is cancelled, so a late block of the old kind cannot fill the
		// list after a mode switch.
		if( mode == 1 ) {
			if( trainingLoadTask != null )
				trainingLoadTask.cancel(true);
			trackLoadTask = new TrackLoadTask();
			trackLoadTask.execute();
		} else {
			if( trackLoadTask != null )
				trackLoadTask.cancel(true);
			trainingLoadTask = new TrainingLoadTask();
			trainingLoadTask.execute();
		}
	}

	/**
	 * Switches to tracks and reloads from the first block, unless tracks are already shown.
	 */
	public void showTracks() {
		if (mode != 1) {
			mode = 1;
			reset();
		}
	}

	public void showTrainings() {
		if (mode != 2) {
			mode = 2;
			reset();
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate with savedInstanceState = "+savedInstanceState);
		// Only mode and order are restored; the lists are reloaded from the database rather than
		// saved.
		if( savedInstanceState != null ) {
			int mode = savedInstanceState.getInt("mode");
			this.mode = mode;
			int order = savedInstanceState.getInt("order");
			this.order = order;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.track_training_list, container, false);

		emptyView = view.findViewById(R.id.TrackTrainingListEmptyPlaceholder);

		listView = (SuperListView) view.findViewById(R.id.TrackTrainingList);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clicks are ignored until a listener is set; the mode decides whether the row is
				// cast to a Training or a Track.
				if( selectionListener != null ) {
					if( mode == 2 ) {
						Training t = (Training) listView.getItemAtPosition(position);
						((SelectionListener<Training>)selectionListener).toggleItem(t);
						List<Training> selectedTrainings =
								((SelectionListener<Training>)selectionListener).getSelectedItems();
						Log.d(TrackTrainingPickerActivity.TAG, "Selected training "+selectedTrainings.size());
					} else if( mode == 1 ) {
						Track t = (Track) listView.getItemAtPosition(position);
						((SelectionListener<Track>)selectionListener).toggleItem(t);
						List<Track> selectedTracks =
								((SelectionListener<Track>)selectionListener).getSelectedItems();
						Log.d(TrackTrainingPickerActivity.TAG, "Selected tracks "+selectedTracks.size());
					}
				}
			}
		});

		// Each time the end of the list is reached, the next block is requested, starting from the
		// current offset.
		listView.setOnLastItemVisibileListener(new SuperListView.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible(final ListView view) {
				Log.d(TAG, "End reached, need to load other content");
				loadMore();
			}
		});

		return view;
	}

	/**
	 * Cancelling here keeps a finished task from touching views and getActivity after detaching.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		if (trainingLoadTask != null) {
			trainingLoadTask.cancel(true);
			trainingLoadTask = null;
		}
		if (trackLoadTask != null) {
			trackLoadTask.cancel(true);
			trackLoadTask = null;
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("mode", mode);
		outState.putInt("order", order);
	}

	/**
	 * Implemented by the parent to keep the selection; toggleItem adds or removes one item and
	 * getSelectedItems returns the current set.
	 */
	public interface SelectionListener<T> {

		public abstract void toggleItem(T item);

		public abstract List<T> getSelectedItems();
	}

	public void setSelectionListener(SelectionListener selectionListener) {
		this.selectionListener = selectionListener;
	}

	public void toggleTraining(Training training) {
		if( trainingAdapter.items.contains(training) ) {
			if( trainingAdapter.getPosition(training) != -1 )
				trainingAdapter.items.remove(training);
		} else {
			if( trainingAdapter.getPosition(training) != -1 )
				trainingAdapter.items.add(training);
		}
		trainingAdapter.notifyDataSetChanged();
	}

	/**
	 * Returns an empty list when trainings have not loaded, as in tracks mode or after a reset.
	 */
	public ArrayList<Training> getSelectedTrainings() {
		ArrayList<Training> trainings = new ArrayList<Training>();
		if( trainingAdapter != null )
			trainings = trainingAdapter.getTrainings();
		return trainings;
	}

	public ArrayList<Track> getSelectedTracks() {
		ArrayList<Track> tracks = new ArrayList<Track>();
		if( trackAdapter != null )
			tracks = trackAdapter.getTracks();
		return tracks;
	}

	/**
	 * Mirrors TrainingLoadTask for tracks, sorting orders 3 and 4 on the length column and
	 * building no date window.
	 */
	public class TrackLoadTask extends AsyncTask<Void, Void, List<Track>> {

		@Override
		public List<Track> doInBackground(final Void... arg0) {

			List<Track> newTracks = null;
			final LocalDatabase store = LocalDatabase.getInstance(getActivity());
			switch (order) {
				case 1: {
					newTracks = store.getTracks(offset, 20, false, false);
				}
				break;

				case 2: {
					newTracks = store.getTracksDescending(offset, 20, false, false);
				}
				break;

				case 3: {
					newTracks = StorageDao.getTracks(store.database, null, "length", offset,
							20, false, false);
				}
				break;

				case 4: {
					newTracks = StorageDao.getTracks(store.database, null, "length DESC", offset,
							20, false, false);
				}
				break;

				default: {
					newTracks = store.getTracks(offset, 20, false, false);
				}

			}

			// As for trainings, a cancelled task leaves offset as reset may have set it.
			if (!isCancelled())
				offset += newTracks.size();
			Log.d(TAG, "Loading tracks in background with mode = "+mode+" and order = "+order+" ... "+newTracks.size()+" new tracks ("+offset+" overall)");
			return newTracks;
		}

		@Override
		public void onPostExecute(final List<Track> newTracks) {
			// Zero here means the database holds no tracks at all for this order.
			if (offset == 0) {
				emptyView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			} else {
				if (trainingAdapter != null)
					trainingAdapter = null;
				if (trackAdapter == null) {
					trackAdapter = new TrackTrainingAdapter(getActivity());
					listView.setAdapter(trackAdapter);
				}

				if (!newTracks.isEmpty()) {
					trackAdapter.addAll(newTracks);
					trackAdapter.notifyDataSetChanged();
				}

				listView.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
			}
		}
	}
}
