/*
 * Exercises the main screen under Robolectric: the foreground service notification, the navigation
 * drawer and pager, sharing a fix, the about dialog, exit and back confirmation, and the dialogs
 * raised by intents when automation must be stopped or a Bluetooth peer is lost. Every test starts
 * with launch, which optionally grants location permissions, enables the GPS provider, launches
 * through AndroidHost and idles the main looper. The controller is kept in launched so a test can
 * later recreate the activity or hand it a new intent. Fixes and NMEA sentences go in through the
 * shadow LocationManager, and each injection is followed by settle so listener callbacks run
 * before the assertions.
 */
package net.valvaria.gpsone;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidHost.class)
public class MainScreenTest {
    /**
     * Coarse, fine and background location together, so a launch with granted set to true already
     * holds every location permission the screen can ask for.
     */
    private static final String[] LOCATION = {ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of this manager lets tests switch providers on and push locations and NMEA
     * sentences to whatever listeners the screen registered.
     */
    private final LocationManager locationManager = (LocationManager) app.getSystemService(LocationManager.class);

    /**
     * Controller of the most recent launch; recreate and newIntent act through it on the same
     * activity after launch has returned.
     */
    private ActivityController<?> launched;

    /**
     * With granted false no permission is granted, so the screen's permission request can be
     * observed; the GPS provider is enabled either way before the activity exists.
     */
    private GpsOneActivityMain launch(boolean granted) throws Exception {
        if (granted) shadowOf(app).grantPermissions(LOCATION);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        launched = AndroidHost.launch();
        // Runs posted work so fragments attach and the service connection completes before the
        // activity is handed to the test.
        settle();
        return (GpsOneActivityMain) launched.get();
    }

    /** Lets the main looper run, animations (drawer, FAB) included. */
    private static void settle() {
        // Advancing the paused main looper by two seconds runs every message due in that window,
        // including delayed animation steps.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /** Robolectric draws no frames: draw the window as the screen would, so the drawer slides. */
    private static void drawFrames(GpsOneActivityMain activity) {
        // Drawing the decor view onto an offscreen canvas gives the drawer the frames it needs to
        // animate.
        View window = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        // 50 frames with 20 ms of idling after each give about one second of simulated time.
        for (int frame = 0; frame < 50; frame++) {
            window.draw(canvas);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    private static String title(GpsOneActivityMain activity) {
        return activity.getSupportActionBar().getTitle().toString();
    }

    /**
     * Finds a page by fragment class rather than pager position; a missing page fails with its
     * class name instead of a NullPointerException.
     */
    private static GpsOneFragment page(GpsOneActivityMain activity, Class<? extends GpsOneFragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment)) return (GpsOneFragment) fragment;
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /**
     * Coordinates, accuracy, wall-clock time and elapsed-realtime time are all filled, so
     * listeners get a complete Location as from a real provider.
     */
    private void fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivered to the listeners registered for this provider; settle then runs their
        // callbacks.
        shadowOf(locationManager).simulateLocation(location);
        settle();
    }

    @Test
    public void startShowsTheGnssPageAndAsksForLocation() throws Exception {
        GpsOneActivityMain activity = launch(false);

        // The service is fetched through AndroidHost; its last foreground notification must carry
        // the title and text string resources.
        GpsOneService service = AndroidHost.service(GpsOneService.class);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.service_notification_title), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.service_notification_text), notification.extras.getString(Notification.EXTRA_TEXT));
        // Every GpsOneFragment on the screen must share this exact service instance, not a copy.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof GpsOneFragment) assertSame(service, ((GpsOneFragment) fragment).mService);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.MainToolbar).getVisibility());
        assertEquals("GNSS", title(activity));
        ListView drawer = activity.findViewById(R.id.NavList);
        // Reads each laid-out drawer row's title and checks that its icon has a drawable.
        String[] rows = new String[drawer.getChildCount()];
        for (int i = 0; i < rows.length; i++) {
            View row = drawer.getChildAt(i);
            rows[i] = ((TextView) row.findViewById(R.id.Title)).getText().toString();
            assertNotNull(((ImageView) row.findViewById(R.id.Icon)).getDrawable());
        }
        // With this order GNSS is row 3, which is why the pager item and the checked drawer row
        // below are both 3.
        assertEquals(Arrays.asList("Geofencing", "Fused Location", "Network", "GNSS", "Automation"), Arrays.asList(rows));
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.Pager)).getCurrentItem());
        assertEquals(3, drawer.getCheckedItemPosition());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.MainFab).getVisibility());
        // The GNSS page is current, so it is the one reporting its FAB as shown.
        assertTrue(page(activity, GpsOneFragmentGnss.class).isFabShown());

        // Asks for what it lacks; once granted, the GNSS core listens to NMEA.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION)));
        // The grant is made in the shadow first, so permission checks made while the result is
        // handled succeed.
        shadowOf(app).grantPermissions(LOCATION);
        activity.onRequestPermissionsResult(0, new String[]{ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The sentence must appear verbatim in the NMEA log, which only happens if an NMEA
        // listener was registered after the grant.
        shadowOf(locationManager).sendNmeaMessage("$GPGGA,test*00", System.currentTimeMillis());
        settle();
        assertTrue(((TextView) activity.findViewById(R.id.NmeaLog)).getText().toString().contains("$GPGGA,test*00"));
    }

    @Test
    public void drawerRowAndSwipeNavigate() throws Exception {
        GpsOneActivityMain activity = launch(true);
        ListView drawer = activity.findViewById(R.id.NavList);
        DrawerLayout drawerLayout = activity.findViewById(R.id.DrawerLayout);
        ViewPager pager = activity.findViewById(R.id.Pager);

        // Opened without animation; while the drawer is open the title is the app name rather than
        // a page name.
        drawerLayout.openDrawer(drawer, false);
        settle();
        assertEquals(app.getString(R.string.app_name), title(activity));
        // Clicking row 1 moves to Fused Location; drawFrames lets the drawer finish closing before
        // isDrawerOpen is checked.
        drawer.performItemClick(drawer.getChildAt(1), 1, drawer.getItemIdAtPosition(1));
        drawFrames(activity);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Fused Location", title(activity));
        assertEquals(1, drawer.getCheckedItemPosition());
        assertFalse(drawerLayout.isDrawerOpen(drawer));
        // The FAB is claimed by the new page and released by the GNSS page.
        assertTrue(page(activity, GpsOneFragmentFusedLocation.class).isFabShown());
        assertFalse(page(activity, GpsOneFragmentGnss.class).isFabShown());

        // A direct pager change, as after a swipe, must also update the title, the checked drawer
        // row and the FAB's page.
        pager.setCurrentItem(4);
        settle();
        assertEquals("Automation", title(activity));
        assertEquals(4, drawer.getCheckedItemPosition());
        assertTrue(page(activity, GpsOneFragmentAutomation.class).isFabShown());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.MainFab).getVisibility());
    }

    @Test
    public void shareLocationSendsTheLastGnssFix() throws Exception {
        GpsOneActivityMain activity = launch(true);
        shadowOf(activity).clickMenuItem(R.id.MainMenuShareLocation);
        // Before any fix, sharing only shows a toast.
        assertEquals(app.getString(R.string.toast_no_location_available), ShadowToast.getTextOfLatestToast());

        // The FAB starts GNSS, so the fix below reaches the GNSS page.
        activity.findViewById(R.id.MainFab).performClick();
        fix(LocationManager.GPS_PROVIDER, 48.8584, 2.2945);
        shadowOf(activity).clickMenuItem(R.id.MainMenuShareLocation);
        // Other activities may have been started before; skip them until the chooser.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        while (!Intent.ACTION_CHOOSER.equals(chooser.getAction())) chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared text is in the intent wrapped by the chooser: a geo URI, a Google Maps link
        // and an OpenStreetMap link at zoom 19, all with the fix's coordinates.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("geo:48.8584,2.2945"));
        assertTrue(text, text.contains("https://www.google.com/maps/@48.8584,2.2945"));
        assertTrue(text, text.contains("openstreetmap.org/#map=19/48.8584/2.2945"));
    }

    @Test
    public void shareOnTheNetworkPageSendsTheNetworkFix() throws Exception {
        GpsOneActivityMain activity = launch(true);
        // Network is enabled here so the network page can start its own source.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        activity.findViewById(R.id.MainFab).performClick();
        fix(LocationManager.GPS_PROVIDER, 48.8584, 2.2945);
        ((ViewPager) activity.findViewById(R.id.Pager)).setCurrentItem(2);
        settle();
        activity.findViewById(R.id.MainFab).performClick();
        fix(LocationManager.NETWORK_PROVIDER, 45.764, 4.8357);
        shadowOf(activity).clickMenuItem(R.id.MainMenuShareLocation);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        while (!Intent.ACTION_CHOOSER.equals(chooser.getAction())) chooser = shadowOf(activity).getNextStartedActivity();
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The text starts with the network fix, not the earlier GNSS one, so sharing uses the
        // current page's fix.
        assertTrue(text, text.startsWith("geo:45.764,4.8357"));
    }

    @Test
    public void recreatedScreenKeepsItsPage() throws Exception {
        GpsOneActivityMain activity = launch(true);
        ((ViewPager) activity.findViewById(R.id.Pager)).setCurrentItem(2);
        settle();
        // After recreation the page, title, checked row, FAB owner and service instance must all
        // match what was there before.
        launched.recreate();
        settle();
        activity = (GpsOneActivityMain) launched.get();
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.Pager)).getCurrentItem());
        assertEquals("Network", title(activity));
        assertEquals(2, ((ListView) activity.findViewById(R.id.NavList)).getCheckedItemPosition());
        assertTrue(page(activity, GpsOneFragmentNetwork.class).isFabShown());
        assertSame(AndroidHost.service(GpsOneService.class), page(activity, GpsOneFragmentNetwork.class).mService);
    }

    @Test
    public void aboutShowsVersionAndOsmCredit() throws Exception {
        GpsOneActivityMain activity = launch(true);
        shadowOf(activity).clickMenuItem(R.id.MainMenuAbout);
        settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checked for null first, so the version line cannot pass as "Version null".
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertNotNull(version);
        assertEquals("Version " + version, ((TextView) dialog.findViewById(R.id.AboutVersion)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.AboutCreditOsm)).getText().toString().contains("OpenStreetMap"));
    }

    @Test
    public void exitWithNothingRunningStopsTheService() throws Exception {
        GpsOneActivityMain activity = launch(true);
        // With no source running, exit asks nothing, finishes the activity and the service is
        // gone.
        shadowOf(activity).clickMenuItem(R.id.MainMenuExit);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(activity.isFinishing());
        assertNull(AndroidHost.service(GpsOneService.class));
    }

    @Test
    public void backWhileGnssRunsAsksFirst() throws Exception {
        GpsOneActivityMain activity = launch(true);
        // The FAB on the GNSS page starts GNSS in the service.
        activity.findViewById(R.id.MainFab).performClick();
        GpsOneService service = AndroidHost.service(GpsOneService.class);
        assertTrue(service.isGnssStarted());

        // While GNSS runs, back asks first: the negative button keeps the activity, the service
        // and GNSS running.
        activity.onBackPressed();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_msg_exit), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertFalse(activity.isFinishing());
        assertSame(service, AndroidHost.service(GpsOneService.class));
        assertTrue(service.isGnssStarted());

        activity.onBackPressed();
        // The positive button finishes the activity and stops the service.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(activity.isFinishing());
        assertNull(AndroidHost.service(GpsOneService.class));
    }

    private static DialogFragment dialog(GpsOneActivityMain activity, String tag) {
        // Dialog fragments are committed through posted work, so the looper is idled first; the
        // result is null if no fragment has this tag.
        settle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void gnssFabDuringAutomationOffersToStopIt() throws Exception {
        GpsOneActivityMain activity = launch(true);
        ViewPager pager = activity.findViewById(R.id.Pager);
        // On the Automation page (4) the FAB starts automation.
        pager.setCurrentItem(4);
        settle();
        activity.findViewById(R.id.MainFab).performClick();
        GpsOneService service = AndroidHost.service(GpsOneService.class);
        assertTrue(service.isAutomationStarted());

        pager.setCurrentItem(3);
        settle();
        // Back on the GNSS page, the FAB does not start GNSS while automation runs; instead an
        // activity intent with the StopAutomationDialog extra is started.
        activity.findViewById(R.id.MainFab).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("StopAutomationDialog", false));

        // A new activity shows the dialog as well as the running one; Stop stops automation.
        ActivityController<GpsOneActivityMain> fresh = Robolectric.buildActivity(GpsOneActivityMain.class, intent).setup();
        assertNotNull(dialog(fresh.get(), "StopAutomationDialog"));
        fresh.pause().stop().destroy();
        launched.newIntent(intent);
        AlertDialog stop = (AlertDialog) dialog(activity, "StopAutomationDialog").getDialog();
        // The dialog's positive button stops automation in the service.
        stop.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(service.isAutomationStarted());
    }

    @Test
    public void lostBluetoothPeerShowsTheDisconnectedDialog() throws Exception {
        GpsOneActivityMain activity = launch(true);
        // A Bluetooth disconnection makes the service start an activity intent, which is then
        // given to both the running activity and a new one.
        AndroidHost.service(GpsOneService.class).onBluetoothDisconnected();
        Intent intent = shadowOf(app).getNextStartedActivity();

        launched.newIntent(intent);
        assertEquals(app.getString(R.string.dialog_bt_disconnected), btText(dialog(activity, "BluetoothDisconnectDialog")));
        ActivityController<GpsOneActivityMain> fresh = Robolectric.buildActivity(GpsOneActivityMain.class, intent).setup();
        assertEquals(app.getString(R.string.dialog_bt_disconnected), btText(dialog(fresh.get(), "BluetoothDisconnectDialog")));
    }

    /**
     * The dialog's message is the dialog's own view, read as a TextView.
     */
    private static String btText(DialogFragment fragment) {
        return ((TextView) shadowOf((AlertDialog) fragment.getDialog()).getView()).getText().toString();
    }
}
