/*
 * Shared setup for the Robolectric tests. Each test starts the app through AppStart.launch. The
 * @After step destroys every run screen the test opened, any service the helpers created, and the
 * game server. Robolectric only records service starts and stops, so runServices does the phone's
 * part of creating and destroying them. openRun and startRun follow the web shell's runnative link
 * to reach the run screen, and steps, walk and fix feed the sensor and location shadows.
 */
package com.valretro.M2E;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.SensorEventBuilder;

/** Starts the app as AppStart does, and drives the phone's parts through Robolectric's shadows. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    ActivityController<? extends Activity> main;
    /**
     * Every run screen opened through openRun, kept so stopApp can destroy those still alive.
     */
    private final List<ActivityController<RunNativeActivity>> runs = new ArrayList<>();
    /**
     * Static so the static runServices can reach it; stopApp resets it to null, so a service
     * created in one test is not seen by the next.
     */
    private static ServiceController<?> runningService;

    @Before
    public void startApp() throws Exception {
        main = AppStart.launch();
    }

    @After
    public void stopApp() throws Exception {
        for (ActivityController<RunNativeActivity> run : runs) {
            // Screens a test already finished or destroyed itself are skipped.
            if (!run.get().isDestroyed()) run.destroy();
        }
        if (runningService != null) runningService.destroy();
        runningService = null;
        AppStart.server.stop();
    }

    /** Does the phone's part for the app's service: creates it when started, destroys it when stopped. */
    static void runServices() throws Exception {
        ShadowApplication phone = shadowOf(RuntimeEnvironment.getApplication());
        // A queued stop is handled before a start, so a stop and a start queued together end with
        // a newly created service. Only one service is modelled: a stop with none running, or a
        // start while one runs, is taken off the queue and ignored.
        if (phone.getNextStoppedService() != null && runningService != null) {
            runningService.destroy();
            runningService = null;
        }
        Intent started = phone.getNextStartedService();
        if (started != null && runningService == null) {
            // The class comes from the intent's component, and create() runs the service's
            // onCreate.
            runningService = Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), started).create();
        }
    }

    /** Follows a runnative link in the web shell and waits for the run screen's account info. */
    ActivityController<RunNativeActivity> openRun(int shoe, String token) throws Exception {
        WebView web = main.get().findViewById(R.id.webview);
        // Calls the web client as the WebView would for this link; the run screen's intent is then
        // taken from the main activity's queue of started activities.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://app.stepgame.example/runnative?shoesid=" + shoe + "&token=" + token);
        ActivityController<RunNativeActivity> run = Robolectric.buildActivity(RunNativeActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        runs.add(run);
        // The account info arrives asynchronously, so the helper polls until the energy field has
        // text.
        waitFor(() -> text(run.get(), R.id.tvenergy).length() > 0);
        return run;
    }

    /** Opens a run with the location permission granted and starts the session. */
    ActivityController<RunNativeActivity> startRun(int shoe, String token) throws Exception {
        // With the permission already granted, a click on start goes on to the session instead of
        // the permission dialog, as the wait for the stop button expects.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<RunNativeActivity> run = openRun(shoe, token);
        run.get().findViewById(R.id.btnstart).performClick();
        waitFor(() -> run.get().findViewById(R.id.btnstop).getVisibility() == View.VISIBLE);
        // The start queues a service start, which runServices turns into a created service
        // listening for sensor events and fixes.
        runServices();
        return run;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 300 times, 20 ms apart (about 6 s plus looper work), running pending
        // main-looper tasks before each check so work posted from other threads reaches the
        // screen.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Shakes the accelerometer as n steps do. */
    static void steps(int n) {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Alternates magnitudes 13 and 9 across StepDetector's thresholds (above 11.5, then below
        // 10.5), so each pair of events arms and fires once: 2n events give n steps, e.g. 7 steps
        // from 14 events.
        for (int i = 0; i < 2 * n; i++) {
            float z = i % 2 == 0 ? 13f : 9f;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0f, 0f, z}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        }
    }

    /** Fixes a second and 0.001 degrees of latitude (110.7 m) apart, at in-band walking speeds. */
    static void walk(int fixes) {
        // Latitude rises 0.001 per fix and speed from 1.0 m/s by 0.1, e.g. 4 fixes at 1.0, 1.1,
        // 1.2 and 1.3 m/s, which times 3.6 are 3.6 to 4.68 km/h.
        for (int i = 0; i < fixes; i++) fix(21.0 + i * 0.001, 1.0f + i * 0.1f);
    }

    /** A GPS fix at the given latitude and speed, a second after the last. */
    static void fix(double latitude, float metresPerSecond) {
        // Advancing the paused main looper's clock first puts consecutive fixes a second apart in
        // SystemClock time, which the fix's elapsed-realtime stamp carries.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(105.8);
        location.setSpeed(metresPerSecond);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivers the fix to the listeners registered on the LocationManager, such as a created
        // StepService; the idle after it runs whatever that delivery posted to the main looper.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
