package com.solrorel.vshow.beforelogin

import android.Manifest
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * What the system does around a sign-in: the phone-state permission the login asks for is granted.
 * The result of a sign-in screen (which answers and closes at once) goes back to its caller by the host.
 */
class SignIns {

    init {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE)
    }
}
