package com.valretro.M2E;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.webkit.WebView;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

/**
 * The start: the host's part of launching the app as its user does, with Robolectric standing for
 * the phone. It starts the game server stand-in on 127.0.0.1, points Constant.URL at it, launches
 * the manifest's launcher activity and prints what the first screen shows. The tests start the
 * app the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    static GameServer server;

    static ActivityController<? extends Activity> launch() throws Exception {
        server = new GameServer(System.getProperty("game.data", "stubs/game-data.properties"));
        Constant.URL = server.url();
        Application phone = RuntimeEnvironment.getApplication();
        shadowOf((SensorManager) phone.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Intent launcher = phone.getPackageManager().getLaunchIntentForPackage(phone.getPackageName());
        Class<? extends Activity> activity = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, launcher).setup();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = activity.findViewById(R.id.webview);
        System.out.println("Game server stand-in: " + Constant.URL);
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        System.out.println("WebView loading: " + shadowOf(webView).getLastLoadedUrl());
    }
}
