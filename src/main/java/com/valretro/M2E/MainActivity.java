/*
 * Hosts the game's web page in a full-screen WebView and hands some links to native screens or
 * other apps. onCreate sets the shared running flag, wires pull-to-refresh, builds the WebView and
 * registers a receiver that opens ResultActivity for each startResultActivity broadcast. Clicked
 * links pass through shouldOverrideUrlLoading, which starts RunNativeActivity for runnative links
 * and an app chooser for marketplace and wc: links. onDestroy clears the flag and unregisters the
 * receiver.
 */
package com.valretro.M2E;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class MainActivity extends Activity {
   private SwipeRefreshLayout swipeRefreshLayout;

   WebView mWebView;
   /**
    * Static reference to the most recently created instance, set in onCreate and not cleared here.
    */
   public static Context activityContext;
   BroadcastReceiver mBroadcastReceiver;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // ResultActivity reads this flag to decide whether finishing returns here or must start this
      // activity again.
      MyApplication.MainRunning = true;
      setContentView(R.layout.activity_main);
      activityContext = this;
      swipeRefreshLayout = findViewById(R.id.swipe_layout);
      setupWebview();
      // The reload runs 100 ms later and only if the spinner is still showing, so a refresh
      // cancelled in between does nothing.
      swipeRefreshLayout.setOnRefreshListener(() -> new Handler().postDelayed(() -> {
         if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
            mWebView.reload();
         }

      }, 100));
      mBroadcastReceiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("abcxxx", "startResultActivity");
            // Only startResultActivity reaches here, since the filter below admits no other
            // action.
            switch (action) {
               case "startResultActivity":
                  Intent resultIntent = new Intent(MainActivity.this.getApplicationContext(), ResultActivity.class);
                  // ResultActivity receives whatever keys the broadcast sender put in its extras.
                  resultIntent.putExtras(intent.getExtras());
                  MainActivity.this.startActivity(resultIntent);
                  break;
            }

         }
      };
      IntentFilter intentFilter = new IntentFilter("startResultActivity");
      this.registerReceiver(mBroadcastReceiver, intentFilter);
   }

   // Hides token and key parameter values before a URL is written to the log
   private static String redact(String url) {
      // For example a?key=1&token=x becomes a?key=***&token=***; any parameter name ending in
      // token or key is masked too.
      return url.replaceAll("(token|key)=[^&]*", "$1=***");
   }

   private void setupWebview() {
      mWebView = findViewById(R.id.webview);

      // Lifts every StrictMode check on the main thread, so blocking disk or network work there is
      // not reported.
      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
      StrictMode.setThreadPolicy(policy);

      CookieManager.getInstance().setAcceptCookie(true);
      mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
      mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
      mWebView.getSettings().setSupportMultipleWindows(false);
      mWebView.getSettings().setLoadWithOverviewMode(true);
      mWebView.getSettings().setUseWideViewPort(true);

      mWebView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 8.0.0; SM-G955U Build/R16NW) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/87.0.4280.141 Mobile Safari/537.36");
      mWebView.getSettings().setDomStorageEnabled(true);
      mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
      mWebView.getSettings().setJavaScriptEnabled(true);
      // Page scripts reach this activity's JavascriptInterface-annotated methods through the
      // global object Android.
      mWebView.addJavascriptInterface(this, "Android");
      mWebView.getSettings().setLoadsImagesAutomatically(true);
      mWebView.getSettings().setAppCacheEnabled(true);
      mWebView.getSettings().setAllowFileAccess(true);
      mWebView.getSettings().setLoadWithOverviewMode(true);
      mWebView.setWebChromeClient(new WebChromeClient());
      mWebView.setWebViewClient(new WebViewClient() {
         @Override
         public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("abcxxx", redact(url));
            // Expects shoesid before &token= with the token last, e.g.
            // ...runnative?shoesid=12&token=ab gives shoesid 12 and token ab; without &token= or a
            // numeric shoesid the parsing throws.
            if (url.contains("runnative")) {
               int index = url.indexOf("&token=");
               String shoesidText = url.substring(url.indexOf("shoesid=") + "shoesid=".length(), index);
               String token = url.substring(index + "&token=".length());
               int shoesid = Integer.parseInt(shoesidText);
               Intent intent = new Intent(MainActivity.this.getApplicationContext(), RunNativeActivity.class);
               Bundle bundle = new Bundle();
               bundle.putInt("shoesid", shoesid);
               bundle.putString("token", token);
               intent.putExtras(bundle);
               MainActivity.this.startActivity(intent);
               return true;
            } else if (url.contains("marketplace.stepgame")) {
               Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
               MainActivity.this.startActivity(Intent.createChooser(intent, "Browse with"));
               return true;
            } else if (url.contains("wc:")) {
               Log.d("abcxx", redact(url));
               Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
               MainActivity.this.startActivity(Intent.createChooser(intent, "Browse with"));
               return true;
            } else {
               // false lets the WebView load every other URL itself.
               return false;
            }
         }
      });
      mWebView.loadUrl("https://app.stepgame.example?mobile=1");
   }

   @Override
   public void onBackPressed() {
      WebBackForwardList mWebBackForwardList = mWebView.copyBackForwardList();
      // Index 0 means no earlier page, so back falls through to the default and closes the
      // activity.
      if (mWebBackForwardList.getCurrentIndex() > 0) {
         mWebView.goBack();
      } else {
         super.onBackPressed();
      }
   }

   @Override
   protected void onDestroy() {
      MyApplication.MainRunning = false;
      // Pairs with the registration in onCreate; unregistering a receiver that is not registered
      // throws.
      this.unregisterReceiver(mBroadcastReceiver);
      super.onDestroy();
   }

   @Override
   protected void onResume() {
      super.onResume();
   }
}
