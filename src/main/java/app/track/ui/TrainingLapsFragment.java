package app.track.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.obtania.android.R;
import com.obtania.android.track.Training;
import com.obtania.android.track.TrainingLap;

import app.adapter.LapAdapter;
import app.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the laps of a training and opens an action dialog when a row is tapped. The chosen action
 * goes to lapActionListener, and nothing opens while that listener is null.
 */
public class TrainingLapsFragment extends Fragment {

    public LapAdapter lapsAdapter;

    public ArrayList<TrainingLap> laps;

    public String[] fullActionLabels;

    public String[] mapActionLabels;

    public String dialogTitle;

    public ListView lapsListView;

    public TextView emptyMessageView;
    
    public LapActionListener lapActionListener;
    
    /**
     * Refills the existing list instead of replacing the reference, so an adapter already built on
     * this list object shows the new laps after updateViews. A null argument leaves the list
     * empty.
     */
    public void setLaps(List<TrainingLap> laps){
        
        if(this.laps==null){
            
            this.laps = new ArrayList<TrainingLap>();
        }
        else {
            
            this.laps.clear();
        }
        
        if(laps!=null){
            this.laps.addAll(laps);
        }
        
    }

    /**
     * Labels are read on attach, when a context is first available. Both arrays begin with map and
     * chart, so dialog choices 0 and 1 mean the same action whichever array is shown.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        //Build the action dialog labels
        
        dialogTitle = activity.getString(R.string.training_laps_action_dialog_title);
        
        mapActionLabels = new String [] {activity.getString(R.string.training_laps_action_dialog_map),
                activity.getString(R.string.training_laps_action_dialog_chart)};
        
        fullActionLabels = new String [] {activity.getString(R.string.training_laps_action_dialog_map),
                activity.getString(R.string.training_laps_action_dialog_chart),
                activity.getString(R.string.training_laps_action_dialog_track)};
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        
        // Laps restored from the saved state replace any given through setLaps before creation.
        if(savedInstanceState!=null) {     
            
            laps = savedInstanceState.getParcelableArrayList("laps");
        }
        
        // From here on laps is never null, which the adapter, updateViews and the click handler
        // rely on.
        if(laps==null) {
            
            laps = new ArrayList<TrainingLap>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
            Bundle savedInstanceState) {
        
        View rootView = inflater.inflate(R.layout.training_laps_fragment, parent, false);

        emptyMessageView = (TextView) rootView.findViewById(R.id.TrainingLapsEmptyMessageView);

        lapsListView = (ListView) rootView.findViewById(R.id.TrainingLapsFragmentList);
        
        lapsListView.setOnItemClickListener(itemClickListener);
        
        // The adapter is handed the fragment's list reference, which is how setLaps reaches the
        // adapter without building a new one.
        lapsAdapter = new LapAdapter(getActivity(), laps);

        // updateViews touches both the adapter and the empty message view, so it must run after
        // both exist.
        updateViews();

        lapsListView.setAdapter(lapsAdapter);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putParcelableArrayList("laps", laps);
    }

    /**
     * Marks the fastest lap by its progressive number and shows the empty message only when there
     * are no laps. If no fastest lap is found, bestLap keeps whatever value it had.
     */
    public void updateViews() {
        
        TrainingLap fastestLap = Training.findFastestLap(laps);

        if(fastestLap!=null) {

            lapsAdapter.bestLap = fastestLap.progressive;
        }

        if(laps.isEmpty()) {
            
            emptyMessageView.setVisibility(View.VISIBLE);
        }
        else {
            
            emptyMessageView.setVisibility(View.GONE);
        }
        
        lapsAdapter.notifyDataSetChanged();
    }
    
    /**
     * Update just the single lap time on the UI, without refreshing all the lap adapter 
     */
    public void updateLapTime(TrainingLap lap, long elapsedTime) {
        
        // A null lap changes nothing.
        if(lap==null) {
            
            return;
        }
        
        // Only on-screen rows have child views, and a child's index is its position minus
        // firstPos. For example, with rows 5 to 9 visible, position 7 is child 2. The child count
        // bound stops the loop if the positions and the children disagree.
        int firstPos = lapsListView.getFirstVisiblePosition();
        int lastPos = lapsListView.getLastVisiblePosition();
        
        //Child views are indexed from the first visible position
        for (int i = firstPos; i<=lastPos && i - firstPos < lapsListView.getChildCount(); i++) {
            
            // Compares by identity, so the lap must be the very object held in the list, not an
            // equal one. A lap that is off screen updates nothing.
            if(lap == lapsListView.getItemAtPosition(i)) {
                
                //We found the list view element represented by the lap object, now we need to change the time
                View lapView = lapsListView.getChildAt(i-firstPos);
                ((TextView)lapView.findViewById(R.id.LapRowTimeText)).setText(DateUtils.formatElapsed(elapsedTime));
                break;
            }
        }
    }
    
    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position,
                long id) {

            // Without a listener no dialog is shown at all.
            if(lapActionListener==null) {
                
                return;
            }
            
            //Laps with a track get the extra track action
            
            final String [] actions;
            
            TrainingLap clicked = laps.get(position);
            
            // A null or empty track id means the lap has no track, so only map and chart are
            // offered.
            if(clicked.trackUuid==null || clicked.trackUuid.equals("")) {
                
                actions = mapActionLabels;
            }
            else {
                
                actions = fullActionLabels;
            }
            
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            
            builder.setTitle(dialogTitle);
            
            builder.setItems(actions, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    
                    // Checked again because the listener may be cleared while the dialog is open.
                    if(lapActionListener==null) {
                        
                        return;
                    }
                    
                    // which indexes the shown labels array. Index 2 exists only in
                    // fullActionLabels, so the track action is reached only for laps with a track.
                    // The position is captured at row click and looked up again in laps when the
                    // dialog is clicked.
                    if(which==0) 
                    {
                        lapActionListener.onLapAction(position, laps.get(position),
                                LapActionListener.LAP_ACTION_SHOW_LAP_ON_MAP);
                    }
                    else if(which==1)
                    {
                        lapActionListener.onLapAction(position, laps.get(position),
                                LapActionListener.LAP_ACTION_SHOW_LAP_CHART);
                    }
                    else {
                        
                        lapActionListener.onLapAction(position, laps.get(position),
                                LapActionListener.LAP_ACTION_SHOW_LAP_TRACK);
                    }
                }
            });
            
            builder.show();
        }
    };

    /**
     * Definition for the listener used to make actions on the lists of laps in a training
     */
    public interface LapActionListener {

        /**
         * Command to show the passed laps on the train track map
         */
        public static final int LAP_ACTION_SHOW_LAP_ON_MAP = 0;
        
        /**
         * Command to show the data of the laps in a bar chart
         */
        public static final int LAP_ACTION_SHOW_LAP_CHART = 1;
        
        /**
         * Command to show the lap track in the train track window
         */
        public static final int LAP_ACTION_SHOW_LAP_TRACK = 2;

        /**
         * Make some action with the passed lap element
         * @param position The position of the lap in the training
         * @param lap The lap object selected
         * @param actionCommand in the range of LAP_ACTION_SHOW_LAP_* constants, defines what action
         * should be carried out
         */
        public void onLapAction(int position, TrainingLap lap, int actionCommand);
    }
}
