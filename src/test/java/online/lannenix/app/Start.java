/*
 * The start: Robolectric stands in for Android. It starts the manifest's launcher Activity as
 * Android would (create, start, resume) and prints what the screen holds. Run with
 * mvn -q test -Dtest=Start
 */
package online.lannenix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    Class<? extends Activity> launcher =
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    MainActivity activity = (MainActivity) Robolectric.buildActivity(launcher, launch).setup().get();
    ShadowWebView web = shadowOf(activity.webView);
    System.out.println("Started " + launcher.getName());
    System.out.println("WebView loaded " + web.getLastLoadedUrl());
    System.out.printf("Background #%08X%n", ((ColorDrawable) activity.container.getBackground()).getColor());
    System.out.println("User agent " + activity.webView.getSettings().getUserAgentString());
    System.out.println("EasyAndroid bridge attached: " + (web.getJavascriptInterface("EasyAndroid") != null));
  }
}
