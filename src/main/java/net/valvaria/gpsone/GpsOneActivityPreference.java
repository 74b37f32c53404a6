/*
 * Implements the app's settings screen as a header-based preference activity whose headers open
 * five fragments that edit the default shared preferences. The activity binds to the local GPS
 * service, reads the keep-screen-on setting through it, and applies that setting to the window on
 * connection and on each resume. Each fragment writes its XML defaults, inflates its screen and
 * copies the current values into summaries. It listens for changes only while resumed, and on
 * resume records its class name in the static sCurrentFragment. The footer reset button clears all
 * preferences, restores defaults and, in two-pane mode, restarts the activity on the fragment
 * recorded in sCurrentFragment.
 */
package net.valvaria.gpsone;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import java.util.List;

/**
 * Settings activity built on headers; any fragment named by a header or passed in
 * EXTRA_SHOW_FRAGMENT must be accepted by isValidFragment before the platform will create it.
 */
@SuppressWarnings("Convert2Lambda")
public class GpsOneActivityPreference extends AppCompatPreferenceActivity {
    /**
     * Set only inside onServiceConnected and cleared on disconnect, so it is null both before the
     * asynchronous binding completes and after the service goes away.
     */
    private GpsOneService mService;
    /**
     * Guards every use of mService, because onResume can run before the connection callback has
     * arrived.
     */
    private boolean mBound;
    final private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i(TAG, LOG_PREFIX + "onServiceConnected");
            // The cast works only because the binding is in-process and the service hands back its
            // LocalBinder; a binder of any other type would throw ClassCastException here.
            GpsOneService.LocalBinder binder = (GpsOneService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;

            // The first onResume usually runs while still unbound and does nothing, so the flag is
            // applied here once the service becomes available.
            setKeepScreenOn();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, LOG_PREFIX + "onServiceDisconnected");
            mBound = false;
            mService = null;
        }
    };

    /**
     * Reads the keep-screen-on setting through the bound service's preferences object and sets or
     * clears FLAG_KEEP_SCREEN_ON to match; while unbound it returns without touching the window,
     * so the flag keeps whatever state it already had.
     */
    private void setKeepScreenOn() {
        if (mBound) {
            GpsOnePreferences gpsOnePreferences = mService.getPreferences();
            boolean keepScreenOn = gpsOnePreferences.getKeepScreenOn();
            if (keepScreenOn) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    @Override
    public boolean isValidFragment(String fragmentName) {
        // Only these five fragment classes can be opened; a new settings fragment has to be added
        // to this list or the platform refuses to instantiate it.
        return fragmentName.equals(GpsOnePreferenceFragmentDisplay.class.getName())
                || fragmentName.equals(GpsOnePreferenceFragmentProvidersParameters.class.getName())
                || fragmentName.equals(GpsOnePreferenceFragmentDeleteAidingData.class.getName())
                || fragmentName.equals(GpsOnePreferenceFragmentReferenceLocation.class.getName())
                || fragmentName.equals(GpsOnePreferenceFragmentAutomation.class.getName());
    }

    @Override
    public boolean onIsMultiPane() {
        // A layout-qualified boolean resource decides whether headers and fragment are shown side
        // by side or one at a time.
        return getResources().getBoolean(R.bool.has_two_panes);
    }

    /**
     * Clears every key in the default shared preferences, writes the defaults back through
     * GpsOnePreferences with its second argument set to true, and then shows a confirmation toast.
     */
    private final View.OnClickListener mResetButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Context context = getApplicationContext();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // apply() updates the in-memory preferences immediately and writes to disk later, so
            // the defaults written on the next line start from an empty store.
            preferences.edit().clear().apply();
            GpsOnePreferences.setPreferenceDefaultValues(context, true);
            GpsOneUtils.showToast(context, R.string.toast_preference_reset_settings);

            // In two-pane mode a fragment sits beside the headers and still holds the old values
            // and summaries, so the activity is rebuilt and reopens the last resumed fragment; in
            // single-pane mode the button sits under the header list, so the activity is left as
            // it is.
            if (isMultiPane()) {
                Intent intent = getIntent();
                // The original launch intent is reused, so its other extras carry over and only
                // the fragment to show is replaced.
                intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, sCurrentFragment);
                finish();
                startActivity(intent);
            }
        }
    };

    @Override
    public void onBuildHeaders(List<Header> target) {
        // Header entries come from XML; every fragment class they name must also appear in
        // isValidFragment.
        loadHeadersFromResource(R.xml.preference_headers, target);
    }

    @SuppressLint("ObsoleteSdkInt")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBound = false;
        Intent intent = new Intent(this, GpsOneService.class);
        // Binding is asynchronous, and BIND_AUTO_CREATE starts the service if it is not already
        // running; this binding is held until onDestroy.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        // Inflate toolbar and set as app bar
        ViewGroup root = (ViewGroup) findViewById(android.R.id.list).getParent().getParent().getParent();
        // The toolbar is placed three parents above the platform list view, so this code depends
        // on the view hierarchy of the PreferenceActivity layout; a different hierarchy would
        // break the cast or put the toolbar somewhere else. attachToRoot is false so that addView
        // on the next line controls where it goes.
        Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar, root, false);
        // Index 0 puts the toolbar above every other child of that container.
        root.addView(bar, 0); // insert at top
        setSupportActionBar(bar);
        // Display Home arrow
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Provide Reset button and listener in footer
        if (hasHeaders()) {
            Button button = new Button(this);
            button.setOnClickListener(mResetButtonListener);
            button.setText(R.string.preference_reset_settings);
            setListFooter(button);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The binding made in onCreate is released even when the service never connected or has
        // disconnected.
        unbindService(mConnection);
        mBound = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applied again on every resume so that a keep-screen-on change made in a fragment takes
        // effect when the activity comes back; before binding completes, this call does nothing.
        setKeepScreenOn();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the Up arrow that setDisplayHomeAsUpEnabled turns on in onCreate.
        if (item.getItemId() == android.R.id.home) {
            ActionBar actionBar = getSupportActionBar();
            // getTitle returns a CharSequence, and the cast assumes the title was set as a plain
            // String; with no action bar the empty title sends control to the back branch.
            String navUpTitle = actionBar != null ? (String) actionBar.getTitle() : "";
            //noinspection EqualsReplaceableByObjectsCall
            if (navUpTitle != null && navUpTitle.equals(getString(R.string.preference_name))) {
                // Up to the next application-defined ancestor
                NavUtils.navigateUpFromSameTask(this);
            } else {
                // Back to the previous activity
                onBackPressed();
            }
            return true;
        } else {
            // Every other menu item goes to the superclass, and an unhandled item is logged rather
            // than consumed.
            boolean handled = super.onOptionsItemSelected(item);
            if (!handled) {
                Log.w(TAG, LOG_PREFIX + "Menu item NOT HANDLED !!!");
            }
            return handled;
        }
    }

    /**
     * Display settings screen with two list preferences whose summaries show the selected entry
     * label.
     */
    public static class GpsOnePreferenceFragmentDisplay extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // With readAgain false, the XML defaults are written only if defaults have not been
            // applied before, and existing user values are never overwritten.
            PreferenceManager.setDefaultValues(getActivity(), R.xml.preference_fragment_display,
                    false);
            addPreferencesFromResource(R.xml.preference_fragment_display);

            // Show current entries as summaries
            ListPreference mainPreference;
            mainPreference = (ListPreference) findPreference("coordinate_format");
            // getEntry gives the human-readable label that matches the stored value, not the raw
            // value; if the stored value matches no entry it returns null and the summary is left
            // empty.
            mainPreference.setSummary(mainPreference.getEntry());
            mainPreference = (ListPreference) findPreference("map_type");
            mainPreference.setSummary(mainPreference.getEntry());
        }

        @Override
        public void onPause() {
            // The listener is unregistered before super.onPause, so changes made while this
            // fragment is not resumed do not update its summaries.
            getPreferenceScreen().getSharedPreferences()
                    .unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();
            // Records this screen as the current one so that the reset button can reopen it after
            // restarting the activity.
            sCurrentFragment = GpsOnePreferenceFragmentDisplay.class.getName();
            getPreferenceScreen().getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            ListPreference mainPreference;
            if (key == null) return; // clear() on Android 11+
            switch (key) {
                case "coordinate_format":
                case "map_type": {
                    // The label is read back from the ListPreference itself, which already holds
                    // the new value when this callback runs.
                    mainPreference = (ListPreference) findPreference(key);
                    mainPreference.setSummary(mainPreference.getEntry());
                    break;
                }
            }
        }
    }

    /**
     * Screen for the GNSS, network and fused provider parameters; most summaries show the value
     * followed by a unit word, and the delete aiding data entry opens a sub-panel.
     */
    public static class GpsOnePreferenceFragmentProvidersParameters extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Builds the summary for the delete aiding data entry. When the "all" switch is on (its
         * default is true) only that label is returned. Otherwise the labels of the checked
         * options are concatenated in the fixed order below, with no separator added here. For
         * example, with "all" off and only ephemeris and time checked, the result is the ephemeris
         * label followed directly by the time label; with nothing checked it is an empty string.
         */
        private String getDeleteAidingDataSummary() {
            SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
            String summary = "";
            if (sharedPreferences.getBoolean("gnss_delete_aiding_data_all", true)) {
                summary = summary + getActivity().getString(
                        R.string.preference_gnss_delete_aiding_data_all);
            } else {
                // Each option defaults to false, so a key that has never been written adds nothing
                // to the summary.
                if (sharedPreferences.getBoolean("gnss_delete_aiding_data_ephemeris", false))
                    summary = summary + getActivity().getString(
                            R.string.preference_gnss_delete_aiding_data_ephemeris);
                if (sharedPreferences.getBoolean("gnss_delete_aiding_data_almanac", false))
                    summary = summary + getActivity().getString(
                            R.string.preference_gnss_delete_aiding_data_almanac);
                if (sharedPreferences.getBoolean("gnss_delete_aiding_data_position", false))
                    summary = summary + getActivity().getString(
                            R.string.preference_gnss_delete_aiding_data_position);
                if (sharedPreferences.getBoolean("gnss_delete_aiding_data_time", false))
                    summary = summary + getActivity().getString(
                            R.string.preference_gnss_delete_aiding_data_time);
                if (sharedPreferences.getBoolean("gnss_delete_aiding_data_iono", false))
                    summary = summary + getActivity().getString(
                            R.string.preference_gnss_delete_aiding_data_iono);
                if (sharedPreferences.getBoolean("gnss_delete_aiding_data_utc", false))
                    summary = summary + getActivity().getString(
                            R.string.preference_gnss_delete_aiding_data_utc);
                if (sharedPreferences.getBoolean("gnss_delete_aiding_data_health", false))
                    summary = summary + getActivity().getString(
                            R.string.preference_gnss_delete_aiding_data_health);
                if (sharedPreferences.getBoolean("gnss_delete_aiding_data_svdir", false))
                    summary = summary + getActivity().getString(
                            R.string.preference_gnss_delete_aiding_data_svdir);
                if (sharedPreferences.getBoolean("gnss_delete_aiding_data_svsteer", false))
                    summary = summary + getActivity().getString(
                            R.string.preference_gnss_delete_aiding_data_svsteer);
                if (sharedPreferences.getBoolean("gnss_delete_aiding_data_sadata", false))
                    summary = summary + getActivity().getString(
                            R.string.preference_gnss_delete_aiding_data_sadata);
                if (sharedPreferences.getBoolean("gnss_delete_aiding_data_rti", false))
                    summary = summary + getActivity().getString(
                            R.string.preference_gnss_delete_aiding_data_rti);
                if (sharedPreferences.getBoolean("gnss_delete_aiding_data_celldb_info",
                        false))
                    summary = summary + getActivity().getString(
                            R.string.preference_gnss_delete_aiding_data_celldb_info);
            }

            return summary;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            PreferenceManager.setDefaultValues(getActivity(),
                    R.xml.preference_fragment_providers_parameters, false);
            addPreferencesFromResource(R.xml.preference_fragment_providers_parameters);

            // This entry stores no value of its own; clicking it opens the delete aiding data
            // fragment as a new panel titled by the given string resource, with no result target
            // and request code 0.
            findPreference("gnss_delete_aiding_data").setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Open the delete aiding data panel
                            ((GpsOneActivityPreference) getActivity()).startPreferencePanel(
                                    GpsOnePreferenceFragmentDeleteAidingData.class.getName(), null,
                                    R.string.preference_fragment_delete_aiding_data, null, null, 0);
                            // Returning true marks the click as handled, so the default click
                            // handling for this preference is skipped.
                            return true;
                        }
                    });

            // Show current values as summaries
            ListPreference mainPreference;
            EditTextPreference editTextPreference;
            editTextPreference = (EditTextPreference) findPreference("gnss_time_interval");
            // Unit words are plain English literals appended to the raw text, not string
            // resources.
            editTextPreference.setSummary(editTextPreference.getText() + " Seconds");
            editTextPreference = (EditTextPreference) findPreference("gnss_distance_interval");
            editTextPreference.setSummary(editTextPreference.getText() + " Meters");
            // This summary depends on keys that are edited on the delete aiding data panel rather
            // than on this screen, so it is built here and rebuilt in onResume.
            findPreference("gnss_delete_aiding_data").setSummary(getDeleteAidingDataSummary());
            editTextPreference = (EditTextPreference) findPreference("network_time_interval");
            editTextPreference.setSummary(editTextPreference.getText() + " Seconds");
            editTextPreference = (EditTextPreference) findPreference("network_distance_interval");
            editTextPreference.setSummary(editTextPreference.getText() + " Meters");
            mainPreference = (ListPreference) findPreference("fused_location_priority");
            mainPreference.setSummary(mainPreference.getEntry());
            editTextPreference = (EditTextPreference) findPreference("fused_location_interval");
            editTextPreference.setSummary(editTextPreference.getText() + " Seconds");
            editTextPreference = (EditTextPreference) findPreference("fused_location_fastest_interval");
            editTextPreference.setSummary(editTextPreference.getText() + " Seconds");
            editTextPreference = (EditTextPreference) findPreference("fused_location_max_wait_time");
            editTextPreference.setSummary(editTextPreference.getText() + " Seconds");
            editTextPreference = (EditTextPreference) findPreference("fused_location_smallest_displacement");
            editTextPreference.setSummary(editTextPreference.getText() + " Meters");
            editTextPreference = (EditTextPreference) findPreference("fused_location_num_updates");
            // The value "0" is shown as the num_updates_max string instead of a number; for
            // example, "0" gives that string and "5" gives "5".
            editTextPreference.setSummary(
                    editTextPreference.getText().equals("0") ? getActivity().getString(R.string.preference_fused_location_num_updates_max) : editTextPreference.getText());
            editTextPreference = (EditTextPreference) findPreference("fused_location_expiration_duration");
            // The value "0" is shown as the expiration_duration_max string; any other value gets a
            // unit, so "30" gives "30 Seconds".
            editTextPreference.setSummary(
                    editTextPreference.getText().equals("0") ? getActivity().getString(
                            R.string.preference_fused_location_expiration_duration_max) : editTextPreference.getText() + " Seconds");
        }

        @Override
        public void onPause() {
            getPreferenceScreen().getSharedPreferences()
                    .unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();
            sCurrentFragment = GpsOnePreferenceFragmentProvidersParameters.class.getName();
            getPreferenceScreen().getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(this);
            // Aiding data options change on the sub-panel while this fragment is paused and not
            // listening, so the summary is recomputed every time it comes back.
            findPreference("gnss_delete_aiding_data").setSummary(getDeleteAidingDataSummary());
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            ListPreference mainPreference;
            EditTextPreference editTextPreference;
            if (key == null) return; // clear() on Android 11+
            switch (key) {
                case "gnss_time_interval": {
                    editTextPreference = (EditTextPreference) findPreference(key);
                    // The stored string is read from the preferences passed to this callback; "0"
                    // is used only when the key is absent.
                    editTextPreference.setSummary(sharedPreferences.getString(key, "0") + " Seconds");
                    break;
                }
                case "gnss_distance_interval": {
                    editTextPreference = (EditTextPreference) findPreference(key);
                    editTextPreference.setSummary(sharedPreferences.getString(key, "0") + " Meters");
                    break;
                }
                case "network_time_interval": {
                    editTextPreference = (EditTextPreference) findPreference(key);
                    editTextPreference.setSummary(sharedPreferences.getString(key, "0") + " Seconds");
                    break;
                }
                case "network_distance_interval": {
                    editTextPreference = (EditTextPreference) findPreference(key);
                    editTextPreference.setSummary(sharedPreferences.getString(key, "0") + " Meters");
                    break;
                }
                // List preferences show the selected entry label rather than the stored value.
                case "fused_location_priority": {
                    mainPreference = (ListPreference) findPreference(key);
                    mainPreference.setSummary(mainPreference.getEntry());
                    break;
                }
                case "fused_location_interval": {
                    editTextPreference = (EditTextPreference) findPreference(key);
                    editTextPreference.setSummary(sharedPreferences.getString(key, "0") + " Seconds");
                    break;
                }
                case "fused_location_fastest_interval": {
                    editTextPreference = (EditTextPreference) findPreference(key);
                    editTextPreference.setSummary(sharedPreferences.getString(key, "0") + " Seconds");
                    break;
                }
                case "fused_location_max_wait_time": {
                    editTextPreference = (EditTextPreference) findPreference(key);
                    editTextPreference.setSummary(sharedPreferences.getString(key, "0") + " Seconds");
                    break;
                }
                case "fused_location_smallest_displacement": {
                    editTextPreference = (EditTextPreference) findPreference(key);
                    editTextPreference.setSummary(sharedPreferences.getString(key, "0") + " Meters");
                    break;
                }
                case "fused_location_num_updates": {
                    editTextPreference = (EditTextPreference) findPreference(key);
                    // The "0" check reads the EditTextPreference while the shown value comes from
                    // shared preferences; both already hold the new value by the time this
                    // callback runs.
                    editTextPreference.setSummary(
                            editTextPreference.getText().equals("0") ? getActivity().getString(R.string.preference_fused_location_num_updates_max) : sharedPreferences.getString(
                                    key, "0"));
                    break;
                }
                case "fused_location_expiration_duration": {
                    editTextPreference = (EditTextPreference) findPreference(key);
                    editTextPreference.setSummary(
                            editTextPreference.getText().equals("0") ? getActivity().getString(
                                    R.string.preference_fused_location_expiration_duration_max) : sharedPreferences.getString(
                                    key, "0") + " Seconds");
                    break;
                }
            }
        }
    }

    /**
     * Sub-panel for choosing which GNSS aiding data to delete: an "all" switch plus twelve
     * individual checkboxes.
     */
    public static class GpsOnePreferenceFragmentDeleteAidingData extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Disables every individual checkbox while the "all" switch is on and enables them all
         * when it is off. Their checked values are kept, but getDeleteAidingDataSummary ignores
         * them while "all" is on.
         */
        private void updateEnable() {
            boolean isDeleteAidingDataAll = ((SwitchPreference) findPreference("gnss_delete_aiding_data_all")).isChecked();
            ((CheckBoxPreference) findPreference("gnss_delete_aiding_data_ephemeris")).setEnabled(
                    !isDeleteAidingDataAll);
            ((CheckBoxPreference) findPreference("gnss_delete_aiding_data_almanac")).setEnabled(
                    !isDeleteAidingDataAll);
            ((CheckBoxPreference) findPreference("gnss_delete_aiding_data_position")).setEnabled(
                    !isDeleteAidingDataAll);
            ((CheckBoxPreference) findPreference("gnss_delete_aiding_data_time")).setEnabled(
                    !isDeleteAidingDataAll);
            ((CheckBoxPreference) findPreference("gnss_delete_aiding_data_iono")).setEnabled(
                    !isDeleteAidingDataAll);
            ((CheckBoxPreference) findPreference("gnss_delete_aiding_data_utc")).setEnabled(
                    !isDeleteAidingDataAll);
            ((CheckBoxPreference) findPreference("gnss_delete_aiding_data_health")).setEnabled(
                    !isDeleteAidingDataAll);
            ((CheckBoxPreference) findPreference("gnss_delete_aiding_data_svdir")).setEnabled(
                    !isDeleteAidingDataAll);
            ((CheckBoxPreference) findPreference("gnss_delete_aiding_data_svsteer")).setEnabled(
                    !isDeleteAidingDataAll);
            ((CheckBoxPreference) findPreference("gnss_delete_aiding_data_sadata")).setEnabled(
                    !isDeleteAidingDataAll);
            ((CheckBoxPreference) findPreference("gnss_delete_aiding_data_rti")).setEnabled(
                    !isDeleteAidingDataAll);
            ((CheckBoxPreference) findPreference("gnss_delete_aiding_data_celldb_info")).setEnabled(
                    !isDeleteAidingDataAll);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            PreferenceManager.setDefaultValues(getActivity(),
                    R.xml.preference_fragment_delete_aiding_data, false);
            addPreferencesFromResource(R.xml.preference_fragment_delete_aiding_data);

            // Sets the initial enabled state from the switch's stored value before the screen is
            // shown.
            updateEnable();
        }

        @Override
        public void onPause() {
            getPreferenceScreen().getSharedPreferences()
                    .unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();
            // Records the providers parameters class name rather than this one, so a two-pane
            // reset made while this panel is shown reopens the providers parameters screen.
            sCurrentFragment = GpsOnePreferenceFragmentProvidersParameters.class.getName();
            getPreferenceScreen().getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key == null) return; // clear() on Android 11+
            switch (key) {
                // Only the "all" switch changes which options are enabled; changes to the
                // individual checkboxes need nothing here because the parent screen rebuilds its
                // summary when it resumes.
                case "gnss_delete_aiding_data_all": {
                    updateEnable();
                    break;
                }
            }
        }
    }

    /**
     * Reference location screen; latitude and longitude summaries show the stored text followed by
     * a degree sign.
     */
    public static class GpsOnePreferenceFragmentReferenceLocation extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            PreferenceManager.setDefaultValues(getActivity(),
                    R.xml.preference_fragment_reference_location, false);
            addPreferencesFromResource(R.xml.preference_fragment_reference_location);

            EditTextPreference editTextPreference;
            editTextPreference = (EditTextPreference) findPreference("reference_latitude");
            editTextPreference.setSummary(editTextPreference.getText() + "°");
            editTextPreference = (EditTextPreference) findPreference("reference_longitude");
            editTextPreference.setSummary(editTextPreference.getText() + "°");
        }

        @Override
        public void onPause() {
            getPreferenceScreen().getSharedPreferences()
                    .unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();
            sCurrentFragment = GpsOnePreferenceFragmentReferenceLocation.class.getName();
            getPreferenceScreen().getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            EditTextPreference editTextPreference;
            if (key == null) return; // clear() on Android 11+
            switch (key) {
                case "reference_latitude": {
                    editTextPreference = (EditTextPreference) findPreference(key);
                    // The summary is built from the stored string exactly as entered, with no
                    // numeric parsing or range check done here.
                    editTextPreference.setSummary(sharedPreferences.getString(key, "0") + "°");
                    break;
                }
                case "reference_longitude": {
                    editTextPreference = (EditTextPreference) findPreference(key);
                    editTextPreference.setSummary(sharedPreferences.getString(key, "0") + "°");
                    break;
                }
            }
        }
    }

    /**
     * Automation settings screen for session type, session counts, timeouts and intervals.
     */
    public static class GpsOnePreferenceFragmentAutomation extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            PreferenceManager.setDefaultValues(getActivity(),
                    R.xml.preference_fragment_automation, false);
            addPreferencesFromResource(R.xml.preference_fragment_automation);

            // Get entries
            ListPreference listPreference = (ListPreference) findPreference("session_type");
            // The summary shows the label of the selected session type, or is left empty when the
            // stored value matches no entry.
            listPreference.setSummary(listPreference.getEntry());
            EditTextPreference editTextPreference;
            editTextPreference = (EditTextPreference) findPreference("number_of_sessions");
            // Counts are shown as the bare text with no unit word.
            editTextPreference.setSummary(editTextPreference.getText());
            editTextPreference = (EditTextPreference) findPreference("number_of_fixes_by_session");
            editTextPreference.setSummary(editTextPreference.getText());
            editTextPreference = (EditTextPreference) findPreference("no_fix_timeout");
            editTextPreference.setSummary(editTextPreference.getText() + " Seconds");
            editTextPreference = (EditTextPreference) findPreference("time_to_next_session");
            // The value "0" is shown as the random string; for example, "0" gives that string and
            // "15" gives "15 Seconds".
            editTextPreference.setSummary(
                    editTextPreference.getText().equals("0") ? getActivity().getString(R.string.preference_time_to_next_session_random) : editTextPreference.getText() + " Seconds");
            editTextPreference = (EditTextPreference) findPreference("time_interval_increment");
            editTextPreference.setSummary(editTextPreference.getText() + " Seconds");
        }

        @Override
        public void onPause() {
            getPreferenceScreen().getSharedPreferences()
                    .unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();
            sCurrentFragment = GpsOnePreferenceFragmentAutomation.class.getName();
            getPreferenceScreen().getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            ListPreference listPreference;
            EditTextPreference editTextPreference;
            if (key == null) return; // clear() on Android 11+
            switch (key) {
                case "session_type": {
                    listPreference = (ListPreference) findPreference(key);
                    listPreference.setSummary(listPreference.getEntry());
                    break;
                }
                case "number_of_sessions": {
                    editTextPreference = (EditTextPreference) findPreference(key);
                    editTextPreference.setSummary(sharedPreferences.getString(key, "0"));
                    break;
                }
                case "number_of_fixes_by_session": {
                    editTextPreference = (EditTextPreference) findPreference(key);
                    editTextPreference.setSummary(sharedPreferences.getString(key, "0"));
                    break;
                }
                case "no_fix_timeout": {
                    editTextPreference = (EditTextPreference) findPreference(key);
                    editTextPreference.setSummary(sharedPreferences.getString(key, "0") + " Seconds");
                    break;
                }
                case "time_to_next_session": {
                    editTextPreference = (EditTextPreference) findPreference(key);
                    // The same "0" rule as in onCreate is applied again when the value changes.
                    editTextPreference.setSummary(
                            editTextPreference.getText().equals("0") ? getActivity().getString(R.string.preference_time_to_next_session_random) : sharedPreferences.getString(
                                    key, "0") + " Seconds");
                    break;
                }
                case "time_interval_increment": {
                    editTextPreference = (EditTextPreference) findPreference(key);
                    editTextPreference.setSummary(sharedPreferences.getString(key, "0") + " Seconds");
                    break;
                }
            }
        }
    }

    /**
     * Log tag shared by every log line written by this class.
     */
    private static final String TAG = "GPS_ONE";
    /**
     * Prepended to each message so that this activity's log lines can be told apart under the
     * shared tag.
     */
    private static final String LOG_PREFIX = "ActivityPreference: ";
    /**
     * Static, so it is shared by all the fragments and outlives the finish-and-restart done by the
     * reset button; it is null until a fragment has resumed at least once.
     */
    private static String sCurrentFragment;
}
