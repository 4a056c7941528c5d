package assets;

// Sends https requests for the app-assets host under the path prefix b to the handler c.
public final class PathHandler {
  public final String a;
  public final String b;
  public final AssetLoader c;

  public PathHandler(AssetLoader handler) {
    this.a = "appassets.androidplatform.net";
    this.b = "/";
    this.c = handler;
  }
}
