/*
 * Caches the app's settings from the default SharedPreferences in fields and keeps them current
 * for a Service that must implement IEventListener. The constructor writes the defaults of five
 * preference XML files, reads every key once, then registers a change listener. destroy() removes
 * that listener. On each change the listener parses the new string. An unparseable or out-of-range
 * entry gets a toast and a replacement value written back, which fires the listener again. Only
 * GNSS, network and fused-location keys call back into the service; getLocationRequest and
 * getDeleteAidingData turn the cached fields into request objects.
 */
package net.valvaria.gpsone;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

class GpsOnePreferences {
	/**
	 * Prefix and tag are used only by the warning logged for an unhandled key.
	 */
	private final static String logPrefix = "Preferences: ";

	private final static String TAG = "GPS_ONE";
	/**
	 * The Service passed to the constructor; used for toasts and to reach the same default
	 * SharedPreferences again in destroy().
	 */
	private final Context mContext;
	/**
	 * The same Service cast to IEventListener; it gets one of three callbacks after a provider
	 * parameter is accepted.
	 */
	private final IEventListener mServiceCallback;

	private boolean mKeepScreenOn;

	private int mCoordinateFormat;

	private int mMapType;

	/**
	 * Provider time values are stored as the entered number times 1000, so "5" is held as 5000;
	 * distances are stored as entered.
	 */
	private long mGnssMinTime;
	private float mGnssMinDistance;

	private long mNetworkMinTime;
	private float mNetworkMinDistance;

	/**
	 * Fused-location settings, copied into a fresh request by getLocationRequest(). For the update
	 * count and the expiration duration, zero is replaced by Integer.MAX_VALUE both at load time
	 * and on change.
	 */
	private int mFusedLocationPriority;
	private long mFusedLocationInterval;
	private long mFusedLocationFastestInterval;
	private long mFusedLocationMaxWaitTime;
	private float mFusedLocationSmallestDisplacement;
	private int mFusedLocationNumUpdate;
	private long mFusedLocationExpirationDuration;

	/**
	 * Created once in the constructor and then changed in place by the listener, so the object
	 * returned by getReferenceLocation() follows later edits.
	 */
	private Location mReferenceLocation;

	private int mSessionType;

	//The target maximum number of discrete fix-taking sessions on this start
	private int mNumberOfSessions;

	//The target number of periodic GPS fix attempts desired in any single TAKE_A_FIX session
	private int mNumberOfFixesBySession;

	//The time allowed to get a fix before the attempt times out.
	private int mNoFixTimeout;

	//The number of seconds to wait between consecutive TAKE_A_FIX sessions.
	private int mTimeToNextSession;

	//The amount of increase in seconds to add to the time interval between successive sessions.
	private int mTimeIntervalIncrement;

	/**
	 * While the all flag is set, getDeleteAidingData() ignores the individual flags below it.
	 */
	private boolean mGnssDeleteAidingDataAll;
	private boolean mGnssDeleteAidingDataEphemeris;
	private boolean mGnssDeleteAidingDataAlmanac;
	private boolean mGnssDeleteAidingDataPosition;
	private boolean mGnssDeleteAidingDataTime;
	private boolean mGnssDeleteAidingDataIono;
	private boolean mGnssDeleteAidingDataUtc;
	private boolean mGnssDeleteAidingDataHealth;
	private boolean mGnssDeleteAidingDataSvdir;
	private boolean mGnssDeleteAidingDataSvsteer;
	private boolean mGnssDeleteAidingDataSadata;
	private boolean mGnssDeleteAidingDataRti;
	private boolean mGnssDeleteAidingDataCelldbInfo;

	/**
	 * Registered last in the constructor and removed by destroy(); it only updates fields between
	 * those two calls.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener mSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// The editor is used only to write a replacement for a rejected value. apply() updates
			// the in-memory map and notifies listeners, so this method runs again for the same key
			// with the replacement.
			SharedPreferences.Editor editor = sharedPreferences.edit();
			// Shared only by the two distance cases; every other case names its message resource
			// directly.
			int errMsgId = R.string.toast_bad_distance_interval;

			// Only provider parameters trigger a callback. Display, reference location and
			// automation values are just cached and read through the getters.
			// On Android 11+ clear() reports a null key; the defaults written after it come key by key.
			if (key == null) return;
			// A key with no case here falls to the default branch and is only logged.
			switch (key) {
				case "keep_screen_on":
					mKeepScreenOn = sharedPreferences.getBoolean(key, true);
					break;

				case "coordinate_format":
					// Parsed without a check, as are map_type, session_type and
					// fused_location_priority. A stored string that is not an integer throws
					// NumberFormatException out of the listener.
					mCoordinateFormat = Integer.parseInt(sharedPreferences.getString(key, "0"));
					break;

				case "map_type":
					mMapType = Integer.parseInt(sharedPreferences.getString(key, "0"));
					break;

				case "gnss_time_interval":
					// Worked case: "5" passes isLong and is stored as 5000 before the GNSS
					// callback. "abc" leaves the cached value unchanged, shows a toast and writes
					// "0", which re-enters this case with "0".
					value = sharedPreferences.getString(key, "0");

					if (GpsOneUtils.isLong(value)) {
						mGnssMinTime = Long.parseLong(value) * 1000;
						mServiceCallback.onGnssParameterChanged();
					} else {
						GpsOneUtils.showToast(mContext, R.string.toast_bad_time_interval);
						editor.putString(key, "0");
						editor.apply();
					}

					break;

				case "gnss_distance_interval":
					// Same pattern as the time interval, but parsed as a float and kept unscaled,
					// so "2.5" stays 2.5.
					value = sharedPreferences.getString(key, "0");

					if (GpsOneUtils.isFloat(value)) {
						mGnssMinDistance = Float.parseFloat(value);
						mServiceCallback.onGnssParameterChanged();
					} else {
						GpsOneUtils.showToast(mContext, errMsgId);
						editor.putString(key, "0");
						editor.apply();
					}
					break;

				case "network_time_interval":
					value = sharedPreferences.getString(key, "0");

					if (GpsOneUtils.isLong(value)) {
						mNetworkMinTime = Long.parseLong(value) * 1000;
						// Network keys report through onNetworkParameterChanged rather than the
						// GNSS callback.
						mServiceCallback.onNetworkParameterChanged();
					} else {
						GpsOneUtils.showToast(mContext, R.string.toast_bad_time_interval);
						editor.putString(key, "0");
						editor.apply();
					}
					break;

				case "network_distance_interval":
					value = sharedPreferences.getString(key, "0");

					if (GpsOneUtils.isFloat(value)) {
						mNetworkMinDistance = Float.parseFloat(value);
						mServiceCallback.onNetworkParameterChanged();
					} else {
						GpsOneUtils.showToast(mContext, errMsgId);
						editor.putString(key, "0");
						editor.apply();
					}
					break;

				case "fused_location_priority":
					mFusedLocationPriority = Integer.parseInt(sharedPreferences.getString(key, "1"));
					// Every fused key reports through onFusedLocationParameterChanged, and only
					// after its field has been updated.
					mServiceCallback.onFusedLocationParameterChanged();
					break;

				case "fused_location_interval":
					value = sharedPreferences.getString(key, "0");

					// Interval, fastest interval and max wait time share the same scaling by 1000;
					// a rejected entry is reset to "0".
					if (GpsOneUtils.isLong(value)) {
						mFusedLocationInterval = Long.parseLong(value) * 1000;
						mServiceCallback.onFusedLocationParameterChanged();
					} else {
						GpsOneUtils.showToast(mContext, R.string.toast_bad_interval);
						editor.putString(key, "0");
						editor.apply();
					}
					break;

				case "fused_location_fastest_interval":
					value = sharedPreferences.getString(key, "0");

					if (GpsOneUtils.isLong(value)) {
						mFusedLocationFastestInterval = Long.parseLong(value) * 1000;
						mServiceCallback.onFusedLocationParameterChanged();
					} else {
						GpsOneUtils.showToast(mContext, R.string.toast_bad_fastest_interval);
						editor.putString(key, "0");
						editor.apply();
					}
					break;

				case "fused_location_max_wait_time":
					value = sharedPreferences.getString(key, "0");

					if (GpsOneUtils.isLong(value)) {
						mFusedLocationMaxWaitTime = Long.parseLong(value) * 1000;
						mServiceCallback.onFusedLocationParameterChanged();
					} else {
						GpsOneUtils.showToast(mContext, R.string.toast_bad_max_wait_time);
						editor.putString(key, "0");
						editor.apply();
					}
					break;

				case "fused_location_smallest_displacement":
					value = sharedPreferences.getString(key, "0");

					if (GpsOneUtils.isFloat(value)) {
						mFusedLocationSmallestDisplacement = Float.parseFloat(value);
						mServiceCallback.onFusedLocationParameterChanged();
					} else {
						GpsOneUtils.showToast(mContext, R.string.toast_bad_smallest_displacement);
						editor.putString(key, "0");
						editor.apply();
					}
					break;

				case "fused_location_num_updates":
					value = sharedPreferences.getString(key, "0");

					if (GpsOneUtils.isInteger(value)) {
						mFusedLocationNumUpdate = Integer.parseInt(value);

						// 0 means no limit, so it becomes Integer.MAX_VALUE before the callback
						// runs. A negative entry is not reported: "1" is written back below, which
						// re-enters this case and replaces it.
						if (mFusedLocationNumUpdate == 0) {
							mFusedLocationNumUpdate = Integer.MAX_VALUE;
						}

						if (mFusedLocationNumUpdate > 0) {
							mServiceCallback.onFusedLocationParameterChanged();
						}
					}

					// A non-integer also lands here, leaving the previously cached count in place.
					// After the zero substitution a valid integer is always above 0, so only
					// non-integers and negatives reach the toast.
					if (!GpsOneUtils.isInteger(value) || mFusedLocationNumUpdate <= 0) {
						GpsOneUtils.showToast(mContext, R.string.toast_bad_num_updates);
						editor.putString(key, "1");
						editor.apply();
					}
					break;

				case "fused_location_expiration_duration":
					value = sharedPreferences.getString(key, "0");

					if (GpsOneUtils.isLong(value)) {
						mFusedLocationExpirationDuration = Long.parseLong(value) * 1000;

						// Zero means no expiry: "0" parses to 0 and becomes Integer.MAX_VALUE
						// without further scaling, while "30" becomes 30000. Negative integers
						// pass and are reported.
						if (mFusedLocationExpirationDuration == 0) {
							mFusedLocationExpirationDuration = Integer.MAX_VALUE;
						}

						mServiceCallback.onFusedLocationParameterChanged();
					} else {
						GpsOneUtils.showToast(mContext, R.string.toast_bad_expiration_duration);
						editor.putString(key, "0");
						editor.apply();
					}
					break;

				case "reference_longitude":
					value = sharedPreferences.getString(key, "0");

					if (GpsOneUtils.isDouble(value)) {
						// Edits the shared Location in place and makes no callback; anyone holding
						// the object sees the new coordinate at once.
						mReferenceLocation.setLongitude(Double.parseDouble(value));
					} else {
						GpsOneUtils.showToast(mContext, R.string.toast_bad_reference_longitude);
						editor.putString(key, "0");
						editor.apply();
					}
					break;

				case "reference_latitude":
					value = sharedPreferences.getString(key, "0");

					if (GpsOneUtils.isDouble(value)) {
						mReferenceLocation.setLatitude(Double.parseDouble(value));
					} else {
						GpsOneUtils.showToast(mContext, R.string.toast_bad_reference_latitude);
						editor.putString(key, "0");
						editor.apply();
					}
					break;

				case "session_type":
					// Session type and the automation values below only update the cache; nothing
					// is notified.
					mSessionType = Integer.parseInt(sharedPreferences.getString(key, "0"));
					break;

				case "number_of_sessions":
					value = sharedPreferences.getString(key, "100");

					if (GpsOneUtils.isInteger(value)) {
						mNumberOfSessions = Integer.parseInt(value);
					}

					// A non-integer keeps the old count. A non-integer, or a count of zero or
					// less, is replaced with "1", which re-enters this case.
					if (!GpsOneUtils.isInteger(value) || mNumberOfSessions <= 0) {
						GpsOneUtils.showToast(mContext, R.string.toast_bad_number_of_sessions);
						editor.putString(key, "1");
						editor.apply();
					}
					break;

				case "number_of_fixes_by_session":
					value = sharedPreferences.getString(key, "1");

					if (GpsOneUtils.isInteger(value)) {
						mNumberOfFixesBySession = Integer.parseInt(value);
					}

					if (!GpsOneUtils.isInteger(value) || mNumberOfFixesBySession <= 0) {
						GpsOneUtils.showToast(mContext, R.string.toast_bad_number_of_fixes_by_sessions);
						editor.putString(key, "1");
						editor.apply();
					}
					break;

				case "no_fix_timeout":
					value = sharedPreferences.getString(key, "180");

					if (GpsOneUtils.isInteger(value)) {
						mNoFixTimeout = Integer.parseInt(value);
					}

					// A zero or negative timeout is rejected the same way and reset to "1".
					if (!GpsOneUtils.isInteger(value) || mNoFixTimeout <= 0) {
						GpsOneUtils.showToast(mContext, R.string.toast_bad_no_fix_timeout);
						editor.putString(key, "1");
						editor.apply();
					}
					break;

				case "time_to_next_session":
					value = sharedPreferences.getString(key, "0");

					if (GpsOneUtils.isInteger(value)) {
						mTimeToNextSession = Integer.parseInt(value);
					}

					// Zero is accepted, so consecutive sessions may start with no wait. Only
					// negatives and non-integers are reset, to "1".
					if (!GpsOneUtils.isInteger(value) || mTimeToNextSession < 0) {
						GpsOneUtils.showToast(mContext, R.string.toast_bad_time_to_next_session);
						editor.putString(key, "1");
						editor.apply();
					}
					break;

				case "time_interval_increment":
					value = sharedPreferences.getString(key, "0");

					// Any integer is accepted here, negatives included; only a non-integer is
					// reset, to "0".
					if (GpsOneUtils.isInteger(value)) {
						mTimeIntervalIncrement = Integer.parseInt(value);
					} else {
						GpsOneUtils.showToast(mContext, R.string.toast_bad_time_interval_increment);
						editor.putString(key, "0");
						editor.apply();
					}
					break;

				case "gnss_delete_aiding_data_all":
					// Aiding-data flags only update the cache; getDeleteAidingData() reads them
					// when it is called.
					mGnssDeleteAidingDataAll = sharedPreferences.getBoolean(key, true);
					break;

				case "gnss_delete_aiding_data_ephemeris":
					mGnssDeleteAidingDataEphemeris = sharedPreferences.getBoolean(key, true);
					break;

				case "gnss_delete_aiding_data_almanac":
					mGnssDeleteAidingDataAlmanac = sharedPreferences.getBoolean(key, true);
					break;

				case "gnss_delete_aiding_data_position":
					mGnssDeleteAidingDataPosition = sharedPreferences.getBoolean(key, true);
					break;

				case "gnss_delete_aiding_data_time":
					mGnssDeleteAidingDataTime = sharedPreferences.getBoolean(key, true);
					break;

				case "gnss_delete_aiding_data_iono":
					mGnssDeleteAidingDataIono = sharedPreferences.getBoolean(key, true);
					break;

				case "gnss_delete_aiding_data_utc":
					mGnssDeleteAidingDataUtc = sharedPreferences.getBoolean(key, true);
					break;

				case "gnss_delete_aiding_data_health":
					mGnssDeleteAidingDataHealth = sharedPreferences.getBoolean(key, true);
					break;

				case "gnss_delete_aiding_data_svsteer":
					mGnssDeleteAidingDataSvsteer = sharedPreferences.getBoolean(key, true);
					break;

				case "gnss_delete_aiding_data_svdir":
					mGnssDeleteAidingDataSvdir = sharedPreferences.getBoolean(key, true);
					break;

				case "gnss_delete_aiding_data_sadata":
					mGnssDeleteAidingDataSadata = sharedPreferences.getBoolean(key, true);
					break;

				case "gnss_delete_aiding_data_rti":
					mGnssDeleteAidingDataRti = sharedPreferences.getBoolean(key, true);
					break;

				case "gnss_delete_aiding_data_celldb_info":
					mGnssDeleteAidingDataCelldbInfo = sharedPreferences.getBoolean(key, true);
					break;

				// This key has no cached field; the empty case keeps it away from the warning
				// below.
				case "gnss_delete_aiding_data":
					break;

				default:
					Log.w(TAG, logPrefix + "Preference: " + key + " NOT HANDLED !!!");
					break;
			}
		}

		// Scratch string shared by all cases. A re-entrant call from apply() overwrites it, but
		// each case has finished reading it before calling apply().
		private String value;
	};

	/**
	 * Implemented by the Service given to the constructor. Each method runs after the matching
	 * fields have been updated, so the getters already return the new values.
	 */
	public interface IEventListener {
		void onFusedLocationParameterChanged();

		void onGnssParameterChanged();

		void onNetworkParameterChanged();
	}

	public GpsOnePreferences(Service context) {
		mContext = context;

		// A Service that does not implement IEventListener fails here, before any preference is
		// read or any listener is registered.
		try {
			mServiceCallback = (IEventListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context + " must implement OnEventListener");
		}

		// readAgain is true because Android keeps one "defaults set" flag for all five XML files;
		// stored values are never overwritten, so the reads below find every key. The literal
		// fallbacks matter only for keys absent from those XML files.
		GpsOnePreferences.setPreferenceDefaultValues(context, true);

		// Parsing below is unguarded: a stored string that does not parse throws
		// NumberFormatException from the constructor.
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		// Get Display Preferences Values
		mKeepScreenOn = sharedPreferences.getBoolean("keep_screen_on", true);

		mCoordinateFormat = Integer.parseInt(sharedPreferences.getString("coordinate_format", "0"));

		mMapType = Integer.parseInt(sharedPreferences.getString("map_type", "0"));

		// GNSS
		mGnssMinTime = Long.parseLong(sharedPreferences.getString("gnss_time_interval", "0")) * 1000;
		mGnssMinDistance = Float.parseFloat(sharedPreferences.getString("gnss_distance_interval", "0"));

		// NETWORK
		mNetworkMinTime = Long.parseLong(sharedPreferences.getString("network_time_interval", "0")) * 1000;
		mNetworkMinDistance = Float.parseFloat(sharedPreferences.getString("network_distance_interval", "0"));

		// FUSED LOCATION
		mFusedLocationPriority = Integer.parseInt(sharedPreferences.getString("fused_location_priority", "1"));
		mFusedLocationInterval = Long.parseLong(sharedPreferences.getString("fused_location_interval", "0")) * 1000;
		mFusedLocationFastestInterval = Long.parseLong(sharedPreferences.getString("fused_location_fastest_interval", "0")) * 1000;
		mFusedLocationMaxWaitTime = Long.parseLong(sharedPreferences.getString("fused_location_max_wait_time", "0")) * 1000;
		mFusedLocationSmallestDisplacement = Float.parseFloat(sharedPreferences.getString("fused_location_smallest_displacement", "0"));
		mFusedLocationNumUpdate = Integer.parseInt(sharedPreferences.getString("fused_location_num_updates", "0"));

		// Same zero substitution as the listener, so a stored "0" reads as Integer.MAX_VALUE from
		// the start.
		if (mFusedLocationNumUpdate == 0) {
			mFusedLocationNumUpdate = Integer.MAX_VALUE;
		}

		mFusedLocationExpirationDuration = Long.parseLong(sharedPreferences.getString("fused_location_expiration_duration", "0")) * 1000;

		if (mFusedLocationExpirationDuration == 0) {
			mFusedLocationExpirationDuration = Integer.MAX_VALUE;
		}

		// REFERENCE LOCATION
		mReferenceLocation = new Location(LocationManager.GPS_PROVIDER);
		// Only latitude and longitude are set on this Location; the listener later changes the
		// same two values.
		final double latitude = Double.parseDouble(sharedPreferences.getString("reference_latitude", "0"));
		final double longitude = Double.parseDouble(sharedPreferences.getString("reference_longitude", "0"));
		mReferenceLocation.setLatitude(latitude);
		mReferenceLocation.setLongitude(longitude);

		// AUTOMATION
		mSessionType = Integer.parseInt(sharedPreferences.getString("session_type", "0"));
		mNumberOfSessions = Integer.parseInt(sharedPreferences.getString("number_of_sessions", "100"));
		mNumberOfFixesBySession = Integer.parseInt(sharedPreferences.getString("number_of_fixes_by_session", "1"));
		mNoFixTimeout = Integer.parseInt(sharedPreferences.getString("no_fix_timeout", "180"));
		mTimeToNextSession = Integer.parseInt(sharedPreferences.getString("time_to_next_session", "0"));
		mTimeIntervalIncrement = Integer.parseInt(sharedPreferences.getString("time_interval_increment", "0"));

		// AIDING DATA
		mGnssDeleteAidingDataAll = sharedPreferences.getBoolean("gnss_delete_aiding_data_all", true);
		mGnssDeleteAidingDataEphemeris = sharedPreferences.getBoolean("gnss_delete_aiding_data_ephemeris", false);
		mGnssDeleteAidingDataAlmanac = sharedPreferences.getBoolean("gnss_delete_aiding_data_almanac", false);
		mGnssDeleteAidingDataPosition = sharedPreferences.getBoolean("gnss_delete_aiding_data_position", false);
		mGnssDeleteAidingDataTime = sharedPreferences.getBoolean("gnss_delete_aiding_data_time", false);
		mGnssDeleteAidingDataIono = sharedPreferences.getBoolean("gnss_delete_aiding_data_iono", false);
		mGnssDeleteAidingDataUtc = sharedPreferences.getBoolean("gnss_delete_aiding_data_utc", false);
		mGnssDeleteAidingDataHealth = sharedPreferences.getBoolean("gnss_delete_aiding_data_health", false);
		mGnssDeleteAidingDataSvdir = sharedPreferences.getBoolean("gnss_delete_aiding_data_svdir", false);
		mGnssDeleteAidingDataSvsteer = sharedPreferences.getBoolean("gnss_delete_aiding_data_svsteer", false);
		mGnssDeleteAidingDataSadata = sharedPreferences.getBoolean("gnss_delete_aiding_data_sadata", false);
		mGnssDeleteAidingDataRti = sharedPreferences.getBoolean("gnss_delete_aiding_data_rti", false);
		mGnssDeleteAidingDataCelldbInfo = sharedPreferences.getBoolean("gnss_delete_aiding_data_celldb_info", false);

		// Registered only after every field is set and after setPreferenceDefaultValues has
		// written its defaults, so those writes never reach the listener.
		sharedPreferences.registerOnSharedPreferenceChangeListener(mSharedPreferenceChangeListener);
	}

	/**
	 * Static, so it can run without an instance. Each file's defaults go through the default
	 * SharedPreferences, so a later call that adds a missing key while the listener is registered
	 * reaches it as an ordinary change.
	 */
	public static void setPreferenceDefaultValues(Context context, boolean readAgain) {
		PreferenceManager.setDefaultValues(context, R.xml.preference_fragment_display, readAgain);
		PreferenceManager.setDefaultValues(context, R.xml.preference_fragment_providers_parameters, readAgain);
		PreferenceManager.setDefaultValues(context, R.xml.preference_fragment_delete_aiding_data, readAgain);
		PreferenceManager.setDefaultValues(context, R.xml.preference_fragment_reference_location, readAgain);
		PreferenceManager.setDefaultValues(context, R.xml.preference_fragment_automation, readAgain);
	}

	/**
	 * Unregisters the same listener object the constructor registered. Afterwards the cached
	 * fields no longer follow preference changes and no callbacks reach the service.
	 */
	public void destroy() {
		PreferenceManager.getDefaultSharedPreferences(mContext).unregisterOnSharedPreferenceChangeListener(mSharedPreferenceChangeListener);
	}

	public int getCoordinateFormat() {
		return mCoordinateFormat;
	}

	/**
	 * Example: with all false and only ephemeris and time set, the bundle holds "ephemeris" and
	 * "time", both true; with all set, it holds only "all". A false flag adds no key at all, so
	 * with every flag false the bundle is empty.
	 */
	public Bundle getDeleteAidingData() {
		// DELETE AIDING DATA
		final Bundle bundle = new Bundle();

		if (mGnssDeleteAidingDataAll) {
			bundle.putBoolean("all", true);
		} else {
			if (mGnssDeleteAidingDataEphemeris) {
				bundle.putBoolean("ephemeris", true);
			}

			if (mGnssDeleteAidingDataAlmanac) {
				bundle.putBoolean("almanac", true);
			}

			if (mGnssDeleteAidingDataPosition) {
				bundle.putBoolean("position", true);
			}

			if (mGnssDeleteAidingDataTime) {
				bundle.putBoolean("time", true);
			}

			if (mGnssDeleteAidingDataIono) {
				bundle.putBoolean("iono", true);
			}

			if (mGnssDeleteAidingDataUtc) {
				bundle.putBoolean("utc", true);
			}

			if (mGnssDeleteAidingDataHealth) {
				bundle.putBoolean("health", true);
			}

			if (mGnssDeleteAidingDataSvdir) {
				bundle.putBoolean("svdir", true);
			}

			if (mGnssDeleteAidingDataSvsteer) {
				bundle.putBoolean("svsteer", true);
			}

			if (mGnssDeleteAidingDataSadata) {
				bundle.putBoolean("sadata", true);
			}

			if (mGnssDeleteAidingDataRti) {
				bundle.putBoolean("rti", true);
			}

			if (mGnssDeleteAidingDataCelldbInfo) {
				bundle.putBoolean("celldb-info", true);
			}
		}

		return bundle;
	}

	public float getGnssMinDistance() {
		return mGnssMinDistance;
	}

	public long getGnssMinTime() {
		return mGnssMinTime;
	}

	public boolean getKeepScreenOn() {
		return mKeepScreenOn;
	}

	/**
	 * Builds a new request on each call from the cached fused fields, so a caller must call it
	 * again after onFusedLocationParameterChanged to pick up new values.
	 */
	public GpsOneLocationRequest getLocationRequest() {
		return GpsOneLocationRequest.create().setPriority(mFusedLocationPriority)
				.setInterval(mFusedLocationInterval)
				.setFastestInterval(mFusedLocationFastestInterval)
				.setMaxWaitTime(mFusedLocationMaxWaitTime)
				.setSmallestDisplacement(mFusedLocationSmallestDisplacement)
				.setNumUpdates(mFusedLocationNumUpdate)
				.setExpirationDuration(mFusedLocationExpirationDuration);
	}

	public int getMapType() {
		return mMapType;
	}

	public float getNetworkMinDistance() {
		return mNetworkMinDistance;
	}

	public long getNetworkMinTime()
	{
		return mNetworkMinTime;
	}

	public int getNoFixTimeout()
	{
		// Above zero whenever the listener set it; a value loaded by the constructor is not
		// range-checked.
		return mNoFixTimeout;
	}

	public int getNumberOfFixesBySession()
	{
		// Above zero whenever the listener set it; the constructor's value is read unchecked.
		return mNumberOfFixesBySession;
	}

	public int getNumberOfSessions()
	{
		// Above zero whenever the listener set it; the constructor falls back to 100 only if the
		// key is absent.
		return mNumberOfSessions;
	}

	public Location getReferenceLocation()
	{
		// Returns the cached object itself. Later listener edits show through it, and a caller
		// that modifies it changes the cached reference location.
		return mReferenceLocation;
	}

	public int getSessionType()
	{
		return mSessionType;
	}

	public int getTimeIntervalIncrement()
	{
		return mTimeIntervalIncrement;
	}

	public int getTimeToNextSession()
	{
		// Zero or more whenever the listener set it; zero means the next session is not delayed.
		return mTimeToNextSession;
	}
}
