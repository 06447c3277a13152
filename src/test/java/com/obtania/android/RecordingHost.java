package com.obtania.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.compat.Compatibility;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.obtania.android.user.User;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCompatibility;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;

/**
 * The host's side of recording. The platform answers the GpsStatus compatibility change by the
 * manifest's targetSdkVersion, as a device does, and its location manager hands GpsStatus listeners
 * the satellites of the simulated GnssStatus. Helpers start the app with a logged user and a GPS.
 */
public class RecordingHost {

    /** LocationManager's BLOCK_GPS_STATUS_USAGE, enabled for apps targeting above 30. */
    static final long BLOCK_GPS_STATUS_USAGE = 144027538L;

    @Implements(value = Compatibility.class, isInAndroidSdk = false)
    public static class TargetSdkCompatibility extends ShadowCompatibility {
        @Implementation
        protected static boolean isChangeEnabled(long changeId) {
            if (changeId == BLOCK_GPS_STATUS_USAGE)
                return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > 30;
            return ShadowCompatibility.isChangeEnabled(changeId);
        }
    }

    @Implements(LocationManager.class)
    public static class GpsStatusLocationManager extends ShadowLocationManager {
        GnssStatus gnssStatus = new GnssStatus.Builder().build();

        @Implementation
        protected boolean addGpsStatusListener(final GpsStatus.Listener listener) {
            if (Compatibility.isChangeEnabled(BLOCK_GPS_STATUS_USAGE))
                throw new UnsupportedOperationException("GpsStatus APIs not supported");
            return registerGnssStatusCallback(Runnable::run, new GnssStatus.Callback() {
                @Override
                public void onSatelliteStatusChanged(GnssStatus status) {
                    gnssStatus = status;
                    listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
                }
            });
        }

        @Implementation
        protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        }

        @Implementation
        protected GpsStatus getGpsStatus(GpsStatus status) {
            return GpsStatus.create(gnssStatus, 0);
        }
    }

    static Application app;

    /** A logged user, the startup recovery done, a device with GPS switched on and allowed. */
    static void startApp() {
        app = RuntimeEnvironment.getApplication();
        User user = new User();
        user.uuid = 7;
        user.weight = 70;
        app.getSharedPreferences("LoggedStorageUtil", 0).edit().putLong("LoggedUserId", 7).commit();
        ((MainApp) app).setUser(user);
        ((MainApp) app).recoverTrainings();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        location().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    static GpsStatusLocationManager location() {
        return Shadow.extract(app.getSystemService(Context.LOCATION_SERVICE));
    }

    /** Creates the service and lets bindService hand its binder to the activity. */
    static <T extends Service> T service(Class<T> type) {
        T service = Robolectric.buildService(type).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
                new ComponentName(app, type), service.onBind(null));
        return service;
    }

    /** One second later, a fix at metres east and north of a start point, heading east at a speed. */
    static void fix(double east, double north, float speed) {
        fix(east, north, speed, 90);
    }

    static void fix(double east, double north, float speed, float bearing) {
        idle(1000);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(45 + north / 111195);
        l.setLongitude(9 + east / 78626);
        l.setAltitude(200);
        l.setAccuracy(5);
        l.setSpeed(speed);
        l.setBearing(bearing);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location().simulateLocation(l);
        idle(0);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
