/*
 * Stand-in for the Facebook Android SDK (see FacebookSdk): routes activity results of the SDK's
 * screens to the callbacks registered for them.
 */
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {
    /** True when the result belonged to the SDK and went to its callback. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
