/*
 * Shows a track on a child map fragment after loading its points in the background. onCreate reads
 * the track from the arguments, and onCreateView adds the TrackMapView the first time, starts the
 * loader and shows a cancelable progress dialog. TrackLoader fills in the points and caches the
 * track. onLoadFinished then either shows an error toast or posts a TrackMapInitRunnable to draw
 * the track, and closes the dialog. The options menu opens a dialog that switches between plain
 * and altitude-colored drawing and between satellite and normal map types. The helper classes read
 * and change the public fields directly.
 */
package app.track.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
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
import com.obtania.android.MainApp;
import com.obtania.android.R;
import com.obtania.android.track.Track;

public class TrackMapViewerFragment extends Fragment implements LoaderManager.LoaderCallbacks
{
	/**
	 * Also used by the nested loader's log calls.
	 */
	public static final String TAG = TrackMapViewerFragment.class.getCanonicalName();
	
	/**
	 * Identifies the loader in this fragment's LoaderManager, so initLoader finds the existing
	 * loader again when the view is recreated.
	 */
	private static final int TRACK_LOADER_ID = 100;
	
	/**
	 * Public so that TrackMapCancelListener can dismiss it and set it to null; onLoadFinished and
	 * onDestroyView check for null for that reason.
	 */
	public ProgressDialog loadingDialog;
	
	/**
	 * Starts as the argument parcel. A successful load replaces it with the loader's result, which
	 * is the same object passed to the loader, now with its points filled in.
	 */
	public Track track;
	
	/**
	 * Read by TrackMapInitRunnable and by the layers menu; getMap() may be null until the map is
	 * ready.
	 */
	public TrackMapView mapFragment;
	
	public FrameLayout rootLayout;
	
	/**
	 * Failures are stored in loadError instead of being thrown, and the track is returned in every
	 * case, so onLoadFinished must check loadError before it trusts the data.
	 */
	public static class TrackLoader extends AsyncTaskLoader
	{
		public Track track;
		public Exception loadError;

		public TrackLoader(Context context, Track track)
		{
			super(context);
			
			this.track = track;
		}
		
		@Override
		public Object loadInBackground()
		{
			try
			{
				Log.d(TAG, "completelyLoadData for track ");

				// Mutates the given track in place; the cache entry is only written when loading
				// did not throw.
				track.loadPoints();
				MainApp.instance.getCacheManager().trackCache.putTrack(track);
			}
			catch(Exception ex)
			{
				loadError = ex;
				ex.printStackTrace();
			}
			
			return track;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		//Needed so android calls onCreateOptionsMenu on the the fragment tab
		setHasOptionsMenu(true);
		
		// Requires an arguments bundle holding "track"; without arguments, getArguments() returns
		// null and this line throws.
		track = getArguments().<Track>getParcelable("track");
	}
	
	@Override
	public Loader<Track> onCreateLoader(int id, Bundle args)
	{
		Loader<Track> loader;
		
		Log.d(TAG, "onCreateLoader");
		
		loader = new TrackLoader(getActivity(), track);
		// Nothing here overrides onStartLoading, so the loader would never run loadInBackground
		// without this explicit start.
		loader.forceLoad();
		
		return loader;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.track_map_viewer, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootLayout = (FrameLayout) inflater.inflate(R.layout.training_map_fragment, container, false);
		
		// After recreation, the child fragment manager restores the map fragment, so it is looked
		// up by id; a new one is added only on first creation.
		mapFragment = (TrackMapView) getChildFragmentManager().findFragmentById(
				R.id.content_frame);
		if(savedInstanceState == null)
		{
			mapFragment = new TrackMapView();
			
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.add(R.id.content_frame, mapFragment);
			ft.commit();
		}
		
		Log.d(TAG, "Loading track");
		
		// When a loader with this id already exists, it is reused and onCreateLoader is not called
		// again.
		getLoaderManager().initLoader(TRACK_LOADER_ID, null, this);
		
		// A new dialog is shown each time the view is created. Cancelling it goes to
		// TrackMapCancelListener, which finishes the activity.
		loadingDialog = ProgressDialog.show(getActivity(), getString(R.string.track_map_chart_viewer_loading_dialog_title), getString(R.string.track_map_chart_viewer_loading_dialog_message));
		loadingDialog.setCancelable(true);
		loadingDialog.setOnCancelListener(new TrackMapCancelListener(this));
		
		return rootLayout;
	}
	
	@Override
	public void onLoadFinished(Loader loader, Object data)
	{
		TrackLoader trackLoader = (TrackLoader) loader;
		Track loadedTrack = (Track) data;
		
		// On failure, the field keeps the argument track and nothing is drawn; the dialog is still
		// closed below.
		if(trackLoader.loadError != null)
		{
			Toast.makeText(getActivity(), getString(R.string.TemporaryNetProblem), Toast.LENGTH_LONG).show();
		}
		else
		{
			track = loadedTrack;
			
			if(track != null)
			{
				// We need to finish map creation before drawing the track
				getView().post(new TrackMapInitRunnable(this));	//call run after GUI updates
			}
		}
		
		// Runs on both paths. The dialog is null if it was already cancelled.
		if(loadingDialog != null)
			loadingDialog.dismiss();
	}

	public void onLoaderReset(Loader loader)
	{
		Log.w(TAG, "Loader reset");
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// Consumes the menu event without opening the dialog while the map is not ready.
		if(mapFragment.getMap() == null)
		{
			return true;
		}
		
		
		View layersDialog = LayoutInflater.from(getActivity()).inflate(R.layout.map_layers_dialog, null, false);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setView(layersDialog);
		
		
		final Dialog dialog = builder.create();
		
		
		// The click handlers below depend on this order: layer 0 is the plain track and 1 is
		// altitude coloring; terrain 0 is satellite and 1 is normal.
		String[] layers = new String[]{getString(R.string.map_viewer_menu_default), getString(R.string.map_viewer_menu_altitude)};
		String[] terrainLayers = new String[]{getString(R.string.map_viewer_menu_satellite_layer), getString(R.string.map_viewer_menu_classic_layer)};
		
		ListView layersList = (ListView) layersDialog.findViewById(R.id.MapLayersDialogLayersListView);
		
		layersList.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_checked, android.R.id.text1, layers));
		
		// A drawn plain track takes precedence over altitude display; if neither flag is set, no
		// item is checked.
		if(mapFragment.isTrackDrawn)
		{
			layersList.setItemChecked(0, true);
		}
		else if(mapFragment.isAltitudeShown)
		{
			layersList.setItemChecked(1, true);
		}
		
		
		ListView terrainList = (ListView) layersDialog.findViewById(R.id.MapLayersDialogTerrainListView);

		terrainList.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_checked, android.R.id.text1, terrainLayers));
		// Map type 2 is the satellite layer, 1 the classic one
		if(mapFragment.getMap().getMapType() == GoogleMap.MAP_TYPE_SATELLITE)
			terrainList.setItemChecked(0, true);
		else
			terrainList.setItemChecked(1, true);
		
		layersList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
					// Redraws from track.points, so it relies on the track having been loaded; any
					// position other than 1 draws the plain track.
					if(position == 1)
					{
						mapFragment.drawTrackByAltitude(rootLayout, track.points, true);
					}
					else
					{
						mapFragment.drawTrack(rootLayout, track.points, true);
					}

					// Each choice closes the dialog at once, so only one change is made per
					// opening.
					dialog.dismiss();
					
			}
		});
		
		terrainList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if(position == 1)
				{
					mapFragment.getMap().setMapType(GoogleMap.MAP_TYPE_NORMAL);
				}
				else
				{
					mapFragment.getMap().setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				}
				
				dialog.dismiss();
					
			}
		});
		
		
		
		dialog.show();
		
		
		return true;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		// Getting status
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());

		// Show the error dialog when the status is not 0 or the map is missing
		if(status != 0 || mapFragment.getMap() == null)
		{
			int requestCode = 0;

			GooglePlayServicesUtil.showErrorDialogFragment(status, getActivity(), requestCode);
		}
	}

	/**
	 * Dismisses the dialog with its view so it is not left showing over a destroyed view.
	 */
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		
		// The dialog goes with its view; a recreated view shows a new one.
		if(loadingDialog != null)
			loadingDialog.dismiss();
	}
}
