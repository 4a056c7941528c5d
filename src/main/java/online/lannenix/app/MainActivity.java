/*
 * Hosts a full-screen WebView that shows bundled pages from the app-assets host, and carries an
 * APK update install through the system's unknown-sources permission screen. onCreate builds the
 * view, sets up insets, back handling, asset loading and a JavaScript bridge named EasyAndroid,
 * then restores saved state or loads the index page. The install state lives in fields that
 * setPendingInstall mirrors into the "update" preferences, so onResume can finish installApk after
 * the user grants permission or after the process restarts. Back presses are sent to a page
 * script, and BackResultCallback receives the result.
 */
package online.lannenix.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import handlers.ResourceHandlerAdapter;
import assets.AssetLoader;
import assets.PathHandler;

import app.platform.BackCallbackCompat;
import app.platform.WindowCompat;
import app.platform.BackInvokedListener;
import app.platform.BackResultCallback;
import app.platform.SystemInsetsListener;
import app.platform.AssetWebViewClient;
import app.platform.DownloadCompleteReceiver;
import app.platform.JsBridge;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {
    public static final int NO_FLAGS = 0;

    public FrameLayout container;
    public WebView webView;

    public long downloadId = -1;
    /**
     * apkUri, fallbackUrl and installPending are persisted together by setPendingInstall, so they
     * outlive activity recreation.
     */
    public Uri apkUri;
    public String fallbackUrl;
    public boolean installPending;
    public DownloadCompleteReceiver installReceiver;

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView history so that onCreate restores the page instead of reloading the
        // index.
        webView.saveState(outState);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int splashBg = 0xFF005BEF;

        container = new FrameLayout(this);
        // The container and the WebView share one background, so the screen stays a single colour
        // until the page paints.
        container.setBackgroundColor(splashBg);
        webView = new WebView(this);
        webView.setBackgroundColor(splashBg);
        container.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        setContentView(container);

        // Обработчик физической кнопки "Назад"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and later the dispatcher handles back; older versions fall through to
            // onBackPressed.
            BackCallbackCompat.registerBackCallback(getOnBackInvokedDispatcher(), new BackInvokedListener(this));
        }

        // Edge-to-edge: система рисует под бары, мы сами решаем сколько отступа
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowCompat.drawBehindSystemBars(getWindow());
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            );
        }
        // With transparent bars the content draws behind them, and the insets listener set below
        // decides the padding.
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);

        // Обработка системных отступов для container
        container.setOnApplyWindowInsetsListener(new SystemInsetsListener());

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        // File and content access stay off because local pages arrive through the asset loader,
        // which serves the appassets URL.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setTextZoom(100);
        // Appends an app marker to the default user agent, which lets pages tell that they run
        // inside this app.
        s.setUserAgentString(s.getUserAgentString() + " LanneNixAndroid/1.0.17");

        List<ResourceHandlerAdapter> handlers = new ArrayList<ResourceHandlerAdapter>();
        AssetLoader res = new AssetLoader(this);
        handlers.add(new ResourceHandlerAdapter(res));

        List<PathHandler> pathHandlers = new ArrayList<PathHandler>();
        // Each adapter's loader is wrapped in a PathHandler, and the final AssetLoader built from
        // that list is the one the WebView client uses.
        for (ResourceHandlerAdapter h : handlers) {
            pathHandlers.add(new PathHandler(h.assetLoader));
        }
        AssetLoader assetLoader = new AssetLoader(pathHandlers);

        webView.setWebViewClient(new AssetWebViewClient(this, assetLoader));
        webView.setWebChromeClient(new WebChromeClient());

        webView.addJavascriptInterface(new JsBridge(this), "EasyAndroid");

        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl("https://appassets.androidplatform.net/www/index.html");
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        webView.onResume();
        // The flag is still in memory, for example after a return from settings. If API 26+
        // permission is still missing, the method returns with the flag kept, so the next resume
        // tries again. Clearing the flag before installApk stops repeated launches.
        if (installPending) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) return;
            setPendingInstall(false);
            installApk();
            return;
        }
        // After a process restart the state comes only from preferences. A missing uri ends here,
        // and installPending is set in memory even when the permission check below returns early.
        SharedPreferences prefs = getSharedPreferences("update", MODE_PRIVATE);
        if (!prefs.getBoolean("pending", false)) return;
        String stored = prefs.getString("uri", null);
        if (stored == null) return;
        apkUri = Uri.parse(stored);
        fallbackUrl = prefs.getString("url", null);
        installPending = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) return;
        setPendingInstall(false);
        installApk();
    }

    @Override
    public final void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    public final void onDestroy() {
        // The receiver is registered elsewhere and is unregistered only if it was set.
        if (installReceiver != null) {
            unregisterReceiver(installReceiver);
        }
        super.onDestroy();
    }

    @Override
    public final void onBackPressed() {
        // The script returns the page's back handler result, or false when no handler is defined,
        // and the callback receives it as a JSON string.
        webView.evaluateJavascript(
                "window.__lannenixBack ? window.__lannenixBack() : false",
                new BackResultCallback(this)
        );
    }

    // ====== Вспомогательные методы ======
    public final void setPendingInstall(boolean pending) {
        // Writes the flag together with the current apkUri and fallbackUrl. The write is
        // asynchronous via apply, and a null apkUri is stored as null, which onResume treats as
        // nothing to install.
        installPending = pending;
        SharedPreferences prefs = getSharedPreferences("update", MODE_PRIVATE);
        prefs.edit()
                .putBoolean("pending", pending)
                .putString("uri", apkUri == null ? null : apkUri.toString())
                .putString("url", fallbackUrl)
                .apply();
    }

    public final void installApk() {
        if (apkUri == null) return;
        // On API 26+ without permission, it persists the pending state and opens this package's
        // unknown-sources screen, and onResume completes the install later. If that screen is
        // missing, it clears the flag and tries the installer directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
            setPendingInstall(true);
            try {
                Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName()));
                startActivity(settings);
                return;
            } catch (ActivityNotFoundException ignored) {
                // Экран настроек недоступен — пробуем установить напрямую
                setPendingInstall(false);
            }
        }
        // The read grant lets the installer open a content URI. If no installer activity exists,
        // the fallback URL is opened instead.
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(apkUri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            if (fallbackUrl != null) openUrl(fallbackUrl);
        }
    }

    public final void openUrl(String url) {
        try {
            // A URL that no app can handle is silently ignored.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ignored) {
        }
    }

    // ====== Определение источника установки ======
    public final String getInstallerSource() {
        // API 30+ reads the installer from the install source info, and older versions use the
        // older lookup. Any exception leaves this null, and a null or unknown installer maps to
        // "site".
        String installing = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                installing = getPackageManager().getInstallSourceInfo(getPackageName()).getInstallingPackageName();
            } else {
                installing = getPackageManager().getInstallerPackageName(getPackageName());
            }
        } catch (Exception ignored) {
        }
        if ("com.android.vending".equals(installing)) return "play";
        if ("ru.vk.store".equals(installing)) return "rustore";
        return "site";
    }

}
