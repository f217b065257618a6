/*
 * Runs the step and location work for an active session. onCreate registers the detector on the
 * accelerometer and publishes it through StepDetector.instance. It then starts the StepThread that
 * posts the step count each second, and asks for GPS fixes every 1000 ms with no minimum distance.
 * Each fix is stored in MyApplication.location before the "updatelocation" broadcast, which is
 * limited to this package, goes out. onDestroy takes these steps apart in turn.
 */
package com.valretro.M2E.step;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;

import com.valretro.M2E.MyApplication;

/**
 * Runs while a session is active: detects steps on the accelerometer, posts the step count, and
 * hands each GPS fix on through MyApplication.location and the "updatelocation" broadcast.
 */
public class StepService extends Service implements LocationListener {
    private final StepDetector detector = new StepDetector();
    private final StepThread stepThread = new StepThread();
    private SensorManager sensorManager;
    private LocationManager locationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensorManager.registerListener(detector, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
        // Publishing the detector lets getInstance callers reach recheck; onDestroy sets it back
        // to null, so getInstance returns null once the service is gone.
        StepDetector.instance = detector;
        stepThread.start();
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0.0f, this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Stored before the broadcast, so a receiver of "updatelocation" can already read the new
        // fix from MyApplication.location.
        MyApplication.location = location;
        sendBroadcast(new Intent("updatelocation").setPackage(getPackageName()));
    }

    @Override
    public void onDestroy() {
        locationManager.removeUpdates(this);
        // Ends StepThread's loop, either at its isInterrupted check or by throwing out of its
        // one-second sleep.
        stepThread.interrupt();
        StepDetector.instance = null;
        sensorManager.unregisterListener(detector);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
