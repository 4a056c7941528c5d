package app.platform;

import android.app.Activity;
import android.webkit.ValueCallback;

import online.lannenix.app.MainActivity;

public final class BackResultCallback implements ValueCallback {
  @Override
  public void onReceiveValue(Object value) {
    String handled = (String) value;
    Activity activity = this.activity;
    if (!"true".equals(handled)) {
      activity.moveTaskToBack(true);
    }
  }

  public final MainActivity activity;

  public BackResultCallback(MainActivity activity) {
    this.activity = activity;
  }
}
