package com.obtania.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.AppCompatSpinner;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.obtania.android.MainApp;
import com.obtania.android.R;
import com.obtania.android.TrackDetailActivity;
import com.obtania.android.logic.Mode;
import com.obtania.android.net.TrackRESTClient;
import com.obtania.android.net.TrackSearchResult;
import com.obtania.android.track.Track;
import com.obtania.android.view.SuperListView;

import app.adapter.ExternalWorkoutAdapter;
import app.adapter.ModeSpinnerAdapter;
import app.session.SessionInfoPrompt;
import app.text.StringUtils;
import app.track.ui.BaseFragment;
import app.workout.model.FeedItem;

import java.util.ArrayList;

/**
 * Search form with a paged result list. Each page is appended to the adapter. The query result,
 * the last error and the loaded tracks are saved in the bundle, so the screen can be rebuilt after
 * recreation.
 */
public class TrackSearchFormFragment extends BaseFragment implements ExternalWorkoutAdapter.ExternalWorkoutListener {

	public View						footerView;
	public ExternalWorkoutAdapter	resultAdapter;
	public SuperListView			resultList;

	public TrackSearchResult			searchResult;
	public Exception				searchException;

	public View					loadMoreButton;
	public View					loadMoreProgress;

	public View					notSearchedView;
	public View					emptyMessageView;

	public EditText				nameEditText;

	public AppCompatSpinner				modeSpinner;

	public View					searchButton;

	/** The host activity, which receives the download requests. */
	public SearchListener listener;

	/** Implemented by the host activity to receive the download requests. */
	public interface SearchListener {
		public void onDownloadRequested(String key);
	}

	/** The AsyncTask that downloads the results from the server. */
	public SearchTask searchTask;

	public static void startSearchFromButton(final TrackSearchFormFragment fragment) {
		fragment.startSearch();
	}

	public static void showSearchingFromButton(final TrackSearchFormFragment fragment) {
		fragment.showLoadingState();
	}

	/**
	 * Shows the current search result, the empty message or the error message.
	 *
	 * @param appendToList
	 *            Whether the results must be added to the list, or the list has already been filled up (as after a
	 *            restore of the saved state).
	 */
	public final void updateResults(final boolean appendToList) {

		// The fetching process is finished
		loadMoreProgress.setVisibility(View.GONE);

		// Now you can either:
		// 1. See search result;
		// 2. See empty list "No results, try again";
		// 3. See error message "Something went wrong, check back later".

		final TrackSearchResult results = searchResult;
		// A null result means either that nothing was searched yet or that the last task threw.
		// SearchTask returns null on any exception and stores the exception.
		if (results == null) {
			if (searchException == null)
				// Nothing searched yet.
				notSearchedView.setVisibility(View.VISIBLE);
			else
				// The search failed
				Toast.makeText(getActivity(), getString(R.string.TemporaryNetProblem), Toast.LENGTH_LONG).show();
		} else if (results.getResults() == null || results.getResults().size() == 0) {
			// A null list and an empty list both fall through to the "no results" message.
			if (results.getResults() == null)
				Log.e("PROGUARD", "Stripped results field? " + results.toString());
			// NO RESULTS
			emptyMessageView.setVisibility(View.VISIBLE);
			resultList.setVisibility(View.GONE);
		} else {
			// At least 1 result
			emptyMessageView.setVisibility(View.GONE);
			resultList.setVisibility(View.VISIBLE);
			// This is false after a restore, because onCreateView has already refilled the adapter
			// from the saved "resultList"; adding again would duplicate every row.
			if (appendToList)
				resultAdapter.addTracks(results.getResults());
			// showLoadingState hid the button, so on the last page it stays hidden.
			if (results.hasMoreResults())
				loadMoreButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Loads the page after the current one, or page 1 when searchResult is null. For example,
	 * after page 2 has loaded this asks for page 3, with 30 items ordered "by-date". The search
	 * button nulls searchResult first to restart, while "load more" keeps it to continue.
	 */
	public final void startSearch() {

		// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a superseded request
		// cannot overwrite searchResult.
		if (searchTask != null)
			searchTask.cancel(true);

		final int pageToLoad;
		if (searchResult == null)
			// Must begin
			pageToLoad = 1;
		else
			// Get the next page
			pageToLoad = searchResult.getCurrentPage() + 1;

		// Execute the AsyncTask of the new page
		searchTask = new SearchTask(
				StringUtils.getTrimmedText(nameEditText),
				pageToLoad,
				30,
				"by-date",
				(Mode)(modeSpinner.getSelectedItem()));
		// onPreExecute runs on the UI thread before the background work and switches the footer to
		// the progress indicator.
		searchTask.execute();
	}

	/**
	 * The counterpart of updateResults: it hides the placeholders and the load-more button and
	 * shows the progress. updateResults later hides the progress.
	 */
	public final void showLoadingState() {
		notSearchedView.setVisibility(View.GONE);
		emptyMessageView.setVisibility(View.GONE);
		resultList.setVisibility(View.VISIBLE);
		loadMoreButton.setVisibility(View.GONE);
		loadMoreProgress.setVisibility(View.VISIBLE);
	}

	public void refreshList() {
		resultAdapter.notifyDataSetChanged();
	}

	/**
	 * The query parameters are copied at creation, so editing the form while the request runs does
	 * not change it.
	 */
	public class SearchTask extends AsyncTask<Void, Void, TrackSearchResult> {

		public String name;
		public int page;
		public int pageSize;
		public String order;
		public Exception error;
		public Mode mode;

		public SearchTask(final String name, final int page, final int pageSize, final String order, Mode mode) {
			this.name = name;
			this.page = page;
			this.pageSize = pageSize;
			this.order = order;
			this.mode = mode;
		}

		@Override
		public TrackSearchResult doInBackground(final Void... v) {
			TrackSearchResult sr = null;
			try {
				sr = new TrackRESTClient().searchTracks(
						name, order, mode, page, pageSize);
				// Records which page this is, so the next startSearch asks for the following one.
				// If searchTracks throws, this line is skipped and the task returns null.
				sr.setCurrentPage(page);
			} catch( Exception e ) {
				error = e;
				e.printStackTrace();
			}
			return sr;
		}

		@Override
		public void onPostExecute(final TrackSearchResult result) {
			// Attach the Exception and update the list
			searchResult = result;
			// When the request failed, result is null here, so updateResults shows the network
			// toast.
			searchException = error;
			updateResults(true);
		}

		@Override
		public void onPreExecute() {
			showSearchingFromButton(TrackSearchFormFragment.this);
		}
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// The host activity must implement SearchListener, or this cast throws ClassCastException.
		listener = (SearchListener) activity;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.track_search_form_fragment, container, false);

		notSearchedView = view.findViewById(R.id.SearchTrackNotSearchedYetView);
		emptyMessageView = view.findViewById(R.id.SearchTrackEmptyMessageView);

		nameEditText = (EditText) view.findViewById(R.id.SearchTrackNameEditText);

		searchButton = view.findViewById(R.id.SearchTrackButton);
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Check if logged in
				if( MainApp.instance.session.isLoggedIn() ) {

					// Reset result and adapter
					searchResult = null;
					// The adapter must be cleared together with the result, otherwise page 1 of
					// the new query would be appended below the old rows.
					resultAdapter.clear();
					// Enqueue a first-page search
					startSearch();
				} else {
					promptLogin(TrackSearchFormFragment.this);
				}
			}
		});

		modeSpinner = (AppCompatSpinner) view.findViewById(R.id.SearchTrackModeSpinner);
		final ModeSpinnerAdapter modeSpinnerAdapter = new ModeSpinnerAdapter(getActivity());
		modeSpinner.setAdapter(modeSpinnerAdapter);


		// The listView that shows the results
		resultList = (SuperListView) view.findViewById(R.id.SearchTrackList);

		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final ExternalWorkoutAdapter adapter = resultAdapter;
				final ListView list = resultList;
				// The footer is added as a list footer, so positions from the track count upwards
				// belong to it and not to a track.
				if (position >= adapter.items.size()) {
					Log.w(ExternalWorkoutAdapter.TAG, "Touched the loading icon on the ListView");
				} else if (position != -1) {
					Log.d(ExternalWorkoutAdapter.TAG, "Trying to toggle detail of position " + position);
					final String key = adapter.items.get(position).getKey();
					// getChildAt indexes only the visible rows. For example, position 12 with
					// first visible position 10 gives child 2.
					final View item = list.getChildAt(position - list.getFirstVisiblePosition());
					final View detailPanel = item.findViewById(R.id.ExternalWorkoutDetailPanel);
					if (detailPanel.getVisibility() == View.VISIBLE) {
						detailPanel.setVisibility(View.GONE);
					} else {
						Log.d(ExternalWorkoutAdapter.TAG, "Set detail panel visible");
						detailPanel.setVisibility(View.VISIBLE);
						// Tell the adapter whether the track is already stored
						adapter.setDownloadButtonState(((ExternalWorkoutAdapter.ViewHolder) item.getTag()).downloadButton,
								adapter.store.getTrack(key, false, false) != null);
					}
				} else {
					Log.w(ExternalWorkoutAdapter.TAG, "ToggleDetail with pos -1");
				}
			}
		});

		footerView = inflater.inflate(R.layout.list_footer_load_more, null, false);
		resultList.addFooterView(footerView);

		// Attach the adapter AFTER the footer ...
		resultAdapter = new ExternalWorkoutAdapter(getActivity(), new ArrayList<FeedItem>());
		// The adapter calls back onTrackDetail and onDownloadRequested through this listener.
		resultAdapter.listener = this;
		resultList.setAdapter(resultAdapter);

		loadMoreButton = footerView.findViewById(R.id.ListFooterLoadMoreButton);
		loadMoreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				startSearchFromButton(TrackSearchFormFragment.this);
			}
		});
		loadMoreProgress = footerView.findViewById(R.id.ListFooterLoadMoreProgress);

		// The saved list is put back first; the result and exception are then restored, so the
		// block below can redraw without refetching.
		if (savedInstanceState != null) {

			final ArrayList<Track> cachedList = savedInstanceState.getParcelableArrayList("resultList");
			resultAdapter.addTracks(cachedList);

			searchException = (Exception) savedInstanceState.getSerializable("searchException");
			searchResult = savedInstanceState.getParcelable("searchResult");
		}

		// Restore the screen if a result was saved
		if (searchResult != null) {
			// Redraw the list and the footer ...
			showLoadingState();
			// ... without adding again the restored items.
			updateResults(false);
		}

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancel all pending asynctasks
		if (searchTask != null)
			searchTask.cancel(true);
		// Setting the field to null leaves no reference to the finished or cancelled task.
		searchTask = null;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("searchResult", searchResult);
		outState.putSerializable("searchException", searchException);
		outState.putParcelableArrayList("resultList", resultAdapter.getTracks());
		outState.putInt("spinnerPosition", modeSpinner.getSelectedItemPosition());
	}

	/** Opens the detail of the given track. */
	@Override
	public void onTrackDetail(Track track) {
		Intent i = new Intent(getActivity(), TrackDetailActivity.class);
		i.putExtra("track", track);
		startActivity(i);
	}

	/**
	 * The search button calls this when MainApp reports no login, instead of starting a search.
	 */
	public static void promptLogin(TrackSearchFormFragment trackSearchFormFragment) {
		SessionInfoPrompt.promptLogin(
				trackSearchFormFragment.getActivity());
	}

	@Override
	public void onDownloadRequested(String key) {
		listener.onDownloadRequested(key);
	}
}
