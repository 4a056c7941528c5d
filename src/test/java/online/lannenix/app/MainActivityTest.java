/*
 * Robolectric tests that drive MainActivity through its WebView client, its key and inset handling
 * and the EasyAndroid JavaScript bridge, then check the intents it starts, the scripts it
 * evaluates and the state it keeps. Each test gets a fresh, fully started activity from start(),
 * plus shadows that stand in for the WebView, the activity and the package manager. Shadow queues
 * are consumed as read: getNextStartedActivity removes the intent it returns, so a later null
 * means nothing else was started. The update tests also rebuild the activity to check what
 * survives a restart.
 */
package online.lannenix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import app.platform.JsBridge;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPhoneWindow;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Same address in the asset, link and start tests; only an https URL on this host is served from
   * assets.
   */
  private static final String INDEX = "https://appassets.androidplatform.net/www/index.html";
  private static final String APK = "https://example.test/app.apk";

  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private ShadowWebView web;
  private ShadowActivity shadow;
  private ShadowPackageManager packages;
  private JsBridge bridge;

  @Before
  public void start() {
    // setup() runs create, start and resume, so the page load and the bridge registration have
    // already happened by the time the fields below are read.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    web = shadowOf(activity.webView);
    shadow = shadowOf(activity);
    packages = shadowOf(activity.getPackageManager());
    // The bridge is fetched by the name the page sees, so a renamed interface makes this null and
    // fails startShows at the null check.
    bridge = (JsBridge) web.getJavascriptInterface("EasyAndroid");
  }

  @Test
  public void startShowsIndexPageWithBridgeAndRestoresStateAfterRecreation() {
    assertEquals(INDEX, web.getLastLoadedUrl());
    assertEquals(0xFF005BEF, ((ColorDrawable) activity.container.getBackground()).getColor());
    assertEquals(0xFF005BEF, web.getBackgroundColor());
    assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
    assertTrue(activity.webView.getSettings().getDomStorageEnabled());
    assertTrue(activity.webView.getSettings().getUserAgentString().endsWith(" LanneNixAndroid/1.0.17"));
    assertTrue(bridge != null);

    Bundle state = new Bundle();
    controller.saveInstanceState(state).pause().stop().destroy();
    // After recreation from a saved Bundle, no URL is loaded, so the page must come from the saved
    // state rather than a fresh load of INDEX.
    MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(state).get();
    assertNull(shadowOf(restored.webView).getLastLoadedUrl());
  }

  @Test
  public void clientServesAssetsOnlyForHttpsAppAssetsHost() throws Exception {
    WebViewClient client = web.getWebViewClient();
    WebResourceResponse page = client.shouldInterceptRequest(activity.webView, request(INDEX));
    assertEquals("text/html", page.getMimeType());
    assertArrayEquals(read(activity.getAssets().open("www/index.html")), read(page.getData()));

    WebResourceResponse logo = client.shouldInterceptRequest(activity.webView,
        request("https://appassets.androidplatform.net/www/logo.svgz"));
    assertEquals("image/svg+xml", logo.getMimeType());
    assertTrue(new String(read(logo.getData()), "UTF-8").contains("<svg"));

    WebResourceResponse missing = client.shouldInterceptRequest(activity.webView,
        request("https://appassets.androidplatform.net/www/none.html"));
    // A missing asset still yields a response, just with null type and data, unlike the two
    // foreign requests below, which get null and are left to the WebView.
    assertNull(missing.getMimeType());
    assertNull(missing.getData());

    assertNull(client.shouldInterceptRequest(activity.webView,
        request("http://appassets.androidplatform.net/www/index.html")));
    assertNull(client.shouldInterceptRequest(activity.webView,
        request("https://example.test/www/index.html")));
  }

  @Test
  public void linksToAnotherHostOpenOutside() {
    WebViewClient client = web.getWebViewClient();
    // A link on the app's own host stays in the WebView (false) and starts nothing; any other host
    // is handed to an ACTION_VIEW intent (true).
    assertFalse(client.shouldOverrideUrlLoading(activity.webView, request(INDEX)));
    assertNull(shadow.getNextStartedActivity());

    assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://example.test/")));
    Intent view = shadow.getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://example.test/", view.getDataString());
  }

  @Test
  public void backAsksThePageAndMovesToBackUnlessHandled() {
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    // Both the down and the up event are sent; the page is asked through this script whether it
    // handled back.
    assertEquals("window.__lannenixBack ? window.__lannenixBack() : false",
        web.getLastEvaluatedJavascript());
    // The callback is fed "true" then "false": only the page's "false" moves the task to back.
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertFalse(shadow.isTaskMovedToBack());
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertTrue(shadow.isTaskMovedToBack());
  }

  @Test
  public void drawsBehindTransparentBarsAndPadsByInsets() {
    assertFalse(((ShadowPhoneWindow) Shadow.extract(activity.getWindow())).getDecorFitsSystemWindows());
    assertEquals(0, activity.getWindow().getStatusBarColor());
    assertEquals(0, activity.getWindow().getNavigationBarColor());

    // Worked case for the container padding: left 30 comes from the cutout, top 40 from the system
    // bars, and bottom is 300, the keyboard's value alone rather than 20 plus 300.
    WindowInsets insets = new WindowInsets.Builder()
        .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 40, 0, 20))
        .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300))
        .setInsets(WindowInsets.Type.displayCutout(), Insets.of(30, 0, 0, 0))
        .build();
    activity.container.dispatchApplyWindowInsets(insets);
    assertEquals(30, activity.container.getPaddingLeft());
    assertEquals(40, activity.container.getPaddingTop());
    assertEquals(0, activity.container.getPaddingRight());
    assertEquals(300, activity.container.getPaddingBottom());
  }

  @Test
  public void setBarsColorPaintsContainerAndPicksIconShade() {
    int light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
    WindowInsetsController bars = activity.getWindow().getInsetsController();
    bridge.setBarsColor("#FFFFFF");
    assertEquals(0xFFFFFFFF, ((ColorDrawable) activity.container.getBackground()).getColor());
    // A white colour sets both light-bar appearance bits, giving dark icons; the dark #202020
    // clears both.
    assertEquals(light, bars.getSystemBarsAppearance() & light);

    bridge.setBarsColor("#202020");
    assertEquals(0, bars.getSystemBarsAppearance() & light);

    // An unparsable colour is ignored, so the background keeps the previous 0xFF202020.
    bridge.setBarsColor("not a colour");
    assertEquals(0xFF202020, ((ColorDrawable) activity.container.getBackground()).getColor());
  }

  @Test
  public void openUrlOpensAllowedSchemesOnly() {
    // Each allowed scheme starts exactly one view intent whose data is the URL unchanged.
    for (String url : new String[] {"https://a.test/", "http://a.test/", "tg:resolve", "mailto:a@a.test"}) {
      bridge.openUrl(url);
      assertEquals(url, shadow.getNextStartedActivity().getDataString());
    }
    bridge.openUrl("javascript:alert(1)");
    bridge.openUrl("file:///etc/hosts");
    bridge.openUrl(null);
    // One null check covers all three calls: javascript, file and null URLs start nothing.
    assertNull(shadow.getNextStartedActivity());
  }

  @Test
  public void shareOpensPlainTextChooser() {
    bridge.share("hello");
    Intent chooser = shadow.getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals("Поделиться", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("text/plain", send.getType());
    assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void vibrateClampsDurationAndNeedsAVibrator() {
    Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
    bridge.vibrate(5000);
    // Durations are clamped into 1..200 ms: 5000 becomes 200 and 0 becomes 1.
    assertEquals(200, shadowOf(vibrator).getMilliseconds());
    bridge.vibrate(0);
    assertEquals(1, shadowOf(vibrator).getMilliseconds());

    shadowOf(vibrator).setHasVibrator(false);
    bridge.vibrate(50);
    // Without a vibrator the 50 ms call does nothing, so the shadow still reports the last value,
    // 1.
    assertEquals(1, shadowOf(vibrator).getMilliseconds());
  }

  @Test
  public void appFactsFollowTheInstallingStore() {
    // With no installer recorded the source is "site"; the two store installer package names map
    // to "play" and "rustore".
    assertEquals("site", bridge.installSource());
    packages.setInstallSourceInfo(activity.getPackageName(), null, "com.android.vending");
    assertEquals("play", bridge.installSource());
    packages.setInstallSourceInfo(activity.getPackageName(), null, "ru.vk.store");
    assertEquals("rustore", bridge.installSource());
    assertEquals(17, bridge.versionCode());
    assertTrue(bridge.selfUpdate());
    assertEquals("https://api.app.example", bridge.apiBase());
  }

  @Test
  public void openStoreOpensTheInstallersAppOrItsWebPage() {
    bridge.openStore();
    Intent play = shadow.getNextStartedActivity();
    // The default install source opens a market: URI without a fixed package, letting any app that
    // handles it respond.
    assertEquals("market://details?id=online.lannenix.app", play.getDataString());
    assertNull(play.getPackage());

    packages.setInstallSourceInfo(activity.getPackageName(), null, "ru.vk.store");
    bridge.openStore();
    Intent rustore = shadow.getNextStartedActivity();
    assertEquals("rustore://apps.rustore.ru/app/online.lannenix.app", rustore.getDataString());
    assertEquals("ru.vk.store", rustore.getPackage());

    String page = "https://www.rustore.ru/catalog/app/online.lannenix.app";
    handles(new Intent(Intent.ACTION_VIEW, Uri.parse(page)));
    // From here an intent that resolves to no activity fails to start, so when the store app's URI
    // cannot be opened, openStore falls back to the store's https page registered just above.
    shadowOf(activity.getApplication()).checkActivities(true);
    bridge.openStore();
    assertEquals(page, shadow.getNextStartedActivity().getDataString());
  }

  @Test
  public void installUpdateDownloadsThenInstallsOnceAllowed() {
    // A plain http APK URL queues no download.
    bridge.installUpdate("http://example.test/app.apk");
    ShadowDownloadManager downloads = shadowOf(
        (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    assertEquals(0, downloads.getRequestCount());

    bridge.installUpdate(APK);
    DownloadManager.Request request = downloads.getRequest(activity.downloadId);
    assertEquals(APK, shadowOf(request).getUri().toString());
    assertEquals("LanneNix", shadowOf(request).getTitle().toString());
    assertTrue(shadowOf(request).getDestination().getPath().endsWith("/lannenix-update.apk"));

    // A completion broadcast for another id is ignored; for the own id, a download whose status
    // was never set to success runs the page's failure hook.
    complete(activity.downloadId + 1);
    assertNull(web.getLastEvaluatedJavascript());
    complete(activity.downloadId);
    assertEquals("window.__lannenixUpdateFailed && window.__lannenixUpdateFailed()",
        web.getLastEvaluatedJavascript());

    // A second URL reuses the registered receiver and must be the one recorded.
    String next = "https://example.test/app2.apk";
    bridge.installUpdate(next);
    request = downloads.getRequest(activity.downloadId);
    shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
    // The download succeeds but installs are not allowed: the page is told the update is ready,
    // the URL is kept as fallbackUrl, the unknown-sources settings screen is opened for this
    // package and "pending" is saved.
    packages.setCanRequestPackageInstalls(false);
    complete(activity.downloadId);
    assertEquals("window.__lannenixUpdateReady && window.__lannenixUpdateReady()",
        web.getLastEvaluatedJavascript());
    assertEquals(next, activity.fallbackUrl);
    Intent settings = shadow.getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:online.lannenix.app", settings.getDataString());
    assertTrue(activity.getSharedPreferences("update", Context.MODE_PRIVATE).getBoolean("pending", false));

    // Resuming while the permission is still denied starts nothing.
    controller.pause().resume();
    assertNull(shadow.getNextStartedActivity());

    // The permission is granted while the app is gone: a new start finishes the install.
    controller.pause().stop().destroy();
    packages.setCanRequestPackageInstalls(true);
    // A brand-new activity sees the saved "pending" flag and the granted permission, starts the
    // package-archive view and clears the flag.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    shadow = shadowOf(controller.get());
    Intent install = shadow.getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("application/vnd.android.package-archive", install.getType());
    assertFalse(controller.get().getSharedPreferences("update", Context.MODE_PRIVATE).getBoolean("pending", true));
  }

  @Test
  public void installUpdateOfTheDownloadedUrlInstallsAtOnceOrOpensTheUrl() {
    packages.setCanRequestPackageInstalls(true);
    // Faking a finished download of the same URL: with installs allowed, the stored apkUri is
    // opened at once instead of a new download.
    activity.apkUri = Uri.parse("content://downloads/1");
    activity.fallbackUrl = APK;
    bridge.installUpdate(APK);
    assertEquals(activity.apkUri, shadow.getNextStartedActivity().getData());

    // Once a handler for the APK URL is registered and unresolved intents fail, the same call
    // opens the URL itself; neither call queues a download.
    handles(new Intent(Intent.ACTION_VIEW, Uri.parse(APK)));
    shadowOf(activity.getApplication()).checkActivities(true);
    bridge.installUpdate(APK);
    assertEquals(APK, shadow.getNextStartedActivity().getDataString());
    assertEquals(0, shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE))
        .getRequestCount());
  }

  @Test
  public void closeFinishesAndLeavesRecents() {
    bridge.close();
    // Only isFinishing is checked here; leaving recents is not asserted.
    assertTrue(activity.isFinishing());
  }

  /**
   * Idling the main looper delivers the broadcast to the activity's receiver before the caller
   * asserts.
   */
  private void complete(long id) {
    activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    shadowOf(android.os.Looper.getMainLooper()).idle();
  }

  /**
   * Registers a made-up browser activity for this exact intent so it resolves when activity checks
   * are on.
   */
  private void handles(Intent intent) {
    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = "browser.test";
    info.activityInfo.name = "Browser";
    packages.addResolveInfoForIntent(intent, info);
  }

  /**
   * Every method of the proxy returns the parsed Uri, so only getUrl gives a usable value; a call
   * to a method with another return type would throw ClassCastException.
   */
  private static WebResourceRequest request(String url) {
    return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
        new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
  }

  /**
   * Reads the stream to its end so asset and response bytes can be compared whole.
   */
  private static byte[] read(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    in.transferTo(out);
    return out.toByteArray();
  }
}
