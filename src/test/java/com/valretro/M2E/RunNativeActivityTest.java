/*
 * Drives RunNativeActivity against the game server from AppStart. It covers the shoe type's speed
 * band, highlight and box cap, the account energy and warnings, and the permission dialog before a
 * start. It also covers pause and resume, stop, the countdown's end in the foreground and
 * background, and back handling. A ProxySelector installed around each test records which threads
 * open server connections, showing that the calls at start and at the countdown's end run off the
 * main looper's thread. Tests move the session clock by shifting timeCheckStartRun back instead of
 * waiting.
 */
package com.valretro.M2E;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.valretro.M2E.step.StepService;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class RunNativeActivityTest extends AppTestBase {
    /**
     * The JVM-wide default, restored after each test so the recording selector does not carry into
     * later tests.
     */
    private final ProxySelector proxies = ProxySelector.getDefault();
    /** Threads that called the server since the last clear: OkHttp asks the default ProxySelector on the calling thread. */
    private final Set<Thread> callers = ConcurrentHashMap.newKeySet();

    @Before
    public void watchCallers() {
        // Answers NO_PROXY for every URI, so connections still go direct, and records the asking
        // thread.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                callers.add(Thread.currentThread());
                return List.of(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @After
    public void stopWatching() {
        ProxySelector.setDefault(proxies);
    }

    /**
     * Passes only if at least one server call happened since callers was last cleared and none of
     * them ran on the main looper's thread.
     */
    private void assertServerCalledOffTheScreenThread() {
        assertFalse(callers.isEmpty());
        assertFalse(callers.contains(Looper.getMainLooper().getThread()));
    }

    @Test
    public void shoeTypeSetsBandHighlightAndCap() throws Exception {
        int highlight = Color.parseColor("#37c8c3");
        RunNativeActivity walking = openRun(1, "walker").get();
        assertEquals("(Speed required: 1-8km/h)", text(walking, R.id.speedRequired));
        assertEquals(highlight, ((TextView) walking.findViewById(R.id.Walking)).getCurrentTextColor());
        assertEquals(View.VISIBLE, walking.findViewById(R.id.vStep).getVisibility());
        assertEquals(3, walking.maxpiecebox);

        // Each row is a shoe id, its expected band text and the label to highlight; running and
        // cycling shoes hide the step counter and allow 6 box pieces instead of walking's 3.
        Object[][] others = {{2, "6-20", R.id.Running}, {3, "15-30", R.id.Cycling}};
        for (Object[] shoe : others) {
            RunNativeActivity run = openRun((int) shoe[0], "walker").get();
            assertEquals("(Speed required: " + shoe[1] + "km/h)", text(run, R.id.speedRequired));
            assertEquals(highlight, ((TextView) run.findViewById((int) shoe[2])).getCurrentTextColor());
            assertEquals(View.GONE, run.findViewById(R.id.vStep).getVisibility());
            assertEquals(6, run.maxpiecebox);
        }

        // Shoe type 4 gets the whole 1-30 km/h band and leaves all three type labels empty.
        RunNativeActivity any = openRun(4, "walker").get();
        assertEquals("(Speed required: 1-30km/h)", text(any, R.id.speedRequired));
        assertEquals("", text(any, R.id.Walking) + text(any, R.id.Running) + text(any, R.id.Cycling));
        assertEquals(6, any.maxpiecebox);
    }

    @Test
    public void accountShowsEnergyAndWarnings() throws Exception {
        RunNativeActivity fine = openRun(1, "walker").get();
        assertEquals("30", text(fine, R.id.tvenergy));
        assertEquals(View.GONE, fine.findViewById(R.id.tvwaning2).getVisibility());

        // Shoe 5 is expected to show the repair warning, while shoe 1 with the same token shows
        // none.
        RunNativeActivity worn = openRun(5, "walker").get();
        assertEquals(View.VISIBLE, worn.findViewById(R.id.tvwaning2).getVisibility());
        assertEquals("Repair shoes to get reward", text(worn, R.id.tvwaning2));

        RunNativeActivity tired = openRun(1, "tired").get();
        assertEquals("4", text(tired, R.id.tvenergy));
        assertEquals(View.VISIBLE, tired.findViewById(R.id.tvwaning2).getVisibility());

        // An unknown token still shows 30 energy, the same as the walker account.
        RunNativeActivity failed = openRun(1, "unknown-token").get();
        assertEquals("30", text(failed, R.id.tvenergy));
    }

    @Test
    public void startAsksForLocationPermissionFirst() throws Exception {
        RunNativeActivity run = openRun(1, "walker").get();
        View start = run.findViewById(R.id.btnstart);
        // Without the permission, start first shows a dialog; the negative button requests nothing
        // and leaves start visible.
        start.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Request permission", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(run).getLastRequestedPermission());
        assertEquals(View.VISIBLE, start.getVisibility());

        start.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(run).getLastRequestedPermission();
        // The activity asks with request code 1000, the code the grant below is answered with.
        assertEquals(1000, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // No service starts while the permission request is pending.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Cleared just before the grant, so only server calls made by the start are checked.
        callers.clear();
        run.onRequestPermissionsResult(1000, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(View.GONE, start.getVisibility());
        waitFor(() -> run.findViewById(R.id.btnstop).getVisibility() == View.VISIBLE);
        assertServerCalledOffTheScreenThread();
        // After the start the energy reads 25, 5 below the 30 shown on opening.
        assertEquals("25", text(run, R.id.tvenergy));
        assertEquals(View.VISIBLE, run.findViewById(R.id.btnpause).getVisibility());
        assertEquals(View.VISIBLE, run.findViewById(R.id.btnstop).getVisibility());
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(StepService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void pauseStopsTheServiceAndResumeStartsIt() throws Exception {
        RunNativeActivity run = startRun(1, "walker").get();
        TextView pause = run.findViewById(R.id.btnpause);
        steps(1);
        walk(3);
        // After a step and three fixes, pausing is expected to show 0 km/h and queue a stop of
        // StepService.
        pause.performClick();
        assertEquals("RESUME", pause.getText().toString());
        assertEquals("0 Km/h", text(run, R.id.tvSpeed));
        assertEquals(StepService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        // runServices destroys the service, so the fix at 21.05 during the pause reaches no
        // listener.
        runServices();
        fix(21.05, 1.3f);

        pause.performClick();
        assertEquals("PAUSE", pause.getText().toString());
        // peek leaves the start in the queue for runServices to consume.
        assertEquals(StepService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getComponent().getClassName());
        runServices();
        steps(1);
        // Two legs of about 110.7 m make about 221 m, shown as 0.22 km.
        fix(21.051, 1.0f);
        // the legs before and after the pause, not the walk during it
        assertEquals("0.22", text(run, R.id.tvdistance));
    }

    @Test
    public void stopOpensTheResultThroughMainOrDirectly() throws Exception {
        RunNativeActivity run = startRun(1, "walker").get();
        steps(1);
        walk(3);
        // After one step and three fixes, the stop is expected to pass 110.7 m, one 0.001-degree
        // leg, and the walking cap of 3 through the main screen.
        run.findViewById(R.id.btnstop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(run.isFinishing());
        assertEquals(StepService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        Intent result = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(110.7, result.getDoubleExtra("distance", 0), 0.1);
        assertEquals(3, result.getIntExtra("maxpiecebox", 0));

        // The permission granted by the first startRun still holds, so this start needs no dialog;
        // with main destroyed, the result is expected to start from the run screen itself with the
        // running cap of 6.
        ActivityController<RunNativeActivity> running = openRun(2, "walker");
        main.destroy();
        running.get().findViewById(R.id.btnstart).performClick();
        waitFor(() -> running.get().findViewById(R.id.btnstop).getVisibility() == View.VISIBLE);
        running.get().findViewById(R.id.btnstop).performClick();
        result = shadowOf(running.get()).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(6, result.getIntExtra("maxpiecebox", 0));
        assertTrue(running.get().isFinishing());
    }

    @Test
    public void countdownEndVibratesReportsTheRunAndShowsTheRewards() throws Exception {
        RunNativeActivity run = startRun(1, "walker").get();
        steps(60);
        walk(5);
        // StepThread posts once a second, so the helper waits until all 60 steps reach the screen.
        waitFor(() -> text(run, R.id.tvstep).equals("60"));
        // Moving the start back 125 s, then a second of looper time, is expected to leave the
        // countdown at 2 minutes and some seconds.
        run.timeCheckStartRun -= 125000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(text(run, R.id.time).matches("2:\\d+"));

        callers.clear();
        // A further 300 s back, 425 s in all, ends the countdown and reports the run.
        run.timeCheckStartRun -= 300000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> shadowOf(main.get()).peekNextStartedActivity() != null);
        assertServerCalledOffTheScreenThread();
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Vibrator.class);
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
        JSONObject end = AppStart.server.lastEndActivity;
        assertEquals(1, end.getInt("shoesId"));
        assertEquals(1, end.getInt("activityid"));
        assertEquals(60, end.getInt("step"));
        // 332.2 m is three 0.001-degree legs of 110.7 m each; the reported time is at least the
        // 300 s shifted here.
        assertEquals(332.2, end.getDouble("distance"), 0.1);
        assertTrue(end.getInt("time") >= 300);

        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
        // The result shows 3 pieces and 1 lucky, with 332.2 m rounded to 0.33 km, and it hides the
        // not-complete notice.
        assertEquals("3", text(result, R.id.tvboxpieces));
        assertEquals("1", text(result, R.id.tvlucky));
        assertEquals("3", text(result, R.id.tvMaxPieceBox));
        assertEquals("0.33", text(result, R.id.tbDistance));
        assertEquals(View.GONE, result.findViewById(R.id.tvnotcommlete).getVisibility());
    }

    @Test
    public void countdownEndInTheBackgroundWaitsForResume() throws Exception {
        ActivityController<RunNativeActivity> run = startRun(2, "walker");
        // With the run screen paused when the countdown ends, no activity may start;
        // needStartResultActivity is expected to be set instead.
        run.pause();
        run.get().timeCheckStartRun -= 300000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> run.get().needStartResultActivity);
        assertNull(shadowOf(run.get()).getNextStartedActivity());
        assertNull(shadowOf(main.get()).getNextStartedActivity());

        // Resuming then starts ResultActivity from the run screen, with the running cap of 6 and
        // the box pieces.
        run.resume();
        Intent result = shadowOf(run.get()).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(6, result.getIntExtra("maxpiecebox", 0));
        assertTrue(result.hasExtra("boxpieces"));
    }

    @Test
    public void backLeavesOnlyBeforeTheStart() throws Exception {
        RunNativeActivity before = openRun(1, "walker").get();
        before.findViewById(R.id.btnback).performClick();
        assertTrue(before.isFinishing());

        RunNativeActivity running = startRun(1, "walker").get();
        // Once the session has started, back only shows a "Running" toast and keeps the screen
        // open.
        running.onBackPressed();
        assertEquals("Running", ShadowToast.getTextOfLatestToast());
        assertFalse(running.isFinishing());
    }
}
