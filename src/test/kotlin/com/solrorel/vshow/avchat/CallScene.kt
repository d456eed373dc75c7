package com.solrorel.vshow.avchat

import android.Manifest
import com.solrorel.vshow.host.Host
import com.solrorel.vshow.modules.avchat.AVChatActivity
import com.solrorel.vshow.modules.avchat.AVChatManager
import com.solrorel.vshow.modules.avchat.AVChatStatusManager
import com.solrorel.vshow.modules.avchat.AutoPopVideoChatManager
import com.solrorel.vshow.modules.main.MainActivity
import com.solrorel.vshow.modules.msgservice.IncomingTelegramHandler
import com.solrorel.vshow.modules.msgservice.MsgCenter
import com.solrorel.vshow.modules.msgservice.ChatMsgCenter
import com.solrorel.vshow.base.ActivityList
import kotlinx.coroutines.cancel
import org.json.JSONObject
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.modules.user.HomePageActivity
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.StandInApplication
import standin.User
import standin.VideoCall
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.net.URLEncoder

/**
 * What the call tests share: the other side of a call (a second user whose app is driven through
 * the API stand-in), the app signed in and connected to the broker, and the call state that lives
 * in objects outlasting one test's app.
 */
object CallScene {

    val standIns get() = StandInApplication.standIns

    fun grantAVChat() = shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

    /** Logs the app in as me, starts it from the launcher and, where the test needs it, waits for the message service's broker link. */
    fun startAs(me: User, broker: Boolean = true): MainActivity {
        logIn(me)
        Host.launchApp()
        val main = Host.untilOnTop(MainActivity::class.java, 20_000)
        if (broker) Host.until(20_000) { MsgCenter.isMsgProviderConnected() }
        Host.run(500)
        return main
    }

    /** Signs the app in as me, who has seen the info-safety notice before. */
    fun logIn(me: User) {
        standIns.logIn(me)
        PreferencesManager.editConfig().setShowInfoSafe(true).apply()
    }

    /** A request of user's app to the API stand-in; the answer's body. */
    fun asUser(user: User, path: String, vararg params: Pair<String, Any>): String {
        val conn = URL("http://127.0.0.1:${standIns.api.port}/$path").openConnection(Proxy.NO_PROXY) as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        val body = (listOf<Pair<String, Any>>("_uid" to user.uid, "token" to user.token) + params)
            .joinToString("&") { "${it.first}=${URLEncoder.encode(it.second.toString(), "UTF-8")}" }
        conn.outputStream.use { it.write(body.toByteArray()) }
        return conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    fun callOf(caller: User) = synchronized(standIns.state) { standIns.state.calls.values.lastOrNull { it.caller == caller.uid } }

    /**
     * caller's app calls callee and rings again every 1.5 s, as it does until answered, until the
     * app shows the incoming call.
     */
    fun ring(caller: User, callee: User): AVChatActivity {
        asUser(caller, "coin/chat-to", "type" to "video", "to_uid" to callee.uid, "new" to 1, "is_dating" to 0)
        var last = System.currentTimeMillis()
        Host.until(20_000) {
            if (System.currentTimeMillis() - last > 1500) {
                last = System.currentTimeMillis()
                asUser(caller, "coin/chat-to", "type" to "video", "to_uid" to callee.uid, "new" to 0, "is_dating" to 0)
            }
            AVChatStatusManager.isIncoming
        }
        return Host.untilOnTop(AVChatActivity::class.java)
    }

    /** The app (man) calls woman from her homepage and she answers; gives the call on the server. */
    fun answeredCall(man: User, woman: User): VideoCall {
        startAs(man)
        HomePageActivity.to(Host.top, woman.uid)
        Host.untilOnTop(HomePageActivity::class.java)
        Host.click(com.solrorel.vshow.R.id.videoCallButton)
        Host.untilOnTop(AVChatActivity::class.java, 20_000)
        val call = Host.until(20_000) { callOf(man)?.takeIf { AVChatStatusManager.isCalling } }
        asUser(woman, "coin/chat-start", "type" to "video", "to_uid" to man.uid, "answer" to 1)
        Host.until(20_000) { AVChatStatusManager.isChatting }
        return call
    }

    /** The text of the last toast (the app's toasts have a view of their own). */
    fun lastToast(): String = ShadowToast.getLatestToast()?.view?.let { Host.texts(it).joinToString(" ") } ?: ""

    /** A new call scene: no call state left from before, a man with 1000 coins and a woman. */
    fun couple(): Pair<User, User> {
        clean()
        val man = standIns.newUser(gender = 1)
        val woman = standIns.newUser(gender = 2)
        standIns.giveCoins(man, 1000)
        return man to woman
    }

    /**
     * Leaves the call state as a freshly started process has it: the call screens of this test's
     * app stop their timers and coroutines and leave the message centres, which outlast the app.
     */
    @Suppress("UNCHECKED_CAST")
    fun clean() {
        ActivityList.findActivity(AVChatActivity::class.java.name).forEach { screen ->
            screen as AVChatActivity
            ActivityList.getCoroutineScope(screen)?.cancel()
            screen.handler.removeCallbacksAndMessages(null)
            MsgCenter.unRegisterMsgReceiver(member(screen, "msgReceiver") as (String, String, JSONObject) -> Boolean)
            MsgCenter.unRegisterMsgReceiver(member(screen, "roomUserListReceiver") as (String, String, JSONObject) -> Boolean)
            ChatMsgCenter.unRegisterChatMsgReceiver(member(screen, "chatMsgReceiver") as (JSONObject) -> Boolean)
        }
        AVChatStatusManager.status = AVChatStatusManager.Status.IDLE
        AVChatStatusManager.speedDatingStatus = AVChatStatusManager.SpeedDatingStatus.NONE
        AVChatManager.setOnResumeListener(null)
        AutoPopVideoChatManager.stop()
        set(AVChatManager::class.java, "working", false)
        set(AVChatManager::class.java, "minimized", false)
        set(AVChatManager::class.java, "speedDatingMode", false)
        set(AVChatManager::class.java, "checkingCall", false)
        set(AVChatManager::class.java, "callToUid", 0)
        set(IncomingTelegramHandler::class.java, "callerId", 0)
        set(IncomingTelegramHandler::class.java, "chattingId", 0)
        set(IncomingTelegramHandler::class.java, "rejectId", 0)
        set(IncomingTelegramHandler::class.java, "targetIsReceivedIncomingTelegram", false)
    }

    private fun member(screen: AVChatActivity, name: String): Any =
        AVChatActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(screen)

    private fun set(cls: Class<*>, name: String, value: Any) {
        cls.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
    }
}
