package com.valretro.M2E.step;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Detects steps on the accelerometer: a step is the acceleration's magnitude rising above
 * STEP_THRESHOLD after it fell back under RESET_THRESHOLD. Steps wait until a GPS fix confirms
 * the move (recheck), so steps without such a fix don't count.
 */
public class StepDetector implements SensorEventListener {
    private static final double STEP_THRESHOLD = 11.5;
    private static final double RESET_THRESHOLD = 10.5;

    /** Wall-clock ms of the last detected step. */
    public static long lasttimestep;
    static StepDetector instance;

    private boolean armed = true;
    private long unconfirmedSteps = 0;

    /** The detector of the running StepService, or null. */
    public static StepDetector getInstance() {
        return instance;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] v = event.values;
        double magnitude = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        if (armed && magnitude > STEP_THRESHOLD) {
            armed = false;
            unconfirmedSteps++;
            lasttimestep = System.currentTimeMillis();
        } else if (magnitude < RESET_THRESHOLD) {
            armed = true;
        }
    }

    /** Credits the steps detected since the last recheck. */
    public void recheck() {
        StepThread.numStpes += unconfirmedSteps;
        unconfirmedSteps = 0;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
