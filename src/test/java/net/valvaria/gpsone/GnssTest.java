/*
 * Robolectric tests drive the GNSS page through the main floating button and the page toolbar
 * menu. They feed simulated satellite status, first fix, location and NMEA data through the shadow
 * LocationManager, then check the page text, the charts, the recorded location requests and the
 * service state. Each test optionally grants location permissions, launches through AndroidHost
 * and idles the main looper after every action so posted work runs before any assertion.
 * ExtraCommands stands in for LocationManager.sendExtraCommand and records each call in static
 * fields. setUp clears the recorded list and enables the GPS provider before every test.
 */
package net.valvaria.gpsone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The GNSS page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidHost.class, GnssTest.ExtraCommands.class})
public class GnssTest {

    /** Android's GPS provider answers extra commands; Robolectric drops them, so they are recorded here. */
    @Implements(LocationManager.class)
    public static class ExtraCommands extends ShadowLocationManager {
        /**
         * Holds "provider command" strings in call order. The fields are static because
         * Robolectric creates the shadow instance itself, so the tests read the class fields
         * rather than an object they hold.
         */
        static final List<String> sent = new ArrayList<>();
        static Bundle lastExtras;

        /**
         * Reports every extra command as accepted and keeps only the most recent extras bundle.
         */
        @Implementation
        protected boolean sendExtraCommand(String provider, String command, Bundle extras) {
            sent.add(provider + " " + command);
            lastExtras = extras;
            return true;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    // The shadow of this manager is where the tests inject providers, statuses, fixes and NMEA
    // sentences, and where they read back the requests and listeners.
    private final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    @Before
    public void setUp() {
        // The static list outlives a single test in the same JVM, so it is emptied first;
        // otherwise the exact list check in the aiding-data test would see earlier commands.
        ExtraCommands.sent.clear();
        // Starting GNSS depends on an enabled provider, so GPS is on by default; the last test
        // turns it off and removes it.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    // With granted true, both fine and coarse location are granted before launch; with false, none
    // is granted, so the first tap on the button hits the missing-permission path.
    private ActivityController<Activity> launch(boolean granted) throws Exception {
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        ActivityController<Activity> controller = AndroidHost.launch();
        // Runs the work posted during startup so that the fragments and their views exist when the
        // helpers look them up.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    // Searches the fragments held by the support fragment manager and fails with a clear
    // assertion, rather than a null pointer, when no GNSS fragment has been added.
    private static View gnssPage(Activity activity) {
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof GpsOneFragmentGnss) return fragment.getView();
        }
        throw new AssertionError("no GNSS page");
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void tapFab(Activity activity) {
        activity.findViewById(R.id.MainFab).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void menu(View page, int id) {
        // The menu lives in the ActionMenuView with id amv inside the GNSS toolbar. The assertion
        // fails when the item is missing or its action is not handled.
        Menu menu = ((ActionMenuView) page.findViewById(R.id.GnssToolbar).findViewById(R.id.amv)).getMenu();
        assertTrue(menu.performIdentifierAction(id, 0));
        ShadowLooper.idleMainLooper();
    }

    // Stamps the fix with the current wall clock and elapsed realtime. An accuracy of 3.0 appears
    // as "3.0" on the page.
    private static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(3.0f);
        location.setAltitude(50.0);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    // Arguments are constellation, svid, C/N0, elevation, azimuth, then ephemeris, almanac and
    // used-in-fix flags. The two GPS satellites are used in the fix and the Galileo one is not,
    // which gives the "2/3" used/visible value.
    private static GnssStatus threeSatellitesTwoUsed() {
        return new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 40f, 45f, 90f, true, true, true, false, 0f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 12, 35f, 30f, 180f, true, true, true, false, 0f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_GALILEO, 3, 20f, 10f, 270f, false, true, false, false, 0f, false, 0f)
                .build();
    }

    private static int entries(View page, int chart) {
        // Reads the chart view's private mData list by reflection; with the status above it holds
        // one entry per satellite, so 3.
        return ((List<?>) ReflectionHelpers.getField(page.findViewById(chart), "mData")).size();
    }

    /** Lays the bar chart out this wide and draws it: the first bar's share of the room between its start and the flags. */
    private static float barShare(View chart, int width) {
        // The height stays at 300 so that only the width changes between calls.
        chart.layout(0, 0, width, 300);
        // columns collects the x of each vertical line drawn, and bars collects the widths of
        // rectangles drawn once exactly two columns exist and whose left edge sits on the first
        // column.
        List<Float> columns = new ArrayList<>();
        List<Integer> bars = new ArrayList<>();
        chart.draw(new Canvas(Bitmap.createBitmap(width, 300, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                if (startX == stopX) columns.add(startX);
            }

            @Override
            public void drawRect(Rect rect, Paint paint) {
                if (columns.size() == 2 && rect.left == columns.get(0)) bars.add(rect.width());
            }
        });
        // Example: columns at 40 and 360 with a bar 160 wide give 160 / 320 = 0.5. With fewer than
        // two vertical lines, or no matching rectangle, get throws IndexOutOfBoundsException.
        return bars.get(0) / (columns.get(1) - columns.get(0));
    }

    @Test
    public void gnssStartsShowsFixSatellitesViewsAndStops() throws Exception {
        // The settings are stored as strings and committed before launch: "2" seconds becomes a
        // 2000 ms interval and "10" becomes a 10 m minimum distance.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("gnss_time_interval", "2").putString("gnss_distance_interval", "10").commit();
        Activity activity = launch(true).get();
        View page = gnssPage(activity);

        // The first tap starts GNSS; index 0 is the only legacy request registered so far.
        tapFab(activity);
        ShadowLocationManager.RoboLocationRequest request =
                shadowOf(lm).getLegacyLocationRequests(LocationManager.GPS_PROVIDER).get(0);
        assertEquals(2000, request.getIntervalMillis());
        assertEquals(10f, request.getMinUpdateDistanceMeters(), 0);
        assertEquals("Starting", text(page, R.id.GnssStateValue));

        // Events go in the order started, status, first fix at 4200 ms, location, NMEA, and one
        // idle delivers all of them. 4200 ms appears as "4.2" s, and latitude 48.5 appears as
        // "048.5000000°" in the format used when coordinate_format is unset.
        shadowOf(lm).simulateGnssStatusStarted();
        shadowOf(lm).sendGnssStatus(threeSatellitesTwoUsed());
        shadowOf(lm).simulateGnssStatusFirstFix(4200);
        shadowOf(lm).simulateLocation(fix(48.5, 2.25));
        shadowOf(lm).sendNmeaMessage("$GPGGA,123519,4830.000,N,00215.000,E,1,08,0.9,50.0,M,,,,*47", 1L);
        ShadowLooper.idleMainLooper();
        View location = page.findViewById(R.id.GnssLocation);
        assertEquals("Tracking", text(page, R.id.GnssStateValue));
        assertEquals("4.2", text(location, R.id.TtffValue));
        assertEquals("048.5000000°", text(location, R.id.LatitudeValue));
        assertEquals("3.0", text(location, R.id.AccuracyValue));
        assertEquals("2/3", text(location, R.id.SvUseViewValue));
        assertEquals(3, entries(page, R.id.SvRadarChart));
        assertEquals(3, entries(page, R.id.SvBarChart));
        // A wider chart of the same height: the bars reach as far towards the flags column.
        assertEquals(barShare(page.findViewById(R.id.SvBarChart), 400), barShare(page.findViewById(R.id.SvBarChart), 800), 0.01f);

        ViewPager views = page.findViewById(R.id.GnssViewPager);
        // Each menu item switches the pager: the radar chart is page 1, NMEA is page 2 and the bar
        // chart is page 0.
        menu(page, R.id.GnssMenuSvRadarChart);
        assertEquals(1, views.getCurrentItem());
        menu(page, R.id.GnssMenuNmea);
        assertEquals(2, views.getCurrentItem());
        assertTrue(text(page, R.id.NmeaLog).contains("$GPGGA,123519"));
        menu(page, R.id.GnssMenuSvBarChart);
        assertEquals(0, views.getCurrentItem());

        // A second tap stops GNSS: no location listener remains and the service reports GNSS as
        // not started.
        tapFab(activity);
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        assertFalse(AndroidHost.service(GpsOneService.class).isGnssStarted());
    }

    @Test
    public void freshInstallGnssRunsAtTheIntervalThatSettingsShow() throws Exception {
        // No interval setting is written before launch, so this checks the value present after the
        // tap against the request.
        Activity activity = launch(true).get();
        tapFab(activity);
        // Settings > Providers parameters shows the stored value, "1 Seconds" by the XML default.
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app).getString("gnss_time_interval", null));
        assertEquals(1000, shadowOf(lm).getLegacyLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
    }

    @Test
    public void gnssMenuSendsAidingCommandsAndSingleShot() throws Exception {
        // With "all" off, only the ephemeris and time keys are expected in the extras bundle, both
        // true, which the size check of 2 pins down.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("gnss_delete_aiding_data_all", false)
                .putBoolean("gnss_delete_aiding_data_ephemeris", true)
                .putBoolean("gnss_delete_aiding_data_time", true).commit();
        Activity activity = launch(true).get();
        View page = gnssPage(activity);

        menu(page, R.id.GnssMenuDeleteAidingData);
        assertEquals("gps delete_aiding_data", ExtraCommands.sent.get(0));
        assertEquals(2, ExtraCommands.lastExtras.size());
        assertTrue(ExtraCommands.lastExtras.getBoolean("ephemeris") && ExtraCommands.lastExtras.getBoolean("time"));
        assertEquals(app.getString(R.string.toast_clear_agps_succeeded), ShadowToast.getTextOfLatestToast());
        // Each menu item sends one command to the "gps" provider, and the list equality checks
        // both the count and the order.
        menu(page, R.id.GnssMenuInjectNtpTime);
        menu(page, R.id.GnssMenuInjectXtra);
        assertEquals(List.of("gps delete_aiding_data", "gps force_time_injection", "gps force_xtra_injection"), ExtraCommands.sent);

        // A single shot registers a single-shot request and keeps the service started only until a
        // fix arrives. After the fix the service reports GNSS as stopped and no listener is left.
        menu(page, R.id.GnssMenuSingleShot);
        assertTrue(shadowOf(lm).getLegacyLocationRequests(LocationManager.GPS_PROVIDER).get(0).isSingleShot());
        assertTrue(AndroidHost.service(GpsOneService.class).isGnssStarted());
        shadowOf(lm).simulateLocation(fix(10.0, 20.0));
        ShadowLooper.idleMainLooper();
        assertEquals("010.0000000°", text(page.findViewById(R.id.GnssLocation), R.id.LatitudeValue));
        assertFalse(AndroidHost.service(GpsOneService.class).isGnssStarted());
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void gnssShowsProviderStateAndRefusesWithoutPermissionOrProvider() throws Exception {
        Activity activity = launch(false).get();
        // The provider is turned off after launch, and the idle lets the page react; its state
        // view then has a red background.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ShadowLooper.idleMainLooper();
        View state = gnssPage(activity).findViewById(R.id.GnssStateValue);
        assertEquals(ContextCompat.getColor(app, R.color.red), ((ColorDrawable) state.getBackground()).getColor());

        // Without permission, the tap only shows a toast and registers no listener.
        tapFab(activity);
        assertEquals(app.getString(R.string.toast_missing_permission_location), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());

        // Fine location alone is granted here. The removed provider then makes the tap show the
        // unsupported toast instead of starting anything.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(lm).removeProvider(LocationManager.GPS_PROVIDER);
        tapFab(activity);
        assertEquals(app.getString(R.string.toast_gnss_provider_unsupported), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        assertFalse(AndroidHost.service(GpsOneService.class).isGnssStarted());
    }
}
