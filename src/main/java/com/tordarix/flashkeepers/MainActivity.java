package com.tordarix.flashkeepers;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Deep-link bridge: intercepts `flashkeepers://` URLs, hands the URL to the web layer via a
 * JavascriptInterface (window.SvsDeepLink.takeLaunchUrl()), and fires a `svsdeeplink` event
 * when a new link arrives while running.
 * Back button drives the SPA history stack (window.__fkBack()).
 */
public class MainActivity extends BridgeActivity {
  private static final String SCHEME = "flashkeepers";
  /**
   * Atomic because takeLaunchUrl runs on a WebView binder thread, while capture writes from the
   * UI thread. Empty means no link is pending.
   */
  private final AtomicReference<String> pendingUrl = new AtomicReference<>("");

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    capture(getIntent());
    // Expose the captured URL; javascript reads it once then it is cleared.
    getBridge().getWebView().addJavascriptInterface(new Object() {
      @JavascriptInterface
      public String takeLaunchUrl() {
        return pendingUrl.getAndSet("");
      }
    }, "SvsDeepLink");
    // Hardware/gesture back -> in-app SPA history stack; app goes to background when not handled.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        getBridge().getWebView().evaluateJavascript(
          "(function(){try{return window.__fkBack?window.__fkBack():'exit'}catch(e){return 'exit'}})()",
          result -> {
            // The result arrives JSON-encoded (e.g. "\"handled\""), hence contains rather than
            // equals. Null or any other value backgrounds the task instead of finishing it.
            if (result == null || !result.contains("handled")) moveTaskToBack(true);
          });
      }
    });
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // The event carries no data; the page must call takeLaunchUrl to read the URL.
    if (capture(intent)) {
      getBridge().getWebView().post(() ->
        getBridge().getWebView().evaluateJavascript(
          "window.dispatchEvent(new Event('svsdeeplink'))", null));
    }
  }

  private boolean capture(Intent intent) {
    if (intent == null || intent.getData() == null) return false;
    // Non-matching intents leave any earlier pending URL in place.
    if (!SCHEME.equals(intent.getData().getScheme())) return false;
    pendingUrl.set(intent.getData().toString());
    return true;
  }
}
