/*
 * Rings the woman's app from the man's side through the server and checks the outcomes on both
 * sides. She answers and one minute is billed, she rejects, he cancels, or the ring time runs out.
 * Each test starts with her app connected to the broker and a fresh CallScene couple.
 * CallScene.ring keeps calling until the app shows the incoming call.
 */
package com.solrorel.vshow.avchat

import android.os.Looper
import android.view.View
import com.solrorel.vshow.R
import com.solrorel.vshow.avchat.CallScene.asUser
import com.solrorel.vshow.avchat.CallScene.callOf
import com.solrorel.vshow.avchat.CallScene.lastToast
import com.solrorel.vshow.avchat.CallScene.ring
import com.solrorel.vshow.avchat.CallScene.standIns
import com.solrorel.vshow.avchat.CallScene.startAs
import com.solrorel.vshow.host.Host
import com.solrorel.vshow.modules.avchat.AVChatStatusManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.CallEndpoints
import standin.User
import java.time.Duration

/**
 * An incoming call: the server's chat_to over MQTT, the message service's IncomingTelegramHandler,
 * the call screen with action 3.
 */
@RunWith(RobolectricTestRunner::class)
class IncomingCallTest {

    private lateinit var man: User
    private lateinit var woman: User

    @Before
    fun scene() {
        CallScene.couple().let { man = it.first; woman = it.second }
        CallScene.grantAVChat()
        // The app is hers for every test; the man acts only through requests to the server.
        startAs(woman)
    }

    @After
    fun clean() = CallScene.clean()

    @Test
    fun aCallRingsWithTheCallerAndIsAnswered() {
        val screen = ring(man, woman)
        Host.until(20_000) { man.nickname in Host.texts(screen.window.decorView) }
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.answerCallLayout).visibility)

        Host.click(R.id.answerCallButton, screen)

        Host.until(20_000) { AVChatStatusManager.isChatting }
        assertTrue(callOf(man)!!.answeredAt > 0)
        // The first minute is taken when she answers: a price of 60 would leave him 940 of his
        // 1000 coins.
        assertEquals(1000 - woman.videoChatPrice, synchronized(standIns.state) { man.coins })
    }

    @Test
    fun aRejectedCallEndsOnTheServer() {
        val screen = ring(man, woman)

        Host.click(R.id.rejectCallButton, screen)

        Host.until(20_000) { callOf(man)!!.endedAt != 0L }
        assertTrue(AVChatStatusManager.isIdle)
        // A rejected call ends on the server with no answer time.
        assertEquals(0L, callOf(man)!!.answeredAt)
    }

    @Test
    fun theCallerCancellingStopsTheRinging() {
        ring(man, woman)

        asUser(man, "coin/chat-cancel", "type" to "video", "to_uid" to woman.uid)

        Host.until(20_000) { AVChatStatusManager.isIdle }
        assertEquals(Host.top.getString(R.string.canceled_call), lastToast())
    }

    @Test
    fun anUnansweredCallStopsRingingWhenItsTimeIsUp() {
        val screen = ring(man, woman)

        // Advances the main looper by exactly the server's ring time, so any ring timeout the app
        // has scheduled becomes due without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CallEndpoints.RING_MS))

        Host.until(20_000) { AVChatStatusManager.isIdle }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.answerCallLayout).visibility)
        // The answer controls are gone and the call was never answered.
        assertEquals(0L, callOf(man)!!.answeredAt)
    }
}
