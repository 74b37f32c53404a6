/*
 * Keeps the geofencing screen's state (log text and its line count, provider, service state,
 * geofencing state, fence count, geofence list, last map location) whether or not any views are
 * attached, and writes it to a Client's views and a GpsOneFragmentMap. Each update method stores
 * its value first and then writes to whichever of mClient and mMap is non-null, so updates made
 * while detached are cached. register and registerMap replay the cached state onto newly attached
 * views. The floating button turns gray while the service is not connected and gets its earlier
 * color back on reconnection.
 */
package net.valvaria.gpsone;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.content.res.TypedArray;
import android.location.Location;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Locale;

@SuppressWarnings("WeakerAccess")
class GpsOneDisplayGeofencing {
  /**
   * Cap on log lines; once exceeded, updateLog drops the oldest line.
   */
  private static final int MAX_LINES = 100;

  // Styling (Context)
  private final Context mContext;
  private final int mFabImgResId;
  /**
   * Indexed by GEOFENCING_STATE_*; the STOPPED entry 0 passed to setBackgroundResource clears the
   * background.
   */
  private final int[] mGeofencingStateBackgroundResource;
  private final int[] mGeofencingStateStringColor;
  private final int[] mGeofencingProviderString;
  /**
   * Holds the button color saved while it shows gray; null means it is not grayed, so repeated
   * non-connected updates keep the saved color instead of overwriting it with gray.
   */
  private Integer mPrevFabColor;
  private int mFabColor;

  // Service State (Context)
  private ServiceState mServiceState;

  // Geofence State (Context)
  private int mGeofencingState;
  /**
   * Used as an index into mGeofencingProviderString, so it must be GEOFENCING_PROVIDER_NONE or
   * GEOFENCING_PROVIDER_GMS.
   */
  private int mGeofencingProvider;
  private int mGeofencingFenceNo;

  // Location Log (Context)
  private StringBuffer mLogValue;

  public final static int GEOFENCING_STATE_STOPPED = 0;
  public final static int GEOFENCING_STATE_MONITORING = 1;
  private final static int GEOFENCING_STATE_PAUSED = 2;
  private final static int GEOFENCING_STATE_NUMBER = 3;

  public final static int GEOFENCING_PROVIDER_NONE = 0;
  public final static int GEOFENCING_PROVIDER_GMS = 1;
  private final static int GEOFENCING_PROVIDER_NUMBER = 2;

  // Number of lines in the log
  private int mLinesNumber;

  // Geofences (Map)
  private ArrayList<GpsOneGeofence> mGeofences;

  public enum ServiceState {
    DISCONNECTED, CONNECTING, CONNECTED, SUSPENDED
  }

  // Location Update (Map)
  private Location mMapLocationValue;

  // Client
  private GpsOneFragmentMap mMap;
  /**
   * Null while no fragment is attached; every view write checks it first.
   */
  private Client mClient;

  public GpsOneDisplayGeofencing(Context context) {
    mContext = context;
    // Reads the tertiary text color from the text-view style, falling back to white if the style
    // does not define it.
    TypedArray typedArray = context.obtainStyledAttributes(R.style.AppTheme_TextViewGroup,
            new int[]{android.R.attr.textColorTertiary});
    int tertiaryTextColor = typedArray.getColor(0, ContextCompat.getColor(context, R.color.white));
    typedArray.recycle();
    mPrevFabColor = null;
    mServiceState = ServiceState.DISCONNECTED;
    mGeofencingFenceNo = 0;

    mGeofencingProviderString = new int[GEOFENCING_PROVIDER_NUMBER];
    mGeofencingProviderString[GEOFENCING_PROVIDER_NONE] = R.string.value_provider_none;
    mGeofencingProviderString[GEOFENCING_PROVIDER_GMS] = R.string.value_provider_gms;

    mGeofencingStateBackgroundResource = new int[GEOFENCING_STATE_NUMBER];
    mGeofencingStateBackgroundResource[GEOFENCING_STATE_STOPPED] = 0;
    mGeofencingStateBackgroundResource[GEOFENCING_STATE_MONITORING] = R.color.green;
    mGeofencingStateBackgroundResource[GEOFENCING_STATE_PAUSED] = R.color.cyan;

    mGeofencingStateStringColor = new int[GEOFENCING_STATE_NUMBER];
    mGeofencingStateStringColor[GEOFENCING_STATE_STOPPED] = tertiaryTextColor;
    mGeofencingStateStringColor[GEOFENCING_STATE_MONITORING] = ContextCompat.getColor(context, R.color.black);
    mGeofencingStateStringColor[GEOFENCING_STATE_PAUSED] = ContextCompat.getColor(context, R.color.black);


    mFabImgResId = R.drawable.ic_geofence_white;
    mFabColor = ContextCompat.getColor(context, R.color.theme_accent);

    mGeofencingState = GEOFENCING_STATE_STOPPED;
    mGeofencingProvider = GEOFENCING_PROVIDER_NONE;

    mLogValue = new StringBuffer(context.getString(R.string.fragment_geofencing_gms_unavailable));
    // Counts lines by splitting on any line ending; a two-line message gives 2, and trailing empty
    // pieces are not counted.
    mLinesNumber = mLogValue.toString().split("\r\n|\r|\n").length;

    mGeofences = new ArrayList<>();
    mMapLocationValue = null;

    mClient = null;
  }

  private void resetMap() {
    if (mMap != null) {
      mMap.reset();
    }
  }

  private void scrollLogDown() {
    if (mClient != null) {
      ScrollView logScroll = mClient.mActivity.findViewById(R.id.GeofencingScroll);
      logScroll.fullScroll(View.FOCUS_DOWN);
    }
  }

  /**
   * Pushes the whole cached log and map state to the attached views.
   */
  private void set() {
    if (mClient != null) {
      mClient.mLogView.setText(mLogValue);
    }
    scrollLogDown();

    setMap();
  }

  private void setMap() {
    if (mMap != null) {
      mMap.updateGeofenceList(mGeofences);
      mMap.updateLocation(mMapLocationValue);
    }
  }

  public void destroy() {
  }

  /**
   * Sets the button, re-applies the cached status, then the log and map, so a new client shows the
   * current state at once.
   */
  public void register(Client client, boolean optionsMenuVisible) {
    mClient = client;
    mClient.mFab.update(mFabImgResId, mFabColor, true);
    updateStatus(mGeofencingState, mGeofencingFenceNo);
    set();
  }

  public void registerMap(GpsOneFragmentMap map) {
    mMap = map;
    setMap();
  }

  /**
   * Empties the log to zero lines but leaves provider, service and geofencing state unchanged.
   */
  public void reset() {
    mLogValue = new StringBuffer();
    mLinesNumber = 0;
    mGeofences.clear();
    mMapLocationValue = null;
    resetMap();
    set();
  }

  /**
   * Only detaches; all cached state is kept for the next register.
   */
  public void unregister() {
    mClient = null;
  }

  /**
   * Clears the map's content before dropping the reference.
   */
  public void unregisterMap() {
    resetMap();
    mMap = null;
  }

  public void updateLocation(Location mapLocationValue) {
    mMapLocationValue = mapLocationValue;
    if (mMap != null) {
      mMap.updateLocation(mMapLocationValue);
    }
  }

  /**
   * Adds one line as "hh:mm:ss  text" in 24-hour "kk" form; for example, the 101st line raises the
   * count to 101, the text up to and including the first newline is cut, and the count returns to
   * 100.
   */
  public void updateLog(long time, String log) {
    String dateStr = DateFormat.format("kk:mm:ss", time).toString();
    mLogValue.append(dateStr).append("  ").append(log.trim()).append("\n");
    mLinesNumber++;

    if (mLinesNumber > MAX_LINES) {
      mLogValue.delete(0, mLogValue.indexOf("\n") + 1);
      mLinesNumber--;
    }

    if (mClient != null) {
      mClient.mLogView.setText(mLogValue);
    }
    scrollLogDown();
  }

  public void updateMap(ArrayList<GpsOneGeofence> geofences) {
    // Keeps the caller's list reference, so later changes to that list show on the next setMap.
    mGeofences = geofences;
    if (mMap != null) {
      mMap.updateGeofenceList(mGeofences);
    }
  }

  /**
   * The log is replaced only when the service state changes: CONNECTED shows the legend and any
   * other state shows the unavailable message, discarding earlier entries. Button color: CONNECTED
   * to DISCONNECTED saves the accent color and sets gray; then SUSPENDED leaves it gray; then
   * CONNECTED restores the accent color and clears the saved value.
   */
  public void updateProviderStatus(int provider, ServiceState state) {
    if (state != mServiceState) {
      switch (state) {
        case CONNECTED:
          mLogValue = new StringBuffer(mContext.getString(R.string.legend_geofencing));
          break;
        default:
          mLogValue = new StringBuffer(mContext.getString(R.string.fragment_geofencing_gms_unavailable));
          break;
      }
      // The line count must match the replaced text, or updateLog would trim at the wrong point.
      mLinesNumber = mLogValue.toString().split("\r\n|\r|\n").length;
      
      if (mClient != null) {
        mClient.mLogView.setText(mLogValue);
      }
    }

    mGeofencingProvider = provider;
    mServiceState = state;

    switch (mServiceState) {
      case CONNECTED:
        if (mPrevFabColor != null) {
          mFabColor = mPrevFabColor;
          mPrevFabColor = null;
        }
        break;
      default:
        if (mPrevFabColor == null) {
          mPrevFabColor = mFabColor;
          mFabColor = ContextCompat.getColor(mContext, R.color.gray);
        }
        break;
    }
    if (mClient != null) {
      mClient.mFab.update(mFabImgResId, mFabColor, true);
    }
    // Re-colors the status views because their colors depend on the new service state.
    updateStatus(mGeofencingState, mGeofencingFenceNo);
  }

  /**
   * Every non-null status view gets the same colors. Only while CONNECTED does the geofencing
   * state choose them, so state must be 0 to 2 there.
   */
  public void updateStatus(int state, int fenceNo) {
    mGeofencingState = state;
    mGeofencingFenceNo = fenceNo;
    if (mClient != null) {
      mClient.mGeofencingProviderView.setText(mGeofencingProviderString[mGeofencingProvider]);
      mClient.mGeofencingFenceNoView.setText(String.format(Locale.US, "%d", mGeofencingFenceNo));

      for (int idx = 0; idx < Client.STATUS_VIEWS_NUMBER; idx++) {
        if (mClient.mStatusView[idx] != null) {
          switch (mServiceState) {
            case DISCONNECTED:
              mClient.mStatusView[idx].setTextColor(ContextCompat.getColor(mContext, R.color.white));
              mClient.mStatusView[idx].setBackgroundResource(R.color.red);
              break;
            case SUSPENDED:
            case CONNECTING:
              mClient.mStatusView[idx].setTextColor(ContextCompat.getColor(mContext, R.color.black));
              mClient.mStatusView[idx].setBackgroundResource(R.color.orange);
              break;
            case CONNECTED:
              mClient.mStatusView[idx].setTextColor(mGeofencingStateStringColor[mGeofencingState]);
              mClient.mStatusView[idx].setBackgroundResource(mGeofencingStateBackgroundResource[mGeofencingState]);
              break;
          }
        }
      }
    }
  }

  /**
   * Looks up its views in the fragment's activity when constructed, so the fragment must be
   * attached and its layout present. findViewById may return null, which updateStatus checks for
   * the status views.
   */
  public static class Client {
    private static final int STATUS_VIEWS_NUMBER = 4;

    private final FragmentActivity mActivity;
    private final GpsOneFab mFab;

    private final TextView[] mStatusView;
    private final TextView mGeofencingProviderView;
    private final TextView mGeofencingFenceNoView;
    private final TextView mLogView;

    public Client(Fragment fragment, GpsOneFab fab) {
      mActivity = fragment.getActivity();
      mFab = fab;

      mStatusView = new TextView[STATUS_VIEWS_NUMBER];
      mStatusView[0] = mActivity.findViewById(R.id.GeofencingFenceNo);
      mStatusView[1] = mActivity.findViewById(R.id.GeofencingFenceNoValue);
      mStatusView[2] = mActivity.findViewById(R.id.GeofencingProvider);
      mStatusView[3] = mActivity.findViewById(R.id.GeofencingProviderValue);

      // The value views are also entries in mStatusView, so they take both their text and the
      // status colors.
      mGeofencingFenceNoView = mStatusView[1];
      mGeofencingProviderView = mStatusView[3];

      mLogView = mActivity.findViewById(R.id.GeofencingLog);
    }
  }
}
