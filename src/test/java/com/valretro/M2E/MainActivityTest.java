/*
 * Checks the web shell in the launcher activity. It covers the starting URL and WebView settings,
 * pull-to-refresh reloading, and back navigation through the WebView history. It also covers how
 * shouldOverrideUrlLoading routes links. runnative links open RunNativeActivity with the shoe id
 * and token as extras, links to another host or the wc: scheme go to a "Browse with" chooser, and
 * links on the app's own host stay in the WebView.
 */
package com.valretro.M2E;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {

    @Test
    public void webShellLoadsReloadsOnPullAndGoesBack() throws Exception {
        WebView web = main.get().findViewById(R.id.webview);
        assertEquals("https://app.stepgame.example?mobile=1", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertTrue(CookieManager.getInstance().acceptCookie());

        SwipeRefreshLayout swipe = main.get().findViewById(R.id.swipe_layout);
        long t = SystemClock.uptimeMillis();
        // Each row is an action and a y coordinate at x 100: a down at y 10, then moves to 60 and
        // 600, drag 590 px before the up, so the release leaves the spinner refreshing.
        for (float[] move : new float[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 60}, {MotionEvent.ACTION_MOVE, 600}, {MotionEvent.ACTION_UP, 600}}) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, (int) move[0], 100, move[1], 0));
        }
        // The pull sets the spinner refreshing; the widget calls the listener when its spinner
        // animation ends, which Robolectric doesn't draw, so the test calls it as the widget does.
        assertTrue(swipe.isRefreshing());
        // The widget keeps its listener in a private field, so reflection reads the one the
        // activity registered.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // A second of looper time lets the activity's refresh handling run; the test expects the
        // spinner stopped and exactly one reload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(swipe.isRefreshing());
        assertEquals(1, shadowOf(web).getReloadInvocations());

        // Two history entries let the first back press go back in the WebView instead of leaving;
        // the second press is expected to finish the activity.
        shadowOf(web).pushEntryToHistory("https://app.stepgame.example?mobile=1");
        shadowOf(web).pushEntryToHistory("https://app.stepgame.example/market");
        main.get().onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(main.get().isFinishing());
        main.get().onBackPressed();
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void linksRouteToRunScreenChooserOrStay() {
        WebView web = main.get().findViewById(R.id.webview);
        WebViewClient client = shadowOf(web).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(web, "https://app.stepgame.example/runnative?shoesid=12&token=abc"));
        Intent run = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(RunNativeActivity.class.getName(), run.getComponent().getClassName());
        assertEquals(12, run.getIntExtra("shoesid", -1));
        assertEquals("abc", run.getStringExtra("token"));

        // An https link on another host and a wc: link are each expected to be handed to a chooser
        // rather than loaded.
        for (String url : new String[] {"https://marketplace.stepgame.example/item/3", "wc:00e46b69@1?bridge=x"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, url));
            Intent chooser = shadowOf(main.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertEquals("Browse with", chooser.getStringExtra(Intent.EXTRA_TITLE));
            Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }

        // A link on the app's own host returns false, so the WebView loads it itself and no
        // activity is started.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://app.stepgame.example/shoes"));
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }
}
