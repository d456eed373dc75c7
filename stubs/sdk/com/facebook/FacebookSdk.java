/*
 * Stand-in for the Facebook Android SDK (com.facebook). Facebook Login needs the Facebook app or
 * its web sign-in, neither of which is on this host; this stand-in keeps the application id the app
 * sets and plays the sign-in with FacebookActivity (see login.LoginManager). App-event analytics
 * are not kept.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static volatile String applicationId;

    private FacebookSdk() {
    }

    public static void setApplicationId(String applicationId) {
        FacebookSdk.applicationId = applicationId;
    }

    public static String getApplicationId() {
        return applicationId;
    }

    public static void sdkInitialize(Context applicationContext) {
    }

    public static void fullyInitialize() {
    }
}
