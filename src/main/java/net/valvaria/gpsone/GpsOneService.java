/*
 * Runs the app's location work in a service that activities bind to in-process and that keeps
 * running in the foreground. onCreate builds one shared preferences object, five cores
 * (geofencing, fused location, network, GNSS, automation) and orientation, compass and Bluetooth
 * helpers, with this service as every listener. Activities call the public methods, which forward
 * to a core; the cores call back through the listener methods, which set the started flags, raise
 * events for all cores and pass GNSS output on to automation and Bluetooth. The start/stop toggles
 * read those flags, so a flag only changes once a core reports that it started or stopped.
 */
package net.valvaria.gpsone;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;

/**
 * Hub for every core's callbacks. Each callback either updates local state or forwards to another
 * component, so components never reference each other directly.
 */
public class GpsOneService extends Service implements GpsOnePreferences.IEventListener,
        GpsOneCoreGeofencing.IEventListener,
        GpsOneCoreFusedLocation.IEventListener,
        GpsOneCoreNetwork.IEventListener,
        GpsOneCoreGnss.IEventListener,
        GpsOneCoreAutomation.IEventListener,
        GpsOneOrientation.IEventListener,
        GpsOneCompass.IEventListener,
        GpsOneBluetooth.IEventListener {
    private static final String TAG = "GPS_ONE";
    private static final String LOG_PREFIX = "Service: ";
    /**
     * A single binder instance is returned to every client, and each client reaches this same
     * service object through it.
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * The four started flags are written only in onCreate and in the core callbacks below, never
     * by the toggle methods themselves.
     */
    private boolean mIsFusedLocationStarted;
    private boolean mIsNetworkStarted;
    private boolean mIsGnssStarted;
    private boolean mIsAutomationStarted;
    private GpsOnePreferences mGpsOnePreferences;
    private GpsOneCoreGeofencing mGpsOneCoreGeofencing;
    private GpsOneCoreFusedLocation mGpsOneCoreFusedLocation;
    private GpsOneCoreNetwork mGpsOneCoreNetwork;
    private GpsOneCoreGnss mGpsOneCoreGnss;
    private GpsOneCoreAutomation mGpsOneCoreAutomation;
    private GpsOneOrientation mGpsOneOrientation;
    private GpsOneCompass mGpsOneCompass;
    private GpsOneBluetooth mGpsOneBluetooth;
    /**
     * Last orientation value from the orientation helper, cached so getOrientationD can answer
     * without querying it.
     */
    private int mOrientationD;
    /**
     * Starts empty and is replaced as a whole by onGeofencingUpdate rather than filled in place.
     */
    private ArrayList<GpsOneGeofence> mGeofenceList;
    /**
     * Indexes that callers pass to registerMap to choose which core receives the map fragment.
     */
    private static final int CORE_GEOFENCING = 0;
    private static final int CORE_FUSED_LOCATION = 1;
    private static final int CORE_NETWORK = 2;
    private static final int CORE_GNSS = 3;
    private static final int CORE_AUTOMATION = 4;

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, LOG_PREFIX + "onBind");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, LOG_PREFIX + "onUnbind");
        // Returning false means onRebind is not called when clients bind again later.
        return false;
    }

    @Override
    public void onCreate() {
        Log.i(TAG, LOG_PREFIX + "onCreate");
        mGpsOnePreferences = new GpsOnePreferences(this);
        mGpsOneCoreGeofencing = new GpsOneCoreGeofencing(this, mGpsOnePreferences);
        mGpsOneCoreFusedLocation = new GpsOneCoreFusedLocation(this, mGpsOnePreferences);
        mGpsOneCoreNetwork = new GpsOneCoreNetwork(this, mGpsOnePreferences);
        mGpsOneCoreGnss = new GpsOneCoreGnss(this, mGpsOnePreferences);
        mGpsOneCoreAutomation = new GpsOneCoreAutomation(this, mGpsOnePreferences);
        // Orientation values arrive through onOrientationChanged until onDestroy.
        mGpsOneOrientation = new GpsOneOrientation(this);
        mGpsOneCompass = new GpsOneCompass(this);
        mGpsOneBluetooth = new GpsOneBluetooth(this);
        mGeofenceList = new ArrayList<>();
        mIsFusedLocationStarted = false;
        mIsNetworkStarted = false;
        mIsGnssStarted = false;
        mIsAutomationStarted = false;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, LOG_PREFIX + "onDestroy");
        // Releases every component created in onCreate. stopForeground(true) then also removes the
        // ongoing notification.
        mGpsOnePreferences.destroy();
        mGpsOneCoreGeofencing.destroy();
        mGpsOneCoreFusedLocation.destroy();
        mGpsOneCoreNetwork.destroy();
        mGpsOneCoreGnss.destroy();
        mGpsOneCoreAutomation.destroy();
        mGpsOneOrientation.destroy();
        mGpsOneCompass.destroy();
        mGpsOneBluetooth.destroy();
        stopForeground(true);
    }

    @TargetApi(Build.VERSION_CODES.O)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Builds the ongoing notification and moves the service into the foreground. This runs on
        // every start command, and each call reposts notification id 1.
        Log.i(TAG, LOG_PREFIX + "onStartCommand");
        Intent intentMainActivity = new Intent(this, GpsOneActivityMain.class);
        int flag;
        // FLAG_IMMUTABLE exists only from API 23, so older releases pass no flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag = PendingIntent.FLAG_IMMUTABLE;
        } else {
            flag = 0;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intentMainActivity, flag);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        // From API 26 a notification must name an existing channel, so the channel is created
        // before the builder uses the same "GpsOneService" id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel("GpsOneService", R.string.service_notification_channel_name, R.string.service_notification_channel_description);
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "GpsOneService");
        notificationBuilder.setContentTitle(getString(R.string.service_notification_title));
        notificationBuilder.setContentText(getString(R.string.service_notification_text));
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_satellite_white);
        // Before API 27 the large icon is scaled down to the compat maximum size
        if (bitmap != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            Resources resources = notificationBuilder.mContext.getResources();
            int maxWidth = resources.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_width);
            int maxHeight = resources.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_height);
            if (bitmap.getWidth() > maxWidth || bitmap.getHeight() > maxHeight) {
                // Math.max(1, …) keeps a zero-sized bitmap from dividing by zero. Taking the
                // smaller ratio keeps the aspect ratio: a 192x96 bitmap with a 64x64 limit gives
                // scale = min(64/192, 64/96) = 1/3, so about 64x32, and ceil rounds fractional
                // sizes up.
                double scale = Math.min(maxWidth / (double) Math.max(1, bitmap.getWidth()),
                        maxHeight / (double) Math.max(1, bitmap.getHeight()));
                bitmap = Bitmap.createScaledBitmap(bitmap, (int) Math.ceil(bitmap.getWidth() * scale), (int) Math.ceil(bitmap.getHeight() * scale), true);
            }
        }
        notificationBuilder.setLargeIcon(bitmap);
        notificationBuilder.setContentIntent(pendingIntent);
        startForeground(1, notificationBuilder.build());
        // START_STICKY asks the system to recreate the service after it is killed. The intent is
        // not read here, so a restart with a null intent still only rebuilds the notification.
        return START_STICKY;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel(String channelId, int channelNameResource, int channelDescriptionResource) {
        CharSequence channelName = getString(channelNameResource);
        String channelDescription = getString(channelDescriptionResource);
        // Low importance shows the notification without sound. The badge is disabled because this
        // is a status notification, not a message.
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        channel.setDescription(channelDescription);
        channel.setShowBadge(false);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // getSystemService may return null, and in that case no channel is created.
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    public void automationLoadReport(Uri uri) {
        mGpsOneCoreAutomation.loadReport(uri);
    }

    public void automationRegisterDisplay(GpsOneDisplayAutomation.Client client, boolean optionsMenuVisible) {
        mGpsOneCoreAutomation.registerDisplay(client, optionsMenuVisible);
    }

    public void automationSaveReport(Uri uri) {
        mGpsOneCoreAutomation.saveReport(uri);
    }

    /**
     * The toggle goes by the flag, so calling it twice before the core reports back sends the same
     * request twice.
     */
    public void automationStartStop() {
        if (!mIsAutomationStarted) {
            mGpsOneCoreAutomation.start();
        } else {
            mGpsOneCoreAutomation.stop();
        }
    }

    public void automationStop() {
        mGpsOneCoreAutomation.stop();
    }

    public void automationUnregisterDisplay() {
        mGpsOneCoreAutomation.unregisterDisplay();
    }

    public void bluetoothEnableDiscoverability(AppCompatActivity activity, int requestCode) {
        mGpsOneBluetooth.enableDiscoverability(activity, requestCode);
    }

    public void bluetoothWaitPeerConnection() {
        mGpsOneBluetooth.waitPeerConnection();
    }

    public Location fusedLocationGetLastLocation() {
        return mGpsOneCoreFusedLocation.getLastLocation();
    }

    public void fusedLocationRegisterDisplay(GpsOneDisplayFusedLocation.Client client, boolean optionsMenuVisible) {
        mGpsOneCoreFusedLocation.registerDisplay(client, optionsMenuVisible);
    }

    public void fusedLocationStartStop() {
        if (!mIsFusedLocationStarted) {
            // The location request is read from preferences on every start, so the latest settings
            // apply.
            mGpsOneCoreFusedLocation.start(mGpsOnePreferences.getLocationRequest());
        } else {
            mGpsOneCoreFusedLocation.stop();
        }
    }

    public void fusedLocationUnregisterDisplay() {
        mGpsOneCoreFusedLocation.unregisterDisplay();
    }

    public boolean geofencingCheckPermission() {
        return mGpsOneCoreGeofencing.checkPermission();
    }

    public boolean geofencingCheckServiceConnection() {
        return mGpsOneCoreGeofencing.checkServiceConnection();
    }

    public void geofencingProcess(ArrayList<GpsOneGeofence> geofenceList) {
        mGpsOneCoreGeofencing.processGeofences(geofenceList);
    }

    public void geofencingRegisterDisplay(GpsOneDisplayGeofencing.Client client, boolean optionsMenuVisible) {
        mGpsOneCoreGeofencing.registerDisplay(client, optionsMenuVisible);
    }

    public void geofencingUnregisterDisplay() {
        mGpsOneCoreGeofencing.unregisterDisplay();
    }

    /**
     * Returns the field itself, not a copy. Callers see this list until the next
     * onGeofencingUpdate swaps in a new one.
     */
    public ArrayList<GpsOneGeofence> getGeofenceList() {
        return mGeofenceList;
    }

    public int getOrientationD() {
        return mOrientationD;
    }

    public GpsOnePreferences getPreferences() {
        return mGpsOnePreferences;
    }

    public String getReportDate() {
        return mGpsOneCoreAutomation.getReportDate();
    }

    public void gnssClearAGps() {
        // The set of aiding data to delete comes from preferences here. Automation passes its own
        // bundle through onAutomationClearAGps instead.
        mGpsOneCoreGnss.clearAGps(mGpsOnePreferences.getDeleteAidingData());
    }

    public Location gnssGetLastLocation() {
        return mGpsOneCoreGnss.getLastLocation();
    }

    public void gnssInjectNtpTime() {
        mGpsOneCoreGnss.injectNtpTime();
    }

    public void gnssInjectXtra() {
        mGpsOneCoreGnss.injectXtra();
    }

    public void gnssRegisterDisplay(GpsOneDisplayGnss.Client client, boolean optionsMenuVisible) {
        mGpsOneCoreGnss.registerDisplay(client, optionsMenuVisible);
    }

    public void gnssStartSingleShot() {
        mGpsOneCoreGnss.startSingleShot();
    }

    public void gnssStartStop() {
        // While automation runs, it owns GNSS start and stop. Instead of toggling, the main
        // activity is opened with the "StopAutomationDialog" extra, and FLAG_ACTIVITY_NEW_TASK is
        // required because the activity is started from a service.
        if (!mIsGnssStarted && !mIsAutomationStarted) {
            mGpsOneCoreGnss.start(mGpsOnePreferences.getGnssMinTime(), mGpsOnePreferences.getGnssMinDistance());
        } else if (mIsAutomationStarted) {
            Intent intent = new Intent(this, GpsOneActivityMain.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("StopAutomationDialog", true);
            startActivity(intent);
        } else {
            mGpsOneCoreGnss.stop();
        }
    }

    public void gnssStop() {
        mGpsOneCoreGnss.stop();
    }

    public void gnssUnregisterDisplay() {
        mGpsOneCoreGnss.unregisterDisplay();
    }

    public void gnssUpdateSelectViewMenuItem(int menuItem) {
        mGpsOneCoreGnss.updateSelectViewMenuItem(menuItem);
    }

    public boolean isAutomationStarted() {
        return mIsAutomationStarted;
    }

    public boolean isFusedLocationStarted() {
        return mIsFusedLocationStarted;
    }

    public boolean isGnssStarted() {
        return mIsGnssStarted;
    }

    public boolean isNetworkStarted() {
        return mIsNetworkStarted;
    }

    public Location networkGetLastLocation() {
        return mGpsOneCoreNetwork.getLastLocation();
    }

    public void networkRegisterDisplay(GpsOneDisplayNetwork.Client client, boolean optionsMenuVisible) {
        mGpsOneCoreNetwork.registerDisplay(client, optionsMenuVisible);
    }

    public void networkStartStop() {
        if (!mIsNetworkStarted) {
            mGpsOneCoreNetwork.start(mGpsOnePreferences.getNetworkMinTime(), mGpsOnePreferences.getNetworkMinDistance());
        } else {
            mGpsOneCoreNetwork.stop();
        }
    }

    public void networkUnregisterDisplay() {
        mGpsOneCoreNetwork.unregisterDisplay();
    }

    @Override
    public void onAutomationClearAGps(Bundle bundle) {
        mGpsOneCoreGnss.clearAGps(bundle);
    }

    @Override
    public void onAutomationStart() {
        // The flag is set before the event is raised, so cores handling EVENT_AUTOMATION_STARTED
        // see the new state.
        mIsAutomationStarted = true;
        Bundle bundle = new Bundle();
        sendEvent(GpsOneEvent.EVENT_AUTOMATION_STARTED, bundle);
    }

    @Override
    public void onAutomationStartGnss(long minTime, float minDistance) {
        // Automation supplies its own minTime and minDistance instead of the GNSS preferences used
        // by gnssStartStop.
        mGpsOneCoreGnss.start(minTime, minDistance);
    }

    @Override
    public void onAutomationStop() {
        Bundle bundle = new Bundle();
        // The event is raised before the flag is cleared, so automation still counts as started
        // while cores handle the stop.
        sendEvent(GpsOneEvent.EVENT_AUTOMATION_STOPPED, bundle);
        mIsAutomationStarted = false;
    }

    @Override
    public void onAutomationStopGnss() {
        mGpsOneCoreGnss.stop();
    }

    @Override
    public void onBluetoothConnected() {
        Log.i(TAG, LOG_PREFIX + "Bluetooth connected");
    }

    @Override
    public void onBluetoothDisconnected() {
        Log.i(TAG, LOG_PREFIX + "Bluetooth diconnected");
        // A dropped Bluetooth peer is reported by opening the main activity with the
        // "BluetoothDisconnectDialog" extra. The new-task flag is needed when starting an activity
        // from a service.
        Intent intent = new Intent(this, GpsOneActivityMain.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("BluetoothDisconnectDialog", true);
        startActivity(intent);
    }

    @Override
    public void onBluetoothReceive(String receiveString) {
        Log.i(TAG, LOG_PREFIX + "Bluetooth receives: " + receiveString);
    }

    @Override
    public void onCompassChanged(float bearing) {
        mGpsOneCoreGnss.onCompassChanged(bearing);
    }

    @Override
    public void onFusedLocationParameterChanged() {
        // A parameter change matters only to a running client. Once running, it calls
        // startFusedLocation with a freshly read request.
        if (mIsFusedLocationStarted) {
            mGpsOneCoreFusedLocation.startFusedLocation(mGpsOnePreferences.getLocationRequest());
        }
    }

    @Override
    public void onFusedLocationStart() {
        mIsFusedLocationStarted = true;
    }

    @Override
    public void onFusedLocationStop() {
        mIsFusedLocationStarted = false;
    }

    @Override
    public void onGeofencingUpdate(ArrayList<GpsOneGeofence> geofenceList) {
        // Keeps the new list for getGeofenceList and writes it to ".geofences.xml" in the internal
        // app directory.
        mGeofenceList = geofenceList;
        GpsOneGeofence.writeXml(geofenceList, new File(GpsOneUtils.getAppDirIntern(this), ".geofences.xml"));
    }

    @Override
    public void onGnssFirstFix(int ttffMillis) {
        // GNSS output (time to first fix, fixes and satellite status) is always handed to
        // automation. Automation decides whether it is collecting.
        mGpsOneCoreAutomation.update(ttffMillis);
    }

    @Override
    public void onGnssLocation(Location location) {
        mGpsOneCoreAutomation.update(location);
    }

    @Override
    public void onGnssParameterChanged() {
        // Automation-driven GNSS keeps automation's own parameters, so preference changes restart
        // GNSS only when it was started manually.
        if (mIsGnssStarted && !mIsAutomationStarted) {
            mGpsOneCoreGnss.startGnss(mGpsOnePreferences.getGnssMinTime(), mGpsOnePreferences.getGnssMinDistance());
        }
    }

    @Override
    public void onGnssSatelliteStatus(GpsOneGnssStatus gnssStatus) {
        mGpsOneCoreAutomation.update(gnssStatus);
    }

    @Override
    public void onGnssStart() {
        // Sets the flag first and then raises the event. onGnssStop raises its event before
        // clearing the flag, the same pattern as automation.
        mIsGnssStarted = true;
        Bundle bundle = new Bundle();
        sendEvent(GpsOneEvent.EVENT_GNSS_STARTED, bundle);
    }

    @Override
    public void onGnssStop() {
        Bundle bundle = new Bundle();
        sendEvent(GpsOneEvent.EVENT_GNSS_STOPPED, bundle);
        mIsGnssStarted = false;
    }

    @Override
    public void onNetworkParameterChanged() {
        // Restarts network updates with the new preference values only if they are already
        // running.
        if (mIsNetworkStarted) {
            mGpsOneCoreNetwork.startNetwork(mGpsOnePreferences.getNetworkMinTime(), mGpsOnePreferences.getNetworkMinDistance());
        }
    }

    @Override
    public void onNetworkStart() {
        mIsNetworkStarted = true;
    }

    @Override
    public void onNetworkStop() {
        mIsNetworkStarted = false;
    }

    @Override
    public void onNmea(long timestamp, String nmea) {
        // The timestamp is unused, and each NMEA sentence is sent to the Bluetooth helper as it
        // arrives.
        mGpsOneBluetooth.send(nmea);
    }

    @Override
    public void onOrientationChanged(int orientationD) {
        // Cached for getOrientationD and also passed to the GNSS core. onCompassChanged forwards
        // bearings to the GNSS core in the same way.
        mOrientationD = orientationD;
        mGpsOneCoreGnss.onOrientationChanged(orientationD);
    }

    @Override
    public void onRebind(Intent intent) {
        Log.i(TAG, LOG_PREFIX + "onRebind");
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        Log.i(TAG, LOG_PREFIX + "onTaskRemoved");
        // Stops the service when the user removes the app's task.
        stopSelf();
    }

    public void registerMap(GpsOneFragmentMap display, int core) {
        // Values outside the five core constants fall through to default and register nothing.
        switch (core) {
            case CORE_GEOFENCING:
                mGpsOneCoreGeofencing.registerMap(display);
                break;
            case CORE_FUSED_LOCATION:
                mGpsOneCoreFusedLocation.registerMap(display);
                break;
            case CORE_NETWORK:
                mGpsOneCoreNetwork.registerMap(display);
                break;
            case CORE_GNSS:
                mGpsOneCoreGnss.registerMap(display);
                break;
            case CORE_AUTOMATION:
                mGpsOneCoreAutomation.registerMap(display);
                break;
            default:
                break;
        }
    }

    public void sendEvent(GpsOneEvent event, Bundle bundle) {
        // Every event goes to all five cores in this fixed order, each receiving the same bundle
        // instance.
        mGpsOneCoreGeofencing.handleEvent(event, bundle);
        mGpsOneCoreFusedLocation.handleEvent(event, bundle);
        mGpsOneCoreNetwork.handleEvent(event, bundle);
        mGpsOneCoreGnss.handleEvent(event, bundle);
        mGpsOneCoreAutomation.handleEvent(event, bundle);
    }

    public void unregisterMap() {
        // Clears the map from all five cores, whichever one registerMap was given.
        mGpsOneCoreGeofencing.unregisterMap();
        mGpsOneCoreFusedLocation.unregisterMap();
        mGpsOneCoreNetwork.unregisterMap();
        mGpsOneCoreGnss.unregisterMap();
        mGpsOneCoreAutomation.unregisterMap();
    }

    public class LocalBinder extends Binder {
        /**
         * Works only for clients in the same process, since it returns the service object itself.
         */
        public GpsOneService getService() {
            return GpsOneService.this;
        }
    }
}
