/*
 * Robolectric tests of the settings screen reached from the main activity's menu, each run against
 * one shared preference store. setUp grants the location permissions, launches the main activity
 * through AndroidHost, clears the activities it started for result and takes the default
 * SharedPreferences. openSettings replays the intent that the Settings menu item records and
 * builds the settings activity from it. shown then returns the panel that a header or preference
 * click added, and summary reads one preference's summary. The tests check the header titles, the
 * summaries, the reset, the rejection of a bad value, the GNSS restart on an interval change and
 * the keep-screen-on flag.
 */
package net.valvaria.gpsone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidHost.class)
public class SettingsTest {
    /**
     * The main activity built in setUp; its controller is kept so that
     * keepScreenOnIsAppliedOnEveryScreen can pause and resume it.
     */
    private Activity main;
    private org.robolectric.android.controller.ActivityController<Activity> mainController;
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        // Both location permissions are granted before the main activity starts, so it and
        // everything it starts run with them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        mainController = AndroidHost.launch();
        main = mainController.get();
        // Runs the start-up work posted to the main looper, so that every activity the main
        // activity starts is already recorded before the queue is drained.
        ShadowLooper.idleMainLooper();
        while (shadowOf(main).getNextStartedActivityForResult() != null) ; // the permissions asked at start
        // The default store is the one the settings screen writes and the service reads, so the
        // tests both change settings and check results through it.
        preferences = PreferenceManager.getDefaultSharedPreferences(main);
    }

    /** Main menu "Settings": the recorded intent built as Android would. */
    private GpsOneActivityPreference openSettings() {
        // Under Robolectric the settings activity is only recorded as started for result, not
        // launched, so its intent is read back and built by hand.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.MainMenuSettings));
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        // setup() takes the activity through create, start, resume and visible; the idle that
        // follows runs the work those steps posted.
        GpsOneActivityPreference settings = Robolectric.buildActivity(GpsOneActivityPreference.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return settings;
    }

    /** The fragment that a header tap (or the preference that opens a panel) shows beside or instead of the headers. */
    private PreferenceFragment shown(Activity settings) {
        // Header and preference clicks commit fragment transactions; idling and executing pending
        // transactions makes the new panel present before it is read.
        ShadowLooper.idleMainLooper();
        settings.getFragmentManager().executePendingTransactions();
        List<android.app.Fragment> fragments = settings.getFragmentManager().getFragments();
        // The newest panel is last in the list; the cast fails if that fragment is not a
        // PreferenceFragment, and an empty list throws.
        return (PreferenceFragment) fragments.get(fragments.size() - 1);
    }

    private String summary(PreferenceFragment fragment, String key) {
        // String.valueOf turns a null summary into "null" instead of throwing; a key with no
        // preference in the fragment throws a NullPointerException.
        return String.valueOf(fragment.findPreference(key).getSummary());
    }

    @Test
    public void settingsShowHeadersSummariesAndReset() {
        GpsOneActivityPreference settings = openSettings();
        ActionBar bar = settings.getSupportActionBar();
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        ListView list = settings.getListView();
        ListAdapter headers = list.getAdapter();
        List<String> titles = new ArrayList<>();
        // Titles are read in adapter order, and the header indexes 0 to 4 used below rely on the
        // order asserted next.
        for (int i = 0; i < headers.getCount(); i++) {
            titles.add(((PreferenceActivity.Header) headers.getItem(i)).getTitle(settings.getResources()).toString());
        }
        assertEquals(Arrays.asList(settings.getString(R.string.preference_fragment_display),
                settings.getString(R.string.preference_fragment_providers_parameters),
                settings.getString(R.string.preference_fragment_delete_aiding_data),
                settings.getString(R.string.preference_fragment_reference_location),
                settings.getString(R.string.preference_fragment_automation)), titles);

        // Display: the coordinate format summary follows a change, and the service takes it.
        settings.onHeaderClick((PreferenceActivity.Header) headers.getItem(0), 0);
        PreferenceFragment display = shown(settings);
        ((android.preference.ListPreference) display.findPreference("coordinate_format")).setValue("1"); // the user's choice
        // The value "1" is expected to show the second entry of coordinate_format_entries as its
        // summary.
        assertEquals(main.getResources().getStringArray(R.array.coordinate_format_entries)[1], summary(display, "coordinate_format"));
        // The running service sees the change at once, with no restart of the settings screen.
        assertEquals(1, AndroidHost.service(GpsOneService.class).getPreferences().getCoordinateFormat());

        // Providers parameters, and delete aiding data opened from it.
        settings.onHeaderClick((PreferenceActivity.Header) headers.getItem(1), 1);
        PreferenceFragment providers = shown(settings);
        // The default interval's summary, shown before anything is changed.
        assertEquals("1 Seconds", summary(providers, "gnss_time_interval"));
        Preference aiding = providers.findPreference("gnss_delete_aiding_data");
        // Calling the listener directly stands in for a tap; the delete-aiding-data panel it opens
        // becomes the last fragment that shown returns.
        aiding.getOnPreferenceClickListener().onPreferenceClick(aiding);
        PreferenceFragment deleteAidingData = shown(settings);
        assertTrue(deleteAidingData.findPreference("gnss_delete_aiding_data_all") != null);

        // Header 2 is skipped because its panel was already reached from the providers panel.
        settings.onHeaderClick((PreferenceActivity.Header) headers.getItem(3), 3);
        PreferenceFragment reference = shown(settings);
        ((android.preference.EditTextPreference) reference.findPreference("reference_latitude")).setText("45.5");
        // The latitude summary is the entered text with a degree sign appended.
        assertEquals("45.5°", summary(reference, "reference_latitude"));

        settings.onHeaderClick((PreferenceActivity.Header) headers.getItem(4), 4);
        PreferenceFragment automation = shown(settings);
        // With no value entered, the time to next session summary shows the random wording.
        assertEquals(settings.getString(R.string.preference_time_to_next_session_random), summary(automation, "time_to_next_session"));
        ((android.preference.EditTextPreference) automation.findPreference("number_of_sessions")).setText("7");
        assertEquals("7", summary(automation, "number_of_sessions"));
        // The text "7" is stored as a string and read back by the service as the int 7.
        assertEquals(7, AndroidHost.service(GpsOneService.class).getPreferences().getNumberOfSessions());

        // Up from the panel back to the headers, then Reset: every setting back to its default, and its toast.
        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // After Up the headers list is shown again, and the Reset button is looked up in that
        // view.
        ShadowLooper.idleMainLooper();
        ArrayList<android.view.View> reset = new ArrayList<>();
        // The button is found by its visible text; the first match is taken, so any other view
        // with the same text must not come before it.
        settings.getWindow().getDecorView().findViewsWithText(reset, settings.getString(R.string.preference_reset_settings),
                android.view.View.FIND_VIEWS_WITH_TEXT);
        ((Button) reset.get(0)).performClick();
        assertEquals(settings.getString(R.string.toast_preference_reset_settings), ShadowToast.getTextOfLatestToast());
        // All three values are back to their defaults, stored as strings; coordinate_format "0"
        // undoes the "1" set above.
        assertEquals("100", preferences.getString("number_of_sessions", null));
        assertEquals("0", preferences.getString("reference_latitude", null));
        assertEquals("0", preferences.getString("coordinate_format", null));

        // Up from the headers goes to the main screen (Robolectric does not carry out Activity.navigateUpTo, so
        // the test checks that it is taken, not back, and where it leads).
        assertEquals(settings.getString(R.string.preference_name), settings.getSupportActionBar().getTitle().toString());
        assertTrue(settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertFalse(settings.isFinishing());
        // NavUtils reads the parent activity that the manifest declares for the settings activity.
        assertEquals(GpsOneActivityMain.class.getName(),
                androidx.core.app.NavUtils.getParentActivityIntent(settings).getComponent().getClassName());
    }

    @Test
    public void rejectedValueFallsBackAndRunningGnssRestarts() {
        GpsOneService service = AndroidHost.service(GpsOneService.class);
        // A negative timeout is rejected; commit writes synchronously, and the idle runs the
        // posted toast and the write-back.
        preferences.edit().putString("no_fix_timeout", "-5").commit();
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.toast_bad_no_fix_timeout), ShadowToast.getTextOfLatestToast());
        // The rejected value is replaced in the store by the fallback "1", which the service also
        // takes.
        assertEquals("1", preferences.getString("no_fix_timeout", null));
        assertEquals(1, service.getPreferences().getNoFixTimeout());

        LocationManager locationManager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // With the GPS provider enabled, gnssStartStop is expected to start GNSS here, since a GPS
        // request is read below.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        service.gnssStartStop();
        preferences.edit().putString("gnss_time_interval", "5").commit();
        ShadowLooper.idleMainLooper();
        List<android.location.LocationRequest> requests = shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER);
        // An interval of "5" seconds becomes 5000 ms; the last request is taken because the
        // restart adds a new one after the first.
        assertEquals(5000, requests.get(requests.size() - 1).getIntervalMillis());
    }

    @Test
    public void keepScreenOnIsAppliedOnEveryScreen() {
        // Keep-screen-on is set by default on the main window.
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        GpsOneActivityPreference settings = openSettings();
        assertTrue((settings.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        preferences.edit().putBoolean("keep_screen_on", false).commit();
        // The main activity checks the preference only when it resumes, so it is paused and
        // resumed to pick up the change.
        mainController.pause().resume(); // back on the main screen
        ShadowLooper.idleMainLooper();
        assertFalse((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }
}
