/*
 * Loads a track's points in the background and shows its altitude chart. onCreateView starts
 * loader id 100 and shows a cancelable progress dialog. TrackChartLoader then loads the points,
 * caches the track and builds an AltitudeChart off the UI thread. onLoadFinished either reports an
 * error and finishes the activity, or stores the builder and track and posts a ChartRenderer to
 * the view. The dialog is dismissed when loading ends, when it is cancelled, or when the view is
 * destroyed.
 */
package app.track.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obtania.android.MainApp;
import com.obtania.android.R;
import com.obtania.android.track.Track;

import app.chart.AltitudeChart;

public class TrackChartFragment extends Fragment implements LoaderManager.LoaderCallbacks<Track> {


    public static final String TAG = TrackChartFragment.class.getName();

    public static String getLogTag() {
        return TAG;
    }


    /**
     * Results are kept in public fields, loadError and chartBuilder, which onLoadFinished reads by
     * casting the loader back to this type.
     */
    public static class TrackChartLoader extends AsyncTaskLoader<Track> {
        public AltitudeChart chartBuilder;
        public Track track;
        public Exception loadError;

        public TrackChartLoader(Context context, Track track) {
            super(context);
            this.track = track;

        }

        @Override
        public Track loadInBackground() {
            try {
                Log.d(TrackChartFragment.getLogTag(),"completelyLoadData for track");
                // Points are loaded and the track is put in the track cache before the chart is
                // built. Any exception skips the remaining steps and leaves chartBuilder null.
                track.loadPoints();
                MainApp.instance.getCacheManager().trackCache.putTrack(track);
                Log.d(TrackChartFragment.getLogTag(),"preparing chart factory for track");
                chartBuilder = new AltitudeChart(getContext(), track);
                chartBuilder.setupChart();
            } catch (Exception e) {
                loadError = e;
                e.printStackTrace();
            }
            // The track is returned even after a failure, so callers must check loadError rather
            // than test for a null result.
            return track;
        }
    }


    public LinearLayout chartContainer;
    public Track track;
    public AltitudeChart chartBuilder;
    public ProgressDialog loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        // The track comes from the "track" parcelable in the fragment arguments, so the fragment
        // must be created with that argument set.
        track = bundle.getParcelable("track");
    }

    @Override
    public Loader<Track> onCreateLoader(int id, Bundle args) {
        Log.d(TAG, "onCreateLoader");
        Loader<Track> loader = new TrackChartLoader(getActivity(), track);
        // AsyncTaskLoader's default onStartLoading does nothing, so forceLoad is what runs
        // loadInBackground.
        loader.forceLoad();
        return loader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.training_chart, container, false);

        chartContainer = (LinearLayout) view.findViewById(R.id.training_detail_chart_layout);

        Log.d(TAG, "Loading track");
        getLoaderManager().initLoader(100, null, this);
        loadingDialog = ProgressDialog.show(getActivity(),
                getString(R.string.track_map_chart_viewer_loading_dialog_title),
                getString(R.string.track_map_chart_viewer_loading_dialog_message));
        // Back cancels the dialog, which ChartCancelListener turns into finishing the activity.
        loadingDialog.setCancelable(true);
        loadingDialog.setOnCancelListener(new ChartCancelListener(this));
        return view;
    }

    @Override
    public void onLoadFinished(Loader<Track> loader, Track entity) {
        TrackChartFragment.TrackChartLoader chartLoader = (TrackChartFragment.TrackChartLoader) loader;

        // Any load exception shows a network-problem toast and closes the activity, and no chart
        // is built.
        if (chartLoader.loadError != null) {
            Toast.makeText(getActivity(), getString(R.string.TemporaryNetProblem), Toast.LENGTH_LONG).show();
            getActivity().finish();
        } else {
            this.chartBuilder = chartLoader.chartBuilder;
            this.track = entity;

            if (this.track != null) {
                // Posting to the view puts rendering on the UI thread's queue, so it runs after
                // this callback returns.
                this.getView().post(new ChartRenderer(this));
            }
        }
        loadingDialog.dismiss();
    }

    public void onLoaderReset(Loader<Track> loader) {
        Log.w(TAG, "Loader reset");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog goes with its view; a recreated view shows a new one.
        this.loadingDialog.dismiss();
    }

}
