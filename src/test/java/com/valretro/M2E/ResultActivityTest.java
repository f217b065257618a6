/*
 * Checks ResultActivity after a session stopped with no steps or distance. It should show zero box
 * pieces against the walking cap of 3, a distance of 0.00 and the not-complete notice, and it
 * should ignore back. While the main screen exists, collect only finishes the screen. Once that
 * screen is destroyed, collect first starts MainActivity.
 */
package com.valretro.M2E;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ResultActivityTest extends AppTestBase {

    @Test
    public void noBoxIsNotCompleteBackIsIgnoredAndCollectReturnsToMain() throws Exception {
        // Stopping right after the start sends the result through the main activity; its queued
        // intent is reused for both result screens below.
        startRun(1, "walker").get().findViewById(R.id.btnstop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent stopped = shadowOf(main.get()).getNextStartedActivity();

        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, stopped).setup().get();
        assertEquals("0", text(result, R.id.tvboxpieces));
        assertEquals("3", text(result, R.id.tvMaxPieceBox));
        assertEquals("0.00", text(result, R.id.tbDistance));
        assertEquals(View.VISIBLE, result.findViewById(R.id.tvnotcommlete).getVisibility());
        result.onBackPressed();
        assertFalse(result.isFinishing());
        result.findViewById(R.id.btncllect).performClick();
        assertTrue(result.isFinishing());
        assertNull(shadowOf(result).getNextStartedActivity());

        // With the main screen destroyed, the same result intent is expected to lead back to
        // MainActivity on collect.
        main.destroy();
        ResultActivity alone = Robolectric.buildActivity(ResultActivity.class, stopped).setup().get();
        alone.findViewById(R.id.btncllect).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(alone).getNextStartedActivity().getComponent().getClassName());
        assertTrue(alone.isFinishing());
    }
}
