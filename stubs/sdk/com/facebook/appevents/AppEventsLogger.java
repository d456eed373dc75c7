/*
 * Stand-in for the Facebook Android SDK (see com.facebook.FacebookSdk): app-event analytics, which
 * the stand-in does not keep.
 */
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static void activateApp(Application application) {
    }
}
