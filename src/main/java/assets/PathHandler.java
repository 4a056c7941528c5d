package assets;

// Sends https requests for the app-assets host under the path prefix to the handler.
public final class PathHandler {
  public final String authority;
  public final String path;
  public final AssetLoader handler;

  public PathHandler(AssetLoader handler) {
    this.authority = "appassets.androidplatform.net";
    this.path = "/";
    this.handler = handler;
  }
}
