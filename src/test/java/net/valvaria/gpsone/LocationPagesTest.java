/*
 * Robolectric tests open the fused location and network location pages by clicking rows of the
 * navigation drawer after launching through AndroidHost. Permissions and preference strings are
 * set before launch. The floating button starts and stops each page, and fixes arrive through the
 * shadow LocationManager while the main looper is advanced, sometimes by whole seconds to let
 * batches arrive. Assertions cover page texts, the interval and minimum distance of the registered
 * requests, toasts for missing permission, provider changes and an absent provider, and whether
 * any listener remains.
 */
package net.valvaria.gpsone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiSsid;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.WifiScanResultBuilder;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Fused location and network location, driven from their pages. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidHost.class)
public class LocationPagesTest {
    /**
     * Positions in the drawer list, passed both as the position and as the id of the simulated
     * click.
     */
    private static final int ROW_FUSED_LOCATION = 1;
    private static final int ROW_NETWORK = 2;

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    @Before
    public void setUp() {
        // Both providers start enabled; the last test removes the network provider before launch.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    private static Activity launchOn(int row) throws Exception {
        Activity activity = AndroidHost.launch().get();
        ShadowLooper.idleMainLooper();
        ListView drawer = activity.findViewById(R.id.NavList);
        // Builds the row view from the drawer adapter so that performItemClick receives a view,
        // position and id, as a real tap would.
        drawer.performItemClick(drawer.getAdapter().getView(row, null, drawer), row, row);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static View page(Activity activity, Class<? extends Fragment> page) {
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) return fragment.getView();
        }
        throw new AssertionError("no page " + page);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void tapFab(Activity activity) {
        activity.findViewById(R.id.MainFab).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * A speed of 10 m/s appears as "36.0" (10 × 3.6), and an accuracy of 4.5 as "4.5".
     */
    private static Location fix(String provider, double lat, double lon) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(120.0);
        location.setAccuracy(4.5f);
        location.setVerticalAccuracyMeters(3.0f);
        location.setSpeed(10.0f);
        location.setBearing(45.0f);
        location.setTime(1_700_000_000_000L);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private static long interval(List<ShadowLocationManager.RoboLocationRequest> requests) {
        // Takes the newest request, because a restart after a settings change adds another request
        // to the list; throws when none exists.
        return requests.get(requests.size() - 1).getIntervalMillis();
    }

    @Test
    public void fusedLocationStartsShowsFixesFollowsSettingsAndStops() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // coordinate_format "1" shows degrees and decimal minutes, for example 48.4 as
        // 048°24.00000' because 0.4 × 60 = 24. The interval "2" becomes 2000 ms, and the max wait
        // time "10" lets fixes arrive as a batch.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("coordinate_format", "1").putString("fused_location_interval", "2")
                .putString("fused_location_max_wait_time", "10").commit();
        Activity activity = launchOn(ROW_FUSED_LOCATION);
        View page = page(activity, GpsOneFragmentFusedLocation.class);

        tapFab(activity);
        assertEquals("Started", text(page, R.id.FusedLocationStateValue));
        assertEquals("Google Play services", text(page, R.id.FusedLocationProviderValue));
        assertEquals(2000, interval(shadowOf(lm).getLegacyLocationRequests(LocationManager.GPS_PROVIDER)));

        // With a max wait time of 10 s the fixes come as one batch: the older one is listed.
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 48.4, 2.2));
        // The 3 s gap between the two fixes and the following 10 s idle cover the max wait time,
        // so both fixes arrive together. The older fix (48.4, 2.2) is listed with the "n-1 : "
        // prefix.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 48.5, 2.25));
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(text(page, R.id.BatchValue).startsWith("n-1 : "));
        assertTrue(text(page, R.id.BatchValue).contains("048°24.00000' | 002°12.00000'"));
        assertEquals("Tracking", text(page, R.id.FusedLocationStateValue));
        // The newer fix fills the main fields: 48.5 becomes 048°30.00000' and 2.25 becomes
        // 002°15.00000'.
        assertEquals("048°30.00000'", text(page.findViewById(R.id.FusedLocation), R.id.LatitudeValue));
        assertEquals("002°15.00000'", text(page.findViewById(R.id.FusedLocation), R.id.LongitudeValue));
        assertEquals("120.0", text(page.findViewById(R.id.FusedLocation), R.id.AltitudeValue));
        assertEquals("4.5", text(page.findViewById(R.id.FusedLocation), R.id.AccuracyValue));
        assertEquals("36.0", text(page.findViewById(R.id.FusedLocation), R.id.SpeedValue));
        assertEquals("45.0", text(page.findViewById(R.id.FusedLocation), R.id.BearingValue));
        // The service's last location is the newer fix of the batch.
        assertEquals(48.5, AndroidHost.service(GpsOneService.class).fusedLocationGetLastLocation().getLatitude(), 0);

        // A changed setting while running restarts the request with the new value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("fused_location_interval", "7").commit();
        ShadowLooper.idleMainLooper();
        // Only the value of the newest request is checked, since earlier requests stay in the
        // shadow's list.
        assertEquals(7000, interval(shadowOf(lm).getLegacyLocationRequests(LocationManager.GPS_PROVIDER)));

        // Stopping leaves the state "Stopped" and removes every listener.
        tapFab(activity);
        assertEquals("Stopped", text(page, R.id.FusedLocationStateValue));
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void fusedLocationWithoutPermissionShowsToastAndStartsNothing() throws Exception {
        // No permission is granted, so the tap shows the toast, registers nothing and leaves the
        // state unchanged.
        Activity activity = launchOn(ROW_FUSED_LOCATION);
        tapFab(activity);
        assertEquals(app.getString(R.string.toast_missing_permission_location), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        assertEquals("Stopped", text(page(activity, GpsOneFragmentFusedLocation.class), R.id.FusedLocationStateValue));
    }

    @Test
    public void networkLocationStartsShowsFixAndSourcesAndStops() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The interval "3" becomes 3000 ms and the distance "5" becomes 5.0 m in the network
        // request.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("network_time_interval", "3").putString("network_distance_interval", "5").commit();
        // One Wi-Fi scan result with SSID HomeNet and one LTE cell with CI 4242; the page's
        // sources texts are checked to contain these after a fix.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(
                new WifiScanResultBuilder().setWifiSsid(WifiSsid.fromBytes("HomeNet".getBytes())).build()));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setAllCellInfo(Collections.singletonList(
                CellInfoLteBuilder.newBuilder().setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(4242).build()).build()));
        Activity activity = launchOn(ROW_NETWORK);
        View page = page(activity, GpsOneFragmentNetwork.class);

        tapFab(activity);
        assertEquals("Started", text(page, R.id.NetworkStateValue));
        ShadowLocationManager.RoboLocationRequest request =
                shadowOf(lm).getLegacyLocationRequests(LocationManager.NETWORK_PROVIDER).get(0);
        assertEquals(3000, request.getIntervalMillis());
        assertEquals(5.0f, request.getMinUpdateDistanceMeters(), 0);

        shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 48.5, 2.25));
        ShadowLooper.idleMainLooper();
        assertEquals("Tracking", text(page, R.id.NetworkStateValue));
        assertEquals("048.5000000°", text(page.findViewById(R.id.NetworkLocation), R.id.LatitudeValue));
        assertEquals("4.5", text(page.findViewById(R.id.NetworkLocation), R.id.AccuracyValue));
        String wifi = text(page, R.id.NetworkSourcesWifi);
        assertTrue(wifi, wifi.contains("HomeNet"));
        String cellular = text(page, R.id.NetworkSourcesCellular);
        assertTrue(cellular, cellular.contains("4242"));

        // Turning the provider off and then on shows the disabled toast and then the enabled
        // toast, each after an idle.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.toast_network_provider_disabled), ShadowToast.getTextOfLatestToast());
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.toast_network_provider_enabled), ShadowToast.getTextOfLatestToast());

        tapFab(activity);
        assertEquals("Stopped", text(page, R.id.NetworkStateValue));
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void networkLocationWithoutProviderShowsUnsupportedToast() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // With the network provider removed before launch, the tap shows the unsupported toast and
        // registers no listener.
        shadowOf(lm).removeProvider(LocationManager.NETWORK_PROVIDER);
        Activity activity = launchOn(ROW_NETWORK);
        tapFab(activity);
        assertEquals(app.getString(R.string.toast_network_provider_unsupported), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }
}
