/*
 * Android 11 (API 30) window helpers. One lets content draw behind the system bars. The other sets
 * the light-bar appearance.
 */
package app.platform;

import android.view.Window;
import android.view.WindowInsetsController;

public abstract class WindowCompat {
  public static void drawBehindSystemBars(Window window) {
    window.setDecorFitsSystemWindows(false);
  }

  public static void setBarsAppearance(WindowInsetsController controller, int appearance) {
    // The mask limits the change to the two light-bar bits and leaves other appearance flags as
    // they are. An appearance of 0 clears both bits.
    final int barsAppearanceMask = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
    controller.setSystemBarsAppearance(appearance, barsAppearanceMask);
  }
}
