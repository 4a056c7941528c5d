package handlers;

import assets.AssetLoader;

// Wraps the loader that opens the app's assets into the handler that a PathHandler serves.
public final class ResourceHandlerAdapter {
  public final AssetLoader assetLoader;

  public ResourceHandlerAdapter(AssetLoader assets) {
    this.assetLoader = new AssetLoader(assets);
  }
}
