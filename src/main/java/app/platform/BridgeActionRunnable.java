/*
 * Carries out a bridge request on the UI thread, chosen by action. JsBridge passes 0 from
 * installUpdate, 1 from share and 2 from openUrl. Any value other than 0 or 1 opens the URL.
 */
package app.platform;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;

import online.lannenix.app.MainActivity;
import online.lannenix.app.R;

public final class BridgeActionRunnable implements Runnable {
  @Override
  public void run() {
    switch (this.action) {
      case 0:
        MainActivity activity = this.bridge.activity;
        // apkUri and fallbackUrl are set by DownloadCompleteReceiver after a finished download.
        // Asking again for the same URL installs the saved file instead of downloading it again.
        if (activity.apkUri != null && url.equals(activity.fallbackUrl)) {
          activity.installApk();
        } else {
          DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
          // Without a download service the URL is opened externally instead.
          if (manager == null) {
            activity.openUrl(url);
          } else {
            File apk = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                "lannenix-update.apk");
            // The target name is fixed, so a leftover file from an earlier update is removed
            // before the new download writes there.
            if (apk.exists()) apk.delete();

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setTitle(activity.getString(R.string.app_name))
                .setDescription("Обновление")
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setDestinationInExternalFilesDir(
                    activity, Environment.DIRECTORY_DOWNLOADS, "lannenix-update.apk");
            // The id is stored so DownloadCompleteReceiver can ignore completions of other
            // downloads.
            activity.downloadId = manager.enqueue(request);
            // One receiver is registered per activity. Later downloads only replace its url, so
            // the completion records the latest request.
            if (activity.installReceiver == null) {
              activity.installReceiver = new DownloadCompleteReceiver(activity, manager, url);
              IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From Android 13 a receiver needs an export flag, set by DeviceCompat. Older
                // versions use the two-argument call.
                DeviceCompat.registerReceiverCompat(activity, activity.installReceiver, filter);
              } else {
                activity.registerReceiver(activity.installReceiver, filter);
              }
            } else {
              activity.installReceiver.url = url;
            }
          }
        }
        return;
      case 1:
        // Shares the text through the system chooser, titled "Поделиться".
        Intent send = new Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, this.url);
        Intent chooser = Intent.createChooser(send, "Поделиться");
        this.bridge.activity.startActivity(chooser);
        return;
      default:
    }
    this.bridge.activity.openUrl(this.url);
  }

  public final int action;
  public final JsBridge bridge;
  public final String url;

  public BridgeActionRunnable(JsBridge bridge, String url, int action) {
    this.action = action;
    this.bridge = bridge;
    this.url = url;
  }
}
