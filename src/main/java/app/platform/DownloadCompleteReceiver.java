/*
 * Listens for download completion and reacts to the activity's current update download. When the
 * file is available, it records where the file is and tells the page. It then starts installation.
 * If the file is missing, the page is told the update failed.
 */
package app.platform;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import online.lannenix.app.MainActivity;

public final class DownloadCompleteReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    // An intent without the extra yields -2. Any id other than the latest enqueued downloadId is
    // ignored.
    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -2);
    if (id != activity.downloadId) return;

    // A null URI means there is no usable downloaded file, so only the page's failure hook runs.
    Uri uri = this.downloadManager.getUriForDownloadedFile(activity.downloadId);
    if (uri == null) {
      activity.webView.evaluateJavascript(
          "window.__lannenixUpdateFailed && window.__lannenixUpdateFailed()", null);
      return;
    }
    // Saving the URI together with the source URL lets a repeat installUpdate for that URL install
    // directly.
    activity.apkUri = uri;
    activity.fallbackUrl = this.url;
    activity.webView.evaluateJavascript(
        "window.__lannenixUpdateReady && window.__lannenixUpdateReady()", null);
    activity.installApk();
  }

  public final MainActivity activity;
  public final DownloadManager downloadManager;
  /**
   * Not final, because BridgeActionRunnable reuses this receiver and overwrites the URL for each
   * new download.
   */
  public String url;

  public DownloadCompleteReceiver(MainActivity activity, DownloadManager downloadManager, String url) {
    this.activity = activity;
    this.downloadManager = downloadManager;
    this.url = url;
  }
}
