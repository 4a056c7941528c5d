package app.platform;

import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import assets.AssetLoader;
import assets.PathHandler;
import online.lannenix.app.MainActivity;

/**
 * Serves bundled app assets to the WebView and sends outside navigation to the activity.
 * shouldInterceptRequest walks the PathHandler list held in assetLoader.source. The first matcher
 * whose https authority and path prefix match, and whose handler is non-null, produces the
 * response. A URL that matches nothing returns null, so the WebView loads it over the network as
 * usual. shouldOverrideUrlLoading keeps only the asset host inside the WebView.
 */
public final class AssetWebViewClient extends WebViewClient {
  @Override
  public WebResourceResponse shouldInterceptRequest(WebView view,
                                                    WebResourceRequest request) {
    Uri url = request.getUrl();

    Iterator iterator = ((ArrayList) this.assetLoader.source).iterator();
    while (iterator.hasNext()) {
      PathHandler matcher = (PathHandler) iterator.next();
      // Only https requests on the matcher's authority under its path prefix are served.
      if (!url.getScheme().equals("https")
          || !url.getAuthority().equals(matcher.authority)
          || !url.getPath().startsWith(matcher.path)) {
        continue;
      }
      AssetLoader handler = matcher.handler;
      if (handler == null) continue;

      // Removes the matcher's prefix and then a single leading slash. With prefix "/assets" and
      // URL path "/assets/app.js", the result is "/app.js" and then "app.js". A bare "/" keeps its
      // slash.
      String path = url.getPath().replaceFirst(matcher.path, "");
      WebResourceResponse response;
      try {
        AssetLoader assetHelper = (AssetLoader) handler.source;
        String assetPath = path.length() > 1 && path.charAt(0) == '/'
            ? path.substring(1)
            : path;
        InputStream stream = ((MainActivity) assetHelper.source).getAssets()
            .open(assetPath, AssetManager.ACCESS_STREAMING);
        // Files ending in ".svgz" are gzip-compressed, so they are unwrapped before the WebView
        // reads them. The MIME type is still guessed from the path.
        InputStream body = assetPath.endsWith(".svgz") ? new GZIPInputStream(stream) : stream;
        response = new WebResourceResponse(AssetLoader.guessMimeType(path), null, body);
      } catch (IOException e) {
        Log.e("WebViewAssetLoader", "Error opening asset path: " + path, e);
        // A missing or unreadable asset still answers the request, with no MIME type, encoding or
        // body. The request is not passed through to the network.
        response = new WebResourceResponse(null, null, null);
      }
      return response;
    }
    return null;
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    Uri url = request.getUrl();
    // Returning false lets the WebView load asset-host pages itself. Any other URL is handed to
    // the activity's openUrl, and true stops the WebView from loading it.
    if ("appassets.androidplatform.net".equals(url.getHost())) return false;

    this.activity.openUrl(url.toString());
    return true;
  }

  public final MainActivity activity;
  public final AssetLoader assetLoader;

  public AssetWebViewClient(MainActivity activity, AssetLoader assetLoader) {
    this.activity = activity;
    this.assetLoader = assetLoader;
  }
}
