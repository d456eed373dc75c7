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
import android.media.RingtoneManager
import android.net.Uri
import android.os.Looper
import android.view.View
import com.solrorel.vshow.VShowApplication
import com.solrorel.vshow.base.ActivityList
import com.solrorel.vshow.host.Host
import com.solrorel.vshow.modules.msgservice.IMsgProvider
import com.solrorel.vshow.modules.msgservice.MsgCenter
import com.solrorel.vshow.modules.msgservice.MsgService
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.Requester
import com.android.volley.RequestQueue
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPausedMessageQueue
import org.robolectric.shadows.util.DataSource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.TestLifecycleApplication
import java.lang.reflect.Method
import java.time.Duration

class StandInApplication : VShowApplication(), TestLifecycleApplication {

    companion object {
        /**
         * The stand-ins of the app now running.
         */
        lateinit var standIns: StandIns
            private set
        private var started: StandIns? = null
        /** The message service of the app before, whose process ends when a new app starts. */
        private var startedService: MsgService? = null
    }

    override fun onCreate() {
        started?.close()
        standIns = StandIns().also { started = it }
        // The device's own id, which a device has and Robolectric's doesn't.
        android.provider.Settings.Secure.putString(contentResolver, android.provider.Settings.Secure.ANDROID_ID, "standin-device")
        // Its default ringtone, which a device has too: a sound of the device that the player knows.
        val ringtone = Uri.parse("file:///system/media/audio/ringtones/standin.ogg")
        RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, ringtone)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(this, ringtone), ShadowMediaPlayer.MediaInfo(3_000, 0))
        PreferencesManager.init(this)
        PreferencesManager.editConfig().setEnv(Apis.ENVIRONMENT_TEST_INTERNAL).apply()
        // The process of the app before ends: its message service goes off line, and the message
        // centre, as a new process has it, holds no service yet, so this app binds its own.
        startedService?.let { (field(MsgService::class.java, "msgProvider").get(it) as IMsgProvider).onUserLoginStatusChanged(false) }
        field(MsgCenter::class.java, "msgService").set(null, null)
        field(MsgCenter::class.java, "service").set(null, null)
        val msgService = Robolectric.buildService(MsgService::class.java)
        startedService = msgService.get()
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

    override fun beforeTest(method: Method) {}

    override fun prepareTest(test: Any) {}

    /**
     * The app's process ends with the test: its pending work runs while it still exists, its
     * screens close, then no answer to its requests is delivered, its windows (dialogs, pop-ups)
     * go, and so does what is left on its main thread, so nothing of it runs at the next app's
     * start, when no app exists yet.
     */
    override fun afterTest(method: Method) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        Host.end()
        // What the app's screens registered for the app's moves to the background goes with its process.
        (field(ActivityList::class.java, "appBackgroundStatusChangedCallbacks").get(null) as MutableSet<*>).clear()
        (field(Requester::class.java, "queue\$delegate").get(null) as Lazy<*>).takeIf { it.isInitialized() }
            ?.let { (it.value as RequestQueue).cancelAll { true } }
        val global = Class.forName("android.view.WindowManagerGlobal")
        val windows = global.getMethod("getInstance").invoke(null)
        val remove = global.getMethod("removeView", View::class.java, Boolean::class.javaPrimitiveType)
        for (view in (field(global, "mViews").get(windows) as List<*>).toList()) remove.invoke(windows, view, true)
        (shadowOf(Looper.getMainLooper().queue) as ShadowPausedMessageQueue).reset()
    }

    private fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }
}
