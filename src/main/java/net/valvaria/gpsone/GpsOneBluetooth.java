/*
 * Runs a one-peer Bluetooth serial-port server on behalf of an owning Service. waitPeerConnection
 * starts an AcceptThread that listens on an RFCOMM socket, accepts a single peer, hands the socket
 * to a ConnectedThread and closes the listening socket. The ConnectedThread reads in a loop and
 * posts read, connect and disconnect messages to ServiceCallbackHandler, which delivers them to
 * the service through IEventListener on the handler's looper. The shared mIsAlive flag and each
 * thread's mRelease flag keep shutdown errors from being logged or reported. destroy clears
 * mIsAlive, unregisters the broadcast receiver that only logs adapter events, and releases both
 * threads. Every Bluetooth step is skipped when the device has no adapter.
 */
package net.valvaria.gpsone;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.UUID;

class GpsOneBluetooth {
    private static final String LOG_PREFIX = "Bluetooth: ";
    private static final String TAG = "GPS_ONE";
    /**
     * The well-known Serial Port Profile service UUID, which the listening socket advertises so
     * SPP clients can find it.
     */
    private static final UUID   BT_SPP_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Seconds of discoverability requested through EXTRA_DISCOVERABLE_DURATION.
     */
    private static final int DISCOVERABILITY_TIMEOUT = 300;

    // constants used by ServiceCallbackHandler
    private static final int MESSAGE_READ = 0;
    /**
     * Values of Message.what sent by the threads and switched on in
     * ServiceCallbackHandler.handleMessage.
     */
    private static final int MESSAGE_CONNECTED = 1;
    private static final int MESSAGE_DISCONNECTED = 2;

    private final Context mContext;
    private final BluetoothAdapter mBluetoothAdapter;
    private final ServiceCallbackHandler mServiceCallbackHandler;

    /**
     * Assigned from the accept thread once a peer connects and cleared by disconnect; send does
     * nothing while it is null.
     */
    private ConnectedThread mConnectedThread;
    private AcceptThread mAcceptThread;
    private IntentFilter mIntentFilter;
    private boolean mIsBroadcastReceiverRegistered;
    /**
     * Set in the constructor and cleared only by destroy; once it is false, socket errors caused
     * by closing during shutdown are neither logged nor reported as disconnects.
     */
    private boolean mIsAlive;

    /**
     * Bluetooth events callback interface.
     */
    public interface IEventListener {
        /**
         * Called by {@link GpsOneBluetooth} when new message received from remote device.
         * @param msg Read message.
         */
        void onBluetoothReceive(String msg);

        /**
         * Called by {@link GpsOneBluetooth} when socket connection established.
         */
        void onBluetoothConnected();

        /**
         * Called by {@link GpsOneBluetooth} when socket connection terminated.
         */
        void onBluetoothDisconnected();
    }

    /**
     * Forwards messages from the Bluetooth threads to the {@link IEventListener}.
     */
    public static class ServiceCallbackHandler extends Handler {
        /**
         * Held weakly so the handler does not keep the listener alive; once the listener is
         * collected, incoming messages are dropped without effect.
         */
        private final WeakReference<IEventListener> mWrCallback;

        /**
         * <p>Reference passed {@code callback} is saved as {@link WeakReference}.</p>
         *
         * @param callback Callbacks interface implementer.
         */
        private ServiceCallbackHandler(final IEventListener callback) {
            mWrCallback = new WeakReference<>(callback);
        }

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            IEventListener callback = mWrCallback.get();
            if (callback != null) {
                switch (msg.what) {
                    case MESSAGE_READ:
                        byte[] readBuf = (byte[]) msg.obj;
                        try {
                            // Each read is decoded on its own, so text that arrives across several
                            // reads reaches the listener in several calls.
                            String readMessage = new String(readBuf, "UTF-8");
                            callback.onBluetoothReceive(readMessage);
                        } catch (UnsupportedEncodingException e) {
                            Log.e(TAG, LOG_PREFIX + "Handler.handleMessage() msg.obj to String "
                                    + "exception: " + e.getMessage());
                            e.printStackTrace();
                        }
                        break;
                    case MESSAGE_CONNECTED:
                        Log.i(TAG, LOG_PREFIX + "Handler.handleMessage(CONNECTED)");
                        callback.onBluetoothConnected();
                        break;
                    case MESSAGE_DISCONNECTED:
                        Log.i(TAG, LOG_PREFIX + "Handler.handleMessage(DISCONNECTED)");
                        callback.onBluetoothDisconnected();
                        break;
                }
            }
        }
    }

    public class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;

        private boolean mRelease = false;

        /**
         * Called on the accept thread, so the CONNECTED message is posted before run starts
         * reading.
         */
        private ConnectedThread(final BluetoothSocket mmSocket) {
            this.mmSocket = mmSocket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            try {
                tmpIn = mmSocket.getInputStream();
                tmpOut = mmSocket.getOutputStream();
            } catch (IOException e) {
                // mRelease is still false during construction, so here only mIsAlive decides
                // whether the error is logged.
                if (mIsAlive && !mRelease) {
                    Log.e(TAG, LOG_PREFIX + "ConnectedThread() get socket I/O stream exception: "
                            + e.getMessage());
                    e.printStackTrace();
                }
            }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;

            mServiceCallbackHandler.obtainMessage(MESSAGE_CONNECTED).sendToTarget();
        }

        @Override
        public void run() {
            // One read yields at most 1024 bytes, so longer bursts arrive as several READ
            // messages.
            byte[] buffer = new byte[1024];
            int bytes;

            while (true) {
                try {
                    // Blocks until data arrives; arg1 carries the count, and the copy is sized by
                    // it, for example 12 bytes read gives a 12-byte array and -1 gives an empty
                    // one.
                    bytes = mmInStream.read(buffer);
                    // pass a copy of the bytes read, the buffer is reused by the next read
                    mServiceCallbackHandler.obtainMessage(MESSAGE_READ, bytes, -1,
                            Arrays.copyOf(buffer, Math.max(bytes, 0))).sendToTarget();
                } catch (IOException e) {
                    // When the socket is closed during destroy or release, the blocked read
                    // throws; with mIsAlive false or mRelease true this counts as an expected
                    // stop, so no log and no DISCONNECTED event.
                    if (mIsAlive && !mRelease) {
                        Log.e(TAG, LOG_PREFIX + "ConnectedThread.run() stream read exception: "
                                + e.getMessage());
                        e.printStackTrace();
                        mServiceCallbackHandler.obtainMessage(MESSAGE_DISCONNECTED).sendToTarget();
                    }
                    // Closes streams and socket on this thread and leaves the loop, which ends the
                    // thread.
                    release();
                    break;
                }
            }
        }

        /**
         * Runs on the caller's thread, not on this one; after run has exited, isAlive is false and
         * the bytes are dropped.
         */
        private void write(final byte[] bytes) {
            if (isAlive()) {
                try {
                    mmOutStream.write(bytes);
                } catch (IOException e) {
                    if (mIsAlive && !mRelease) {
                        Log.e(TAG, LOG_PREFIX + "ConnectedThread.write() stream write exception: "
                                + e.getMessage());
                        e.printStackTrace();
                        mServiceCallbackHandler.obtainMessage(MESSAGE_DISCONNECTED).sendToTarget();
                    }
                    // A failed write closes the socket, which also makes the blocked read in run
                    // fail and end the thread.
                    release();
                }
            }
        }

        /**
         * Can be reached from run, write or disconnect; mRelease is set after the closes so errors
         * reported later are treated as part of shutdown.
         */
        private void release() {
            try {
                mmInStream.close();
                mmOutStream.close();
                mmSocket.close();
            } catch (IOException e) {
                if (mIsAlive && !mRelease) {
                    Log.e(TAG, LOG_PREFIX + "ConnectedThread.release() close socket exception: "
                            + e.getMessage());
                    e.printStackTrace();
                }
            }
            mRelease = true;
        }
    }

    public class AcceptThread extends Thread {
        private final BluetoothServerSocket mmServerSocket;
        private boolean mRelease = false;

        /**
         * If listening fails the server socket stays null and is not retried here: the thread then
         * ends at once and release has nothing to close.
         */
        private AcceptThread() {
            BluetoothServerSocket tmpBluetoothServerSocket = null;
            try {
                // Registers a service record named by TAG with the SPP UUID and opens the RFCOMM
                // listening socket.
                tmpBluetoothServerSocket = mBluetoothAdapter
                        .listenUsingRfcommWithServiceRecord(TAG, BT_SPP_UUID);
            } catch (IOException e) {
                if (mIsAlive && !mRelease) {
                    Log.e(TAG, LOG_PREFIX + "AcceptThread() listen exception: " + e.getMessage());
                    e.printStackTrace();
                }
            }
            mmServerSocket = tmpBluetoothServerSocket;
        }

        @Override
        public void run() {
            // Listening failed in the constructor, so there is nothing to accept on.
            if (mmServerSocket == null) {
                return;
            }
            BluetoothSocket bluetoothSocket;
            while (true) {
                try {
                    Log.i(TAG, LOG_PREFIX + "AcceptThread.run() accept");
                    // Blocks until a peer connects or the socket is closed by release, which makes
                    // it throw.
                    bluetoothSocket = mmServerSocket.accept();
                    // A null result keeps the loop waiting for another peer.
                    if (bluetoothSocket != null) {
                        break;
                    }
                } catch (IOException e) {
                    if (mIsAlive && !mRelease) {
                        Log.e(TAG, LOG_PREFIX + "AcceptThread.run() server socket accept "
                                + "exception: " + e.getMessage());
                        e.printStackTrace();
                    }
                    release();
                    return;
                }
            }

            // Only the first peer is served; the listening socket is closed right after the
            // handoff, so a new connection needs another waitPeerConnection call.
            mConnectedThread = new ConnectedThread(bluetoothSocket);
            mConnectedThread.start();

            try {
                mmServerSocket.close();
            } catch (IOException e) {
                if (mIsAlive && !mRelease) {
                    Log.e(TAG, LOG_PREFIX + "AcceptThread.run() close server socket exception: "
                            + e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        /**
         * Called from disconnect to unblock accept, or from run after accept fails; the null check
         * covers a listen that failed.
         */
        private void release() {
            try {
                if (mmServerSocket != null) {
                    mmServerSocket.close();
                }
            } catch (IOException e) {
                if (mIsAlive && !mRelease) {
                    Log.e(TAG, LOG_PREFIX + "AcceptThread.release() close server socket "
                            + "exception: " + e.getMessage());
                    e.printStackTrace();
                }
            }
            mRelease = true;
        }
    }

    /**
     * Releases the live connection and then the listener, and nulls both fields so send stops
     * writing. The threads are not joined; each ends when its blocking call fails on the closed
     * socket.
     */
    private void disconnect() {
        if (mBluetoothAdapter != null) {
            if (mConnectedThread != null) {
                mConnectedThread.release();
                mConnectedThread = null;
            }

            if (mAcceptThread != null) {
                mAcceptThread.release();
                mAcceptThread = null;
            }
        }
    }

    /**
     * The owning service must implement IEventListener, and the receiver is registered at once
     * when an adapter exists.
     */
    public GpsOneBluetooth(final Service service) {
        mContext = service;

        mIsAlive = true;

        try {
            // The cast fails for a service that does not implement the listener, and the rethrown
            // exception names the service.
            mServiceCallbackHandler = new ServiceCallbackHandler((IEventListener) mContext);
        } catch (ClassCastException e) {
            throw new ClassCastException(service.toString() + " must implement OnEventListener");
        }

        // Null on devices without Bluetooth; every method that touches the adapter or the receiver
        // checks for this.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter != null) {
            mIntentFilter = new IntentFilter();
            mIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            mIntentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
            mIntentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
            mIntentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            mIntentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

            mIntentFilter.addAction(BluetoothDevice.ACTION_FOUND);

            mIsBroadcastReceiverRegistered = false;

            registerBroadcastReceiver();
        }
    }

    /**
     * mIsAlive is cleared first so the socket errors caused by the following closes stay silent.
     */
    public void destroy() {
        mIsAlive = false;
        unregisterBroadcastReceiver();
        disconnect();
    }

    private void registerBroadcastReceiver() {
        // The flag keeps the receiver from being registered twice or unregistered when it is not
        // registered, which the platform rejects with IllegalArgumentException.
        if (!mIsBroadcastReceiverRegistered) {
            mContext.registerReceiver(mBroadcastReceiver, mIntentFilter);
            mIsBroadcastReceiverRegistered = true;
        }
    }

    /**
     * With no adapter the receiver was never registered, the flag stays false and nothing is done.
     */
    private void unregisterBroadcastReceiver() {
        if (mIsBroadcastReceiverRegistered) {
            mContext.unregisterReceiver(mBroadcastReceiver);
            mIsBroadcastReceiverRegistered = false;
        }
    }

    /**
     * Starts a new {@link AcceptThread} if Bluetooth is supported.
     */
    public void waitPeerConnection() {
        // The listener is started only when an adapter exists; the new thread's reference replaces
        // the one held in mAcceptThread.
        if (mBluetoothAdapter != null) {
            mAcceptThread = new AcceptThread();
            mAcceptThread.start();
        }
    }

    /**
     * Writes message to the connected peer, if there is one.
     */
    public void send(final String msg) {
        if (mConnectedThread != null) {
            // String.getBytes uses the platform default charset, which on Android is UTF-8,
            // matching the UTF-8 decoding on the receiving side.
            mConnectedThread.write(msg.getBytes());
        }
    }

    /**
     * Shows the system prompt asking the user to make the device discoverable; the result goes to
     * the activity's onActivityResult under the given request code.
     */
    public void enableDiscoverability(final AppCompatActivity activity, final int request) {
        if (mBluetoothAdapter != null) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION,
                DISCOVERABILITY_TIMEOUT);
            activity.startActivityForResult(discoverableIntent, request);
        }
    }

    public Boolean isBluetoothSupported() {
        return mBluetoothAdapter != null;
    }

    /**
     * Only logs adapter and discovery events; it does not change connection state. The mPrev
     * fields remember the last value seen for each kind of event.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        // -1 means no event of that kind has been seen yet and is printed as unknown.
        private int mPrevState = -1;
        private int mPrevScanMode = -1;
        private int mPrevConnectionState = -1;

        private String stateToString(final int state) {
            String out;
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    out = "STATE_OFF";
                    break;
                case BluetoothAdapter.STATE_ON:
                    out = "STATE_ON";
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    out = "STATE_TURNING_OFF";
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    out = "STATE_TURNING_ON";
                    break;
                default:
                    out = "unknown";
            }
            return out;
        }

        private String scanModeToString(final int scanMode) {
            String out;
            switch (scanMode) {
                case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
                    out = "SCAN_MODE_CONNECTABLE";
                    break;
                case BluetoothAdapter.SCAN_MODE_NONE:
                    out = "SCAN_MODE_NONE";
                    break;
                case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
                    out = "SCAN_MODE_CONNECTABLE_DISCOVERABLE";
                    break;
                default:
                    out = "unknown";
            }
            return out;
        }

        private String connectionStateToString(final int connectionState) {
            String out;
            switch (connectionState) {
                case BluetoothAdapter.STATE_DISCONNECTED:
                    out = "STATE_DISCONNECTED";
                    break;
                case BluetoothAdapter.STATE_CONNECTING:
                    out = "STATE_CONNECTING";
                    break;
                case BluetoothAdapter.STATE_CONNECTED:
                    out = "STATE_CONNECTED";
                    break;
                case BluetoothAdapter.STATE_DISCONNECTING:
                    out = "STATE_DISCONNECTING";
                    break;
                default:
                    out = "unknown";
            }
            return out;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            int prevState;
            int state;
            int prevConnectionState;
            int connectionState;
            int prevScanMode;
            int scanMode;
            BluetoothDevice device;
            String action = intent.getAction();
            String toast = "";

            if (action != null) {
                switch (action) {
                    case BluetoothAdapter.ACTION_STATE_CHANGED:
                        // When the intent lacks the previous-state extra, the last state this
                        // receiver recorded is used instead.
                        prevState =
                                intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, mPrevState);
                        // A missing extra yields -1, which stateToString prints as unknown and
                        // which is then stored as the previous state.
                        state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                        mPrevState = state;
                        Log.i(TAG, LOG_PREFIX + "prevState = " + stateToString(prevState));
                        toast = LOG_PREFIX + "state = " + stateToString(state);
                        break;
                    case BluetoothAdapter.ACTION_SCAN_MODE_CHANGED:
                        prevScanMode = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_SCAN_MODE,
                                mPrevScanMode);
                        scanMode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, -1);
                        mPrevScanMode = scanMode;
                        Log.i(TAG, LOG_PREFIX + "prevScanMode = " + scanModeToString(prevScanMode));
                        toast = LOG_PREFIX + "scanMode = " + scanModeToString(scanMode);
                        break;
                    case BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED:
                        prevConnectionState =
                                intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE,
                                        mPrevConnectionState);
                        connectionState =
                                intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);
                        mPrevConnectionState = connectionState;
                        Log.i(TAG, LOG_PREFIX + "prevConnectionState = "
                                + connectionStateToString(prevConnectionState));
                        toast = LOG_PREFIX + "connectionState = "
                                + connectionStateToString(connectionState);
                        break;
                    case BluetoothDevice.ACTION_FOUND:
                        // The found device's name and address are only logged.
                        device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        toast = LOG_PREFIX + "found device: " + device.getName() + " "
                                + device.getAddress();
                        break;
                    case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                        toast = LOG_PREFIX + "ACTION_DISCOVERY_STARTED";
                        break;
                    case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                        toast = LOG_PREFIX + "ACTION_DISCOVERY_FINISHED";
                        break;
                    // Actions outside the six in the filter end here without logging.
                    default:
                        return;
                }
                // Despite its name, the text in toast is only written to the log.
                Log.i(TAG, toast);
            }
        }
    };
}
