/*
 * Drives a running or restored call through the screen's other paths: the dating-room auto-pop, a
 * restart prompt, background and return, minimising to the floating bubble, unread texts and the
 * duration timer. Each test gets a fresh couple from CallScene, and CallScene.clean runs before
 * and after it, because the call state sits in objects that outlive one app. Most tests first
 * reach a chatting state with answeredCall. They then act on Host's screens, on private static
 * fields read by reflection, or on the main looper's clock.
 */
package com.solrorel.vshow.avchat

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.solrorel.vshow.R
import com.solrorel.vshow.avchat.CallScene.answeredCall
import com.solrorel.vshow.avchat.CallScene.asUser
import com.solrorel.vshow.avchat.CallScene.startAs
import com.solrorel.vshow.host.Host
import com.solrorel.vshow.modules.avchat.AVChatActivity
import com.solrorel.vshow.modules.avchat.AVChatManager
import com.solrorel.vshow.modules.avchat.AVChatMinimizedFloatingWindow
import com.solrorel.vshow.modules.avchat.AVChatStatusManager
import com.solrorel.vshow.modules.avchat.AutoPopVideoChatManager
import com.solrorel.vshow.widgets.SelectDialog
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.android.controller.ActivityController
import com.solrorel.vshow.modules.main.MainActivity
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.User
import java.time.Duration
import java.util.TimeZone

/**
 * The call screen outside a plain call: the auto-pop preview, restoring a call after a restart,
 * minimising a call to the floating window and bringing it back (action 4); its timer.
 */
@RunWith(RobolectricTestRunner::class)
class CallScreenTest {

    private lateinit var man: User
    private lateinit var woman: User

    @Before
    fun scene() {
        CallScene.couple().let { man = it.first; woman = it.second }
        CallScene.grantAVChat()
    }

    @After
    fun clean() = CallScene.clean()

    /**
     * getDeclaredField finds only fields that cls declares itself, and get(null) works only for
     * static fields, so this serves singletons such as AutoPopVideoChatManager.
     */
    private fun field(cls: Class<*>, name: String): Any? = cls.getDeclaredField(name).apply { isAccessible = true }.get(null)

    @Test
    fun aWomanInHerDatingRoomPopsUpAsAnIncomingCall() {
        // She opens her dating room on the server before the man's app starts, so the app's first
        // poll can already find her.
        asUser(woman, "room/start-dating")
        // Does not wait for the broker link; the pop-up here comes from AutoPopVideoChatManager's
        // handler rather than from a broker message.
        startAs(man, broker = false)
        val poll = field(AutoPopVideoChatManager::class.java, "handler") as Handler
        // Waits until message 200 is queued on that handler, so that the clock jump below has a
        // delayed message to run.
        Host.until(20_000) { poll.hasMessages(200) }

        // Moves the main looper's clock 60 seconds ahead at once, running every delayed message
        // due in that span instead of waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))

        Host.until(20_000) { AVChatStatusManager.isIncoming }
        val screen = Host.untilOnTop(AVChatActivity::class.java)
        assertTrue(woman.nickname in Host.texts(screen.window.decorView))
    }

    @Test
    fun aCallCutOffByARestartIsRestored() {
        // The call is placed and answered on the server before the app is logged in or launched,
        // so the app starts with a call already in progress.
        asUser(man, "coin/chat-to", "type" to "video", "to_uid" to woman.uid, "new" to 1, "is_dating" to 0)
        asUser(woman, "coin/chat-start", "type" to "video", "to_uid" to man.uid, "answer" to 1)
        CallScene.logIn(man)
        Host.launchApp()

        // Waits for the SelectDialog the app shows on start; its positive button accepts bringing
        // the call back.
        val prompt = Host.until(20_000) { ShadowDialog.getShownDialogs().lastOrNull { it is SelectDialog && it.isShowing } }
        prompt.findViewById<View>(R.id.positiveButton).performClick()

        Host.untilOnTop(AVChatActivity::class.java, 20_000)
        Host.until(20_000) { AVChatStatusManager.isChatting }
    }

    @Test
    fun aCallOnScreenWhenTheAppWentToTheBackgroundComesBackWithTheApp() {
        answeredCall(man, woman)
        val screen = Host.top
        @Suppress("UNCHECKED_CAST")
        val screens = Host::class.java.getDeclaredField("stack").apply { isAccessible = true }.get(Host) as List<ActivityController<*>>
        val main = screens.first { it.get() is MainActivity }

        // Stops the call screen on top and then restarts and resumes MainActivity's controller,
        // which imitates the app going to the background and coming back.
        screens.last().pause().stop()
        main.restart().resume()

        // Waits until the same call screen has been given an intent whose action extra is 4.
        Host.until { screen.intent.getIntExtra("action", 0) == 4 }
        assertTrue(AVChatStatusManager.isChatting)
    }

    @Test
    fun aMinimisedCallFloatsOverTheAppAndComesBackOnATap() {
        answeredCall(man, woman)
        val screen = Host.top

        // Back on the call screen minimises the call instead of ending it, so the top screen
        // changes while the call goes on.
        screen.onBackPressed()
        Host.until { Host.top !== screen }
        assertTrue(AVChatManager.isMinimized())
        val bubble = field(AVChatMinimizedFloatingWindow::class.java, "contentLayout") as View
        // The bubble being attached to a window means the floating window is on screen.
        Host.until { bubble.isAttachedToWindow }

        val now = SystemClock.uptimeMillis()
        // A down and an up at the same point, 50 ms apart and sharing the down time, make a tap
        // rather than a drag.
        bubble.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        bubble.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10f, 10f, 0))

        Host.until { Host.top === screen }
        assertFalse(AVChatManager.isMinimized())
        assertTrue(AVChatStatusManager.isChatting)
    }

    @Test
    fun theCallTimerShowsTheTimeSinceTheAnswerInAnyTimeZone() {
        val zone = TimeZone.getDefault()
        // New York is never at UTC+0, so a duration text that picked up the zone's offset would
        // not start with 00:00:0.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        try {
            answeredCall(man, woman)

            // The 00:00:0 prefix only matches within the first ten seconds after the answer.
            Host.until(20_000) { Host.top.findViewById<TextView>(R.id.callDuration).run { isShown && text.startsWith("00:00:0") } }
        } finally {
            // Restores the zone in finally, so later tests in the same JVM do not run in New York
            // time.
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun aTextFromSomeoneElseDuringACallShowsTheUnreadPromptAndTheCallGoesOn() {
        answeredCall(man, woman)
        val screen = Host.top
        // The friend gets 100 coins for the paid coin/text request below.
        val friend = CallScene.standIns.newUser(gender = 2).also { CallScene.standIns.giveCoins(it, 100) }

        asUser(friend, "coin/text", "to_uid" to man.uid, "content" to "Are you free tonight?")

        // An alpha of 1 means the unread prompt is fully shown. The assert after it checks that
        // the text neither took over the screen nor ended the call.
        Host.until { screen.findViewById<View>(R.id.unreadChatMsgPrompt).alpha == 1f }
        assertTrue(Host.top === screen && AVChatStatusManager.isChatting)
    }

    @Test
    fun theMinimiseButtonFloatsTheCallAndLeavesItRunning() {
        answeredCall(man, woman)
        val screen = Host.top

        Host.click(R.id.minimizeButton)

        val bubble = field(AVChatMinimizedFloatingWindow::class.java, "contentLayout") as View
        Host.until { bubble.isAttachedToWindow }
        // Runs the looper for another 2000 so that any delayed teardown would happen before the
        // call is checked as still running.
        Host.run(2000)
        assertTrue(Host.top !== screen && AVChatStatusManager.isChatting)
    }
}
