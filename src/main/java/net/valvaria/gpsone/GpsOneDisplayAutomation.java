/*
 * Keeps the last display state of an automated fix-test run (the start/stop button look, run
 * state, start countdown, session and fix numbers, statistics, first-fix details, scatter points
 * and map points) so a screen can attach at any time and be filled at once. A Client bundles the
 * views found in an activity. register copies every cached value into it, and each update method
 * changes the cache first and then writes to the views only while a client is registered. The map
 * fragment attaches separately through registerMap and receives the current fix location and the
 * accumulated CEP locations. A Timer ticks once per second and posts each tick to a Handler, so
 * the countdown changes on the handler's thread.
 */
package net.valvaria.gpsone;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.content.res.TypedArray;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

class GpsOneDisplayAutomation {

    /**
     * State codes accepted by updateState; any other value leaves the state text as it was but
     * still rewrites the view.
     */
    public static final int AUTOMATION_STATE_STOPPED = 0;
    public static final int AUTOMATION_STATE_STARTED = 1;

    /**
     * Both the initial delay and the period of the countdown, in milliseconds, so one tick removes
     * one second from the shown delay.
     */
    private static final int TIMER_VALUE = 1000;

    private final Context mContext;

    /**
     * Tertiary text color from the text-group style, with white as fallback; the accuracy view
     * returns to it whenever the warning color is not needed.
     */
    private final int mDefaultTextColor;
    /**
     * Placeholder for any missing value; updateFirstFix also compares against it to decide the
     * accuracy color.
     */
    private final String mUnknownValue;

    /**
     * Remaining seconds of the start delay; each tick lowers it by one, and the timer stops once
     * it drops below zero.
     */
    private int mTimerDelay;
    /**
     * Bound to the looper of the thread that built this object; timer ticks run on the Timer's own
     * thread and are posted here so views are only touched on the handler's thread.
     */
    private final Handler mHandler;
    /**
     * Replaced in startDelayTimer because a cancelled Timer cannot schedule new tasks.
     */
    private Timer mTimer;

    /**
     * Button look cached so register can replay it; updateStartStopButton is the only method that
     * changes these three fields after construction.
     */
    private int mFabImgResId;
    private int mFabColor;
    private boolean mFabEnabled;

    /**
     * Automation texts; the delay, session and fix number stay empty until their first update.
     */
    private String mAutomationState;
    private String mAutomationStartDelay;
    private String mAutomationSessionNo;
    private String mAutomationFixNo;

    /**
     * Statistics as formatted strings, starting as resource placeholders.
     */
    private String mStatisticsYield;
    private String mStatisticsTtff50;
    private String mStatisticsTtff67;
    private String mStatisticsTtff95;
    private String mStatisticsHe50;
    private String mStatisticsHe67;
    private String mStatisticsHe95;

    /**
     * First-fix values kept as formatted strings so they can be replayed without the Location;
     * resetFirstFix restores the resource placeholders.
     */
    private String mLatitudeValue;
    private String mLongitudeValue;
    private String mAccuracyValue;
    private int mAccuracyTextColor;
    private String mAltitudeValue;
    private String mAltitudeAccuracy;
    private String mSpeedValue;
    private String mSpeedAccuracy;
    private String mBearingValue;
    private String mBearingAccuracy;
    private String mHeValue;
    private String mSvUseViewValue;
    private String mDateValue;
    private String mTimeValue;
    private String mTtffValue;

    /**
     * Scatter points grow across updates until resetScatterChart; the same list instance is handed
     * to the chart on each plot.
     */
    private final ArrayList<GpsOneStatisticsScatterChart.Entry> mScatterVals;

    private GpsOneFragmentMap mMap;
    /**
     * Last fix shown on the map; null until the first fix and again after resetFirstFix.
     */
    private Location mMapLocationValue;
    /**
     * Locations for the CEP display; they accumulate across fixes and are cleared only by
     * resetCepChart.
     */
    private final ArrayList<Location> mMapCepVals;

    /**
     * Null while no screen is attached; every view write checks it first.
     */
    private Client mClient;

    /**
     * Holds the views of one screen, looked up once when built, so the activity's layout must
     * already contain them. The first-fix views are searched inside the FirstFix container instead
     * of the whole activity.
     */
    public static class Client {

        private final FragmentActivity mActivity;
        private final GpsOneFab mFab;

        private final TextView mAutomationStateView;
        private final TextView mAutomationStartDelayView;
        private final TextView mAutomationSessionNoView;
        private final TextView mAutomationFixNoView;

        private final TextView mStatisticsYieldView;
        private final TextView mStatisticsTtff50View;
        private final TextView mStatisticsTtff67View;
        private final TextView mStatisticsTtff95View;
        private final TextView mStatisticsHe50View;
        private final TextView mStatisticsHe67View;
        private final TextView mStatisticsHe95View;

        private final TextView mLatitudeView;
        private final TextView mLongitudeView;
        private final TextView mAccuracyView;
        private final TextView mAltitudeView;
        private final TextView mAltitudeAccuracyView;
        private final TextView mSpeedView;
        private final TextView mSpeedAccuracyView;
        private final TextView mBearingView;
        private final TextView mBearingAccuracyView;
        private final TextView mHeView;
        private final TextView mSvUseViewView;
        private final TextView mDateView;
        private final TextView mTimeView;
        private final TextView mTtffView;

        private final GpsOneStatisticsScatterChart mScatterChart;

        public Client(FragmentActivity activity, GpsOneFab fab) {
            mActivity = activity;
            mFab = fab;

            mAutomationStateView = activity.findViewById(R.id.AutomationStateValue);
            mAutomationStartDelayView = activity.findViewById(R.id.AutomationStartDelayValue);
            mAutomationSessionNoView = activity.findViewById(R.id.AutomationSessionNoValue);
            mAutomationFixNoView = activity.findViewById(R.id.AutomationFixNoValue);

            mStatisticsYieldView = activity.findViewById(R.id.StatisticsYieldValue);
            mStatisticsTtff50View = activity.findViewById(R.id.StatisticsTtff50Value);
            mStatisticsTtff67View = activity.findViewById(R.id.StatisticsTtff67Value);
            mStatisticsTtff95View = activity.findViewById(R.id.StatisticsTtff95Value);
            mStatisticsHe50View = activity.findViewById(R.id.StatisticsHe50Value);
            mStatisticsHe67View = activity.findViewById(R.id.StatisticsHe67Value);
            mStatisticsHe95View = activity.findViewById(R.id.StatisticsHe95Value);

            ViewGroup firstFix = activity.findViewById(R.id.FirstFix);
            mLatitudeView = firstFix.findViewById(R.id.LatitudeValue);
            mLongitudeView = firstFix.findViewById(R.id.LongitudeValue);
            mAccuracyView = firstFix.findViewById(R.id.AccuracyValue);
            mAltitudeView = firstFix.findViewById(R.id.AltitudeValue);
            mAltitudeAccuracyView = firstFix.findViewById(R.id.AltitudeAccuracy);
            mSpeedView = firstFix.findViewById(R.id.SpeedValue);
            mSpeedAccuracyView = firstFix.findViewById(R.id.SpeedAccuracy);
            mBearingView = firstFix.findViewById(R.id.BearingValue);
            mBearingAccuracyView = firstFix.findViewById(R.id.BearingAccuracy);
            mHeView = firstFix.findViewById(R.id.HeValue);
            mSvUseViewView = firstFix.findViewById(R.id.SvUseViewValue);
            mDateView = firstFix.findViewById(R.id.DateValue);
            mTimeView = firstFix.findViewById(R.id.TimeValue);
            mTtffView = firstFix.findViewById(R.id.TtffValue);

            mScatterChart = activity.findViewById(R.id.AutomationScatterChart);
        }

        /**
         * Sets the data and invalidates so the chart redraws; since the cached list itself is
         * passed, callers replot after each change.
         */
        private void plot(ArrayList<GpsOneStatisticsScatterChart.Entry> vals) {
            mScatterChart.setData(vals);
            mScatterChart.invalidate();
        }
    }

    /**
     * Reads the initial texts and colors from resources; it must run on a thread with a Looper
     * because new Handler() binds to the current thread's looper.
     */
    public GpsOneDisplayAutomation(Context context) {
        mContext = context;

        mHandler = new Handler();
        // Resolves one attribute from the style, so index 0 of the returned array is
        // textColorTertiary.
        TypedArray array = context.obtainStyledAttributes(
                R.style.AppTheme_TextViewGroup,
                new int[]{android.R.attr.textColorTertiary});
        mDefaultTextColor = array.getColor(0, ContextCompat.getColor(context, R.color.white));
        array.recycle();
        mUnknownValue = context.getResources().getString(R.string.value_unknown);

        // A fresh Timer exists from the start, so destroy and stopDelayTimer can cancel it without
        // a null check.
        mTimerDelay = 0;
        mTimer = new Timer();

        // The button starts in the same look that updateStartStopButton(false, true) produces.
        mFabImgResId = R.drawable.ic_repeat_white;
        mFabColor = ContextCompat.getColor(context, R.color.theme_accent);
        mFabEnabled = true;

        mAutomationState = context.getResources().getString(R.string.value_automation_state_stopped);
        mAutomationStartDelay = "";
        mAutomationSessionNo = "";
        mAutomationFixNo = "";

        mStatisticsYield = context.getResources().getString(R.string.value_statistics_yield);
        mStatisticsTtff50 = context.getResources().getString(R.string.value_statistics_ttff);
        mStatisticsTtff67 = context.getResources().getString(R.string.value_statistics_ttff);
        mStatisticsTtff95 = context.getResources().getString(R.string.value_statistics_ttff);
        mStatisticsHe50 = context.getResources().getString(R.string.value_statistics_he);
        mStatisticsHe67 = context.getResources().getString(R.string.value_statistics_he);
        mStatisticsHe95 = context.getResources().getString(R.string.value_statistics_he);

        mLatitudeValue = context.getResources().getString(R.string.value_latitude);
        mLongitudeValue = context.getResources().getString(R.string.value_longitude);
        mAccuracyValue = context.getResources().getString(R.string.value_accuracy);
        mAccuracyTextColor = mDefaultTextColor;
        mAltitudeValue = context.getResources().getString(R.string.value_altitude);
        mAltitudeAccuracy = context.getResources().getString(R.string.value_altitude);
        mSpeedValue = context.getResources().getString(R.string.value_speed);
        mSpeedAccuracy = context.getResources().getString(R.string.value_speed);
        mBearingValue = context.getResources().getString(R.string.value_bearing);
        mBearingAccuracy = context.getResources().getString(R.string.value_bearing);
        mHeValue = context.getResources().getString(R.string.value_he);
        mSvUseViewValue = context.getResources().getString(R.string.value_sv_use_view);
        mDateValue = context.getResources().getString(R.string.value_date);
        mTimeValue = context.getResources().getString(R.string.value_time);
        mTtffValue = context.getResources().getString(R.string.value_ttff);

        mScatterVals = new ArrayList<>();

        mMapLocationValue = null;
        mMapCepVals = new ArrayList<>();

        mClient = null;
    }

    /**
     * Clears the map fragment if one is attached; the cached location and CEP list stay as they
     * are.
     */
    private void resetMap() {
        if (mMap != null) {
            mMap.reset();
        }
    }

    /**
     * Rewrites all first-fix views from the cache, including TTFF and satellite counts that the
     * Location overload of updateFirstFix leaves alone, then refreshes the map.
     */
    private void setFirstFix() {
        if (mClient != null) {
            mClient.mLatitudeView.setText(mLatitudeValue);
            mClient.mLongitudeView.setText(mLongitudeValue);
            mClient.mAccuracyView.setText(mAccuracyValue);
            mClient.mAccuracyView.setTextColor(mAccuracyTextColor);
            mClient.mAltitudeView.setText(mAltitudeValue);
            mClient.mAltitudeAccuracyView.setText(mAltitudeAccuracy);
            mClient.mSpeedView.setText(mSpeedValue);
            mClient.mSpeedAccuracyView.setText(mSpeedAccuracy);
            mClient.mBearingView.setText(mBearingValue);
            mClient.mBearingAccuracyView.setText(mBearingAccuracy);
            mClient.mHeView.setText(mHeValue);
            mClient.mSvUseViewView.setText(mSvUseViewValue);
            mClient.mDateView.setText(mDateValue);
            mClient.mTimeView.setText(mTimeValue);
            mClient.mTtffView.setText(mTtffValue);
        }
        // Runs even with no client, so the map is refreshed whether or not a screen is attached.
        setMap();
    }

    private void setMap() {
        if (mMap != null) {
            mMap.updateLocation(mMapLocationValue);
            mMap.updateBatch(mMapCepVals);
        }
    }

    /**
     * Writes the seven cached statistics strings to the views when a client is attached.
     */
    private void setStatistics() {
        if (mClient != null) {
            mClient.mStatisticsYieldView.setText(mStatisticsYield);
            mClient.mStatisticsTtff50View.setText(mStatisticsTtff50);
            mClient.mStatisticsTtff67View.setText(mStatisticsTtff67);
            mClient.mStatisticsTtff95View.setText(mStatisticsTtff95);
            mClient.mStatisticsHe50View.setText(mStatisticsHe50);
            mClient.mStatisticsHe67View.setText(mStatisticsHe67);
            mClient.mStatisticsHe95View.setText(mStatisticsHe95);
        }
    }

    /**
     * Runs on the handler's thread for each tick. With startDelayTimer(3) the view shows 3 at
     * once, then 2, 1 and 0 on the next ticks; the fourth tick brings the count to -1, which stops
     * the timer and clears the text.
     */
    private void updateTimerDelay() {
        mTimerDelay -= 1;
        if (mTimerDelay >= 0) {
            mAutomationStartDelay = String.format(Locale.US, "%d", mTimerDelay);
            if (mClient != null) {
                mClient.mAutomationStartDelayView.setText(mAutomationStartDelay);
            }
        } else {
            stopDelayTimer();
        }
    }

    /**
     * Stops further ticks; startDelayTimer can still be used later because it creates a new Timer.
     */
    public void destroy() {
        mTimer.cancel();
        mTimer.purge();
    }

    /**
     * Replaces any earlier client and replays the cache in order: button, automation texts, first
     * fix (which also refreshes the map), statistics and scatter chart.
     */
    public void register(Client client, boolean optionsMenuVisible) {
        mClient = client;
        mClient.mFab.update(mFabImgResId, mFabColor, mFabEnabled);
        mClient.mAutomationStateView.setText(mAutomationState);
        mClient.mAutomationStartDelayView.setText(mAutomationStartDelay);
        mClient.mAutomationSessionNoView.setText(mAutomationSessionNo);
        mClient.mAutomationFixNoView.setText(mAutomationFixNo);
        setFirstFix();
        setStatistics();
        mClient.plot(mScatterVals);
    }

    /**
     * Pushes the cached location and CEP list right away so a newly attached map shows the current
     * run.
     */
    public void registerMap(GpsOneFragmentMap map) {
        mMap = map;
        setMap();
    }

    /**
     * Empties the CEP list and clears the map; the map then gets nothing new until the next CEP or
     * fix update.
     */
    public void resetCepChart() {
        mMapCepVals.clear();
        resetMap();
    }

    /**
     * Restores placeholders and forgets the map location before clearing the map; setFirstFix then
     * calls setMap, which sends the accumulated CEP points back to the map, so those survive
     * unless resetCepChart is also called.
     */
    public void resetFirstFix() {
        mLatitudeValue = mContext.getResources().getString(R.string.value_latitude);
        mLongitudeValue = mContext.getResources().getString(R.string.value_longitude);
        mAccuracyValue = mContext.getResources().getString(R.string.value_accuracy);
        mAccuracyTextColor = mDefaultTextColor;
        mAltitudeValue = mContext.getResources().getString(R.string.value_altitude);
        mAltitudeAccuracy = mContext.getResources().getString(R.string.value_altitude);
        mSpeedValue = mContext.getResources().getString(R.string.value_speed);
        mSpeedAccuracy = mContext.getResources().getString(R.string.value_speed);
        mBearingValue = mContext.getResources().getString(R.string.value_bearing);
        mBearingAccuracy = mContext.getResources().getString(R.string.value_bearing);
        mHeValue = mContext.getResources().getString(R.string.value_he);
        mSvUseViewValue = mContext.getResources().getString(R.string.value_sv_use_view);
        mDateValue = mContext.getResources().getString(R.string.value_date);
        mTimeValue = mContext.getResources().getString(R.string.value_time);
        mTtffValue = mContext.getResources().getString(R.string.value_ttff);
        mMapLocationValue = null;
        resetMap();
        setFirstFix();
    }

    /**
     * Replots with the emptied list so an attached chart is cleared at once.
     */
    public void resetScatterChart() {
        mScatterVals.clear();
        if (mClient != null) {
            mClient.plot(mScatterVals);
        }
    }

    /**
     * Restarts the countdown from delay; the old timer is cancelled and replaced, so two
     * countdowns never run at once. The start value is shown immediately; with delay 5 the view
     * reads 5 at once and 4 after the first tick.
     */
    public void startDelayTimer(int delay) {
        mTimerDelay = delay;
        mTimer.cancel();
        mTimer.purge();
        mTimer = new Timer();
        // Counts the delay down once per second on the handler's thread
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                mHandler.post(() -> updateTimerDelay());
            }
        };
        // At a fixed rate, a tick that runs late is followed by quicker ones to keep one tick per
        // second on average.
        mTimer.scheduleAtFixedRate(task, TIMER_VALUE, TIMER_VALUE);
        mAutomationStartDelay = String.format(Locale.US, "%d", delay);
        if (mClient != null) {
            mClient.mAutomationStartDelayView.setText(mAutomationStartDelay);
        }
    }

    /**
     * Also reached from updateTimerDelay when the count goes negative; mTimer stays cancelled
     * until the next startDelayTimer.
     */
    public void stopDelayTimer() {
        mTimer.cancel();
        mTimer.purge();
        mAutomationStartDelay = "";
        if (mClient != null) {
            mClient.mAutomationStartDelayView.setText(mAutomationStartDelay);
        }
    }

    /**
     * Only view writes stop; update calls keep filling the cache, so the next register shows
     * current values.
     */
    public void unregister() {
        mClient = null;
    }

    /**
     * Clears the fragment before dropping it so it keeps no stale points.
     */
    public void unregisterMap() {
        resetMap();
        mMap = null;
    }

    /**
     * Appends one location and sends the whole accumulated list to the map.
     */
    public void updateCepChart(Location location) {
        mMapCepVals.add(location);
        if (mMap != null) {
            mMap.updateBatch(mMapCepVals);
        }
    }

    /**
     * Same as the single-location version but appends all locations before one map update.
     */
    public void updateCepChart(ArrayList<Location> locations) {
        mMapCepVals.addAll(locations);
        if (mMap != null) {
            mMap.updateBatch(mMapCepVals);
        }
    }

    /**
     * Formats each field of the fix and sets missing ones to the unknown placeholder. The
     * altitude, speed and bearing accuracies are only read on API 26 and later, and only when the
     * matching value exists.
     */
    public void updateFirstFix(Location location, Location expected, int coordinateFormat) {
        mLatitudeValue = GpsOneUtils.convertCoordinate(location.getLatitude(), coordinateFormat);
        mLongitudeValue = GpsOneUtils.convertCoordinate(location.getLongitude(), coordinateFormat);
        mAccuracyValue = mUnknownValue;
        if (location.hasAccuracy()) {
            mAccuracyValue = GpsOneUtils.convertToOneDecimalDigit(location.getAccuracy());
        }
        // Both start as unknown; the altitude accuracy can only be set when an altitude is
        // present.
        mAltitudeValue = mAltitudeAccuracy = mUnknownValue;
        if (location.hasAltitude()) {
            mAltitudeValue = GpsOneUtils.convertToOneDecimalDigit(location.getAltitude());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    location.hasVerticalAccuracy()) {
                mAltitudeAccuracy =
                        GpsOneUtils.convertToOneDecimalDigit(location.getVerticalAccuracyMeters());
            }
        }
        mSpeedValue = mSpeedAccuracy = mUnknownValue;
        if (location.hasSpeed()) {
            // m/s to km/h
            mSpeedValue = GpsOneUtils.convertToOneDecimalDigit(location.getSpeed() * 3600 / 1000);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    location.hasSpeedAccuracy()) {
                // The accuracy uses the same conversion as the speed; for example 0.5 m/s becomes
                // 1.8 km/h before formatting.
                mSpeedAccuracy = GpsOneUtils.convertToOneDecimalDigit(
                        location.getSpeedAccuracyMetersPerSecond() * 3600 / 1000);
            }
        }
        mBearingValue = mBearingAccuracy = mUnknownValue;
        if (location.hasBearing()) {
            mBearingValue = GpsOneUtils.convertToOneDecimalDigit(location.getBearing());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    location.hasBearingAccuracy()) {
                mBearingAccuracy = GpsOneUtils
                        .convertToOneDecimalDigit(location.getBearingAccuracyDegrees());
            }
        }
        // The horizontal error is the distance to the expected point; a reference whose latitude
        // or longitude is exactly zero is treated as absent.
        mHeValue = mUnknownValue;
        if (expected.getLatitude() != 0 && expected.getLongitude() != 0) {
            mHeValue = GpsOneUtils.convertToOneDecimalDigit(location.distanceTo(expected));
        }
        // Red only when both accuracy and error are known and the reported accuracy is smaller
        // than the real distance. Accuracy 4.0 m with a distance of 6.2 m gives red; accuracy 8.0
        // m with the same distance keeps the default color.
        mAccuracyTextColor = !mAccuracyValue.contentEquals(mUnknownValue) &&
                !mHeValue.contentEquals(mUnknownValue) &&
                location.getAccuracy() < location.distanceTo(expected) ?
                ContextCompat.getColor(mContext, R.color.red) : mDefaultTextColor;
        // getTime is milliseconds since the epoch; DateFormat.format turns it into local date and
        // time strings.
        mDateValue =
                DateFormat.format("yyyy-MM-dd", location.getTime()).toString();
        mTimeValue =
                DateFormat.format("kk:mm:ss", location.getTime()).toString();

        mMapLocationValue = location;

        // TTFF and satellite counts are not written here; they come from the GNSS status overload.
        if (mClient != null) {
            mClient.mLatitudeView.setText(mLatitudeValue);
            mClient.mLongitudeView.setText(mLongitudeValue);
            mClient.mAccuracyView.setText(mAccuracyValue);
            mClient.mAccuracyView.setTextColor(mAccuracyTextColor);
            mClient.mAltitudeView.setText(mAltitudeValue);
            mClient.mAltitudeAccuracyView.setText(mAltitudeAccuracy);
            mClient.mSpeedView.setText(mSpeedValue);
            mClient.mSpeedAccuracyView.setText(mSpeedAccuracy);
            mClient.mBearingView.setText(mBearingValue);
            mClient.mBearingAccuracyView.setText(mBearingAccuracy);
            mClient.mHeView.setText(mHeValue);
            mClient.mDateView.setText(mDateValue);
            mClient.mTimeView.setText(mTimeValue);
        }

        // Only the location is sent; the CEP list on the map is left as it was.
        if (mMap != null) {
            mMap.updateLocation(mMapLocationValue);
        }
    }

    /**
     * TTFF arrives in milliseconds and is shown in seconds; 12345 ms becomes 12.345 before
     * formatting to one decimal.
     */
    public void updateFirstFix(GpsOneGnssStatus gnssStatus, int ttff) {
        mTtffValue = GpsOneUtils.convertToOneDecimalDigit(ttff / 1000f);
        mSvUseViewValue = gnssStatus.getSvUsedVsViewed();

        if (mClient != null) {
            mClient.mTtffView.setText(mTtffValue);
            mClient.mSvUseViewView.setText(mSvUseViewValue);
        }
    }

    /**
     * Caches the fix number and shows it if a screen is attached.
     */
    public void updateFixNo(String fixNo) {
        mAutomationFixNo = fixNo;
        if (mClient != null) {
            mClient.mAutomationFixNoView.setText(mAutomationFixNo);
        }
    }

    /**
     * Adds one point with the TTFF in seconds, the error, the index and the delay flag, then
     * replots the whole list.
     */
    public void updateScatterChart(boolean useRandomDelay, int index, int ttffMillis, float he) {
        GpsOneStatisticsScatterChart.Entry entry = new GpsOneStatisticsScatterChart.Entry(
                ttffMillis / 1000f, he, index, useRandomDelay);
        mScatterVals.add(entry);
        if (mClient != null) {
            mClient.plot(mScatterVals);
        }
    }

    /**
     * Appends to the existing points without clearing them. The TTFF and error lists must be at
     * least as long as indices. Without a random delay, the list position replaces the given
     * index.
     */
    public void updateScatterChart(boolean useRandomDelay, List<Integer> indices, List<Integer> ttffsMillis, List<Float> hes) {
        for (int i = 0; i < indices.size(); i++) {
            GpsOneStatisticsScatterChart.Entry entry = new GpsOneStatisticsScatterChart.Entry(
                    ttffsMillis.get(i) / 1000f,
                    hes.get(i),
                    useRandomDelay ? indices.get(i) : i,
                    useRandomDelay);
            mScatterVals.add(entry);
        }
        // One replot after all points are added, not one per point.
        if (mClient != null) {
            mClient.plot(mScatterVals);
        }
    }

    /**
     * Caches the session number and shows it if a screen is attached.
     */
    public void updateSessionNo(String sessionNo) {
        mAutomationSessionNo = sessionNo;
        if (mClient != null) {
            mClient.mAutomationSessionNoView.setText(mAutomationSessionNo);
        }
    }

    /**
     * When disabled, only the color turns gray and the last icon is kept; when enabled, the icon
     * and color follow isStarted.
     */
    public void updateStartStopButton(boolean isStarted, boolean isEnabled) {
        mFabEnabled = isEnabled;

        if (!mFabEnabled) {
            mFabColor = ContextCompat.getColor(mContext, R.color.gray);
        } else {
            if (isStarted) {
                mFabImgResId = R.drawable.ic_stop_white;
                mFabColor = ContextCompat.getColor(mContext, R.color.theme_accent_negative);
            } else {
                mFabImgResId = R.drawable.ic_repeat_white;
                mFabColor = ContextCompat.getColor(mContext, R.color.theme_accent);
            }
        }

        if (mClient != null) {
            mClient.mFab.update(mFabImgResId, mFabColor, mFabEnabled);
        }
    }

    /**
     * Codes other than the two constants leave mAutomationState unchanged, but the view is still
     * rewritten with it.
     */
    public void updateState(int state) {
        switch (state) {
            case AUTOMATION_STATE_STOPPED:
                mAutomationState = mContext.getResources()
                        .getString(R.string.value_automation_state_stopped);
                break;
            case AUTOMATION_STATE_STARTED:
                mAutomationState = mContext.getResources()
                        .getString(R.string.value_automation_state_in_progress);
                break;
        }
        if (mClient != null) {
            mClient.mAutomationStateView.setText(mAutomationState);
        }
    }

    /**
     * Yield gets the percent unit appended; TTFF percentiles arrive in milliseconds and are shown
     * in seconds, so ttff50 = 8000 becomes 8 before formatting.
     */
    public void updateStatistics(float yieldV, int ttff50, int ttff67, int ttff95, float he50,
                                 float he67, float he95) {
        mStatisticsYield = GpsOneUtils.append(
                mContext,
                GpsOneUtils.convertToOneDecimalDigit(yieldV),
                R.string.unit_percent);
        mStatisticsTtff50 = GpsOneUtils.convertToOneDecimalDigit(ttff50 / 1000f);
        mStatisticsTtff67 = GpsOneUtils.convertToOneDecimalDigit(ttff67 / 1000f);
        mStatisticsTtff95 = GpsOneUtils.convertToOneDecimalDigit(ttff95 / 1000f);
        // A negative error means no value is available
        mStatisticsHe50 = he50 < 0 ? mUnknownValue : GpsOneUtils.convertToOneDecimalDigit(he50);
        mStatisticsHe67 = he67 < 0 ? mUnknownValue : GpsOneUtils.convertToOneDecimalDigit(he67);
        mStatisticsHe95 = he95 < 0 ? mUnknownValue : GpsOneUtils.convertToOneDecimalDigit(he95);
        // Pushes all seven strings at once if a screen is attached.
        setStatistics();
    }

}
