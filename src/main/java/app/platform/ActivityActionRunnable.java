/*
 * Sends the user to the app's store page when action is 0. Any other action closes the task
 * through a JsBridge. The type of target depends on the action: JsBridge.openStore passes the
 * MainActivity with 0, and JsBridge.close passes the bridge itself with 1. A second cast on the
 * wrong type would throw ClassCastException.
 */
package app.platform;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import online.lannenix.app.MainActivity;

public final class ActivityActionRunnable implements Runnable {
  @Override
  public void run() {
    // Only case 0 returns early. Every other value drops out of the switch to the finish call
    // below.
    switch (this.action) {
      case 0:
        MainActivity activity = (MainActivity) this.target;
        String packageName = activity.getPackageName();
        String installer = activity.getInstallerSource();
        // Both links depend on the installer source. "rustore" selects that store's app and web
        // links, and any other value, including null, selects the market link.
        String marketUrl = "rustore".equals(installer)
            ? "rustore://apps.rustore.ru/app/" + packageName
            : "market://details?id=" + packageName;
        String webUrl = "rustore".equals(installer)
            ? "https://www.rustore.ru/catalog/app/" + packageName
            : "https://play.google.com/store/apps/details?id=" + packageName;
        try {
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl))
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          // Pinning the package makes the view intent open in that store app only. If the app is
          // absent, startActivity throws, and the catch opens the web link instead.
          if ("rustore".equals(installer)) {
            intent.setPackage("ru.vk.store");
          } else if ("play".equals(installer)) {
            intent.setPackage("com.android.vending");
          }
          activity.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
          activity.openUrl(webUrl);
        }
        return;
      default:
    }
    ((JsBridge) this.target).activity.finishAndRemoveTask();
  }

  public final int action;
  public final Object target;

  public ActivityActionRunnable(Object target, int action) {
    this.action = action;
    this.target = target;
  }
}
