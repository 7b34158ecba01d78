// Stand-in for AndServer 1.x (not served): serves the files of an assets folder, index.html for a folder.
package com.yanzhenjie.andserver.website;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

public class AssetsWebsite {
    private final AssetManager assets;
    private final String root;

    public AssetsWebsite(AssetManager assets, String root) {
        this.assets = assets;
        this.root = root;
    }

    /** The asset for a request path, or null where there is none. */
    public InputStream open(String path) {
        String name = root + (path.endsWith("/") ? path + "index.html" : path);
        try {
            return assets.open(name);
        } catch (IOException e) {
            return null;
        }
    }
}
