/*
 * Exposes methods to the page's JavaScript. WebView calls them on a background thread, so anything
 * touching views or starting activities is posted with runOnUiThread as a runnable. URL inputs are
 * filtered by scheme before they are posted. Simple queries such as the version or install source
 * return directly.
 */
package app.platform;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Vibrator;
import android.webkit.JavascriptInterface;

import online.lannenix.app.MainActivity;

public final class JsBridge {
  public JsBridge(MainActivity activity) {
    this.activity = activity;
  }

  @JavascriptInterface
  public String apiBase() {
    return "https://api.app.example";
  }

  @JavascriptInterface
  public void close() {
    // Action 1 makes ActivityActionRunnable cast this bridge and finish and remove the activity's
    // task.
    ActivityActionRunnable closeAction = new ActivityActionRunnable(this, 1);
    activity.runOnUiThread(closeAction);
  }

  @JavascriptInterface
  public String installSource() {
    return this.activity.getInstallerSource();
  }

  @JavascriptInterface
  public void installUpdate(String url) {
    // Only https update links are accepted. null and any other scheme are dropped silently.
    if (url == null || !url.startsWith("https://")) return;

    BridgeActionRunnable action = new BridgeActionRunnable(this, url, 0);
    this.activity.runOnUiThread(action);
  }

  @JavascriptInterface
  public void openStore() {
    // Action 0 expects the activity itself as target, unlike close, which passes the bridge.
    this.activity.runOnUiThread(new ActivityActionRunnable(this.activity, 0));
  }

  @JavascriptInterface
  public void openUrl(String url) {
    if (url == null) return;
    // Only these four URL prefixes may leave the app. For example, a "javascript:" or "file:" URL
    // returns here without any action.
    if (!url.startsWith("https://")
        && !url.startsWith("http://")
        && !url.startsWith("tg:")
        && !url.startsWith("mailto:"))
      return;

    BridgeActionRunnable action = new BridgeActionRunnable(this, url, 2);
    this.activity.runOnUiThread(action);
  }

  @JavascriptInterface
  public boolean selfUpdate() {
    return true;
  }

  @JavascriptInterface
  public void setBarsColor(String color) {
    try {
      // An unparsable color makes parseColor throw, and the call is ignored without changing the
      // bars.
      int parsed = Color.parseColor(color);
      this.activity.runOnUiThread(new BarsColorRunnable(this, parsed));
    } catch (IllegalArgumentException ignored) {
    }
  }

  @JavascriptInterface
  public void share(String text) {
    BridgeActionRunnable action = new BridgeActionRunnable(this, text, 1);
    this.activity.runOnUiThread(action);
  }

  @JavascriptInterface
  public int versionCode() {
    return 17;
  }

  @JavascriptInterface
  public void vibrate(int durationMs) {
    Vibrator vibrator = (Vibrator) this.activity.getSystemService(Context.VIBRATOR_SERVICE);
    if (vibrator == null || !vibrator.hasVibrator()) return;

    // Clamps to 1–200 ms: 500 becomes 200, and 0 or a negative value becomes 1.
    int duration = Math.max(1, Math.min(durationMs, 200));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      vibrator.vibrate(
          DeviceCompat.createOneShotVibration(duration));
    } else {
      vibrator.vibrate(duration);
    }
  }

  public final MainActivity activity;
}
