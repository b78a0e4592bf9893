/*
 * Robolectric tests that start MainActivity with launcher, deep-link or empty intents and check
 * what its bridge's WebView does, read through the WebView shadow. Every test calls start first,
 * which fills the shared controller and webView fields that the other helpers and assertions then
 * read. The WebView shows the loaded URL, the JavaScript evaluated on back presses and new
 * intents, and the launch URL handed out by the SvsDeepLink interface object.
 */
package com.tordarix.flashkeepers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.*;
import android.net.Uri;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
  private ActivityController<MainActivity> controller;
  private ShadowWebView webView;

  private void start(Intent intent) {
    PackageInfo provider = new PackageInfo();
    provider.packageName = "com.google.android.webview";
    provider.versionName = "130.0";
    // Runs before the activity is built, so a WebView provider package is already set when setup
    // creates the WebView.
    ShadowWebView.setCurrentWebViewPackage(provider);
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    webView = shadowOf(controller.get().getBridge().getWebView());
  }

  private String takeLaunchUrl() throws Exception {
    Object link = webView.getJavascriptInterface("SvsDeepLink");
    // Called by reflection, by method name, on whatever object is registered as SvsDeepLink; the
    // tests show that a second call returns an empty string.
    return (String) link.getClass().getMethod("takeLaunchUrl").invoke(link);
  }

  private static Intent link(String url) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
  }

  @Test
  public void startsTheBridgeFromTheLauncher() throws Exception {
    start(pm.getLaunchIntentForPackage("com.tordarix.flashkeepers"));
    assertEquals("https://localhost", webView.getLastLoadedUrl());
    assertEquals("", takeLaunchUrl());
  }

  @Test
  public void backGoesToThePageHistoryElseToTheBackground() {
    // The three answers are the quoted string handled, the quoted string exit, and a null result;
    // only handled keeps the task in front, and the activity never finishes.
    for (String answer : new String[] {"\"handled\"", "\"exit\"", null}) {
      start(null);
      controller.get().getOnBackPressedDispatcher().onBackPressed();
      assertTrue(webView.getLastEvaluatedJavascript().contains("window.__fkBack()"));
      webView.getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
      assertEquals(!"\"handled\"".equals(answer), shadowOf(controller.get()).isTaskMovedToBack());
      assertFalse(controller.get().isFinishing());
    }
  }

  @Test
  public void onlyAFlashkeepersLinkStartsMainActivityAndIsTakenOnce() throws Exception {
    ActivityInfo target = pm.resolveActivity(link("flashkeepers://deck/1"), 0).activityInfo;
    assertEquals(MainActivity.class.getName(), target.name);
    assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, target.launchMode);
    // No activity resolves an https link, so only the flashkeepers scheme reaches MainActivity.
    assertNull(pm.resolveActivity(link("https://example.com/deck/1"), 0));
    start(link("flashkeepers://deck/1"));
    assertEquals("flashkeepers://deck/1", takeLaunchUrl());
    assertEquals("", takeLaunchUrl());
  }

  @Test
  public void onlyAFlashkeepersLinkWhileRunningFiresTheEvent() throws Exception {
    start(null);
    controller.newIntent(link("https://example.com/deck/1"));
    controller.newIntent(new Intent(Intent.ACTION_VIEW));
    // The main looper is idled before the check, so any posted JavaScript would already have run;
    // none did for these two intents.
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(webView.getLastEvaluatedJavascript());
    controller.newIntent(link("flashkeepers://deck/2"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("window.dispatchEvent(new Event('svsdeeplink'))", webView.getLastEvaluatedJavascript());
    // The https intent after deck/2 leaves the stored launch URL as deck/2.
    controller.newIntent(link("https://example.com/deck/3"));
    assertEquals("flashkeepers://deck/2", takeLaunchUrl());
  }
}
