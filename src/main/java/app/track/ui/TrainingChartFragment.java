/*
 * Shows the chart of a training or of a single lap. onCreate takes the training, and optionally a
 * lap, from the fragment arguments. onCreateView shows a progress dialog and starts
 * TrainingChartLoader, which loads all laps off the UI thread, caches the training unless its
 * status is 2, and prepares a LapChart. onLoadFinished either closes the activity on error or
 * stores the chart and training and posts ChartSetupRunnable to attach the chart.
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
import com.obtania.android.track.Training;
import com.obtania.android.track.TrainingLap;

import app.chart.LapChart;

import java.util.List;

/**
 * A fragment showing the chart of a training.
 */
public class TrainingChartFragment extends Fragment implements LoaderManager.LoaderCallbacks {

    /**
     * Also used as the log tag by ChartSetupRunnable.
     */
    public static final String TAG = TrainingChartFragment.class.getName();
    public LinearLayout chartLayout;
    public ProgressDialog loadingDialog;
    public LapChart chartFactory;
    public Training training;
    public TrainingLap lap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.training = getArguments().getParcelable("training");
        List<TrainingLap> laps = getArguments().getParcelableArrayList("trainingLap");
        // A lap passed in the arguments is charted alone.
        if (laps != null && !laps.isEmpty())
            this.lap = laps.get(0);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.training_chart, viewGroup, false);
		chartLayout = (LinearLayout) view.findViewById(R.id.training_detail_chart_layout);
        Log.d(TAG, "Loading training");
        // initLoader reuses an existing loader with id 100 if one is already registered, so a
        // recreated view does not start a second load.
        getLoaderManager().initLoader(100, null, this);
        this.loadingDialog = ProgressDialog.show(getActivity(),
                getString(R.string.training_chart_activity_loading_dialog_title),
                getString(R.string.training_chart_activity_loading_dialog_message));
        this.loadingDialog.setCancelable(true);
        this.loadingDialog.setOnCancelListener( new DismissAndFinishListener(this) );
        return view;
    }

    @Override
    public Loader<Training> onCreateLoader(int id, Bundle args) {
        Log.d(TAG, "onCreateLoader");
        TrainingChartLoader loader = new TrainingChartLoader(getActivity(), this.training);
        // forceLoad starts the background work right away; the loader does not start itself
        // otherwise.
        loader.forceLoad();
        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data ) {
        // The loader returns the same Training instance it was given, now with its laps loaded.
        Training loadedTraining = (Training) data;
        TrainingChartLoader dbLoader = (TrainingChartLoader) loader;
        if (dbLoader.loadError != null) {
            Toast.makeText(getActivity(), getString(R.string.TemporaryNetProblem), Toast.LENGTH_LONG).show();
            // noinspection ConstantConditions
            getActivity().finish();
        } else {
            this.chartFactory = dbLoader.chartFactory;
            this.training = loadedTraining;
            // Posted so that the chart is attached on the UI thread once the view is in place.
            getView().post(new ChartSetupRunnable(this));
        }
        // The dialog is dismissed in both branches.
        this.loadingDialog.dismiss();
    }

    @Override
    public void onLoaderReset(Loader loader) {
        Log.w(TAG, "Loader reset");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog goes with its view; a recreated view shows a new one.
        this.loadingDialog.dismiss();
    }


    /**
     * Results travel back in public fields: onLoadFinished reads chartFactory and loadError from
     * the loader instance.
     */
    public static class TrainingChartLoader extends AsyncTaskLoader {
        public Training training;
        public LapChart chartFactory;
        public Exception loadError;

        public TrainingChartLoader(Context context, Training training) {
            super(context);
            this.training = training;
        }

        @Override
        public Object loadInBackground() {
            try {
                Log.d(TAG, "completelyLoadData for training ");
                training.loadAllLaps();
                // Trainings with status 2 are not put in the cache.
                if (training.status != 2)
                    MainApp.instance.getCacheManager().trackCache.putTraining(training);
                Log.d(TAG, "preparing chart factory for training ");
                this.chartFactory = new LapChart(getContext(), training.laps);
                this.chartFactory.setupChart();
                Log.d(TAG, "Chart prepared for training");
            } catch (Exception e) {
                this.loadError = e;
                e.printStackTrace();
            }
            return this.training;
        }

    }

}
