/*
 * Checks Bluetooth NMEA forwarding, the compass and the display-orientation reporting of the app's
 * service, on Robolectric with AndroidHost so the service really exists. The Bluetooth tests reach
 * the service's private fields by reflection to find the RFCOMM server socket and to wait on its
 * threads. The compass test feeds rotation-vector and accelerometer events through the shadow
 * SensorManager. A shadow whose listen call fails checks that the accept thread ends without an
 * uncaught exception and that exit still stops the service.
 */
package net.valvaria.gpsone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.view.Menu;
import android.view.Surface;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/** Bluetooth NMEA, and the compass and the display orientation. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidHost.class)
public class BluetoothCompassTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the main looper until the Bluetooth threads have done their part. */
    private static <T> T await(java.util.function.Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            ShadowLooper.idleMainLooper();
            T t = value.get();
            if (t != null && !Boolean.FALSE.equals(t)) return t;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    @Test
    public void bluetoothSendsNmeaToThePeerAndReportsItsLoss() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<Activity> controller = AndroidHost.launch();
        Activity activity = controller.get();
        ShadowLooper.idleMainLooper();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.MainMenuBluetooth));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.intent.getAction());
        // For a discoverable request the result code is the granted duration in seconds, so 300
        // answers it as a user who accepts; the service then listens for a connection.
        shadowOf(activity).receiveResult(request.intent, 300, null);

        // The peer connects to the RFCOMM server socket the service listens on.
        Object bluetooth = ReflectionHelpers.getField(AndroidHost.service(GpsOneService.class), "mGpsOneBluetooth");
        // deviceConnected gives the pending accept a socket for that remote address and returns
        // that same socket. Its shadow exposes what the service writes to it and feeds what the
        // service reads from it.
        BluetoothServerSocket server = ReflectionHelpers.getField(ReflectionHelpers.getField(bluetooth, "mAcceptThread"), "mmServerSocket");
        BluetoothSocket peer = shadowOf(server).deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        await(() -> ReflectionHelpers.getField(bluetooth, "mConnectedThread"));

        String nmea = "$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39";
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).sendNmeaMessage(nmea, 1L);
        ShadowLooper.idleMainLooper();
        InputStream received = shadowOf(peer).getOutputStreamSink();
        // The sentence is ASCII, so its length in chars equals its length in bytes. Exactly that
        // many bytes are read, with the loop below covering short reads, and anything written
        // after them is ignored.
        byte[] bytes = new byte[nmea.length()];
        int n = 0;
        while (n < bytes.length) n += received.read(bytes, n, bytes.length - n);
        assertEquals(nmea, new String(bytes, StandardCharsets.UTF_8));

        // The link breaks: the peer's end of the stream dies, and the service brings the main
        // screen forward with the disconnected dialog.
        Thread peerEnd = new Thread(() -> {
            try {
                shadowOf(peer).getInputStreamFeeder().write('\n');
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // The write runs on a thread of its own that ends right after it; join waits for that end
        // before the service's reaction is polled.
        peerEnd.start();
        peerEnd.join();
        // Skips activities started for other reasons and returns the first whose intent has the
        // BluetoothDisconnectDialog extra set to true.
        Intent intent = await(() -> {
            Intent started = shadowOf(app).getNextStartedActivity();
            return started != null && started.getBooleanExtra("BluetoothDisconnectDialog", false) ? started : null;
        });
        controller.newIntent(intent);
        ShadowLooper.idleMainLooper();
        assertNotNull(((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("BluetoothDisconnectDialog"));
    }

    @Test
    public void bluetoothMenuItemIsHiddenWithoutBluetooth() throws Exception {
        // With no Bluetooth on the device, the main toolbar hides its Bluetooth item and keeps the
        // others, About among them.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Activity activity = AndroidHost.launch().get();
        ShadowLooper.idleMainLooper();
        Menu menu = ((Toolbar) activity.findViewById(R.id.MainToolbar)).getMenu();
        assertFalse(menu.findItem(R.id.MainMenuBluetooth).isVisible());
        assertTrue(menu.findItem(R.id.MainMenuAbout).isVisible());
    }

    @Test
    public void compassTurnsTheRadarChartAndOrientationReachesTheService() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Both sensors exist, so GpsOneCompass takes the rotation vector and registers nothing for
        // the accelerometer; the accelerometer serves the orientation check further down.
        shadowOf(sensors).addSensor(rotation);
        shadowOf(sensors).addSensor(accelerometer);
        Activity activity = AndroidHost.launch().get();
        ShadowLooper.idleMainLooper();
        GpsOneService service = AndroidHost.service(GpsOneService.class);

        // A device lying flat with its top to the east (a turn of -90 degrees about the z axis):
        // the radar chart turns against the bearing, 90 degrees.
        float half = (float) Math.toRadians(-45);
        // A unit quaternion with x and y zero, z = sin(-45°) and w = cos(-45°) turns by twice the
        // half angle, -90 degrees, about z. GpsOneCompass turns the resulting azimuth into a
        // bearing of 90, and the chart takes its negative.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                .setValues(new float[]{0f, 0f, (float) Math.sin(half), (float) Math.cos(half)}).build(), rotation);
        // Two seconds of looper time let the posted bearing reach the view; the 0.5 degree
        // tolerance absorbs float rounding.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(-90f, activity.findViewById(R.id.SvRadarChart).getRotation(), 0.5f);

        // The screen turns to landscape: the next accelerometer reading reports it to the service.
        assertEquals(0, service.getOrientationD());
        // The display now reports a quarter turn. Gravity of 9.8 along x, as on a device held on
        // its side, triggers the reading that maps ROTATION_90 to 90 degrees.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{9.8f, 0f, 0f}).build(), accelerometer);
        assertEquals(90, service.getOrientationD());

        // Exit stops the service: neither the compass nor the orientation listener stays on.
        shadowOf(activity).clickMenuItem(R.id.MainMenuExit);
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    /** Bluetooth that is off: listening on an RFCOMM socket fails, as Android's does then. */
    @Implements(BluetoothAdapter.class)
    public static class BluetoothOff extends ShadowBluetoothAdapter {
        @Implementation
        @Override
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
            throw new IOException("Bluetooth is off");
        }
    }

    @Test
    @Config(shadows = {AndroidHost.class, BluetoothOff.class})
    public void failedListenEndsTheWaitAndExitStillStopsTheService() throws Exception {
        Activity activity = AndroidHost.launch().get();
        ShadowLooper.idleMainLooper();
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The accept thread fails on a thread of its own, so uncaught exceptions are collected
        // rather than lost; the previous handler is restored in finally so later tests keep it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            activity.onOptionsItemSelected(new RoboMenuItem(R.id.MainMenuBluetooth));
            ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
            shadowOf(activity).receiveResult(request.intent, 300, null);
            Object bluetooth = ReflectionHelpers.getField(AndroidHost.service(GpsOneService.class), "mGpsOneBluetooth");
            ((Thread) ReflectionHelpers.getField(bluetooth, "mAcceptThread")).join(5000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // Given up to 5 s to end after the failed listen, the accept thread threw nothing
        // uncaught.
        assertEquals(List.of(), crashes);

        shadowOf(activity).clickMenuItem(R.id.MainMenuExit);
        assertNull(AndroidHost.service(GpsOneService.class));
    }
}
