package com.solrorel.vshow.chat

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.solrorel.vshow.avchat.CallScene
import com.solrorel.vshow.host.Host
import com.solrorel.vshow.modules.chat.ChatActivity
import com.solrorel.vshow.modules.main.MainActivity
import com.solrorel.vshow.modules.msgservice.MsgCenter
import com.solrorel.vshow.modules.persistence.PreferencesManager
import standin.StandInApplication
import standin.User

/**
 * What the chat and message tests share: the app signed in and linked to the broker, the other
 * user's app driven through the API stand-in, and finding what the screens show.
 */
object ChatScene {

    val standIns get() = StandInApplication.standIns

    /** A woman who has claimed her sign-up prize on an earlier start. */
    fun woman(nickname: String): User = standIns.newUser(nickname, gender = 2).also { synchronized(standIns.state) { it.newPrizeClaimed = true } }

    /** Logs the app in as me (consent given), starts it from the launcher and waits for the message service's broker link. */
    fun startAs(me: User): MainActivity {
        standIns.logIn(me)
        PreferencesManager.editConfig().setShowInfoSafe(true).apply()
        Host.launchApp()
        val main = Host.untilOnTop(MainActivity::class.java, 20_000)
        Host.until(20_000) { MsgCenter.isMsgProviderConnected() && standIns.broker.listening(me.uid) }
        return main
    }

    /** Opens the chat with peer the way a profile or list does. */
    fun openChat(peer: User): ChatActivity {
        ChatActivity.to(Host.top, peer.uid, peer.avatar, peer.nickname)
        return Host.untilOnTop(ChatActivity::class.java, 20_000)
    }

    /** A request of user's app to the API stand-in; the answer's body. */
    fun asUser(user: User, path: String, vararg params: Pair<String, Any>) = CallScene.asUser(user, path, *params)

    /** The activity of cls that the app started, on top or under another one started after it. */
    @Suppress("UNCHECKED_CAST")
    fun <A : android.app.Activity> started(cls: Class<A>): A? =
        (Host::class.java.getDeclaredField("stack").apply { isAccessible = true }.get(Host) as List<org.robolectric.android.controller.ActivityController<*>>)
            .map { it.get() }.lastOrNull { cls.isInstance(it) && !(it as android.app.Activity).isFinishing }?.let { cls.cast(it) }

    /** The row of list that shows text. */
    fun rowOf(list: RecyclerView, text: String): View? =
        (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { Host.texts(it).contains(text) }
}
