package com.tencent.rtmp;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Tencent LiteAV SDK's base settings (the SDK ships only ARM native code that
 * can't load on the JVM). It keeps the library path, console switch and licence address it is
 * given; the licence is never verified, so its info always says so.
 */
public class TXLiveBase {
    private static final TXLiveBase instance = new TXLiveBase();
    private static String libraryPath;
    private static boolean consoleEnabled;

    private String licenceUrl;

    public static TXLiveBase getInstance() {
        return instance;
    }

    /** The folder the SDK's native libraries would be loaded from. */
    public static void setLibraryPath(String path) {
        libraryPath = path;
        Log.i("TXLiveBase", "library path: " + path);
    }

    public static void setConsoleEnabled(boolean enabled) {
        consoleEnabled = enabled;
    }

    public static String getSDKVersionStr() {
        return "9.1.10566";
    }

    public void setLicence(Context context, String url, String key) {
        licenceUrl = url;
    }

    /** Says which licence was set; the stand-in verifies none. */
    public String getLicenceInfo(Context context) {
        return licenceUrl == null ? "no licence set" : "licence " + licenceUrl + ": not verified";
    }
}
