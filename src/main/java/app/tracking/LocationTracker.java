/*
 * Receives location fixes and GPS status events and passes filtered results on to every registered
 * LocationTrackerListener. A fix is passed on only when it lies at least max(minimumDistance,
 * accuracy) meters from the last fix passed on. Closer fixes can still replace bestLocation if
 * they are at least as accurate. Accuracy crossing accuracyThreshold fires degraded or restored
 * once per change. Satellite status events use lastFixTime, which every fix updates, to report GPS
 * lost after 3.5 s without a fix and regained when fixes return.
 */
package app.tracking;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LocationTracker implements LocationListener, GpsStatus.Listener {

	
	public static final String TAG = LocationTracker.class.getName();
	
	/**
	 * Interface ascoltatore di eventi di posizione
	 */
	public interface LocationTrackerListener {

		public abstract void onLocationUpdate(Location nextPosition);

		public abstract void onSatellitesUpdate(List<GpsSatellite> satellites);

        public abstract void onGpsEnabled();

        public abstract void onGpsDisabled();

        public abstract void onAccuracyDegraded();

        public abstract void onAccuracyRestored();

        public abstract void onGpsLost();

        public abstract void onGpsRegained(long time);

	}


	/**
	 * Compared with haversine meters and with Location accuracy. The defaults are 8 and 20.
	 */
	public int minimumDistance;

	public int accuracyThreshold;

	public boolean listening;

	/**
	 * bestLocation is the most accurate fix seen since the last one passed on. lastLocation is the
	 * last fix passed on, and it is the reference point for the distance filter.
	 */
	public Location bestLocation;

	public Location lastLocation;

	public LocationManager locationManager;

	public Context context;

	public PowerManager.WakeLock wakeLock;

	public Set<LocationTrackerListener> listeners;

    public boolean gpsLost;

    public boolean poorAccuracy;

    /**
     * lastFixTime is the SystemClock.elapsedRealtime of the latest fix, filtered or not, and stays
     * 0 until the first fix arrives. gpsLostTime is 0 while the GPS is not flagged as lost.
     */
    public long lastFixTime;
    public long gpsLostTime;


	@SuppressWarnings("all")
	public LocationTracker(Context ctx) {
		this.context = ctx;
		this.minimumDistance = 8;
		this.accuracyThreshold = 20;
		this.listening = false;
		this.listeners = new HashSet<LocationTrackerListener>();
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

    /**
     * Before the first fix, lastFixTime is 0, so this is false once uptime passes 3.5 s.
     */
    public boolean hasRecentFix() {
        return (SystemClock.elapsedRealtime() - lastFixTime) < 3500;
    }

    /* (non-Javadoc)
	 * @see android.location.GpsStatus.Listener#onGpsStatusChanged(int)
	 */
	@Override
	public void onGpsStatusChanged(int event) {
		if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS
				|| event == GpsStatus.GPS_EVENT_FIRST_FIX) {

			GpsStatus status = this.locationManager.getGpsStatus(null);
            Iterable<GpsSatellite> iterable = status.getSatellites();
            
            // The max count is only a starting capacity. The list holds whatever the status
            // iterates.
            List<GpsSatellite> visibleSatellites = new ArrayList<GpsSatellite>(status.getMaxSatellites());
            
            for (GpsSatellite satellite : iterable) {
                visibleSatellites.add(satellite);
            }


            for (LocationTrackerListener listener : listeners) {
                listener.onSatellitesUpdate(visibleSatellites);
            }

            // Loss is only checked when a status event arrives, so no loss is reported while those
            // events stop coming. For example, a last fix at 10000 ms puts the loss at 11000. A
            // fix at 20000 then reports 9000 ms without a fix.
            if (!gpsLost && !hasRecentFix()) {

                Log.v(TAG, "Gps gone");

                for (LocationTrackerListener listener : listeners) {
                    listener.onGpsLost();
                }

                gpsLost = true;
                gpsLostTime = lastFixTime + 1000;
            }
            if (gpsLost && hasRecentFix()) {

                // A lost state without a recorded time reports 0.
                long noFixTime = gpsLostTime != 0 ? SystemClock.elapsedRealtime() - gpsLostTime : 0;
                Log.v(TAG, "Gps returned after " + noFixTime  +  "");

                for (LocationTrackerListener listener : listeners) {
                    listener.onGpsRegained(noFixTime);
                }

                gpsLost = false;
                gpsLostTime = 0;

            }
		}

	}
    /* (non-Javadoc)
	 * @see android.location.LocationListener#onLocationChanged(android.location.Location)
	 */
	@Override
	public void onLocationChanged(Location location) {
		// For example, accuracy 15 requires a 15 m move, while accuracy 3 still requires the 8 m
		// minimum.
		float mindist = Math.max(minimumDistance, location.getAccuracy());
		
		

		// The first fix is always passed on.
		if (lastLocation == null || !(GeoUtils.distanceBetween(lastLocation, location) < mindist)) {
            // The flag makes each crossing fire only once. For example, successive accuracies of
            // 25, 25, 10 fire degraded once and then restored once.
            if(!poorAccuracy && location.getAccuracy() > accuracyThreshold) {
                poorAccuracy = true;
                for(LocationTrackerListener listener : listeners) {
                    listener.onAccuracyDegraded();
                }
            }
            if(poorAccuracy && location.getAccuracy() <= accuracyThreshold) {
                poorAccuracy = false;
                for(LocationTrackerListener listener : listeners) {
                    listener.onAccuracyRestored();
                }
            }
			
			for (LocationTrackerListener listener : listeners) {
				listener.onLocationUpdate(location);
			}

			// Both references are set to the fix just passed on, so the search for the best fix
			// starts again from here.
			bestLocation = location;
            lastLocation = location;

			
		} else {
			Log.v(TAG, "New location discovered but is too near to the previous one ("
					+ GeoUtils.distanceBetween(lastLocation, location) + "");
			
			
			// bestLocation is non-null here, because it is always set together with lastLocation.
			// Ties replace it.
			if (bestLocation.getAccuracy() >= location.getAccuracy()) {
				bestLocation = location;
			}

		}
        // Filtered fixes count too, so standing still does not look like lost GPS.
        lastFixTime = SystemClock.elapsedRealtime();


	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.location.LocationListener#onProviderDisabled(java.lang.String)
	 */
	@Override
	public void onProviderDisabled(String provider) {
		Log.i(TAG, "onProviderDisabled. Provider [" + provider
				+ "]");

		// Only the GPS provider is passed on to listeners. Other providers are only logged.
		if (LocationManager.GPS_PROVIDER.equals(provider)) {

            for(LocationTrackerListener listener : listeners) {
                listener.onGpsDisabled();
            }
		}

	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.location.LocationListener#onProviderEnabled(java.lang.String)
	 */
	@Override
	public void onProviderEnabled(String provider) {
		Log.i(TAG, "onProviderEnabled. Provider [" + provider
				+ "]");

		if (LocationManager.GPS_PROVIDER.equals(provider)) {
            for(LocationTrackerListener listener : listeners) {
                listener.onGpsEnabled();
            }
		}
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.location.LocationListener#onStatusChanged(java.lang.String,
	 * int, android.os.Bundle)
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.d(TAG, "onStatusChanged. Provider [" + provider + "] with status "
				+ status);

	}
    
}
