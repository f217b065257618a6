package com.valretro.M2E.step;

import org.greenrobot.eventbus.EventBus;

/**
 * Posts the confirmed step count as a Long on EventBus's default bus each second until
 * interrupted.
 */
public class StepThread extends Thread {
    public static volatile long numStpes = 0;

    @Override
    public void run() {
        try {
            while (!isInterrupted()) {
                EventBus.getDefault().post(numStpes);
                sleep(1000);
            }
        } catch (InterruptedException e) {
            // stopped with the service
        }
    }
}
