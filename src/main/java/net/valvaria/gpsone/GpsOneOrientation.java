/*
 * Reports the display rotation in degrees (0, 90, 180 or 270) to its owning Service, which must
 * implement IEventListener. The constructor sends the current rotation at once. If the device can
 * detect orientation, it then enables a sensor listener that re-reads the display rotation on
 * every event. destroy() disables that listener.
 */
package net.valvaria.gpsone;

import android.app.Service;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

class GpsOneOrientation {

    private final IEventListener mServiceCallback;

    private final WindowManager mWindowManager;

    private final OrientationEventListener mListener;

    public GpsOneOrientation(final Service service) {

        // Rethrown with a message naming the service, so a Service without the interface fails at
        // construction.
        try {
            mServiceCallback = (IEventListener) service;
        } catch (ClassCastException cce) {
            throw new ClassCastException(service + " must implement OnEventListener");
        }

        mWindowManager = (WindowManager) service.getSystemService(Service.WINDOW_SERVICE);
        mServiceCallback.onOrientationChanged(getOrientation(mWindowManager));

        // The sensor angle passed in is ignored; each event queries the display rotation again, so
        // the same value may be reported many times.
        mListener = new OrientationEventListener(service) {

            @Override
            public void onOrientationChanged(final int orientation) {
                mServiceCallback.onOrientationChanged(getOrientation(mWindowManager));
            }

        };

        if (mListener.canDetectOrientation()) {
            mListener.enable();
        }

    }

    public void destroy() {
        mListener.disable();
    }

    /**
     * Maps Surface rotation constants to degrees; a null WindowManager or ROTATION_0 gives 0.
     */
    private int getOrientation(final WindowManager windowManager) {
        if (windowManager == null) {
            return 0;
        }
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_270:
                return 270;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_90:
                return 90;
            default:
                return 0;
        }
    }

    public interface IEventListener {

        void onOrientationChanged(final int orientation);

    }

}
