package com.tencent.liteav.demo.beauty.utils;

import android.content.Context;
import android.content.res.Resources;

/**
 * Stand-in for the Tencent beauty demo module's resource helper (demo source, no artifact): the
 * app's resources, known once a BeautyPanel has been made.
 */
public class ResourceUtils {
    private static Context context;

    public static void setContext(Context context) {
        ResourceUtils.context = context.getApplicationContext();
    }

    public static Resources getResources() {
        return context.getResources();
    }
}
