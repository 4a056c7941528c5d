package assets;

import java.net.URLConnection;

/*
 * Asset loading for the WebView at one of three levels, by what its source is: the list of
 * PathHandlers that AssetWebViewClient walks, the AssetLoader that opens the assets (a handler),
 * or the MainActivity whose assets are opened (the helper).
 */
public final class AssetLoader {
  // The MIME type by the file name; a gzipped .svgz is served unzipped, as SVG.
  public static String guessMimeType(String path) {
    String name = path.endsWith(".svgz") ? path.substring(0, path.length() - 1) : path;
    return URLConnection.guessContentTypeFromName(name);
  }

  public final Object source;

  public AssetLoader(Object source) {
    this.source = source;
  }
}
