/*
 * The app as the start and the tests run it on this machine: before the app's own start-up runs,
 * the stand-in servers start (fresh for each run) and the app's environment setting points at them
 * — what the environment switch of the login screen saves — so that even the first requests of
 * the start reach them. Robolectric runs one process and binds a service only to the binder it is
 * given, so the message service that the app binds (its own process on a device) is created here
 * and handed over as the binder of its component. Everything else is the app's own VShowApplication.
 */
package standin

import android.content.ComponentName
import com.solrorel.vshow.VShowApplication
import com.solrorel.vshow.modules.msgservice.MsgService
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.net.http.Apis
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class StandInApplication : VShowApplication() {

    companion object {
        /**
         * The stand-ins of the app now running.
         */
        lateinit var standIns: StandIns
            private set
        private var started: StandIns? = null
    }

    override fun onCreate() {
        started?.close()
        standIns = StandIns().also { started = it }
        // The device's own id, which a device has and Robolectric's doesn't.
        android.provider.Settings.Secure.putString(contentResolver, android.provider.Settings.Secure.ANDROID_ID, "standin-device")
        PreferencesManager.init(this)
        PreferencesManager.editConfig().setEnv(Apis.ENVIRONMENT_TEST_INTERNAL).apply()
        val msgService = Robolectric.buildService(MsgService::class.java)
        shadowOf(this).setComponentNameAndServiceForBindService(
            ComponentName(this, MsgService::class.java), msgService.get().onBind(null)
        )
        super.onCreate()
        msgService.create()
        // A device reports its default network at once to a callback registered for it;
        // Robolectric's doesn't, and the message service waits for that report to connect.
        val connectivity = getSystemService(android.net.ConnectivityManager::class.java)
        connectivity.activeNetwork?.let { network -> shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(network) } }
    }
}
