package com.solrorel.vshow.beforelogin

import android.Manifest
import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.solrorel.vshow.host.Host
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * What the system does around a sign-in: the phone-state permission the login asks for is granted,
 * and the result of a sign-in screen (which answers and closes at once) goes back to its caller.
 */
class SignIns {

    private val finished = ArrayList<Activity>()

    init {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityDestroyed(activity: Activity) { finished += activity }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
    }

    /** Hands caller the result of the sign-in screen of class signIn that it started. */
    fun returnResult(caller: Activity, signIn: Class<out Activity>) {
        val request = Host.until { shadowOf(caller).nextStartedActivityForResult }
        val child = Host.until { finished.lastOrNull { signIn.isInstance(it) } }
        Host.until { Host.top === caller }
        shadowOf(caller).receiveResult(request.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
    }
}
