// Stand-in for the brivivo WuTa face-beauty SDK (vendor engine, native library not available
// here). This file: copying a packaged asset to a file.
package com.brivivo.wutasdk.common;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies assets out of the app package.
 */
public final class AssetUtil {

    private AssetUtil() {}

    /** Copies the asset to the target file, replacing it; throws when the asset is missing. */
    public static void copyAsset(Context context, String asset, File target) throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create " + parent);
        }
        try (InputStream in = context.getAssets().open(asset);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }
}
