/*
 * Pads the content container by the combined system bar, keyboard and display cutout insets, so
 * page content stays clear of them. It then consumes the insets so child views do not apply them
 * again.
 */
package app.platform;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

public final class SystemInsetsListener implements View.OnApplyWindowInsetsListener {
  @SuppressWarnings("deprecation")
  @Override
  public WindowInsets onApplyWindowInsets(View container, WindowInsets insets) {
    int left;
    int top;
    int right;
    int bottom;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // From Android 11 the typed API combines the three inset types. Earlier versions use the
      // system-window insets, which already include the keyboard.
      android.graphics.Insets appInsets = insets.getInsets(
          WindowInsets.Type.systemBars()
              | WindowInsets.Type.ime()
              | WindowInsets.Type.displayCutout());
      left = appInsets.left;
      top = appInsets.top;
      right = appInsets.right;
      bottom = appInsets.bottom;
    } else {
      left = insets.getSystemWindowInsetLeft();
      top = insets.getSystemWindowInsetTop();
      right = insets.getSystemWindowInsetRight();
      bottom = insets.getSystemWindowInsetBottom();
    }

    container.setPadding(left, top, right, bottom);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      return WindowInsets.CONSUMED;
    }
    return insets.consumeSystemWindowInsets();
  }
}
