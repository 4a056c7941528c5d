/*
 * Gets the JSON-encoded result of the back script. Only the exact string "true" counts as handled.
 * false, null or a missing hook moves the task to the background without finishing it.
 */
package app.platform;

import android.webkit.ValueCallback;

import online.lannenix.app.MainActivity;

public final class BackResultCallback implements ValueCallback<String> {
  @Override
  public void onReceiveValue(String handled) {
    if (!"true".equals(handled)) {
      activity.moveTaskToBack(true);
    }
  }

  public final MainActivity activity;

  public BackResultCallback(MainActivity activity) {
    this.activity = activity;
  }
}
