/*
 * Shows a map fragment that is fed by a bound GpsOneService. onCreate binds to the service. When
 * the connection arrives, the activity applies the keep-screen-on preference and builds the
 * fragment for the service's map-type preference: type 1 gives the GMS fragment and any other
 * value gives the OSM one. It then registers that fragment with the service under the number from
 * MAP_EXTRA. onResume checks both preferences again so changes made while the activity was away
 * take effect, and onDestroy unregisters the map and unbinds.
 */
package net.valvaria.gpsone;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class GpsOneActivityMap extends AppCompatActivity {
    /**
     * Intent extra read as the fragment number given to the service's registerMap; 0 is used when
     * the extra is absent.
     */
    public static final String MAP_EXTRA = "net.valvaria.gpsone.MAP_EXTRA";
    private static final String LOG_PREFIX = "ActivityMap: ";
    private static final String TAG = "GPS_ONE";

    private GpsOneService mService;
    private boolean mBound;
    /**
     * Map type of the fragment on screen; it is -1 until the first fragment is built, so any real
     * preference value differs from it and forces creation.
     */
    private int mCurrentMapType;

    private GpsOneFragmentMap mMapfragment;

    /**
     * Defines callbacks for service binding, passed to bindService().
     */
    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            Log.i(TAG, LOG_PREFIX + "onServiceConnected");
            // Bound to GpsOneService, cast the IBinder and get the service instance.
            GpsOneService.LocalBinder binder = (GpsOneService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;

            // apply keep screen on preference
            setKeepScreenOn();

            // Check map type and display proper map fragment.
            checkAndCreateMapFragment();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.i(TAG, LOG_PREFIX + "onServiceDisconnected");
            // The assignments inside the argument list clear both fields first, so the fragment is
            // told null and false.
            setMapService(mService = null, mBound = false);
        }
    };

    /**
     * Does nothing until bound, and rebuilds only when the preference differs from
     * mCurrentMapType. Example: bound with type 1 and current -1, it unregisters, commits a GMS
     * fragment, registers it and stores 1; a later resume that still reads 1 leaves everything as
     * it is.
     */
    private void checkAndCreateMapFragment() {
        if (mBound) {
            int type = mService.getPreferences().getMapType();

            FragmentManager fm;
            FragmentTransaction ft;
            if (type != mCurrentMapType) {
                // The old map is unregistered from the service before the replacement fragment is
                // registered.
                mService.unregisterMap();

                fm = getSupportFragmentManager();
                ft = fm.beginTransaction();

                if (type == 1) {
                    mMapfragment = new GpsOneFragmentMapGms();
                } else {
                    mMapfragment = new GpsOneFragmentMapOsm();
                }
                ft.replace(R.id.MapFragmentContainer, mMapfragment);
                ft.commit();
                // Hands the bound service to the new fragment at once rather than waiting for
                // another connection callback.
                setMapService(mService, mBound);

                int fragmentNumber = getIntent().getIntExtra(MAP_EXTRA, 0);
                mService.registerMap(mMapfragment, fragmentNumber);
                mCurrentMapType = type;
            }
        }
    }

    /**
     * Re-registers the current fragment under a different number; it unregisters first so the
     * service holds one registration.
     */
    private void registerMap(int fragmentNumber) {
        if (mBound && mMapfragment != null) {
            mService.unregisterMap();
            mService.registerMap(mMapfragment, fragmentNumber);
        }
    }

    /**
     * Reads the preference from the service, so it does nothing while unbound; this is why
     * onServiceConnected calls it again.
     */
    private void setKeepScreenOn() {
        if (mBound) {
            if (mService.getPreferences().getKeepScreenOn()) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    private void setMapService(GpsOneService service, boolean bound) {
        if (mMapfragment != null) {
            mMapfragment.onServiceConnection(service, bound);
        }
    }

    private void unregisterMap() {
        if (mBound) {
            mService.unregisterMap();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        mMapfragment = null;
        mCurrentMapType = -1;
        mBound = false;

        Intent intent = new Intent(this, GpsOneService.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Runs while mBound is still true so the service drops its reference to this activity's
        // map before unbinding.
        unregisterMap();
        super.onDestroy();
        // The binding made in onCreate is released even when the service never connected or has
        // disconnected.
        unbindService(mConnection);
        mBound = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        setKeepScreenOn();
        // Binding is asynchronous, so on the first resume the service is usually not yet connected
        // and both calls do nothing until onServiceConnected repeats them.
        checkAndCreateMapFragment();
    }
}
