/*
 * Detects shakes from the accelerometer. The constructor registers this listener on the default
 * accelerometer at UI rate, so events arrive from construction until close(). Each event's
 * acceleration is turned into a magnitude in g and compared with the threshold. Strong readings
 * cancel the pending stop runnable and post it again gapMillis later, so onShakeStopped fires
 * once, after a quiet gap. mShaking is shared by the sensor callback and that runnable and marks
 * whether a shake is under way.
 */
package com.renlevik.plugin.shakeshake.base;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Listens to the accelerometer. A reading whose strength in g is past the threshold starts a shake
 * (onShakeStarted once, then onShakeContinuing for each further one); when gapMillis pass with no
 * such reading, onShakeStopped. Callbacks come on the main thread.
 */
public class Shaker implements SensorEventListener {

    public interface Callback {
        void onShakeStarted();

        void onShakeContinuing();

        void onShakeStopped();
    }

    private final SensorManager mSensorManager;
    private final double mThreshold;
    private final long mGapMillis;
    private final Callback mCallback;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mShaking = false;

    private final Runnable mStopped = new Runnable() {
        @Override
        public void run() {
            mShaking = false;
            mCallback.onShakeStopped();
        }
    };

    /**
     * gapMillis is how long readings must stay at or below the threshold before a shake counts as
     * over.
     */
    public Shaker(Context context, double threshold, long gapMillis, Callback callback) {
        mThreshold = threshold;
        mGapMillis = gapMillis;
        mCallback = callback;
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);
    }

    public void close() {
        mSensorManager.unregisterListener(this);
        // Dropping the pending runnable means a shake still under way at close() never gets
        // onShakeStopped.
        mHandler.removeCallbacks(mStopped);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Dividing by GRAVITY_EARTH gives g units. A phone lying still reads about (0, 0, 9.81),
        // which is 1.0 g, so only a threshold above 1 ignores gravity at rest.
        final double x = event.values[0] / SensorManager.GRAVITY_EARTH;
        final double y = event.values[1] / SensorManager.GRAVITY_EARTH;
        final double z = event.values[2] / SensorManager.GRAVITY_EARTH;
        // A reading exactly equal to the threshold does not count.
        if (Math.sqrt(x * x + y * y + z * z) <= mThreshold) {
            return;
        }
        // Removing before posting again keeps at most one stop runnable pending, and each strong
        // reading pushes the stop gapMillis further away.
        mHandler.removeCallbacks(mStopped);
        if (mShaking) {
            mCallback.onShakeContinuing();
        } else {
            mShaking = true;
            mCallback.onShakeStarted();
        }
        mHandler.postDelayed(mStopped, mGapMillis);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
