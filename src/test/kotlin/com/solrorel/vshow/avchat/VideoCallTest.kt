/*
 * Covers the caller's side of a video call started from a woman's homepage. It checks ringing and
 * cancelling, too few coins, billing per minute with hang-up, and the end when the next minute
 * cannot be paid. The call state is cleaned before and after each test. Server records are read
 * from standIns.state under its lock and compared with AVChatStatusManager's status in the app.
 */
package com.solrorel.vshow.avchat

import android.Manifest
import android.view.View
import com.solrorel.vshow.R
import com.solrorel.vshow.host.Host
import com.solrorel.vshow.modules.avchat.AVChatActivity
import com.solrorel.vshow.modules.avchat.AVChatStatusManager
import com.solrorel.vshow.modules.main.MainActivity
import com.solrorel.vshow.modules.user.HomePageActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.StandInApplication
import standin.User

@RunWith(RobolectricTestRunner::class)
class VideoCallTest {

    private val standIns = StandInApplication.standIns

    /** The call state lives in objects that outlast one test's app. */
    @Before
    fun idle() = CallScene.clean()

    @After
    fun clean() = CallScene.clean()

    private fun grantAVChat() = shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

    /** Logs the app in as me and opens peer's homepage, as from a list. */
    private fun openHomePage(me: User, peer: User) {
        // Logs in through standIns directly, without the info-safety setting that CallScene.logIn
        // also makes.
        standIns.logIn(me)
        Host.launchApp()
        Host.untilOnTop(MainActivity::class.java, 20_000)
        HomePageActivity.to(Host.top, peer.uid)
        Host.untilOnTop(HomePageActivity::class.java)
    }

    private fun callOf(caller: User) = synchronized(standIns.state) { standIns.state.calls.values.lastOrNull { it.caller == caller.uid } }

    @Test
    fun anOutgoingCallRingsInTheRoomAndIsCancelledFromTheCloseButton() {
        val man = standIns.newUser(gender = 1)
        val woman = standIns.newUser(gender = 2)
        standIns.giveCoins(man, 1000)
        grantAVChat()
        openHomePage(man, woman)

        Host.click(R.id.videoCallButton)
        Host.untilOnTop(AVChatActivity::class.java, 20_000)
        Host.until { AVChatStatusManager.isCalling }
        val call = Host.until { callOf(man) }
        assertEquals(woman.uid, call.callee)

        Host.click(R.id.closeButton)
        // The close button asks for confirmation; only its positive button ends the call.
        val confirm = Host.until { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        confirm.findViewById<View>(R.id.positiveButton).performClick()
        Host.until { call.endedAt != 0L }
        Host.until { AVChatStatusManager.isIdle }
    }

    @Test
    fun tooFewCoinsStopsTheCallBeforeTheCallScreen() {
        val man = standIns.newUser(gender = 1)
        val woman = standIns.newUser(gender = 2)
        grantAVChat()
        openHomePage(man, woman)

        Host.click(R.id.videoCallButton)
        // The man has no coins, so the app is expected to end the call on the server before any
        // call screen shows. The test waits until endedAt is set.
        Host.until { callOf(man)?.endedAt?.takeIf { it != 0L } }
        // Gives the app time to open a call screen if it were going to, before asserting that it
        // did not.
        Host.run(1000)

        assertFalse(Host.top is AVChatActivity)
        assertTrue(AVChatStatusManager.isIdle)
    }

    @Test
    fun anAnsweredCallIsBilledByTheMinuteAndHungUpFromTheCloseButton() {
        val man = standIns.newUser(gender = 1)
        val woman = standIns.newUser(gender = 2)
        standIns.giveCoins(man, 1000)
        grantAVChat()
        val call = CallScene.answeredCall(man, woman)
        // One minute is billed on the answer: a price of 60 leaves 940.
        assertEquals(1000 - woman.videoChatPrice, synchronized(standIns.state) { man.coins })

        Host.click(R.id.closeButton)
        val confirm = Host.until { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        confirm.findViewById<View>(R.id.positiveButton).performClick()

        Host.until(20_000) { call.endedAt != 0L }
        Host.until { AVChatStatusManager.isIdle }
    }

    @Test
    fun aCallEndsWhenTheCallerCannotPayTheNextMinute() {
        val man = standIns.newUser(gender = 1)
        val woman = standIns.newUser(gender = 2)
        standIns.giveCoins(man, woman.videoChatPrice)
        grantAVChat()
        val call = CallScene.answeredCall(man, woman)

        // Moving answeredAt back 60 s makes a full minute pass on the server. With nothing left
        // after the first minute, the next minute cannot be paid, the call ends and billedMinutes
        // stays 1.
        synchronized(standIns.state) { call.answeredAt -= 60_000 }

        Host.until(20_000) { AVChatStatusManager.isIdle }
        assertTrue(call.endedAt != 0L)
        assertEquals(1, call.billedMinutes)
    }
}
