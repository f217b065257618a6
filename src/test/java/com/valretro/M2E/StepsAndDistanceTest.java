/*
 * Checks that steps count only once GPS fixes confirm them, and which fixes add distance. A fix at
 * an in-band speed with a recent step adds a leg. Speeds outside the band and a last step older
 * than about 10 s add nothing. A long gap in fixes shows the GPS warning until the next fix.
 */
package com.valretro.M2E;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.valretro.M2E.step.StepDetector;

import java.time.Duration;

import org.junit.Test;

public class StepsAndDistanceTest extends AppTestBase {

    @Test
    public void stepsCountOnceAFixInTheBandConfirmsThem() throws Exception {
        RunNativeActivity run = startRun(1, "walker").get();
        // Seven steps with no fix still show 0 after StepThread has had more than a second to
        // post; two close in-band fixes then credit all seven.
        steps(7);
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", text(run, R.id.tvstep));

        fix(21.0, 1.0f);
        fix(21.0001, 1.2f);
        waitFor(() -> text(run, R.id.tvstep).equals("7"));
    }

    @Test
    public void fixesInTheBandWithARecentStepAddDistance() throws Exception {
        RunNativeActivity run = startRun(1, "walker").get();
        steps(1);
        walk(4);
        // 0.002 degrees of latitude, about 221 m
        assertEquals("0.22", text(run, R.id.tvdistance));
        // 4.68 km/h is the last walk fix's 1.3 m/s times 3.6.
        assertEquals("4.68 Km/h", text(run, R.id.tvSpeed));

        // 15 m/s is 54 km/h, above the walking band, so the jump to 21.1 adds nothing; the next
        // in-band fix adds a 0.001-degree leg, giving 0.33.
        fix(21.1, 15f);
        fix(21.101, 1.0f);
        assertEquals("0.33", text(run, R.id.tvdistance));
        // 0.2 m/s is 0.72 km/h, below the band's 1 km/h, so speed reads 0 and the distance stays
        // put.
        fix(21.102, 0.2f);
        assertEquals("0 Km/h", text(run, R.id.tvSpeed));
        assertEquals("0.33", text(run, R.id.tvdistance));

        // Moving the last fix time back 10 s brings up the warning; the next in-band fix hides it
        // and adds a leg.
        RunNativeActivity.lasttimeupdatelocation -= 10000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, run.findViewById(R.id.tvwaning).getVisibility());
        fix(21.103, 1.1f);
        assertEquals(View.INVISIBLE, run.findViewById(R.id.tvwaning).getVisibility());
        assertEquals("0.44", text(run, R.id.tvdistance));

        // the last step 11 s ago
        StepDetector.lasttimestep -= 11000;
        fix(21.104, 1.0f);
        assertEquals("0.44", text(run, R.id.tvdistance));
    }
}
