/*
 * On a system back gesture, runs the page's window.__lannenixBack hook if it is defined, otherwise
 * false. The script's result goes to BackResultCallback, which decides what happens next.
 */
package app.platform;

import android.window.OnBackInvokedCallback;

import online.lannenix.app.MainActivity;

public final class BackInvokedListener implements OnBackInvokedCallback {
  @Override
  public void onBackInvoked() {
    activity.webView.evaluateJavascript(
        "window.__lannenixBack ? window.__lannenixBack() : false",
        new BackResultCallback(activity));
  }

  public final MainActivity activity;

  public BackInvokedListener(MainActivity activity) {
    this.activity = activity;
  }
}
