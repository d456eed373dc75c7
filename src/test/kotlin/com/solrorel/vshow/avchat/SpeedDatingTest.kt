/*
 * Takes a woman from the main screen's speed-dating button to the call screen before dating. There
 * it checks her cover, her per-minute price and her room with a man joining. openBeforeSpeedDating
 * sets her cover on the server before the app starts, then waits until the screen shows her price.
 * startSpeedDating presses start on that screen and waits for the speed-dating status. The broker
 * link is waited for only where a server message must reach the app.
 */
package com.solrorel.vshow.avchat

import android.view.View
import android.widget.SeekBar
import androidx.recyclerview.widget.RecyclerView
import com.solrorel.vshow.R
import com.solrorel.vshow.avchat.CallScene.asUser
import com.solrorel.vshow.avchat.CallScene.lastToast
import com.solrorel.vshow.avchat.CallScene.standIns
import com.solrorel.vshow.avchat.CallScene.startAs
import com.solrorel.vshow.host.Host
import com.solrorel.vshow.modules.avchat.AVChatActivity
import com.solrorel.vshow.modules.avchat.AVChatStatusManager
import com.solrorel.vshow.modules.avchat.ChangeChatCoinsDialog
import com.solrorel.vshow.widgets.UserInfoCardDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import standin.User

/**
 * Speed dating for women: the main screen's button opens the call screen with action 1, the cover
 * and price are set there, and she waits in her dating room for men.
 */
@RunWith(RobolectricTestRunner::class)
class SpeedDatingTest {

    private lateinit var woman: User

    @Before
    fun scene() {
        CallScene.clean()
        woman = standIns.newUser(gender = 2)
        CallScene.grantAVChat()
    }

    @After
    fun clean() = CallScene.clean()

    /** From the main screen to the screen before speed dating, with her saved cover loaded. */
    private fun openBeforeSpeedDating(cover: String = "avatar/${woman.uid}.jpg", broker: Boolean = false): AVChatActivity {
        // Set before startAs, so the screen loads this cover when it opens.
        synchronized(standIns.state) { woman.datingCover = cover }
        // A new woman may have the sign-up prize over the main screen.
        Host.click(R.id.startSpeedDatingButton, startAs(woman, broker))
        val screen = Host.untilOnTop(AVChatActivity::class.java, 20_000)
        // Waits first for the status and then for her price text, which shows that her data has
        // reached the screen.
        Host.until(20_000) { AVChatStatusManager.speedDatingStatus == AVChatStatusManager.SpeedDatingStatus.BEFORE_SPEED_DATING }
        Host.until(20_000) { screen.getString(R.string._chat_coins, woman.videoChatPrice.toString()) in Host.texts(screen.window.decorView) }
        return screen
    }

    private fun startSpeedDating(broker: Boolean = false): AVChatActivity {
        val screen = openBeforeSpeedDating(broker = broker)
        Host.click(R.id.startSpeedDatingButton, screen)
        Host.until(20_000) { AVChatStatusManager.isSpeedDating }
        return screen
    }

    @Test
    fun sheOpensHerDatingRoom() {
        startSpeedDating()

        // Her uid becomes a key in the server's rooms, read under the state lock.
        assertTrue(synchronized(standIns.state) { woman.uid in standIns.state.rooms })
        assertEquals(AVChatStatusManager.SpeedDatingStatus.SPEED_DATING, AVChatStatusManager.speedDatingStatus)
    }

    @Test
    fun withoutACoverSpeedDatingDoesNotStart() {
        val screen = openBeforeSpeedDating(cover = "")

        Host.click(R.id.startSpeedDatingButton, screen)
        Host.run(1000)

        // Without a cover, start must only show the hint toast: the status stays idle and the
        // server has no room.
        assertEquals(screen.getString(R.string.start_speed_dating_no_cover_hint), lastToast())
        assertTrue(AVChatStatusManager.isIdle)
        assertTrue(synchronized(standIns.state) { standIns.state.rooms.isEmpty() })
    }

    @Test
    fun sheChangesHerPricePerMinute() {
        val screen = openBeforeSpeedDating()

        Host.click(R.id.changeChatCoinsButton, screen)
        val dialog = Host.until { ShadowDialog.getShownDialogs().lastOrNull { it is ChangeChatCoinsDialog && it.isShowing } } as ChangeChatCoinsDialog
        val seekBar = dialog.findViewById<SeekBar>(R.id.seekBar)!!
        // The dialog's range is filled in later, so the test waits until max is above 0 before
        // setting progress.
        Host.until(20_000) { seekBar.max > 0 }
        // Progress counts steps above dialog.min: with a min of 20 and a step of 10, 100 coins is
        // progress 8.
        seekBar.progress = (100 - dialog.min) / dialog.step
        dialog.findViewById<View>(R.id.okButton)!!.performClick()

        // Waits for the new price on the server, then for the screen to show it.
        Host.until(20_000) { synchronized(standIns.state) { woman.videoChatPrice == 100 } }
        Host.until { screen.getString(R.string._chat_coins, "100") in Host.texts(screen.window.decorView) }
    }

    @Test
    fun aManJoiningShowsInHerRoomAndHisCardOpens() {
        val man = standIns.newUser(gender = 1)
        // The broker link is needed here, so that the server's note about the joining man reaches
        // her room list.
        val screen = startSpeedDating(broker = true)

        asUser(man, "room/join-dating", "country" to man.country)

        val list = screen.findViewById<RecyclerView>(R.id.roomUserList)
        // Also waits for a child view at 0, because the adapter's count can rise before the
        // RecyclerView has laid out the row to click.
        Host.until(20_000) { list.adapter!!.itemCount == 1 && list.getChildAt(0) != null }
        list.getChildAt(0).performClick()
        val card = Host.until { ShadowDialog.getShownDialogs().lastOrNull { it is UserInfoCardDialog && it.isShowing } }
        Host.until(20_000) { man.nickname in Host.texts(card.window!!.decorView) }
    }
}
