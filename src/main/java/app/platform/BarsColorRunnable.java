/*
 * Applies a page-chosen color to the container background. It also switches the system bar icons
 * between light and dark styles to match. On Android 11 and later this goes through
 * WindowInsetsController. Earlier versions edit the decor view's visibility flags.
 */
package app.platform;

import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.WindowInsetsController;

import online.lannenix.app.MainActivity;

public final class BarsColorRunnable implements Runnable {
  @Override
  public void run() {
    MainActivity activity = this.bridge.activity;
    activity.container.setBackgroundColor(this.color);
    // Weighted brightness with integer division, and alpha is ignored. White gives
    // (76245+149685+29070)/1000 = 255 > 150, so the bars get dark icons for a light background.
    // Pure red gives 76245/1000 = 76, so the icons stay light.
    boolean lightBars = (Color.red(this.color) * 299
        + Color.green(this.color) * 587
        + Color.blue(this.color) * 114) / 1000 > 150;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      WindowInsetsController controller = activity.getWindow().getInsetsController();
      if (controller != null) {
        WindowCompat.setBarsAppearance(controller, lightBars
            ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
            : 0);
      }
      // The return keeps the deprecated flag path below from also running on Android 11 and later.
      return;
    }

    View decor = activity.getWindow().getDecorView();
    int flags = decor.getSystemUiVisibility();
    if (lightBars) {
      flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
    } else {
      flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
    }
    // Light navigation bar icons exist only from Android 8. Older versions change only the status
    // bar flag.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      if (lightBars) {
        flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
      } else {
        flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
      }
    }
    decor.setSystemUiVisibility(flags);
  }

  public final JsBridge bridge;
  public final int color;

  public BarsColorRunnable(JsBridge bridge, int color) {
    this.bridge = bridge;
    this.color = color;
  }
}
