package com.tencent.ugc;

import android.content.Context;

/**
 * Stand-in for the Tencent UGC SDK's base settings (the SDK ships only ARM native code that can't
 * load on the JVM): keeps the licence address it is given; the licence is never verified, so its
 * info always says so.
 */
public class TXUGCBase {
    private static final TXUGCBase instance = new TXUGCBase();

    private String licenceUrl;

    public static TXUGCBase getInstance() {
        return instance;
    }

    public void setLicence(Context context, String url, String key) {
        licenceUrl = url;
    }

    /** Says which licence was set; the stand-in verifies none. */
    public String getLicenceInfo(Context context) {
        return licenceUrl == null ? "no licence set" : "licence " + licenceUrl + ": not verified";
    }
}
