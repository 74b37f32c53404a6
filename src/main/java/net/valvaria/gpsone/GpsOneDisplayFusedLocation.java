/*
 * Holds the fused-location screen's display state apart from any views, so values survive while no
 * fragment is attached. Update methods format Location fields into strings, store them, and push
 * them to the registered Client's TextViews and to the registered map when present. register and
 * registerMap replay the stored state through set and setMap. A java.util.Timer counts seconds
 * since startTimer and posts each tick to a Handler, so the TTFF view is written on the
 * constructing thread. The service state and the tracking state together choose the status view
 * colors and the FAB color.
 */
package net.valvaria.gpsone;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.content.res.TypedArray;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

class GpsOneDisplayFusedLocation {

    /**
     * Connection state passed to updateProviderStatus: DISCONNECTED paints the status views red,
     * CONNECTING and SUSPENDED orange, and only CONNECTED uses the per-tracking-state colors.
     */
    public enum ServiceState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        SUSPENDED
    }

    /**
     * Bundle of views looked up once from the fragment's activity; the outer object holds it only
     * between register and unregister, and every write to it first checks mClient for null.
     */
    public static class Client {
        /**
         * Length of mStatusView; updateStatus loops over exactly this many entries, so a new
         * status view needs this raised too.
         */
        private static final int STATUS_VIEWS_NUMBER = 3;
        final private FragmentActivity mActivity;
        final private GpsOneFab mFab;
        final private TextView[] mStatusView;
        final private TextView mFusedLocationProviderView;
        final private TextView mFusedLocationStateView;
        final private TextView mLatitudeView;
        final private TextView mLongitudeView;
        final private TextView mAccuracyView;
        final private TextView mAltitudeView;
        final private TextView mAltitudeAccuracyView;
        final private TextView mSpeedView;
        final private TextView mSpeedAccuracyView;
        final private TextView mBearingView;
        final private TextView mBearingAccuracyView;
        final private TextView mHeView;
        final private TextView mDateView;
        final private TextView mTimeView;
        final private TextView mTtffView;
        final private TextView mBatchView;

        /**
         * The fragment must be attached, so getActivity returns its activity, and the layout must
         * already be inflated, or the FusedLocation group lookup yields null and the following
         * lookups throw.
         */
        public Client(Fragment fragment, GpsOneFab fab) {
            mActivity = fragment.getActivity();
            mFab = fab;

            mStatusView = new TextView[STATUS_VIEWS_NUMBER];
            mStatusView[0] = mActivity.findViewById(R.id.FusedLocationStateValue);
            // Entry 1 is a label that updateStatus recolors with the other two but never gives
            // text.
            mStatusView[1] = mActivity.findViewById(R.id.FusedLocationProvider);
            mStatusView[2] = mActivity.findViewById(R.id.FusedLocationProviderValue);
            mFusedLocationStateView = mStatusView[0];
            mFusedLocationProviderView = mStatusView[2];

            ViewGroup fl = mActivity.findViewById(R.id.FusedLocation);
            mLatitudeView = fl.findViewById(R.id.LatitudeValue);
            mLongitudeView = fl.findViewById(R.id.LongitudeValue);
            mAccuracyView = fl.findViewById(R.id.AccuracyValue);
            mAltitudeView = fl.findViewById(R.id.AltitudeValue);
            mAltitudeAccuracyView = fl.findViewById(R.id.AltitudeAccuracy);
            mSpeedView = fl.findViewById(R.id.SpeedValue);
            mSpeedAccuracyView = fl.findViewById(R.id.SpeedAccuracy);
            mBearingView = fl.findViewById(R.id.BearingValue);
            mBearingAccuracyView = fl.findViewById(R.id.BearingAccuracy);
            mHeView = fl.findViewById(R.id.HeValue);
            mDateView = fl.findViewById(R.id.DateValue);
            mTimeView = fl.findViewById(R.id.TimeValue);
            mTtffView = fl.findViewById(R.id.TtffValue);

            // Looked up from the whole activity rather than inside the FusedLocation group.
            mBatchView = mActivity.findViewById(R.id.BatchValue);

            ViewGroup svuv = fl.findViewById(R.id.SvUv);
            // INVISIBLE hides the group but keeps its layout space.
            svuv.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Provider constants index mFusedLocationProviderString, so a provider passed to
     * updateProviderStatus must be 0 or 1.
     */
    private static final int FUSED_LOCATION_PROVIDER_NUMBER = 2;
    public static final int FUSED_LOCATION_PROVIDER_NONE    = 0;
    public static final int FUSED_LOCATION_PROVIDER_GMS     = 1;

    /**
     * State constants index the three per-state arrays, so a tracking state must be 0, 1 or 2.
     */
    private static final int FUSED_LOCATION_STATE_NUMBER = 3;
    public static final int FUSED_LOCATION_STATE_STOPPED  = 0;
    public static final int FUSED_LOCATION_STATE_STARTED  = 1;
    public static final int FUSED_LOCATION_STATE_TRACKING = 2;

    /**
     * Timer period and first delay in milliseconds; also the divisor that turns mTimerTtff into
     * seconds.
     */
    private static final int TIMER_VALUE = 1000;

    /**
     * Theme's tertiary text color, or white when the style lacks it; used for STOPPED status text
     * and for accuracy text that is not flagged.
     */
    private final int mDefaultTextColor;

    private final int[] mFusedLocationProviderString;
    private final int[] mFusedLocationStateString;
    /**
     * Background resource per tracking state; 0 for STOPPED makes setBackgroundResource remove the
     * background.
     */
    private final int[] mFusedLocationStateBackgroundResource;
    private final int[] mFusedLocationStateStringColor;

    private final String mUnknownValue;

    private final Context mContext;
    private final Handler mHandler;

    private Client mClient;
    private ServiceState mServiceState;
    /**
     * Non-null only while the FAB is gray for a disconnected service; it keeps the color to
     * restore on reconnect.
     */
    private Integer mPrevFabColor;

    /**
     * Milliseconds counted since the last startTimer, growing by TIMER_VALUE per tick.
     */
    private int mTimerTtff;
    private Timer mTimer;

    private int mFabImgResId;
    private int mFabColor;
    private int mFusedLocationState;
    private int mFusedLocationProvider;
    private String mAccuracyValue;
    private int mAccuracyTextColor;
    private String mAltitudeAccuracy;
    private String mAltitudeValue;
    private String mBearingAccuracy;
    private String mBearingValue;
    /**
     * Holds whichever ran last: the description message set by updateProviderStatus or the listing
     * built by updateBatch.
     */
    private StringBuffer mBatchValue;
    private String mDateValue;
    private String mHeValue;
    /**
     * One list instance for the object's life, cleared and refilled in place rather than replaced.
     */
    private final ArrayList<Location> mMapBatchValue;
    private Location mMapLocationValue;
    private GpsOneFragmentMap mMap;
    private String mLatitudeValue;
    private String mLongitudeValue;
    private String mSpeedAccuracy;
    private String mSpeedValue;
    private String mTimeValue;
    private String mTtffValue;

    /**
     * The no-argument Handler binds to the calling thread's Looper, so this must run on a thread
     * that has one, normally the main thread.
     */
    public GpsOneDisplayFusedLocation(Context context) {
        mContext = context;
        mHandler = new Handler();

        // Reads textColorTertiary as resolved by the text view group style; recycle returns the
        // TypedArray once the color is read.
        TypedArray styledAttributes = context.obtainStyledAttributes(R.style.AppTheme_TextViewGroup, new int[]{android.R.attr.textColorTertiary});
        mDefaultTextColor = styledAttributes.getColor(0, ContextCompat.getColor(context, R.color.white));
        styledAttributes.recycle();

        mPrevFabColor = null;

        mServiceState = ServiceState.DISCONNECTED;

        mFusedLocationProviderString = new int[FUSED_LOCATION_PROVIDER_NUMBER];
        mFusedLocationProviderString[FUSED_LOCATION_PROVIDER_NONE] = R.string.value_provider_none;
        mFusedLocationProviderString[FUSED_LOCATION_PROVIDER_GMS] = R.string.value_provider_gms;

        mFusedLocationStateString = new int[FUSED_LOCATION_STATE_NUMBER];
        mFusedLocationStateString[FUSED_LOCATION_STATE_STOPPED]  = R.string.value_fused_location_state_stopped;
        mFusedLocationStateString[FUSED_LOCATION_STATE_STARTED]  = R.string.value_fused_location_state_started;
        mFusedLocationStateString[FUSED_LOCATION_STATE_TRACKING] = R.string.value_fused_location_state_tracking;

        mFusedLocationStateBackgroundResource = new int[FUSED_LOCATION_STATE_NUMBER];
        mFusedLocationStateBackgroundResource[FUSED_LOCATION_STATE_STOPPED]  = 0;
        mFusedLocationStateBackgroundResource[FUSED_LOCATION_STATE_STARTED]  = R.color.yellow;
        mFusedLocationStateBackgroundResource[FUSED_LOCATION_STATE_TRACKING] = R.color.green;

        mFusedLocationStateStringColor = new int[FUSED_LOCATION_STATE_NUMBER];
        mFusedLocationStateStringColor[FUSED_LOCATION_STATE_STOPPED]  = mDefaultTextColor;
        mFusedLocationStateStringColor[FUSED_LOCATION_STATE_STARTED]  = ContextCompat.getColor(context, R.color.black);
        mFusedLocationStateStringColor[FUSED_LOCATION_STATE_TRACKING] = ContextCompat.getColor(context, R.color.black);

        mUnknownValue = context.getResources().getString(R.string.value_unknown);

        mTimerTtff = 0;
        mTimer = new Timer();

        mFabImgResId = R.drawable.ic_fused_location_white;
        mFabColor = ContextCompat.getColor(context, R.color.theme_accent);

        mFusedLocationState = FUSED_LOCATION_STATE_STOPPED;
        mFusedLocationProvider = FUSED_LOCATION_PROVIDER_NONE;
        mLatitudeValue = context.getResources().getString(R.string.value_latitude);
        mLongitudeValue = context.getResources().getString(R.string.value_longitude);
        mAccuracyValue = context.getResources().getString(R.string.value_accuracy);
        mAccuracyTextColor = mDefaultTextColor;
        mAltitudeValue = context.getResources().getString(R.string.value_altitude);
        // Each accuracy field starts with the same placeholder string as its value field.
        mAltitudeAccuracy = context.getResources().getString(R.string.value_altitude);
        mSpeedValue = context.getResources().getString(R.string.value_speed);
        mSpeedAccuracy = context.getResources().getString(R.string.value_speed);
        mBearingValue = context.getResources().getString(R.string.value_bearing);
        mBearingAccuracy = context.getResources().getString(R.string.value_bearing);
        mHeValue = context.getResources().getString(R.string.value_he);
        mDateValue = context.getResources().getString(R.string.value_date);
        mTimeValue = context.getResources().getString(R.string.value_time);
        mTtffValue = context.getResources().getString(R.string.value_ttff);
        // The starting batch text matches the starting DISCONNECTED state; reset instead leaves
        // the batch text empty.
        mBatchValue = new StringBuffer(context.getResources().getString(R.string.fragment_fused_location_gms_unavailable));
        mMapLocationValue = null;
        mMapBatchValue = new ArrayList<>();

        mClient = null;
    }

    private void resetMap() {
        if (mMap != null) {
            mMap.reset();
        }
    }

    /**
     * Writes every stored value to the client views, then to the map; used after register and
     * reset so a new or cleared screen matches the stored state.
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
            mClient.mBatchView.setText(mBatchValue);
        }
        setMap();
    }

    private void setMap() {
        if (mMap != null) {
            mMap.updateLocation(mMapLocationValue);
            mMap.updateBatch(mMapBatchValue);
        }
    }

    /**
     * Runs on the handler thread once per tick. After three ticks mTimerTtff is 3000, and 3000 /
     * 1000f gives 3.0 seconds to format.
     */
    private void updateTimerTtff() {
        mTimerTtff += TIMER_VALUE;
        mTtffValue = GpsOneUtils.convertToOneDecimalDigit(mTimerTtff / (float) TIMER_VALUE);
        if (mClient != null) {
            mClient.mTtffView.setText(mTtffValue);
        }
    }

    /**
     * cancel stops future ticks and purge drops the cancelled task; no timer is scheduled again
     * after this unless startTimer runs.
     */
    public void destroy() {
        mTimer.cancel();
        mTimer.purge();
    }

    /**
     * Stops ticking but keeps mTimerTtff and the shown text, so the last elapsed value stays on
     * screen.
     */
    public void freezeTimer() {
        stopTimer();
    }

    /**
     * Adopts the client and replays the FAB, status colors and all stored values onto it.
     */
    public void register(Client client, boolean optionsMenuVisible) {
        mClient = client;

        mClient.mFab.update(mFabImgResId, mFabColor, true);
        updateStatus(mFusedLocationState);

        set();
    }

    /**
     * Pushes the stored location and batch to the newly attached map at once.
     */
    public void registerMap(GpsOneFragmentMap map) {
        mMap = map;
        setMap();
    }

    /**
     * Restores every placeholder and empties the batch text and map data; service state, FAB and
     * timer are left as they are.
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
        mBatchValue = new StringBuffer();
        mMapLocationValue = null;
        mMapBatchValue.clear();

        resetMap();

        set();
    }

    /**
     * Restarts the count from zero. A cancelled Timer cannot schedule again, so a new one is
     * created after cancelling the old.
     */
    public void startTimer() {
        mTimerTtff = 0;
        mTimer.cancel();
        mTimer.purge();
        mTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so the view update is posted to the
                // handler's thread.
                mHandler.post(() -> updateTimerTtff());
            }
        };
        // First tick one second after start, then each second; fixed-rate scheduling runs late
        // ticks back to back to keep the count in step with time.
        mTimer.scheduleAtFixedRate(timerTask, TIMER_VALUE, TIMER_VALUE);
        // Shows zero at once instead of waiting a second for the first tick.
        mTtffValue = GpsOneUtils.convertToOneDecimalDigit(0.0f);
        if (mClient != null) {
            mClient.mTtffView.setText(mTtffValue);
        }
    }

    /**
     * Leaves mTimer cancelled, so only startTimer can begin counting again.
     */
    public void stopTimer() {
        mTimer.cancel();
        mTimer.purge();
    }

    public void unregister() {
        mClient = null;
    }

    /**
     * Clears the map's content before dropping it, so a detached map does not keep showing old
     * data.
     */
    public void unregisterMap() {
        resetMap();
        mMap = null;
    }

    /**
     * The last element of batch is skipped; the loop walks from the second-to-last back to the
     * first. With a, b, c, d it lists c as n-1, b as n-2 and a as n-3, and the map list ends as a,
     * b, c. A batch of zero or one element yields empty text and an empty map list.
     */
    public void updateBatch(List<Location> batch, Location lastLocation, int coordinateFormat) {
        mBatchValue = new StringBuffer();
        mMapBatchValue.clear();
        String sBatchLegend;
        int iBatchLength = 0;
        for (int index = batch.size() - 2 ; index >= 0 ; index--) {
            Location batchLocation = batch.get(index);
            iBatchLength += 1;

            String sBatchNumber = "n-" + iBatchLength;
            String sBatchDate = DateFormat.format("yyyy-MM-dd", batchLocation.getTime()).toString();
            // kk is a 24-hour clock hour.
            String sBatchTime = DateFormat.format("kk:mm:ss", batchLocation.getTime()).toString();
            String sBatchLatitude = GpsOneUtils.convertCoordinate(batchLocation.getLatitude(), coordinateFormat);
            String sBatchLongitude = GpsOneUtils.convertCoordinate(batchLocation.getLongitude(), coordinateFormat);

            String sBatchAltitude;
            if (batchLocation.hasAltitude()) {
                sBatchAltitude = GpsOneUtils.convertToOneDecimalDigit(batchLocation.getAltitude());
                sBatchAltitude = GpsOneUtils.append(mContext, sBatchAltitude, R.string.unit_m);
            } else {
                sBatchAltitude = mUnknownValue;
            }

            String sBatchAccuracy;
            if (batchLocation.hasAccuracy()) {
                sBatchAccuracy = GpsOneUtils.convertToOneDecimalDigit(batchLocation.getAccuracy());
                sBatchAccuracy = GpsOneUtils.append(mContext, sBatchAccuracy, R.string.unit_m);
            } else {
                sBatchAccuracy = mUnknownValue;
            }

            String sBatchSpeed;
            if (batchLocation.hasSpeed()) {
                // Speed in m/s becomes km/h: 10 m/s gives 10 * 3600 / 1000 = 36.0.
                sBatchSpeed = GpsOneUtils.convertToOneDecimalDigit((batchLocation.getSpeed() * 3600.0f) / 1000.0f);
                sBatchSpeed = GpsOneUtils.append(mContext, sBatchSpeed, R.string.unit_km_h);
            } else {
                sBatchSpeed = mUnknownValue;
            }

            String sBatchBearing;
            if (batchLocation.hasBearing()) {
                sBatchBearing = GpsOneUtils.convertToOneDecimalDigit(batchLocation.getBearing());
                sBatchBearing = GpsOneUtils.append(mContext, sBatchBearing, R.string.unit_degree);
            } else {
                sBatchBearing = mUnknownValue;
            }

            String sBatchDistance = mUnknownValue;
            // A zero in either coordinate of lastLocation counts as no last location, and the
            // distance stays unknown.
            if (lastLocation.getLatitude() != 0.0 && lastLocation.getLongitude() != 0.0) {
                // distanceTo returns meters, hence the meter unit.
                sBatchDistance = GpsOneUtils.convertToOneDecimalDigit(batchLocation.distanceTo(lastLocation));
                sBatchDistance = GpsOneUtils.append(mContext, sBatchDistance, R.string.unit_m);
            }

            sBatchLegend = sBatchNumber + " : " + sBatchDate + " | " + sBatchTime + " | " + sBatchLatitude + " | " + sBatchLongitude + " | " +
                           sBatchAltitude + " | " + sBatchAccuracy + " | " + sBatchSpeed + " | " + sBatchBearing + " | " + sBatchDistance + "\n";
            mBatchValue.append(sBatchLegend);

            // Inserting at the head undoes the backward walk, so the map list keeps the order of
            // batch.
            mMapBatchValue.add(0, batchLocation);
        }

        if (mClient != null) {
            mClient.mBatchView.setText(mBatchValue);
        }
        if (mMap != null) {
            mMap.updateBatch(mMapBatchValue);
        }
    }

    /**
     * Refreshes only the single-fix fields and the map location; the batch text, map batch and
     * TTFF are left alone.
     */
    public void updateLocation(Location location, Location lastLocation, int coordinateFormat) {

        mLatitudeValue = GpsOneUtils.convertCoordinate(location.getLatitude(), coordinateFormat);
        mLongitudeValue = GpsOneUtils.convertCoordinate(location.getLongitude(), coordinateFormat);

        if (location.hasAccuracy()) {
            mAccuracyValue = GpsOneUtils.convertToOneDecimalDigit(location.getAccuracy());
        } else {
            mAccuracyValue = mUnknownValue;
        }

        if (location.hasAltitude()) {
            mAltitudeValue = GpsOneUtils.convertToOneDecimalDigit(location.getAltitude());
            // Vertical, speed and bearing accuracy getters exist only from API 26, so earlier
            // devices always show unknown accuracy.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (location.hasVerticalAccuracy()) {
                    mAltitudeAccuracy = GpsOneUtils.convertToOneDecimalDigit(location.getVerticalAccuracyMeters());
                } else {
                    mAltitudeAccuracy = mUnknownValue;
                }
            } else {
                mAltitudeAccuracy = mUnknownValue;
            }
        } else {
            mAltitudeValue = mUnknownValue;
            mAltitudeAccuracy = mUnknownValue;
        }

        if (location.hasSpeed()) {
            mSpeedValue = GpsOneUtils.convertToOneDecimalDigit((location.getSpeed() * 3600.0f) / 1000.0f);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (location.hasSpeedAccuracy()) {
                    mSpeedAccuracy = GpsOneUtils.convertToOneDecimalDigit((location.getSpeedAccuracyMetersPerSecond() * 3600.0f) / 1000.0f);
                } else {
                    mSpeedAccuracy = mUnknownValue;
                }
            } else {
                mSpeedAccuracy = mUnknownValue;
            }
        } else {
            mSpeedValue = mUnknownValue;
            mSpeedAccuracy = mUnknownValue;
        }

        if (location.hasBearing()) {
            mBearingValue = GpsOneUtils.convertToOneDecimalDigit(location.getBearing());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (location.hasBearingAccuracy()) {
                    mBearingAccuracy = GpsOneUtils.convertToOneDecimalDigit(location.getBearingAccuracyDegrees());
                } else {
                    mBearingAccuracy = mUnknownValue;
                }
            } else {
                mBearingAccuracy = mUnknownValue;
            }
        } else {
            mBearingValue = mUnknownValue;
            mBearingAccuracy = mUnknownValue;
        }

        // Distance in meters from lastLocation, with the same zero-coordinate rule as updateBatch.
        if (lastLocation.getLatitude() != 0.0 && lastLocation.getLongitude() != 0.0) {
            mHeValue = GpsOneUtils.convertToOneDecimalDigit(location.distanceTo(lastLocation));
        } else {
            mHeValue = mUnknownValue;
        }

        // Accuracy turns red only when both accuracy and distance are known and the accuracy
        // radius is below the distance moved: accuracy 5 m and distance 12 m gives red, 20 m and
        // 12 m keeps the default color.
        if ( mAccuracyValue.contentEquals(mUnknownValue) || mHeValue.contentEquals(mUnknownValue) || !(location.getAccuracy() < location.distanceTo(lastLocation)) ) {
            mAccuracyTextColor = mDefaultTextColor;
        } else {
            mAccuracyTextColor = ContextCompat.getColor(mContext, R.color.red);
        }

        mDateValue = DateFormat.format("yyyy-MM-dd", location.getTime()).toString();
        mTimeValue = DateFormat.format("kk:mm:ss", location.getTime()).toString();

        // Kept so a later registerMap or set can replay it.
        mMapLocationValue = location;

        // mMapBatchValue is updated by updateBatch()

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
     * The batch text is replaced only when the service state changes, so repeated calls with the
     * same state do not overwrite a batch listing. For example, CONNECTED then DISCONNECTED saves
     * the accent color and grays the FAB; SUSPENDED after that keeps the gray and the saved color;
     * CONNECTED again restores the accent and clears the saved one.
     */
    public void updateProviderStatus(int fusedLocationProvider, ServiceState servicesState) {
        StringBuffer sBatchDescription;
        if ( servicesState != mServiceState ) {
            switch ( servicesState ) {
                case CONNECTED:
                    sBatchDescription = new StringBuffer(mContext.getResources().getString(R.string.legend_batch_how_to));
                    break;

                case DISCONNECTED:
                case CONNECTING:
                case SUSPENDED:
                default:
                    sBatchDescription = new StringBuffer(mContext.getResources().getString(R.string.fragment_fused_location_gms_unavailable));
                    break;
            }
            mBatchValue = sBatchDescription;
            if (mClient != null) {
                mClient.mBatchView.setText(mBatchValue);
            }
        }

        mFusedLocationProvider = fusedLocationProvider;
        mServiceState = servicesState;

        if (mServiceState == ServiceState.CONNECTED) {
            if (mPrevFabColor != null) {
                mFabColor = mPrevFabColor;
                mPrevFabColor = null;
            }
        } else {
            if (mPrevFabColor == null) {
                mPrevFabColor = mFabColor;
                mFabColor = ContextCompat.getColor(mContext, R.color.gray);
            }
        }
        if (mClient != null) {
            mClient.mFab.update(mFabImgResId, mFabColor, true);
        }
        // Recolors the status views for the new service state while keeping the tracking state.
        updateStatus(mFusedLocationState);
    }

    /**
     * Started shows the stop icon on the negative accent; stopped shows the fused-location icon on
     * the normal accent.
     */
    public void updateStartStopButton(boolean isStarted) {
        if (isStarted) {
            mFabImgResId = R.drawable.ic_stop_white;
            mFabColor = ContextCompat.getColor(mContext, R.color.theme_accent_negative);
        } else {
            mFabImgResId = R.drawable.ic_fused_location_white;
            mFabColor = ContextCompat.getColor(mContext, R.color.theme_accent);
        }
        if (mClient != null) {
            mClient.mFab.update(mFabImgResId, mFabColor, true);
        }
    }

    /**
     * trackingState must be 0, 1 or 2 and the stored provider 0 or 1, since both index arrays
     * directly. Text goes to views 0 and 2, colors to all three.
     */
    public void updateStatus(int trackingState) {
        mFusedLocationState = trackingState;

        if (mClient != null) {
            mClient.mFusedLocationProviderView.setText(mFusedLocationProviderString[mFusedLocationProvider]);
            mClient.mFusedLocationStateView.setText(mFusedLocationStateString[mFusedLocationState]);
            for (int index=0 ; index<Client.STATUS_VIEWS_NUMBER ; index++) {
                // A status id missing from the layout leaves a null entry, which is skipped here.
                if (mClient.mStatusView[index] != null) {
                    switch (mServiceState) {
                        case DISCONNECTED:
                            mClient.mStatusView[index].setTextColor(ContextCompat.getColor(mContext, R.color.white));
                            mClient.mStatusView[index].setBackgroundResource(R.color.red);
                            break;
                        case CONNECTING:
                        case SUSPENDED:
                            mClient.mStatusView[index].setTextColor(ContextCompat.getColor(mContext, R.color.black));
                            mClient.mStatusView[index].setBackgroundResource(R.color.orange);
                            break;
                        case CONNECTED:
                            mClient.mStatusView[index].setTextColor(mFusedLocationStateStringColor[mFusedLocationState]);
                            mClient.mStatusView[index].setBackgroundResource(mFusedLocationStateBackgroundResource[mFusedLocationState]);
                            break;
                    }
                }
            }
        }
    }
}
