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
        JsBridge bridge0 = this.bridge;
        String url0 = this.url;
        MainActivity activity0 = bridge0.activity;
        if (activity0.apkUri != null && url0.equals(activity0.fallbackUrl)) {
          activity0.installApk();
        } else {
          DownloadManager manager = (DownloadManager) activity0.getSystemService(Context.DOWNLOAD_SERVICE);
          if (manager == null) {
            activity0.openUrl(url0);
          } else {
            File apk = new File(activity0.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                "lannenix-update.apk");
            if (apk.exists()) apk.delete();

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url0))
                .setTitle(activity0.getString(R.string.app_name))
                .setDescription("Обновление")
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setDestinationInExternalFilesDir(
                    activity0, Environment.DIRECTORY_DOWNLOADS, "lannenix-update.apk");
            activity0.downloadId = manager.enqueue(request);
            if (activity0.installReceiver == null) {
              activity0.installReceiver = new DownloadCompleteReceiver(activity0, manager, url0);
              IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                DeviceCompat.registerReceiverCompat(activity0, activity0.installReceiver, filter);
              } else {
                activity0.registerReceiver(activity0.installReceiver, filter);
              }
            } else {
              activity0.installReceiver.url = url0;
            }
          }
        }
        return;
      case 1:
        JsBridge bridge1 = this.bridge;
        Intent send = new Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, this.url);
        Intent chooser = Intent.createChooser(send, "Поделиться");
        bridge1.activity.startActivity(chooser);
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
