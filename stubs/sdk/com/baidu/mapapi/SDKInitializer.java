// Stand-in for the Baidu map SDK (com.baidu.mapapi), which is not served and draws through
// native code. This file: the SDK's start-up calls. The stand-in keeps the application context
// and the user's privacy consent; it checks no key.
package com.baidu.mapapi;

import android.content.Context;

/**
 * Starts the map SDK for the application.
 */
public final class SDKInitializer {

    private static Context context;
    private static boolean agreePrivacy = false;

    private SDKInitializer() {}

    /** Records whether the user agreed to the privacy terms, which the SDK needs before use. */
    public static void setAgreePrivacy(Context context, boolean agree) {
        agreePrivacy = agree;
    }

    public static void initialize(Context context) {
        SDKInitializer.context = context.getApplicationContext();
    }
}
