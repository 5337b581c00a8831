package com.evlalor.o_pitdev.helpers;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Turns accelerometer readings into shake events, throttled so that shakes closer together than
 * the slop time count once and the count restarts after a quiet gap.
 */
public class ShakeDetector implements SensorEventListener
{
    /*
     * The gForce that is necessary to register as shake.
     * Must be greater than 1G (one earth gravity unit).
     */
    private static final float SHAKE_THRESHOLD_GRAVITY = 3.7F;
    /**
     * A shake within 2000 ms of the last counted one is dropped and does not move the timestamp.
     */
    private static final int SHAKE_SLOP_TIME_MS = 2000;
    /**
     * Because this is larger than the slop time, only shakes arriving 2000 to 3000 ms after the
     * previous one keep adding to the count.
     */
    private static final int SHAKE_COUNT_RESET_TIME_MS = 3000;


    private OnShakeListener mListener;
    private long mShakeTimestamp;
    private int mShakeCount;

    public void setOnShakeListener(OnShakeListener listener)
    {
        this.mListener = listener;
    }

    public interface OnShakeListener
    {
        void onShake(int count);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // ignore
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        if (mListener != null) //checks if there's a listener registered
        {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            // Dividing by standard gravity gives readings in g, so a device at rest reads about 1.
            float gX = x / SensorManager.GRAVITY_EARTH;
            float gY = y / SensorManager.GRAVITY_EARTH;
            float gZ = z / SensorManager.GRAVITY_EARTH;

            // gForce will be close to 1 when there is no movement.
            float gForce = (float) Math.sqrt(gX * gX + gY * gY + gZ * gZ);

            // Detects a shake based on the gForce value
            if (gForce > SHAKE_THRESHOLD_GRAVITY) //have a shake
            {
                long now = System.currentTimeMillis(); //get time for the shake

                // With a zero timestamp the first shake always passes, since the current time is
                // far past 2000 ms.
                if (mShakeTimestamp + SHAKE_SLOP_TIME_MS > now) {
                    return; //not much time has passed since the last shake...
                }   //prevents too many shakes from activating the trigger

                // Example: a shake at t=0 counts 1, one at t=2500 counts 2, and one at t=6000
                // restarts at 1.
                if (mShakeTimestamp + SHAKE_COUNT_RESET_TIME_MS < now) {
                    mShakeCount = 0; //This is just a restart
                }

                mShakeTimestamp = now; //set the shake time to now
                mShakeCount++; //tally this shake

                // Called on the sensor callback thread for every counted shake, with a count
                // starting at 1.
                mListener.onShake(mShakeCount); //notify the listener of this
            }
        }
    }
}
