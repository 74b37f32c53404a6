/*
 * Drives the automation page through Robolectric, from launch to the CSV report. The launcher
 * activity is built through AndroidHost, so the service the app starts or binds really runs, and
 * the drawer opens the page. The floating button starts and stops a run, while GNSS status,
 * first-fix and location callbacks are pushed through the shadow LocationManager. Preferences
 * written before each launch set the run's shape. Assertions read the page's text views, the dots
 * the chart draws, the service's state and the report file, and one test answers the recorded
 * document-picker requests itself.
 */
package net.valvaria.gpsone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * AndroidHost shadows the context implementation so that startService and bindService really
 * create the service; AndroidHost.service(GpsOneService.class) then returns the live instance
 * whose automation state the tests check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidHost.class)
public class AutomationTest {
    private LocationManager locationManager;
    private Activity activity;
    private org.robolectric.android.controller.ActivityController<Activity> controller;

    /**
     * Runs before each test and before any activity exists, so the launched app finds location
     * permissions granted, the GPS provider enabled and the run's preferences in place; single
     * tests override a preference or a permission afterwards.
     */
    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Two hot-start sessions of one fix, 1 s apart, 1 s no-fix timeout, a reference location.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("session_type", "2").putString("number_of_sessions", "2")
                .putString("number_of_fixes_by_session", "1").putString("no_fix_timeout", "1")
                .putString("time_to_next_session", "1")
                .putString("reference_latitude", "45.0").putString("reference_longitude", "5.0").commit();
    }

    private void openAutomationPage() throws Exception {
        controller = AndroidHost.launch();
        activity = controller.get();
        ListView drawer = activity.findViewById(R.id.NavList);
        drawer.performItemClick(drawer.getChildAt(4), 4, 4);
        // Runs the fragment change the click posted; the loop after it drains the requests the
        // activity recorded while starting, so later calls to getNextStartedActivityForResult see
        // only the pickers the tests open.
        ShadowLooper.idleMainLooper();
        while (shadowOf(activity).getNextStartedActivityForResult() != null) ; // the permissions asked at start
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void fab() {
        // A tap starts a run when none is active and stops the one in progress; idling lets the
        // posted updates reach the views before the caller asserts.
        activity.findViewById(R.id.MainFab).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The GNSS engine's part of a first fix: satellites used in the fix, the TTFF, the location. */
    private void fix(int ttff, double latitude) {
        // Two GPS satellites: svid 1 at 40 dB-Hz has its used-in-fix flag set, svid 2 at 30 dB-Hz
        // is tracked but not used; the remaining flags and frequencies stay false and zero.
        GnssStatus status = new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 1, 40f, 10f, 20f, false, false, true, false, 0f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 2, 30f, 10f, 20f, false, false, false, false, 0f, false, 0f)
                .build();
        shadowOf(locationManager).sendGnssStatus(status);
        shadowOf(locationManager).simulateGnssStatusFirstFix(ttff);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(5.0);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        ShadowLooper.idleMainLooper();
    }

    /** Lets the app's timers (java.util.Timer threads) fire and runs what they post. */
    private void waitSeconds(long seconds) throws InterruptedException {
        // The timers run on real threads, so real time has to pass: waitSeconds(1) sleeps 1300 ms,
        // the extra 300 ms leaving room for a timer to fire and post. The looper is then advanced
        // by the same 1 s so messages due in that span run.
        Thread.sleep(seconds * 1000 + 300);
        ShadowLooper.idleMainLooper(seconds, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** Draws the scatter chart and counts its dots. */
    private int chartDots() {
        android.view.View chart = activity.findViewById(R.id.AutomationScatterChart);
        int[] dots = {0};
        // Bitmap.createBitmap rejects a zero width or height, so a chart not yet laid out is drawn
        // into a 1 by 1 bitmap; the count depends only on the drawOval calls made, not on the
        // size.
        chart.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                Math.max(1, chart.getWidth()), Math.max(1, chart.getHeight()), android.graphics.Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawOval(android.graphics.RectF oval, android.graphics.Paint paint) {
                dots[0]++;
            }
        });
        return dots[0];
    }

    private File report() {
        return new File(GpsOneUtils.getAppDirExtern(RuntimeEnvironment.getApplication()), "log.csv");
    }

    @Test
    public void automationRunsTheSessionsAndWritesTheReport() throws Exception {
        openAutomationPage();
        fab();
        assertEquals("1/2", text(R.id.AutomationSessionNoValue));
        assertEquals("0/1", text(R.id.AutomationFixNoValue));

        // The reference point is 45.0, 5.0 and the fix keeps longitude 5.0. A latitude of 45.001
        // is 0.001 degree north, about 111 m, hence the HE 50 % starting with 111. The TTFF of
        // 4000 ms shows as 4.0, and one fix in one session gives a yield of 100 %.
        fix(4000, 45.001);
        assertEquals("1/1", text(R.id.AutomationFixNoValue));
        assertEquals("4.0", text(R.id.StatisticsTtff50Value));
        assertTrue(text(R.id.StatisticsHe50Value).startsWith("111"));
        assertTrue(text(R.id.StatisticsYieldValue).startsWith("100"));
        assertEquals(2, chartDots()); // the fix's TTFF and HE dots
        assertEquals("1", text(R.id.AutomationStartDelayValue)); // the next session in 1 s

        waitSeconds(1);
        assertEquals("2/2", text(R.id.AutomationSessionNoValue));
        waitSeconds(1); // no fix within the timeout: a failure, and the run ends by itself
        // One session of two got its fix: 1 of 2 is a yield of 50 %.
        assertTrue(text(R.id.StatisticsYieldValue).startsWith("50"));
        assertTrue(!AndroidHost.service(GpsOneService.class).isAutomationStarted());
        AndroidHost.service(GpsOneService.class).automationStop(); // a stop after the end changes nothing

        List<String> lines = Files.readAllLines(report().toPath());
        assertTrue(lines.get(1).startsWith("1;"));
        assertEquals("0;", lines.get(2));
        assertTrue(lines.contains("[Yield (%)];50.0"));
    }

    private void menu(int id) {
        androidx.appcompat.widget.ActionMenuView menu = activity.findViewById(R.id.AutomationToolbar).findViewById(R.id.amv);
        menu.getMenu().performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
    }

    /** The system picker's part: the recorded request answered with a file. */
    private Intent pick(String action, File file) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(action, request.getAction());
        // Answers the request as the picker would, with RESULT_OK and the file's URI, then idles
        // so the activity finishes handling the result.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ShadowLooper.idleMainLooper();
        return request;
    }

    @Test
    public void reportIsSavedThroughThePickerAndOpenedBack() throws Exception {
        openAutomationPage();
        menu(R.id.AutomationMenuSaveReport); // before any run: nothing
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("number_of_sessions", "1").commit();
        fab();
        menu(R.id.AutomationMenuSaveReport);
        // While the run is in progress, saving only shows a toast and opening starts no picker.
        assertEquals(activity.getString(R.string.toast_automation_still_in_progress), ShadowToast.getTextOfLatestToast());
        menu(R.id.AutomationMenuOpenReport);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        fix(3000, 45.0);

        String report = new String(Files.readAllBytes(report().toPath()), StandardCharsets.UTF_8);
        File saved = File.createTempFile("saved", ".csv");
        menu(R.id.AutomationMenuSaveReport);
        Intent request = pick(Intent.ACTION_CREATE_DOCUMENT, saved);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.toast_automation_saved_in)));
        assertTrue(request.getStringExtra(Intent.EXTRA_TITLE).matches("log_\\d{4}-\\d\\d-\\d\\d-\\d\\d\\.\\d\\d\\.\\d\\d\\.csv"));
        assertEquals(report, new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));

        // Open a report (the saved one with other statistics): the page shows its statistics and chart.
        File other = File.createTempFile("other", ".csv");
        // Only the summary lines are rewritten: yield 50.0 and TTFF 50 % of 7000 ms, which the
        // page shows as 7.0 seconds.
        Files.write(other.toPath(), report.replace("[Yield (%)];100.0", "[Yield (%)];50.0")
                .replace("[TTFF (ms) 50 %];3000", "[TTFF (ms) 50 %];7000").getBytes(StandardCharsets.UTF_8));
        menu(R.id.AutomationMenuOpenReport);
        pick(Intent.ACTION_OPEN_DOCUMENT, other);
        assertTrue(text(R.id.StatisticsYieldValue).startsWith("50.0"));
        assertEquals("7.0", text(R.id.StatisticsTtff50Value));
        assertEquals(2, chartDots());

        // A run with no valid session has no summary: its report opens to nothing new.
        Files.write(other.toPath(), (report.substring(0, report.indexOf('\n') + 1) + "0;\n".repeat(20))
                .getBytes(StandardCharsets.UTF_8));
        menu(R.id.AutomationMenuOpenReport);
        pick(Intent.ACTION_OPEN_DOCUMENT, other);
        // The file keeps just the report's first line, followed by 20 failed sessions. With no
        // summary, the page keeps the 7.0 of the previous file.
        assertEquals("7.0", text(R.id.StatisticsTtff50Value));
    }

    @Test
    public void automationDoesNotStartWithoutPermissionOrProvider() throws Exception {
        // Fine location is denied before launch, so the first tap only shows the
        // missing-permission toast.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        openAutomationPage();
        fab();
        assertEquals(activity.getString(R.string.toast_missing_permission_location), ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        fab();
        assertEquals(activity.getString(R.string.toast_gnss_provider_disabled), ShadowToast.getTextOfLatestToast());
        assertTrue(!AndroidHost.service(GpsOneService.class).isAutomationStarted());
    }

    @Test
    public void fabStartsAndStopsTheRun() throws Exception {
        openAutomationPage();
        fab();
        assertEquals("In progress", text(R.id.AutomationStateValue));
        fab();
        assertEquals("Stopped", text(R.id.AutomationStateValue));
        assertTrue(!AndroidHost.service(GpsOneService.class).isAutomationStarted());
    }
}
