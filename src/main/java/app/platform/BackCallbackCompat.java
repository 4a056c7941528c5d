/*
 * Registers a back listener with OnBackInvokedDispatcher at default priority. That dispatcher API
 * exists only from Android 13 (API 33).
 */
package app.platform;

import android.window.OnBackInvokedDispatcher;

public abstract class BackCallbackCompat {
  public static void registerBackCallback(OnBackInvokedDispatcher dispatcher,
                                          BackInvokedListener callback) {
    dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,
        callback);
  }
}
