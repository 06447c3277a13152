/*
 * Loads a training with a loader while a cancelable progress dialog is up, then hands the result
 * to a child TrackMapView that draws the laps. onCreate reads the training and an optional lap
 * list from the arguments; onCreateView attaches the map child on first creation, starts or
 * reconnects the loader and shows the dialog; onLoadFinished stores the training, picks the laps
 * and posts a TrainingMapUpdater to the view. The options menu opens a dialog that redraws the
 * same laps as a plain, altitude or speed layer and switches the map between satellite and normal.
 * The progress dialog field is shared with TrainingMapCancelListener.
 */
package app.track.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.obtania.android.R;
import com.obtania.android.track.Training;
import com.obtania.android.track.TrainingLap;

import app.loaders.TrainingLoader;

import java.util.List;

/**
 * Loads a training and shows its laps on a map
 */
public class TrainingMapFragment extends Fragment implements LoaderManager.LoaderCallbacks<Training> {

    public static final String TAG = TrainingMapFragment.class.getCanonicalName();

    /**
     * Identifies the training loader in this fragment's LoaderManager; initLoader with the same id
     * reuses a loader that already exists instead of creating a new one.
     */
    private static final int TRAINING_LOADER_ID = 100;
    
    public FrameLayout contentFrame;
    
    /**
     * Created in onCreateView; TrainingMapCancelListener dismisses and nulls it, so the other
     * dismiss calls first check for null.
     */
    public ProgressDialog progressDialog;
    
    public Training training;
    
    /**
     * Laps to draw: the "trainingLap" argument, or the loaded training's laps when that argument
     * is null or empty.
     */
    public List<TrainingLap> laps;
    
    public TrackMapView mapFragment;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    
        super.onCreate(savedInstanceState);
        
        // Without this the fragment's menu callbacks below are not invoked.
        setHasOptionsMenu(true);
        
        // The fragment must be created with an arguments bundle; getArguments returns null
        // otherwise and this line throws.
        this.training = getArguments().getParcelable("training");
        this.laps = getArguments().getParcelableArrayList("trainingLap");
    }

    @Override
    public Loader<Training> onCreateLoader(int id, Bundle args) {

        Log.d(TAG, "onCreateLoader");
        
        Loader<Training> loader = new TrainingLoader(getActivity(), training);
        // forceLoad starts the load at once, with the training from the arguments as the loader's
        // input.
        loader.forceLoad();
        
        return loader;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        
        inflater.inflate(R.menu.training_map_viewer, menu);
        
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        contentFrame = (FrameLayout)inflater.inflate(
                R.layout.training_map_fragment, container, false);
        
        // After a recreation the child fragment manager has restored the map fragment into
        // content_frame, so it is found by container id.
        mapFragment = (TrackMapView) getChildFragmentManager().findFragmentById(R.id.content_frame);

        // Only a first creation adds a new TrackMapView; adding one again on restore would put a
        // second map into the same container.
        if(savedInstanceState == null) {

            mapFragment = new TrackMapView();

            FragmentTransaction trans = getChildFragmentManager().beginTransaction();
            trans.add(R.id.content_frame, mapFragment);
            trans.commit();
        }

        Log.d(TAG, "Loading training");
        
        // initLoader calls onCreateLoader only when no loader with this id exists; otherwise the
        // existing loader is reused.
        getLoaderManager().initLoader(TRAINING_LOADER_ID, null, this);
        
        progressDialog = ProgressDialog.show(getActivity(), 
                getString(R.string.training_map_viewer_activity_loading_dialog_title), 
                getString(R.string.training_map_viewer_activity_loading_dialog_message));
                
        progressDialog.setCancelable(true);
        // Cancelling the dialog, for example with the back key, runs TrainingMapCancelListener and
        // closes the whole activity.
        progressDialog.setOnCancelListener(new TrainingMapCancelListener(this));
        
        return contentFrame;
    }

    @Override
    public void onLoadFinished(Loader<Training> loader, Training data) {
        
        // A non-null lastError marks a failed load: only a toast is shown, and training and laps
        // keep their previous values.
        if(((TrainingLoader)loader).lastError != null) {
            
            Toast.makeText(getActivity(), getString(R.string.TemporaryNetProblem), 
                    Toast.LENGTH_LONG).show();
            
        } else {
            
        
            training = data;
            // The loaded training's laps are drawn unless a lap was passed in the arguments.
            if (laps == null || laps.isEmpty())
                laps = training.laps;
    
            if(getView()!=null) {
                
                // Posting runs TrainingMapUpdater on the UI thread after the view's pending work;
                // when the view is already gone the result is stored but not drawn.
                getView().post(new TrainingMapUpdater(this));
            }
        }
        
        // The dialog is closed after both success and failure; the cancel listener may already
        // have cleared it.
        if(progressDialog != null) {
            
            progressDialog.dismiss();
        }
    }

    @Override
    public void onLoaderReset(Loader<Training> loader) {

        Log.w(TAG, "Loader reset");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // A null map means the map is not ready yet; returning true marks the item handled without
        // opening the dialog.
        if(mapFragment.getMap()==null)
        {
            //Just ignores the call, it means the map is not available
            return true; 
        }
        
        //This is the inflater with the dialog for selecting the rendering options
        LayoutInflater inflater = LayoutInflater.from(getActivity()); 

        View dialogView = inflater.inflate(R.layout.map_layers_dialog, null, false);

        //Create the dialog for the display options
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        //Make the dialog to use the dialogView layout
        builder.setView(dialogView);

        //Build the dialog
        final AlertDialog dialog = builder.create();

        // Label order fixes the row positions, 0 default, 1 altitude, 2 speed, matching the
        // checked row below and the click handler.
        String [] layersLabels = new String [] 
                {
                getString(R.string.map_viewer_menu_default), 
                getString(R.string.map_viewer_menu_altitude),
                getString(R.string.training_map_viewer_menu_speed)
                };

        String [] terrainLabels = new String [] 
                {
                getString(R.string.map_viewer_menu_satellite_layer),
                getString(R.string.map_viewer_menu_classic_layer)
                };

        ListView layersListView = (ListView) dialogView.findViewById(R.id.MapLayersDialogLayersListView);

        layersListView.setAdapter(new ArrayAdapter<String>(getActivity(), 
                android.R.layout.simple_list_item_checked, 
                android.R.id.text1, 
                layersLabels));
        
        
        // The checked row mirrors the map fragment's flags: a drawn track wins over altitude, and
        // when neither flag is set the speed row is checked.
        if(mapFragment.isTrackDrawn) {

            layersListView.setItemChecked(0, true);
        }
        else if(mapFragment.isAltitudeShown) {

            layersListView.setItemChecked(1, true);
        }
        else {
            
            layersListView.setItemChecked(2, true);
        }

        ListView terrainListView = (ListView) dialogView.findViewById(R.id.MapLayersDialogTerrainListView);

        terrainListView.setAdapter(new ArrayAdapter<String>(getActivity(), 
                android.R.layout.simple_list_item_checked, 
                android.R.id.text1, 
                terrainLabels));

        //Map type 2 is the satellite layer
        if(mapFragment.getMap().getMapType() == GoogleMap.MAP_TYPE_SATELLITE) {

            // Only the satellite type checks row 0; any other type, such as normal or hybrid,
            // checks the classic row.
            terrainListView.setItemChecked(0, true);
        }
        else {

            terrainListView.setItemChecked(1, true);
        }

        layersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                
                // Each choice redraws the current laps into contentFrame in the chosen style and
                // closes the dialog; row 0 takes the final branch.
                if(position==1){ //Altitude

                    mapFragment.drawAltitudeLaps(contentFrame, laps, true);
                }
                else if(position==2) { //Speed
                    
                    mapFragment.drawLapsBySpeed(contentFrame, laps, true);
                }
                else { //Default
                    
                    mapFragment.drawLaps(contentFrame, laps, true);
                }
                
                dialog.dismiss();
            }
        });
        
        terrainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                
                // Row 1 selects the normal map type and any other row the satellite type.
                if(position==1){ //Classic
                
                    mapFragment.getMap()
                    .setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
                else { //Satellite
                    
                    mapFragment.getMap()
                    .setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                }

                dialog.dismiss();
            }
        });
        
        dialog.show();
        
        return true;
    }
    
    @Override
    public void onResume() {
        
        super.onResume();
        
        // Zero is the success status; the error dialog is requested when any other status is
        // reported or when the map fragment has no map yet.
        int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        
        if(errorCode != 0 || mapFragment.getMap()==null) {
         
            GooglePlayServicesUtil.showErrorDialogFragment(errorCode, getActivity(), 0);
        }
    }

    @Override
    public void onDestroyView() {
        
        super.onDestroyView();
        
        // The dialog goes with its view; a recreated view shows a new one.
        if(progressDialog != null) {
            
            progressDialog.dismiss();
        }
    }
}
