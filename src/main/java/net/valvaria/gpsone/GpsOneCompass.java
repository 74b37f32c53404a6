package net.valvaria.gpsone;

import android.app.Service;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

class GpsOneCompass {

    private final IEventListener mServiceCallback;

    private final SensorManager mSensorManager;

    private final float[] mRotationMatrix = new float[9];
    private final float[] mOrientation = new float[3];
    private float[] mGravity;
    private float[] mGeomagnetic;

    /**
     * The service must implement IEventListener. The rotation vector sensor is used when the
     * device has one, otherwise the accelerometer and the magnetic field sensor together.
     */
    public GpsOneCompass(final Service service) {

        try {
            mServiceCallback = (IEventListener) service;
        } catch (ClassCastException cce) {
            throw new ClassCastException(service + " must implement OnEventListener");
        }

        mSensorManager = (SensorManager) service.getSystemService(Service.SENSOR_SERVICE);
        if (mSensorManager == null) {
            return;
        }

        final Sensor rotationVector = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (rotationVector != null) {
            mSensorManager.registerListener(mListener, rotationVector, SensorManager.SENSOR_DELAY_UI);
        } else {
            final Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            final Sensor magneticField = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            if (accelerometer != null && magneticField != null) {
                mSensorManager.registerListener(mListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
                mSensorManager.registerListener(mListener, magneticField, SensorManager.SENSOR_DELAY_UI);
            }
        }
    }

    private final SensorEventListener mListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(final SensorEvent event) {
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ROTATION_VECTOR:
                    SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);
                    break;
                case Sensor.TYPE_ACCELEROMETER:
                    mGravity = event.values.clone();
                    if (!updateRotationMatrix()) {
                        return;
                    }
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    mGeomagnetic = event.values.clone();
                    if (!updateRotationMatrix()) {
                        return;
                    }
                    break;
                default:
                    return;
            }
            // The azimuth is in radians from -PI to PI, positive towards east. It is reported in
            // degrees from north, 0 to 360: a device pointing east gives 90.
            SensorManager.getOrientation(mRotationMatrix, mOrientation);
            float bearing = (float) Math.toDegrees(mOrientation[0]);
            if (bearing < 0) {
                bearing += 360;
            }
            mServiceCallback.onCompassChanged(bearing);
        }

        @Override
        public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
        }

    };

    /**
     * Needs one reading of each of the accelerometer and the magnetic field sensor. False while
     * one is missing or while the device is in free fall.
     */
    private boolean updateRotationMatrix() {
        return mGravity != null && mGeomagnetic != null
                && SensorManager.getRotationMatrix(mRotationMatrix, null, mGravity, mGeomagnetic);
    }

    public void destroy() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mListener);
        }
    }

    public interface IEventListener {

        void onCompassChanged(final float bearing);

    }

}
