package net.valvaria.gpsone;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import android.content.Context;
import android.content.res.TypedArray;
import android.location.Location;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

/** Container class for all GNSS data which will be displayed on fragments. */
class GpsOneDisplayGnss
{
	/** GNSS state constants. */
	public static final int GNSS_STATE_STOPPED = 0;
	public static final int GNSS_STATE_STARTING = 1;
	public static final int GNSS_STATE_STARTED = 2;
	public static final int GNSS_STATE_TRACKING = 3;
	private static final int GNSS_STATE_STOPPING = 4;
	private static final int GNSS_STATE_NUMBER = 5;
	
	private static final int TIMER_VALUE = 1000;
	
	private static final int MAX_NMEA_LINES = 100;
	
	/** Class encapsulating elements associated with GNSS information view. */
	public static class Client
	{
		private final FragmentActivity mActivity;
		
		private final TextView mGnssStateView;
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
		private final TextView mSvUseViewView;
		private final TextView mDateView;
		private final TextView mTimeView;
		private final TextView mTtffView;
		
		private final GpsOneSvBarChart mSvBarChart;
		private final GpsOneSvRadarChart mSvRadarChart;
		
		private final TextView mNmeaLogView;
		
		private final GpsOneFab mFab;
		
		private final MenuItem mMenuItemSingleShot;
		private final MenuItem mMenuItemSelectView;
		
		private int mDisplayRotation;
		
		private static final int STATUS_VIEWS_NUMBER = 1;
		
		/** Updates view elements on input SV bar chart data. */
		private void plotSvBarChart(ArrayList<GpsOneSvBarChart.Entry> val)
		{
			mSvBarChart.setData(val);
			
			int valSize = val.size();
			
			int barChartHeight = mSvBarChart.getHeight();
			int requiredBarChartHeight = mSvBarChart.getRequiredHeight(valSize);
			
			// The chart only grows to fit more entries. It is never shrunk here when the list gets
			// shorter.
			if(barChartHeight < requiredBarChartHeight)
			{
				ViewGroup.LayoutParams params = mSvBarChart.getLayoutParams();
				params.height = requiredBarChartHeight;
				mSvBarChart.setLayoutParams(params);
			}
			
			mSvBarChart.invalidate();
		}
		
		/** Updates view elements on input SV radar chart data. */
		private void plotSvRadarChart(ArrayList<GpsOneSvRadarChart.Entry> val)
		{
			mSvRadarChart.setData(val);
			mSvRadarChart.invalidate();
		}
		
		/** Sets rotation angle of SV radar chart based on device orientation angle. */
		private void setCompassAngle(float val)
		{
			// The value is a bearing in degrees and is turned into a counterclockwise rotation.
			// The display rotation and the chart's current rotation are subtracted, so the result
			// is the rotation still needed.
			float currentAngle = -val - mDisplayRotation - mSvRadarChart.getRotation();
			
			// The loops below bring the step into -180..180 so the animation turns the short way.
			// For example, a step of 340 becomes -20.
			while(currentAngle > 180.0f)
			{
				currentAngle -= 360.0f;
			}
			
			while(currentAngle < -180.0f)
			{
				currentAngle += 360.0f;
			}
			
			// rotationBy is relative to the rotation at the moment of the call, which is why the
			// current rotation was taken out above.
			mSvRadarChart.animate().rotationBy(currentAngle);
			mSvRadarChart.invalidate();
		}
		
		/** Sets amount of display rotation relative to its natural "portrait" orientation. */
		private void setDisplayRotation(int rotation)
		{
			mDisplayRotation = rotation;
		}
		
		/** Constructor. */
		public Client(final Fragment fragment, final GpsOneFab fab, final Menu menu)
		{
			mActivity = fragment.getActivity();
			
			mFab = fab;
			
			mMenuItemSingleShot = menu.findItem(R.id.GnssMenuSingleShot);
			mMenuItemSelectView = menu.findItem(R.id.GnssMenuSelectView);
			
			mStatusView = new TextView[STATUS_VIEWS_NUMBER];
			
			// The views are looked up from the activity, so the fragment's layout must already be
			// in place when this runs.
			mStatusView[0] = mActivity.findViewById(R.id.GnssStateValue);
			
			// The state view and the first status view are the same TextView. updateState colors
			// it through mStatusView.
			mGnssStateView = mStatusView[0];
			
			final ViewGroup layout = mActivity.findViewById(R.id.GnssLocation);
			
			mLatitudeView = layout.findViewById(R.id.LatitudeValue);
			mLongitudeView = layout.findViewById(R.id.LongitudeValue);
			mAccuracyView = layout.findViewById(R.id.AccuracyValue);
			mAltitudeView = layout.findViewById(R.id.AltitudeValue);
			mAltitudeAccuracyView = layout.findViewById(R.id.AltitudeAccuracy);
			mSpeedView = layout.findViewById(R.id.SpeedValue);
			mSpeedAccuracyView = layout.findViewById(R.id.SpeedAccuracy);
			mBearingView = layout.findViewById(R.id.BearingValue);
			mBearingAccuracyView = layout.findViewById(R.id.BearingAccuracy);
			mHeView = layout.findViewById(R.id.HeValue);
			mSvUseViewView = layout.findViewById(R.id.SvUseViewValue);
			mDateView = layout.findViewById(R.id.DateValue);
			mTimeView = layout.findViewById(R.id.TimeValue);
			mTtffView = layout.findViewById(R.id.TtffValue);
			
			View barChartLayout = mActivity.findViewById(R.id.GnssBarChart);
			mSvBarChart = barChartLayout.findViewById(R.id.SvBarChart);
			
			View radarChartLayout = mActivity.findViewById(R.id.GnssRadarChart);
			mSvRadarChart = radarChartLayout.findViewById(R.id.SvRadarChart);
			
			mNmeaLogView = mActivity.findViewById(R.id.NmeaLog);
			mNmeaLogView.setHorizontallyScrolling(true);
			
			mDisplayRotation = 0;
		}
	}
	
	/** Context used for resources. */
	private final Context mContext;
	
	/** Handler for scheduling tasks. */
	private final android.os.Handler mHandler;
	
	/** Default text color. */
	private final int mDefaultTextColor;
	
	/** Flag indicating whether GNSS provider is enabled or not. */
	private boolean mIsGnssProviderEnabled;
	
	/** Converts GNSS state variable into a string based on supported localizations. */
	private final int[] mGnssStateString;
	
	private final int[] mGnssStateBackgroundResource;
	
	private final int[] mGnssStateStringColor;
	
	/** Converts missing data into a string based on supported localizations. */
	private final String mUnknownValue;
	
	/** TTFF timer parameters. */
	private int mTimerTtff;
	private Timer mTimer;
	
	/** Floating action button parameters. */
	private int mFabImgResId;
	
	private int mFabColor;
	
	private boolean mFabStart;
	
	private boolean mOptionsMenuVisible;
	
	/** Selected view menu item parameters. */
	private int mMenuSelectViewImgResId;
	
	/** Current GNSS state. */
	private int mGnssState;
	
	/** Strings lists for GNSS "Location" values. */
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
	
	/** GNSS SV bar chart data list. */
	private final ArrayList<GpsOneSvBarChart.Entry> mBarVals;
	
	/** GNSS SV radar chart data list. */
	private final ArrayList<GpsOneSvRadarChart.Entry> mRadarVals;
	
	/** NMEA log data list and number of its lines. */
	private StringBuffer mNmeaLogValue;
	private int mNmeaLinesNumber;
	
	/** Location value for "Map" fragment. */
	private Location mMapLocationValue;
	
	/** Reference to "Map" fragment. */
	private GpsOneFragmentMap mMap;
	
	/** Orientation angle of a display. */
	private int mOrientationD;
	
	/** Reference to "GNSS" fragment elements. */
	private Client mClient;
	
	/** Returns color for a given satellite's C/No value. */
	private int getCnoWeightingColor(float cno, boolean usedInFix)
	{
		return ContextCompat.getColor(mContext, getCnoWeightingColorRes(cno, usedInFix));
	}
	
	/** Returns color resource for a given satellite's C/No value. */
	private int getCnoWeightingColorRes(float cno, boolean usedInFix)
	{
		// The order of checks matters. Zero C/N0 means no signal and is transparent. A signal not
		// used in the fix is gray whatever its strength. Only used signals get the strength scale,
		// where 40 and up is green and below 10 is red.
		if(cno == 0) {return R.color.transparent;}
		
		if(!usedInFix) {return R.color.gray;}
		
		if(cno >= 40) {return R.color.green;}
		if(cno >= 30) {return R.color.chartreuse;}
		if(cno >= 25) {return R.color.yellow;}
		if(cno >= 10) {return R.color.orange;}
		
		return R.color.red;
	}
	
	/** Resets "Map" fragment. */
	private void resetMap()
	{
		if(mMap != null) {mMap.reset();}
	}
	
	/** Scrolls NMEA log text view to its bottom. */
	private void scrollNmeaLogDown()
	{
		if(mClient != null)
		{
			((ScrollView) mClient.mActivity.findViewById(R.id.NmeaScroll)).fullScroll(ScrollView.FOCUS_DOWN);
		}
	}
	
	/** Sets GNSS information views with currently stored values. */
	private void set()
	{
		if(mClient != null)
		{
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
			
			mClient.mNmeaLogView.setText(mNmeaLogValue);
		}
		
		scrollNmeaLogDown();
		
		setMap();
	}
	
	/** Sets "Map" fragment with currently stored location value. */
	private void setMap()
	{
		if(mMap != null) {mMap.updateLocation(mMapLocationValue);}
	}
	
	/** Updates TTFF time every second. */
	private void updateTimerTtff()
	{
		// mTimerTtff counts milliseconds in steps of one timer period. After three ticks it holds
		// 3000, shown as 3.0 seconds.
		float val = (float) (mTimerTtff += TIMER_VALUE) / TIMER_VALUE;
		mTtffValue = GpsOneUtils.convertToOneDecimalDigit(val);
		if(mClient != null) {mClient.mTtffView.setText(mTtffValue);}
	}
	
	/** Cancels TTFF timer. */
	public void destroy()
	{
		// Stopping and destroying both only cancel the timer. A later startTimer builds a new
		// Timer.
		mTimer.cancel();
		mTimer.purge();
	}
	
	/** Stops and "freezes" TTFF timer after first fix. */
	public void freezeTimer(int val)
	{
		stopTimer();
		
		// val is in milliseconds. For example, 12345 becomes 12.345 seconds before it is rounded
		// to one decimal digit.
		float time = (float) val / TIMER_VALUE;
		mTtffValue = GpsOneUtils.convertToOneDecimalDigit(time);
		if(mClient != null) {mClient.mTtffView.setText(mTtffValue);}
	}
	
	/** Rotates SV radar chart based on device orientation angle. */
	public void onCompassChanged(float val)
	{
		if(mClient != null) {mClient.setCompassAngle(val);}
	}
	
	/** Stores display orientation used for rotating SV radar chart. */
	public void onOrientationChanged(int val)
	{
		// The orientation is kept so a client registered later gets it in register.
		mOrientationD = val;
		if(mClient != null) {mClient.setDisplayRotation(mOrientationD);}
	}
	
	/** Registers reference to "GNSS" fragment elements. */
	public void register(final Client client, boolean optionsMenuVisible)
	{
		// mClient must be set before the calls below, since each of them writes only when a client
		// is present. This replays all stored state into a newly created fragment's views.
		mClient = client;

		mOptionsMenuVisible = optionsMenuVisible;
		mClient.mFab.update(mFabImgResId, mFabColor, true);
		// Single-shot is available only while the start-stop button is not in its running state.
		// It is also shown only when the options menu is visible.
		mClient.mMenuItemSingleShot.setEnabled(!mFabStart);
		mClient.mMenuItemSingleShot.setVisible(!mFabStart && mOptionsMenuVisible);
		mClient.mMenuItemSelectView.setIcon(mMenuSelectViewImgResId);
		
		updateState(mGnssState);
		set();
		// Rotation is applied before plotting so the radar chart uses the current display
		// orientation.
		mClient.setDisplayRotation(mOrientationD);
		mClient.plotSvBarChart(mBarVals);
		mClient.plotSvRadarChart(mRadarVals);
	}
	
	/** Registers reference to "Map" fragment elements. */
	public void registerMap(final GpsOneFragmentMap map)
	{
		mMap = map;
		setMap();
	}
	
	/** Resets all information values. */
	public void reset()
	{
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
		
		// A new buffer replaces the old one. SV lists and GNSS state are left as they are here.
		mNmeaLogValue = new StringBuffer();
		mNmeaLinesNumber = 0;
		
		// A null location is passed on to the map by set() below.
		mMapLocationValue = null;
		
		resetMap();
		
		set();
	}
	
	/** Resets SV information. */
	public void resetSvInfo()
	{
		mBarVals.clear();
		mRadarVals.clear();
		
		if(mClient != null)
		{
			mClient.plotSvBarChart(mBarVals);
			mClient.plotSvRadarChart(mRadarVals);
		}
	}
	
	/** Starts TTFF timer. */
	public void startTimer()
	{
		mTimerTtff = 0;
		
		// A cancelled java.util.Timer cannot schedule again, so a fresh Timer is made for every
		// start. The first tick comes one period after the start, while 0 is shown right away.
		mTimer.cancel();
		mTimer.purge();
		mTimer = new Timer();
		TimerTask task = new TimerTask()
		{
			@Override
			public void run()
			{
				// TimerTask runs on the Timer's own thread, so the view update is posted to
				// mHandler. The no-argument Handler uses the looper of the thread that built this
				// object, so that must be the UI thread.
				mHandler.post(() -> updateTimerTtff());
			}
		};
		
		mTimer.scheduleAtFixedRate(task, TIMER_VALUE, TIMER_VALUE);
		
		mTtffValue = GpsOneUtils.convertToOneDecimalDigit(0);
		
		if(mClient != null) {mClient.mTtffView.setText(mTtffValue);}
	}
	
	/** Stops TTFF timer. */
	public void stopTimer()
	{
		mTimer.cancel();
		mTimer.purge();
	}
	
	/** Unregisters reference to "GNSS" fragment elements. */
	public void unregister()
	{
		mClient = null;
	}
	
	/** Unregisters reference to "Map" fragment elements. */
	public void unregisterMap()
	{
		// The map is reset while the reference is still held, then dropped.
		resetMap();
		mMap = null;
	}
	
	/* Updates GNSS provider status values. */
	public void updateGnssProviderStatus(boolean val)
	{
		mIsGnssProviderEnabled = val;
		updateState(mGnssState);
	}
	
	/** Updates location information. */
	public void updateLocation(Location location, Location deviceLocation, int coordinateDisplayFormat)
	{
		mLatitudeValue = GpsOneUtils.convertCoordinate(location.getLatitude(), coordinateDisplayFormat);
		mLongitudeValue = GpsOneUtils.convertCoordinate(location.getLongitude(), coordinateDisplayFormat);
		
		mAccuracyValue = mUnknownValue;
		
		if(location.hasAccuracy()) {mAccuracyValue = GpsOneUtils.convertToOneDecimalDigit(location.getAccuracy());}
		
		mAltitudeValue = mUnknownValue;
		mAltitudeAccuracy = mUnknownValue;
		
		if(location.hasAltitude())
		{
			mAltitudeValue = GpsOneUtils.convertToOneDecimalDigit(location.getAltitude());
			
			// Vertical, speed and bearing accuracy calls exist only from API 26. On older devices
			// these fields stay unknown.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {if(location.hasVerticalAccuracy()) {mAltitudeAccuracy = GpsOneUtils.convertToOneDecimalDigit(location.getVerticalAccuracyMeters());}}
		}
		
		mSpeedValue = mUnknownValue;
		mSpeedAccuracy = mUnknownValue;
		
		if(location.hasSpeed())
		{
			// Speed is converted from m/s to km/h. For example, 10 m/s is shown as 36.0.
			mSpeedValue = GpsOneUtils.convertToOneDecimalDigit(location.getSpeed() * 3600 / 1000);
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {if(location.hasSpeedAccuracy()) {mSpeedAccuracy = GpsOneUtils.convertToOneDecimalDigit(location.getSpeedAccuracyMetersPerSecond() * 3600 / 1000);}}
		}
		
		mBearingValue = mUnknownValue;
		mBearingAccuracy = mUnknownValue;
		
		if(location.hasBearing())
		{
			mBearingValue = GpsOneUtils.convertToOneDecimalDigit(location.getBearing());
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {if(location.hasBearingAccuracy()) {mBearingAccuracy = GpsOneUtils.convertToOneDecimalDigit(location.getBearingAccuracyDegrees());}}
		}
		
		mHeValue = mUnknownValue;
		
		// The device location counts as unset when either coordinate is exactly zero. In that case
		// HE stays unknown.
		if(deviceLocation.getLatitude() != 0 && deviceLocation.getLongitude() != 0) {mHeValue = GpsOneUtils.convertToOneDecimalDigit(location.distanceTo(deviceLocation));}
		
		mAccuracyTextColor = mDefaultTextColor;
		
		// Accuracy turns red when the reported accuracy radius is smaller than the measured
		// distance to the device location. Both values must be known for this check.
		if(!mAccuracyValue.contentEquals(mUnknownValue) && !mHeValue.contentEquals(mUnknownValue))
		{
			float accuracy = location.getAccuracy();
			float distance = location.distanceTo(deviceLocation);
			if(accuracy < distance) {mAccuracyTextColor = ContextCompat.getColor(mContext, R.color.red);}
		}
		
		mDateValue = DateFormat.format("yyyy-MM-dd", location.getTime()).toString();
		// In Android's DateFormat, "kk" is the hour from 01 to 24, so midnight shows as 24.
		mTimeValue = DateFormat.format("kk:mm:ss", location.getTime()).toString();
		
		mMapLocationValue = location;
		
		if(mClient != null)
		{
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
		
		if(mMap != null) {mMap.updateLocation(mMapLocationValue);}
	}
	
	/** Updates view elements for selected GNSS SV information. */
	public void updateSvUsedVsViewed(final GpsOneGnssStatus gnssStatus)
	{
		// Only the used/viewed count comes from the status here. The position fields come from
		// updateLocation.
		mSvUseViewValue = gnssStatus.getSvUsedVsViewed();
		if(mClient != null) {mClient.mSvUseViewView.setText(mSvUseViewValue);}
	}
	
	/** Adds timestamp and received NMEA sentence to a log buffer. */
	public void updateNmea(long timestamp, String val)
	{
		String time = DateFormat.format("kk:mm:ss", timestamp).toString();
		
		val = val.trim();
		
		mNmeaLogValue.append(time).append("  ").append(val).append("\n");
		
		mNmeaLinesNumber++;
		
		// The log keeps at most MAX_NMEA_LINES entries. When a new entry makes one too many, the
		// oldest entry is cut through its newline. The count assumes each entry holds exactly one
		// newline, and trim only strips the ends of val.
		if(mNmeaLinesNumber > MAX_NMEA_LINES)
		{
			int eolIndex = mNmeaLogValue.indexOf("\n");
			mNmeaLogValue.delete(0, eolIndex + 1);
			mNmeaLinesNumber--;
		}
		
		if(mClient != null) {mClient.mNmeaLogView.setText(mNmeaLogValue);}
		
		scrollNmeaLogDown();
	}
	
	/** Updates select view menu item's icon. */
	public void updateSelectViewMenuItem(int val)
	{
		mMenuSelectViewImgResId = val;
		if(mClient != null) {mClient.mMenuItemSelectView.setIcon(mMenuSelectViewImgResId);}
	}
	
	/** Updates start-stop button parameters. */
	public void updateStartStopButton(boolean val)
	{
		mFabStart = val;
		
		if(mFabStart)
		{
			mFabImgResId = R.drawable.ic_stop_white;
			
			mFabColor = ContextCompat.getColor(mContext, R.color.theme_accent_negative);
		}
		else
		{
			mFabImgResId = R.drawable.ic_satellites_white;
			
			mFabColor = ContextCompat.getColor(mContext, R.color.theme_accent);
		}
		
		if(mClient != null)
		{
			mClient.mFab.update(mFabImgResId, mFabColor, true);
			mClient.mMenuItemSingleShot.setEnabled(!mFabStart);
			mClient.mMenuItemSingleShot.setVisible(!mFabStart && mOptionsMenuVisible);
		}
	}
	
	/** Updates view elements for selected GNSS state information. */
	public void updateState(int val)
	{
		mGnssState = val;
		
		if(mClient != null)
		{
			// val indexes the state arrays, so it must lie in 0..GNSS_STATE_NUMBER-1.
			mClient.mGnssStateView.setText(mGnssStateString[mGnssState]);
			
			for(int i = 0; i < Client.STATUS_VIEWS_NUMBER; i++)
			{
				if(mClient.mStatusView[i] != null)
				{
					// While the provider is disabled, white text on red replaces the per-state
					// colors in every state.
					if(mIsGnssProviderEnabled)
					{
						mClient.mStatusView[i].setTextColor(mGnssStateStringColor[mGnssState]);
						
						mClient.mStatusView[i].setBackgroundResource(mGnssStateBackgroundResource[mGnssState]);
					}
					else
					{
						mClient.mStatusView[i].setTextColor(ContextCompat.getColor(mContext, R.color.white));
						
						mClient.mStatusView[i].setBackgroundResource(R.color.red);
					}
				}
			}
		}
	}
	
	/** Updates all views which display SV data. */
	public void updateSvInfo(final GpsOneGnssStatus gnssStatus)
	{
		mBarVals.clear();
		mRadarVals.clear();
		
		int numberOfSvs = gnssStatus.getSatelliteCount();
		
		for(int i = 0; i < numberOfSvs; i++)
		{
			String bandTypeFlags = "";
			if(gnssStatus.hasEphemerisData(i)) {bandTypeFlags = GpsOneUtils.append(mContext, bandTypeFlags, R.string.flag_ephemeris);}
			if(gnssStatus.hasAlmanacData(i)) {bandTypeFlags = GpsOneUtils.append(mContext, bandTypeFlags, R.string.flag_almanac);}
			if(gnssStatus.usedInFix(i)) {bandTypeFlags = GpsOneUtils.append(mContext, bandTypeFlags, R.string.flag_used);}
			
			float cno = gnssStatus.getCn0DbHz(i);
			
			int barColorVal = getCnoWeightingColor(cno, gnssStatus.usedInFix(i));
			
			// Bar entries are per signal, not per SV, and only signals with a C/N0 above zero get
			// a bar. Radar entries below are added even at zero C/N0.
			if(cno > 0) {mBarVals.add(new GpsOneSvBarChart.Entry(gnssStatus.getConstellationType(i), gnssStatus.getSvid(i), gnssStatus.getCarrierFrequency(i), gnssStatus.getCarrierFrequencyBand(i), cno, barColorVal, bandTypeFlags));}
			
			// One radar entry is kept per constellation and SV id, even when the status lists the
			// same SV once per carrier band. An entry used in the fix is replaced only by another
			// used-in-fix signal with a higher C/N0. An entry not used in the fix is replaced by
			// any used-in-fix signal or by a stronger one. Removing inside the loop is followed at
			// once by break, so the iterator is never advanced after the change.
			boolean canAddRadarEntry = true;
			
			for(GpsOneSvRadarChart.Entry radarEntry: mRadarVals)
			{
				if(radarEntry.getConstellationType() == gnssStatus.getConstellationType(i) && radarEntry.getSvId() == gnssStatus.getSvid(i))
				{
					float lastCno = radarEntry.getCno();
					if(radarEntry.getUsedInFix())
					{
						if(gnssStatus.usedInFix(i) && lastCno < cno)
						{
							mRadarVals.remove(radarEntry);
							
							break;
						}
						
						canAddRadarEntry = false;
						
						break;
					}
					
					if(gnssStatus.usedInFix(i) || lastCno < cno)
					{
						mRadarVals.remove(radarEntry);
						
						break;
					}
					
					canAddRadarEntry = false;
					
					break;
				}
			}
			
			if(canAddRadarEntry)
			{
				mRadarVals.add(new GpsOneSvRadarChart.Entry(gnssStatus.getConstellationType(i), gnssStatus.getSvid(i), gnssStatus.getAzimuthDegrees(i), gnssStatus.getElevationDegrees(i), barColorVal, gnssStatus.usedInFix(i), cno));
			}
		}
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// List.sort is stable, so the three passes give the final order: by constellation,
			// then by SV id, then by frequency from highest to lowest. The most significant key
			// must be sorted last. Below API 26 the bars keep the order of the status.
			mBarVals.sort(Comparator.comparing(GpsOneSvBarChart.Entry::getFrequency).reversed());
			mBarVals.sort(Comparator.comparing(GpsOneSvBarChart.Entry::getSvId));
			mBarVals.sort(Comparator.comparing(GpsOneSvBarChart.Entry::getConstellationType));
		}
		
		if(mClient != null)
		{
			mClient.plotSvBarChart(mBarVals);
			mClient.plotSvRadarChart(mRadarVals);
		}
	}
	
	// Constructor.
	public GpsOneDisplayGnss(Context origin)
	{
		mContext = origin;
		
		// The handler is bound to the looper of the constructing thread.
		mHandler = new android.os.Handler();
		
		// Set default text color.
		TypedArray style = origin.obtainStyledAttributes(R.style.AppTheme_TextViewGroup,
		new int[]{android.R.attr.textColorTertiary});
		// If the theme lacks the attribute, white is used as the default text color.
		mDefaultTextColor = style.getColor(0,
		ContextCompat.getColor(origin, R.color.white));
		style.recycle();
		
		// Set flag indicating whether GNSS provider is enabled or not.
		mIsGnssProviderEnabled = false;
		
		// Set strings for all supported GNSS states.
		mGnssStateString = new int[GNSS_STATE_NUMBER];
		
		mGnssStateString[GNSS_STATE_STOPPED] = R.string.value_gnss_state_stopped;
		mGnssStateString[GNSS_STATE_STARTING] = R.string.value_gnss_state_starting;
		mGnssStateString[GNSS_STATE_STARTED] = R.string.value_gnss_state_started;
		mGnssStateString[GNSS_STATE_TRACKING] = R.string.value_gnss_state_tracking;
		mGnssStateString[GNSS_STATE_STOPPING] = R.string.value_gnss_state_stopping;
		
		// Set background colors for all supported GNSS states.
		mGnssStateBackgroundResource = new int[GNSS_STATE_NUMBER];
		
		// A background resource of 0 removes the background, so the stopped state shows no fill.
		mGnssStateBackgroundResource[GNSS_STATE_STOPPED] = 0;
		mGnssStateBackgroundResource[GNSS_STATE_STARTING] = R.color.orange;
		mGnssStateBackgroundResource[GNSS_STATE_STARTED] = R.color.yellow;
		mGnssStateBackgroundResource[GNSS_STATE_TRACKING] = R.color.green;
		mGnssStateBackgroundResource[GNSS_STATE_STOPPING] = R.color.orange;
		
		// Set string colors for all supported GNSS states.
		mGnssStateStringColor = new int[GNSS_STATE_NUMBER];
		
		mGnssStateStringColor[GNSS_STATE_STOPPED] = mDefaultTextColor;
		mGnssStateStringColor[GNSS_STATE_STARTING] = ContextCompat.getColor(origin, R.color.black);
		mGnssStateStringColor[GNSS_STATE_STARTED] = ContextCompat.getColor(origin, R.color.black);
		mGnssStateStringColor[GNSS_STATE_TRACKING] = ContextCompat.getColor(origin, R.color.black);
		mGnssStateStringColor[GNSS_STATE_STOPPING] = ContextCompat.getColor(origin, R.color.black);
		
		// Set message for all cases of missing data.
		mUnknownValue = origin.getResources().getString(R.string.value_unknown);
		
		// Initialize TTFF timer parameters.
		mTimerTtff = 0;
		mTimer = new Timer();
		
		// Set default floating action button parameters.
		mFabImgResId = R.drawable.ic_satellites_white;
		
		mFabColor = ContextCompat.getColor(origin, R.color.theme_accent);
		
		mFabStart = false;
		
		mOptionsMenuVisible = true;
		
		// Set default selected view menu item icon.
		mMenuSelectViewImgResId = R.drawable.ic_equalizer_white;
		
		// Initialize GNSS state type.
		mGnssState = GNSS_STATE_STOPPED;
		
		// Set initial GNSS Location information values.
		mLatitudeValue = origin.getResources().getString(R.string.value_latitude);
		mLongitudeValue = origin.getResources().getString(R.string.value_longitude);
		mAccuracyValue = origin.getResources().getString(R.string.value_accuracy);
		mAccuracyTextColor = mDefaultTextColor;
		mAltitudeValue = origin.getResources().getString(R.string.value_altitude);
		mAltitudeAccuracy = origin.getResources().getString(R.string.value_altitude);
		mSpeedValue = origin.getResources().getString(R.string.value_speed);
		mSpeedAccuracy = origin.getResources().getString(R.string.value_speed);
		mBearingValue = origin.getResources().getString(R.string.value_bearing);
		mBearingAccuracy = origin.getResources().getString(R.string.value_bearing);
		mHeValue = origin.getResources().getString(R.string.value_he);
		mSvUseViewValue = origin.getResources().getString(R.string.value_sv_use_view);
		mDateValue = origin.getResources().getString(R.string.value_date);
		mTimeValue = origin.getResources().getString(R.string.value_time);
		mTtffValue = origin.getResources().getString(R.string.value_ttff);
		
		// Initialize SV information display data storage.
		mBarVals = new ArrayList<>();
		mRadarVals = new ArrayList<>();
		
		// Initialize NMEA log buffer.
		mNmeaLogValue = new StringBuffer();
		mNmeaLinesNumber = 0;
		
		// Initialize location value for "Map" fragment.
		mMapLocationValue = null;
		
		// Initialize orientation angle of a display.
		mOrientationD = 0;
		
		// Initialize reference to "GNSS" fragment elements.
		mClient = null;
	}
}
