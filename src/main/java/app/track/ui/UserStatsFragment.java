/*
 * Loads one user's statistics through a loader and shows them as two pie charts, one by distance
 * and one by duration, with one visible at a time. Callers set the user with setUser and may set
 * the year and display flags before the view is built; onCreate restores those fields, and
 * onCreateView wires the views, applies the saved chart choice and starts the loader with the
 * loading pane up. onLoadFinished shows the error pane or stores the stats and calls updateUI,
 * which rebuilds both charts for referenceYear. The retry button restarts the loader, and clicks
 * on either chart go to the optional StatsChartListener.
 */
package app.track.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtania.android.MainApp;
import com.obtania.android.R;
import com.obtania.android.user.User;
import com.obtania.android.user.UserStats;

import app.session.SessionInfoPrompt;
import app.chart.SportPieChart;
import app.loaders.UserStatsLoader;
import app.text.StringUtils;

/**
 * This fragment allows to display the chart statistics for a user
 * 
 */
public class UserStatsFragment extends Fragment implements LoaderManager.LoaderCallbacks<UserStats> {

    public final static String TAG = UserStatsFragment.class.getCanonicalName();

    /**
     * Shared by initLoader and restartLoader so a retry replaces this same loader.
     */
    private static final int USER_STATS_LOADER_ID = 10000;
    
    /**
     * Read by onCreateLoader, so it must come from setUser or saved state before the loader is
     * first created; it stays 0 otherwise.
     */
    public long userId;
    
    /**
     * Reference year for the user stats history
     */
    public int referenceYear;
    
    /**
     * 0 shows the distance chart, 1 the duration chart
     */
    public int distanceOrDuration;

    /**
     * Holds the distance chart; updateUI replaces its contents, and it is visible when
     * distanceOrDuration is 0.
     */
    public LinearLayout lengthChartLayout;
    
    public LinearLayout durationChartLayout;

    public TextView errorText;

    /**
     * Chart area; after showLoading or onLoadFinished exactly one of it, loadingLayout and
     * errorLayout is visible.
     */
    public View overallChartLayout;

    public View loadingLayout;

    public View errorLayout;

    public Button retryButton;

    public Button switchChartButton;

    /**
     * When true, onCreateView hides the switch button, so the chart chosen by distanceOrDuration
     * stays fixed.
     */
    public boolean controlDisabled;

    /**
     * Passed negated as createChart's second argument for both charts.
     */
    public boolean legendDisabled;

    /**
     * Null until a load succeeds; kept so updateUI can redraw for another referenceYear without
     * reloading.
     */
    public UserStats stats;
    
    /**
     * Optional listener for receive the click events from this widget
     */
    public StatsChartListener chartListener;

    /**
     * Must run before the loader is created, since onCreateLoader reads userId; a null user throws
     * here.
     */
    public void setUser(User user) {

        this.userId = user.uuid;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Restoring only when saved state exists keeps the values set through setUser and the
        // public fields on first creation.
        if (savedInstanceState != null) {
            
            userId = savedInstanceState.getLong("userId");
            referenceYear = savedInstanceState.getInt("referenceYear");
            distanceOrDuration = savedInstanceState.getInt("distanceOrDuration");
            controlDisabled = savedInstanceState.getBoolean("controlDisabled");
            legendDisabled = savedInstanceState.getBoolean("legendDisabled");
        }
    }

    @Override
    public Loader<UserStats> onCreateLoader(int id, Bundle args) {

        Loader<UserStats> loader = new UserStatsLoader(getActivity(), userId);
        // forceLoad starts the load at once; its result reaches onLoadFinished.
        loader.forceLoad();
        
        return loader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.user_stats_fragment, container,
                false);

        loadingLayout = rootView.findViewById(R.id.UserStatsLoadingLayout);
        errorLayout = rootView.findViewById(R.id.UserStatsErrorLayout);
        
        overallChartLayout = rootView.findViewById(R.id.UserStatsOverallChartLayout);
        
        lengthChartLayout = (LinearLayout) rootView.findViewById(R.id.UserStatsLengthChartLayout);
        // Both chart containers send their clicks to the same callback, which does nothing while
        // no listener is set.
        lengthChartLayout.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {

                if(chartListener!=null) {
                    
                    chartListener.onStatsChartClick();
                }
            }
        });
        
        durationChartLayout = (LinearLayout) rootView.findViewById(R.id.UserStatsDurationChartLayout);
        durationChartLayout.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {

                if(chartListener!=null) {
                    
                    chartListener.onStatsChartClick();
                }
            }
        });

        errorText = (TextView) rootView.findViewById(R.id.UserStatsErrorTextView);
        
        retryButton = (Button) rootView.findViewById(R.id.UserStatsRetryButton);
        retryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                
                // Without a connection the loader is left alone and a no-connection prompt is
                // shown; otherwise restartLoader discards the old loader and builds a new one
                // through onCreateLoader.
                if(MainApp.instance.isNetworkConnected()) {
             
                    getLoaderManager().restartLoader(USER_STATS_LOADER_ID, null, UserStatsFragment.this);
                    showLoading();
                }
                else {
                    
                    SessionInfoPrompt.showNoConnection(getActivity());
                }
            }
        });
        
        switchChartButton = (Button) rootView.findViewById(R.id.UserStatsSwitchChartButton);
        switchChartButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                // The distance chart's visibility decides the toggle: when it is hidden, distance
                // is shown and distanceOrDuration becomes 0; the button text names the chart not
                // shown.
                if(lengthChartLayout.getVisibility() == View.GONE) {
                    
                    distanceOrDuration = 0;
                    
                    lengthChartLayout.setVisibility(View.VISIBLE);
                    durationChartLayout.setVisibility(View.GONE);
                    
                    switchChartButton.setText(getString(R.string.StatsFragmentSwitchButtonByDuration));
                }
                else {
                    
                    distanceOrDuration = 1;
                    
                    lengthChartLayout.setVisibility(View.GONE);
                    durationChartLayout.setVisibility(View.VISIBLE);
                    
                    switchChartButton.setText(getString(R.string.StatsFragmentSwitchButtonByLength));
                    
                }
            }
        });
        
        // Hiding the button only removes the toggle; which chart shows is still decided by
        // distanceOrDuration below.
        if(controlDisabled) {
            
            switchChartButton.setVisibility(View.GONE);
        }
        else {
            
            switchChartButton.setVisibility(View.VISIBLE);
        }

        // Any value other than 1, including the default 0, shows the distance chart.
        if(distanceOrDuration == 1) {

            lengthChartLayout.setVisibility(View.GONE);
            durationChartLayout.setVisibility(View.VISIBLE);
            
            switchChartButton.setText(getString(R.string.StatsFragmentSwitchButtonByLength));
        }
        else {
            
            lengthChartLayout.setVisibility(View.VISIBLE);
            durationChartLayout.setVisibility(View.GONE);
            
            switchChartButton.setText(getString(R.string.StatsFragmentSwitchButtonByDuration));
        }

        // The loading pane stays up until onLoadFinished swaps in the chart or error pane.
        getLoaderManager().initLoader(USER_STATS_LOADER_ID, null, this);
        showLoading();
        
        return rootView;
    }

    /**
     * Used on view creation and before each retry.
     */
    public final void showLoading() {

        loadingLayout.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        overallChartLayout.setVisibility(View.GONE);
    }

    @Override
    public void onLoadFinished(Loader<UserStats> loader, UserStats statsHistory) {

        // A null result counts as a failed load; the message depends on whether the network is
        // connected at that moment.
        if(statsHistory==null)
        {
            loadingLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
            overallChartLayout.setVisibility(View.GONE);
            
            if(MainApp.instance.isNetworkConnected()) {
                
                errorText.setText(getString(R.string.StatsFragmentLoadingErrorText));
            }
            else {
                
                errorText.setText(getString(R.string.StatsFragmentLoadingNoNetworkText));
            }
        }
        else 
        {
            loadingLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.GONE);
            overallChartLayout.setVisibility(View.VISIBLE);
            
            stats = statsHistory;
            
            updateUI();
        }
    }

    /**
     * Before stats are loaded (a year chosen while loading or after a failed load) nothing is
     * drawn: onLoadFinished draws the chosen year. A reference year without its own history falls
     * back to the overall stats.
     */
    public final void updateUI() {
        if (stats == null)
            return;
        
        UserStats statsHistoryForYear = stats.getHistoryForYear(referenceYear);
        
        if(statsHistoryForYear==null) {
            
            Log.w(TAG, StringUtils.newBuilder("No detailes statistics found for the year ").append(referenceYear).toString());
            statsHistoryForYear = stats;
        }
        
        // One chart object built from the chosen stats makes both charts, so switching between
        // them needs no redraw.
        SportPieChart userChart = new SportPieChart(getActivity(), 
                statsHistoryForYear);
        
        //Chart type 2 is by duration, 1 by distance
        durationChartLayout.removeAllViews();
        // Clearing each container first makes repeated calls replace the chart instead of adding a
        // second one.
        durationChartLayout.addView(userChart.createChart(2, !legendDisabled));
        
        lengthChartLayout.removeAllViews();
        lengthChartLayout.addView(userChart.createChart(1, !legendDisabled));
    }

    @Override
    public void onLoaderReset(Loader<UserStats> loader) {

        Log.d(TAG, "onLoaderReset");
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        
        super.onSaveInstanceState(outState);

        // The loaded stats themselves are not part of the saved state.
        outState.putInt("distanceOrDuration", distanceOrDuration);
        outState.putInt("referenceYear", referenceYear);
        outState.putBoolean("controlDisabled", controlDisabled);
        outState.putBoolean("legendDisabled", legendDisabled);
        outState.putLong("userId", userId);
    }

    /**
     * Implemented by the host to react to a click on either chart container.
     */
    public interface StatsChartListener {

        /**
         * Called when a user click on the contents which display the stats chart
         */
        public void onStatsChartClick();
    }
}
