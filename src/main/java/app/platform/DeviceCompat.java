/*
 * Wraps platform calls newer than the oldest supported version. Callers reach them only behind SDK
 * checks: vibration from Android 8, and flagged receiver registration from Android 13. That keeps
 * the newer classes off older code paths.
 */
package app.platform;

import android.content.Context;
import android.content.IntentFilter;
import android.os.VibrationEffect;

import online.lannenix.app.MainActivity;

public abstract class DeviceCompat {
  public static VibrationEffect createOneShotVibration(long durationMs) {
    // The duration is used as given with the device's default amplitude. JsBridge.vibrate clamps
    // it to 1–200 ms first.
    return VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE);
  }

  public static void registerReceiverCompat(MainActivity activity,
                                            DownloadCompleteReceiver receiver,
                                            IntentFilter filter) {
    activity.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
  }
}
