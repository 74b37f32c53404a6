/*
 * Keeps the network-location screen's text as cached strings, so it survives views coming and
 * going. The update methods format incoming fixes, provider state, scan results and a seconds
 * counter into fields, then write them straight into the registered Client's TextViews and into
 * the map if one is set. register and registerMap replay the cached values onto fresh views, while
 * the unregister calls only drop the references, so later updates just refresh the cache. A
 * java.util.Timer ticks every second and posts each tick through a Handler, so the counter and its
 * view are touched only on the thread that built this object.
 */
package net.valvaria.gpsone;

import android.content.Context;
import android.content.res.TypedArray;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Handler;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

class GpsOneDisplayNetwork {
    /**
     * Tick period in milliseconds for the elapsed-time counter, and also the divisor that turns
     * the accumulated milliseconds into seconds.
     */
    private static final int TIMER_VALUE = 1000;
    /**
     * The state values double as indexes into the three per-state arrays built in the constructor,
     * so they must stay within 0 to NETWORK_STATE_NUMBER - 1.
     */
    public static final int NETWORK_STATE_STOPPED = 0;
    public static final int NETWORK_STATE_STARTED = 1;
    public static final int NETWORK_STATE_TRACKING = 2;
    private static final int NETWORK_STATE_NUMBER = 3;

    private final Context mContext;
    /**
     * Bound to the Looper of the constructing thread, so timer ticks posted through it leave the
     * Timer's own background thread.
     */
    private final Handler mHandler;

    /**
     * Holds the views of one attached screen, looked up once, which the display writes into
     * directly while this Client is registered.
     */
    public static class Client {
        private static final int STATUS_VIEWS_NUMBER = 1;
        private final GpsOneFab mFab;
        private final FragmentActivity mActivity;
        private final TextView mNetworkStateView;
        /**
         * Views that show the coloured network state; updateStatus loops over all of them, and the
         * single slot is the same view as mNetworkStateView.
         */
        private final TextView[] mStatusView;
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
        private final TextView mDateView;
        private final TextView mTimeView;
        private final TextView mTtffView;
        private final TextView mWifiSourcesView;
        private final TextView mCellularSourcesView;

        public Client(@NonNull Fragment fragment, @NonNull GpsOneFab fab) {
            // getActivity must return non-null here, so the fragment has to be attached before a
            // Client is built.
            mActivity = fragment.getActivity();

            mFab = fab;

            mStatusView = new TextView[STATUS_VIEWS_NUMBER];
            mStatusView[0] = mActivity.findViewById(R.id.NetworkStateValue);
            mNetworkStateView = mStatusView[0];

            // The location value views are looked up inside the NetworkLocation group, while the
            // state and source views are looked up in the whole activity.
            final ViewGroup viewGroup = mActivity.findViewById(R.id.NetworkLocation);
            mLatitudeView = viewGroup.findViewById(R.id.LatitudeValue);
            mLongitudeView = viewGroup.findViewById(R.id.LongitudeValue);
            mAccuracyView = viewGroup.findViewById(R.id.AccuracyValue);
            mAltitudeView = viewGroup.findViewById(R.id.AltitudeValue);
            mAltitudeAccuracyView = viewGroup.findViewById(R.id.AltitudeAccuracy);
            mSpeedView = viewGroup.findViewById(R.id.SpeedValue);
            mSpeedAccuracyView = viewGroup.findViewById(R.id.SpeedAccuracy);
            mBearingView = viewGroup.findViewById(R.id.BearingValue);
            mBearingAccuracyView = viewGroup.findViewById(R.id.BearingAccuracy);
            mHeView = viewGroup.findViewById(R.id.HeValue);
            mDateView = viewGroup.findViewById(R.id.DateValue);
            mTimeView = viewGroup.findViewById(R.id.TimeValue);
            mTtffView = viewGroup.findViewById(R.id.TtffValue);
            mWifiSourcesView = mActivity.findViewById(R.id.NetworkSourcesWifi);
            mCellularSourcesView = mActivity.findViewById(R.id.NetworkSourcesCellular);

            // INVISIBLE hides this row but keeps its layout space.
            viewGroup.findViewById(R.id.SvUv).setVisibility(View.INVISIBLE);
        }
    }

    private String mUnknownValue;

    /**
     * Milliseconds counted since the last startTimer, grown by TIMER_VALUE on each tick.
     */
    private int mTimerTtff;
    private Timer mTimer;

    private int mDefaultTextColor;

    private int mFabImgResId;
    private int mFabColor;

    private boolean mIsNetworkProviderEnabled;

    /**
     * Per-state string resources, background resources and text colours, all indexed by
     * mNetworkState.
     */
    private int[] mNetworkStateString;
    private int mNetworkState;
    private int[] mNetworkStateBackgroundResource;
    private int[] mNetworkStateStringColor;

    /**
     * Formatted display strings that outlive any Client, so register can repaint a new screen with
     * the latest values.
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
    private String mDateValue;
    private String mTimeValue;
    private String mTtffValue;
    /**
     * Rebuilt from scratch on each sources update rather than appended to, so the text only holds
     * the latest scan.
     */
    private StringBuffer mWifiSourcesValue;
    private StringBuffer mCellularSourcesValue;

    /**
     * Last fix handed to the map; null until a fix arrives and again after reset.
     */
    private Location mMapLocationValue;

    private Client mClient;
    private GpsOneFragmentMap mMap;

    public GpsOneDisplayNetwork(@NonNull Context context) {
        mContext = context;
        mHandler = new Handler();

        // Reads the tertiary text colour from the theme style, falling back to white; the
        // TypedArray must be recycled after use.
        final TypedArray typedArray = context.obtainStyledAttributes(R.style.AppTheme_TextViewGroup, new int[]{android.R.attr.textColorTertiary});
        mDefaultTextColor = typedArray.getColor(0, ContextCompat.getColor(context, R.color.white));
        typedArray.recycle();

        mIsNetworkProviderEnabled = false;

        mNetworkStateString = new int[NETWORK_STATE_NUMBER];
        mNetworkStateString[NETWORK_STATE_STOPPED] = R.string.value_network_state_stopped;
        mNetworkStateString[NETWORK_STATE_STARTED] = R.string.value_network_state_started;
        mNetworkStateString[NETWORK_STATE_TRACKING] = R.string.value_network_state_tracking;

        mNetworkStateBackgroundResource = new int[NETWORK_STATE_NUMBER];
        // A resource id of 0 makes setBackgroundResource remove the background, so the stopped
        // state shows no highlight.
        mNetworkStateBackgroundResource[NETWORK_STATE_STOPPED] = 0;
        mNetworkStateBackgroundResource[NETWORK_STATE_STARTED] = R.color.yellow;
        mNetworkStateBackgroundResource[NETWORK_STATE_TRACKING] = R.color.green;

        mNetworkStateStringColor = new int[NETWORK_STATE_NUMBER];
        mNetworkStateStringColor[NETWORK_STATE_STOPPED] = mDefaultTextColor;
        mNetworkStateStringColor[NETWORK_STATE_STARTED] = ContextCompat.getColor(context, R.color.black);
        mNetworkStateStringColor[NETWORK_STATE_TRACKING] = ContextCompat.getColor(context, R.color.black);

        mUnknownValue = context.getResources().getString(R.string.value_unknown);

        mTimerTtff = 0;
        mTimer = new Timer();

        mFabImgResId = R.drawable.ic_leak_add_white;
        mFabColor = ContextCompat.getColor(mContext, R.color.theme_accent);

        mNetworkState = NETWORK_STATE_STOPPED;

        // Initial placeholder texts; reset restores the same set.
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
        mDateValue = context.getResources().getString(R.string.value_date);
        mTimeValue = context.getResources().getString(R.string.value_time);
        mTtffValue = context.getResources().getString(R.string.value_ttff);
        mWifiSourcesValue = new StringBuffer(context.getResources().getString(R.string.value_network_wifi));
        mCellularSourcesValue = new StringBuffer(context.getResources().getString(R.string.value_network_cellular));

        mMapLocationValue = null;

        mClient = null;
    }

    public void destroy() {
        // Cancelling stops future ticks, but a tick already posted to the Handler can still run
        // afterwards.
        mTimer.cancel();
        mTimer.purge();
    }

    /**
     * Replays the cached button look, state colours and every value onto the new views, so updates
     * made while no Client was registered are not lost.
     */
    public void register(@NonNull Client client, boolean optionsMenuVisible) {
        mClient = client;

        mClient.mFab.update(mFabImgResId, mFabColor, true);

        updateStatus(mNetworkState);

        set();
    }

    /**
     * The map immediately receives the last cached fix, or null if none has arrived.
     */
    public void registerMap(@NonNull GpsOneFragmentMap map) {
        mMap = map;

        setMap();
    }

    public void unregister() {
        // Only the reference is dropped; updates keep filling the cached fields for the next
        // register.
        mClient = null;
    }

    public void unregisterMap() {
        // The map is cleared before being released so it keeps no stale fix.
        resetMap();

        mMap = null;
    }

    /**
     * Restores placeholders without touching state, button or timer; resetMap runs first, then set
     * hands the map the now null location.
     */
    public void reset() {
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
        mDateValue = mContext.getResources().getString(R.string.value_date);
        mTimeValue = mContext.getResources().getString(R.string.value_time);
        mTtffValue = mContext.getResources().getString(R.string.value_ttff);
        mWifiSourcesValue = new StringBuffer(mContext.getResources().getString(R.string.value_network_wifi));
        mCellularSourcesValue = new StringBuffer(mContext.getResources().getString(R.string.value_network_cellular));

        mMapLocationValue = null;

        resetMap();

        set();
    }

    private void resetMap() {
        if (mMap != null) {
            mMap.reset();
        }
    }

    /**
     * Writes every cached field, including TTFF and both source lists, which updateLocation leaves
     * alone.
     */
    private void set() {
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
            mClient.mTtffView.setText(mTtffValue);
            mClient.mWifiSourcesView.setText(mWifiSourcesValue);
            mClient.mCellularSourcesView.setText(mCellularSourcesValue);
        }

        setMap();
    }

    private void setMap() {
        if (mMap != null) {
            mMap.updateLocation(mMapLocationValue);
        }
    }

    /**
     * Each field is first set to the unknown text and only overwritten when the fix reports that
     * quantity, so values from an earlier fix never linger.
     */
    public void updateLocation(@NonNull Location location, @NonNull Location refLocation, int coordinateFormat) {
        mLatitudeValue = GpsOneUtils.convertCoordinate(location.getLatitude(), coordinateFormat);
        mLongitudeValue = GpsOneUtils.convertCoordinate(location.getLongitude(), coordinateFormat);

        mAccuracyValue = mUnknownValue;
        if (location.hasAccuracy()) {
            mAccuracyValue = GpsOneUtils.convertToOneDecimalDigit(location.getAccuracy());
        }

        mAltitudeValue = mUnknownValue;
        mAltitudeAccuracy = mUnknownValue;
        if (location.hasAltitude()) {
            mAltitudeValue = GpsOneUtils.convertToOneDecimalDigit(location.getAltitude());
            // The accuracy getters for altitude, speed and bearing need API 26; older devices keep
            // the unknown text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (location.hasVerticalAccuracy()) {
                    mAltitudeAccuracy = GpsOneUtils.convertToOneDecimalDigit(location.getVerticalAccuracyMeters());
                }
            }
        }

        mSpeedValue = mUnknownValue;
        mSpeedAccuracy = mUnknownValue;
        // Example: 10 m/s becomes 10 * 3600 / 1000 = 36 km/h; the speed accuracy uses the same
        // conversion.
        if (location.hasSpeed()) {
            // m/s to km/h
            mSpeedValue = GpsOneUtils.convertToOneDecimalDigit(location.getSpeed() * 3600 / 1000);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (location.hasSpeedAccuracy()) {
                    mSpeedAccuracy = GpsOneUtils.convertToOneDecimalDigit(location.getSpeedAccuracyMetersPerSecond() * 3600 / 1000);
                }
            }
        }

        mBearingValue = mUnknownValue;
        mBearingAccuracy = mUnknownValue;
        if (location.hasBearing()) {
            mBearingValue = GpsOneUtils.convertToOneDecimalDigit(location.getBearing());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (location.hasBearingAccuracy()) {
                    mBearingAccuracy = GpsOneUtils.convertToOneDecimalDigit(location.getBearingAccuracyDegrees());
                }
            }
        }

        mHeValue = mUnknownValue;
        // HE is the distance in metres from this fix to the reference; a reference with a zero
        // latitude or a zero longitude counts as unset and leaves HE unknown.
        if (refLocation.getLatitude() != 0 && refLocation.getLongitude() != 0) {
            mHeValue = GpsOneUtils.convertToOneDecimalDigit(location.distanceTo(refLocation));
        }

        // Highlight the accuracy when the real error exceeds it
        mAccuracyTextColor = mDefaultTextColor;
        // Red only when both accuracy and HE are known; for example, 5 m accuracy with a 12 m
        // distance turns it red, while 15 m accuracy keeps the default colour.
        if (!mAccuracyValue.contentEquals(mUnknownValue)) {
            if (!mHeValue.contentEquals(mUnknownValue)) {
                if (location.getAccuracy() < location.distanceTo(refLocation)) {
                    mAccuracyTextColor = ContextCompat.getColor(mContext, R.color.red);
                }
            }
        }

        // Date and time come from the fix's own timestamp, not from the current clock.
        mDateValue = DateFormat.format("yyyy-MM-dd", location.getTime()).toString();
        mTimeValue = DateFormat.format("kk:mm:ss", location.getTime()).toString();

        mMapLocationValue = location;

        // TTFF and the source lists are not rewritten here; they have their own update paths.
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

        if (mMap != null) {
            mMap.updateLocation(mMapLocationValue);
        }
    }

    /**
     * Re-applies the current state so the colours switch between the per-state scheme and the
     * disabled scheme.
     */
    public void updateNetworkProviderStatus(boolean isEnabled) {
        mIsNetworkProviderEnabled = isEnabled;

        updateStatus(mNetworkState);
    }

    /**
     * networkState must be one of the three state constants, since it indexes the arrays unchecked.
     * While the provider is disabled, the state text is shown as white on red whatever the state.
     */
    public void updateStatus(int networkState) {
        mNetworkState = networkState;

        if (mClient != null) {
            mClient.mNetworkStateView.setText(mNetworkStateString[mNetworkState]);

            for (int i = 0; i < Client.STATUS_VIEWS_NUMBER; ++i) {
                // Null entries are skipped, which covers a layout without that view.
                if (mClient.mStatusView[i] != null) {
                    if (mIsNetworkProviderEnabled) {
                        mClient.mStatusView[i].setTextColor(mNetworkStateStringColor[mNetworkState]);
                        mClient.mStatusView[i].setBackgroundResource(mNetworkStateBackgroundResource[mNetworkState]);
                    }
                    else {
                        mClient.mStatusView[i].setTextColor(ContextCompat.getColor(mContext, R.color.white));
                        mClient.mStatusView[i].setBackgroundResource(R.color.red);
                    }
                }
            }
        }
    }

    /**
     * The chosen icon and colour are cached so a later register shows the matching button.
     */
    public void updateStartStopButton(boolean isStarted) {
        if (isStarted) {
            mFabImgResId = R.drawable.ic_stop_white;
            mFabColor = ContextCompat.getColor(mContext, R.color.theme_accent_negative);
        }
        else {
            mFabImgResId = R.drawable.ic_leak_add_white;
            mFabColor = ContextCompat.getColor(mContext, R.color.theme_accent);
        }

        if (mClient != null) {
            mClient.mFab.update(mFabImgResId, mFabColor, true);
        }
    }

    /**
     * A null list and an empty list both show the not-available text after the heading.
     */
    public void updateWifiSources(@Nullable List<ScanResult> scanResults) {
        mWifiSourcesValue = new StringBuffer(mContext.getResources().getString(R.string.value_network_wifi));

        if (scanResults != null && !scanResults.isEmpty()) {
            for (ScanResult scanResult : scanResults) {
                mWifiSourcesValue.append("\n").append(scanResult.toString()).append(")\n");
            }
        }
        else {
            mWifiSourcesValue.append(mContext.getResources().getString(R.string.value_network_not_available));
        }

        if (mClient != null) {
            mClient.mWifiSourcesView.setText(mWifiSourcesValue);
        }
    }

    /**
     * Shares its buffer and view with updateCellLocationSources, so whichever ran last decides
     * what is shown.
     */
    public void updateCellInfoSources(@Nullable List<CellInfo> cellInfos) {
        mCellularSourcesValue = new StringBuffer(mContext.getResources().getString(R.string.value_network_cellular));

        if (cellInfos != null && !cellInfos.isEmpty()) {
            for (CellInfo cellInfo : cellInfos) {
                mCellularSourcesValue.append("\n").append(cellInfo.toString()).append(")\n");
            }
        }
        else {
            mCellularSourcesValue.append(mContext.getResources().getString(R.string.value_network_not_available));
        }

        if (mClient != null) {
            mClient.mCellularSourcesView.setText(mCellularSourcesValue);
        }
    }

    public void updateCellLocationSources(@Nullable CellLocation cellLocation) {
        mCellularSourcesValue = new StringBuffer(mContext.getResources().getString(R.string.value_network_cellular));

        if (cellLocation != null) {
            mCellularSourcesValue.append("\n").append(cellLocation).append(")\n");
        }
        else {
            mCellularSourcesValue.append(mContext.getResources().getString(R.string.value_network_not_available));
        }

        if (mClient != null) {
            mClient.mCellularSourcesView.setText(mCellularSourcesValue);
        }
    }


    /**
     * A cancelled Timer cannot schedule again, so it is replaced; the counter restarts at zero,
     * the view shows zero at once, and the first tick comes one second later.
     */
    public void startTimer() {
        mTimerTtff = 0;
        mTimer.cancel();
        mTimer.purge();
        mTimer = new Timer();

        final TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // run executes on the Timer thread, so the increment and the view write are posted
                // to the Handler's thread.
                mHandler.post(() -> updateTimerTtff());
            }
        };
        mTimer.scheduleAtFixedRate(timerTask, TIMER_VALUE, TIMER_VALUE);

        mTtffValue = GpsOneUtils.convertToOneDecimalDigit(0.0F);

        if (mClient != null) {
            mClient.mTtffView.setText(mTtffValue);
        }
    }

    /**
     * Cancels ticks but leaves mTimerTtff and the shown value, so the last count stays visible.
     */
    public void freezeTimer() {
        stopTimer();
    }

    public void stopTimer() {
        mTimer.cancel();
        mTimer.purge();
    }

    /**
     * Example: after three ticks mTimerTtff is 3000, giving 3000 / 1000 = 3.0 seconds.
     */
    private void updateTimerTtff() {
        mTimerTtff += TIMER_VALUE;
        final float ttff = (float) mTimerTtff / TIMER_VALUE;
        mTtffValue = GpsOneUtils.convertToOneDecimalDigit(ttff);

        if (mClient != null) {
            mClient.mTtffView.setText(mTtffValue);
        }
    }
}
