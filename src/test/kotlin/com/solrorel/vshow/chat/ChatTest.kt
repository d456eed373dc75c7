/*
 * Drives the chat screen as a logged-in user talking to a peer created in standIns. start logs in
 * and waits for MainActivity, and openChat opens ChatActivity the way a profile does. Tests use
 * ChatScene.startAs instead where they also need the message service's broker link, as for
 * withdrawing a text or receiving a voice clip. Sent messages are checked on the server through
 * texts(from, to), coins and money on the user records, and the app's stored copy through
 * ChatMessageManager. Menus, confirmation dialogs and pickers are worked through Dialogs, Screens,
 * menu and confirm.
 */
package com.solrorel.vshow.chat

import android.Manifest
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solrorel.vshow.R
import com.solrorel.vshow.avchat.CallScene
import com.solrorel.vshow.chat.ChatScene.woman
import com.solrorel.vshow.modules.avchat.AVChatActivity
import com.solrorel.vshow.modules.user.HomePageActivity
import com.solrorel.vshow.modules.user.ReportActivity
import com.solrorel.vshow.user.Dialogs
import com.solrorel.vshow.user.Screens
import com.solrorel.vshow.widgets.SelectDialog
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import com.solrorel.vshow.host.Host
import com.solrorel.vshow.modules.chat.ChatActivity
import com.solrorel.vshow.modules.chat.ChatMessageManager
import com.solrorel.vshow.modules.main.MainActivity
import com.solrorel.vshow.util.FileUtil
import com.solrorel.vshow.util.MediaUtil
import com.solrorel.vshow.widgets.ChatInputView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.StandInApplication
import standin.User
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ChatTest {

    /**
     * A getter, so each access reads the current StandInApplication's instance.
     */
    private val standIns get() = StandInApplication.standIns

    private fun start(me: User) {
        standIns.logIn(me)
        Host.launchApp()
        Host.untilOnTop(MainActivity::class.java)
    }

    /** Opens the chat with peer the way a profile or list does. */
    private fun openChat(peer: User): ChatActivity {
        ChatActivity.to(Host.top, peer.uid, peer.avatar, peer.nickname)
        return Host.untilOnTop(ChatActivity::class.java)
    }

    private fun type(chat: ChatActivity, text: String) {
        chat.findViewById<ChatInputView>(R.id.chatInputView).inputEdit.setText(text)
        // The same button sends once the input holds text.
        Host.click(R.id.moreOrSendButton)
    }

    /**
     * Every text on the server from one user to the other, read under the state lock.
     */
    private fun texts(from: User, to: User) = synchronized(standIns.state) { standIns.state.texts.values.filter { it.from == from.uid && it.to == to.uid } }

    @Test
    fun aPaidTextIsSentToTheOtherUserForCoins() {
        val me = standIns.newUser("Adam", gender = 1)
        val her = standIns.newUser("Eve", gender = 2)
        standIns.giveCoins(me, 10)
        start(me)
        val chat = openChat(her)

        type(chat, "Hello Eve")

        val sent = Host.until { texts(me, her).singleOrNull() }
        assertEquals("Hello Eve", sent.data["content"])
        // Worked numbers: 10 coins given and one text sent leave 8, so the text cost him 2 coins
        // and earned her 2.
        assertEquals(8, synchronized(standIns.state) { me.coins })
        assertEquals(2, synchronized(standIns.state) { her.money })
    }

    @Test
    fun myTextIsWithdrawnFromTheMenuOfItsRow() {
        val me = standIns.newUser("Adam", gender = 1)
        val her = standIns.newUser("Eve", gender = 2)
        standIns.giveCoins(me, 10)
        ChatScene.startAs(me)
        val chat = openChat(her)
        type(chat, "See you soon")
        val sent = Host.until { texts(me, her).singleOrNull() }
        // Waits until the stored copy is marked state 1, the sent state, before the row's menu is
        // opened.
        Host.until(20_000) { ChatMessageManager.getInstance().getListFromDb(her.uid, 0, 15).any { it.message?.content == "See you soon" && it.message?.state == 1 } }
        // Leaves time for the list to show the sent row.
        Host.run(300)

        // The long click opens the row's popup menu, whose withdraw item is clicked next.
        Host.until { Dialogs.find(chat.window.decorView) { it.id == R.id.itemChatRightText && (it as TextView).text.toString() == "See you soon" } }.performLongClick()
        Dialogs.clickText(chat.getString(R.string.withdraw_message), shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView)

        // The text must be removed from the server, then vanish from the screen and from the app's
        // database.
        Host.until(20_000) { synchronized(standIns.state) { sent.id !in standIns.state.texts } }
        Host.until(20_000) { Dialogs.find(chat.window.decorView) { it.isShown && (it as? TextView)?.text.toString() == "See you soon" } == null }
        assertTrue(ChatMessageManager.getInstance().getListFromDb(her.uid, 0, 15).none { it.message?.content == "See you soon" })
    }

    @Test
    fun withTooFewCoinsTheTextIsNotSentAndMarkedFailed() {
        val me = standIns.newUser("Adam", gender = 1)
        val her = standIns.newUser("Eve", gender = 2)
        start(me)
        val chat = openChat(her)

        type(chat, "Hello Eve")

        // A single stored message in state -1 marks the failed send; with no coins given, the
        // server gets nothing.
        Host.until { ChatMessageManager.getInstance().getListFromDb(her.uid, 0, 15).singleOrNull { it.message!!.state == -1 } }
        assertTrue(texts(me, her).isEmpty())
        assertEquals(0, synchronized(standIns.state) { me.coins })
    }

    @Test
    fun aBlankTextIsNotSent() {
        val me = standIns.newUser("Adam", gender = 1)
        val her = standIns.newUser("Eve", gender = 2)
        standIns.giveCoins(me, 10)
        start(me)
        val chat = openChat(her)

        type(chat, "   ")
        // Nothing is expected to happen, so the test waits a fixed second before checking.
        Host.run(1000)

        assertTrue(texts(me, her).isEmpty())
        // Three spaces count as blank: no text is sent and all 10 coins stay.
        assertEquals(10, synchronized(standIns.state) { me.coins })
    }

    /** A visible view on the top screen showing text, and the nearest of it and its ancestors that takes test. */
    private fun viewWith(text: String, test: (View) -> Boolean = { true }): View? {
        // Returns null at once when no such text is shown; otherwise climbs from the text view
        // through its parents until test accepts one, giving null if none does.
        var view: View? = Dialogs.find(Host.top.window.decorView) { it is TextView && it.text.toString() == text } ?: return null
        while (view != null && !test(view)) view = view.parent as? View
        return view
    }

    /**
     * Opens the chat's menu and taps the item with the given text.
     */
    private fun menu(item: String) {
        Host.click(R.id.moreButton)
        Dialogs.clickText(item)
    }

    /**
     * Waits for the latest visible SelectDialog, presses its positive button and gives the app 300
     * ms to act on it.
     */
    private fun confirm() {
        Host.until { ShadowDialog.getShownDialogs().filterIsInstance<SelectDialog>().lastOrNull { it.isShowing } }
            .findViewById<View>(R.id.positiveButton)!!.performClick()
        Host.run(300)
    }

    @Test
    fun anEmotionStickerIsSentAsAMotionMessage() {
        val me = standIns.newUser("Adam", gender = 1)
        val her = woman("Eve")
        standIns.giveCoins(me, 10)
        start(me)
        openChat(her)

        Host.click(R.id.chatEmoji)
        // The label itself may take no clicks, so the nearest ancestor with a click listener is
        // tapped.
        Host.until(20_000) { viewWith("face 1") { it.hasOnClickListeners() } }.performClick()

        val sent = Host.until(20_000) { texts(me, her).singleOrNull() }
        // A sticker goes out with data type motion and the sticker's name.
        assertEquals("motion", sent.data["data_type"])
        assertEquals("face 1", sent.data["name"])
    }

    @Test
    fun aPhotoPickedFromTheDeviceIsUploadedAndSent() {
        val me = standIns.newUser("Adam", gender = 1)
        val her = woman("Eve")
        standIns.giveCoins(me, 10)
        start(me)
        val chat = openChat(her)
        // Puts one photo on the device for the picker to offer.
        Screens.photosOnDevice(1)

        Host.click(R.id.chatPhoto)
        Screens.pickAll(chat)

        val sent = Host.until(20_000) { texts(me, her).singleOrNull() }
        assertEquals("picture", sent.data["data_type"])
        // the name the upload gave, not the path on the device
        assertTrue(sent.data["filename"].toString().let { it.isNotEmpty() && !it.startsWith("/") })
    }

    @Test
    @Config(shadows = [Microphone::class])
    fun aVoiceIsUploadedAndSentOnlyWhenHeldForTwoSeconds() {
        val me = standIns.newUser("Adam", gender = 1)
        val her = woman("Eve")
        standIns.giveCoins(me, 10)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        Screens.newUploadClient()
        start(me)
        val chat = openChat(her)

        Host.click(R.id.chatVoiceView)
        val panel = Host.until { chat.findViewById<View>(R.id.voicePanelLayout).takeIf { it.isShown } }
        // One pixel below the panel's top edge, so the touch lands inside the panel.
        val y = IntArray(2).also { panel.getLocationOnScreen(it) }[1] + 1f
        // Presses the panel, advances the main looper by ms to stand for holding it, then releases
        // at the same point.
        fun hold(ms: Long) {
            panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, y, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
            panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, y, 0))
        }
        hold(1000)
        // A 1-second hold is too short: the app toasts the voice_less text with a 2-second minimum
        // and sends nothing.
        assertEquals(chat.getString(R.string.voice_less, 2), Dialogs.toast())
        // 2.5 seconds passes the minimum, so this hold is uploaded and sent.
        hold(2500)

        val sent = Host.until(20_000) { texts(me, her).singleOrNull() }
        assertEquals("audio", sent.data["data_type"])
        assertTrue((sent.data["duration"] as Number).toInt() >= 2)
        // The clip is looked up in the vshow-file bucket under the url the message carries and
        // must be 2048 bytes long.
        assertEquals(2048, standIns.objects["vshow-file", sent.data["url"].toString()]!!.bytes.size)
    }

    @Test
    fun aVoiceFromThePeerIsDownloadedAndPlayedWhenTapped() {
        val me = standIns.newUser("Adam", gender = 1)
        val her = woman("Eve")
        // The object key the peer's message points to.
        val key = "temp/chat/audio/${her.uid}/hello.m4a"
        Screens.putObject(key, ByteArray(512))
        val local = FileUtil.getVoiceFilePath("hello.m4a")
        // Registers the local path with the media player shadow as a 3000 ms clip, so playback can
        // start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local), ShadowMediaPlayer.MediaInfo(3000, 0))
        Screens.newUploadClient()
        // the clip comes through the broker, so the app's link to it is up first
        ChatScene.startAs(me)
        val chat = openChat(her)
        // The peer sends the clip as a paid text whose content is the audio JSON.
        ChatScene.asUser(her, "coin/text", "to_uid" to me.uid, "content" to """{"type":"audio","url":"$key","duration":3}""")

        Host.until(20_000) { chat.findViewById<View>(R.id.itemChatLeftVoiceLayout)?.takeIf { it.isShown } }.performClick()

        Host.until(20_000) { MediaUtil.getInstance().getPlayer().isPlaying }
        // All 512 bytes must have been downloaded to the local voice path.
        assertEquals(512L, File(local).length())
    }

    @Test
    fun aWomanSendsAQuickReply() {
        val me = woman("Eve")
        val him = standIns.newUser("Adam", gender = 1)
        start(me)
        val chat = openChat(him)

        // Waits for the quick-reply list to show the row with this text.
        val reply = Host.until(20_000) { chat.findViewById<RecyclerView>(R.id.chatFastList).let { ChatScene.rowOf(it, "Nice to meet you too.") } }
        reply.performClick()
        // Tapping a quick reply only fills the input; the send button then sends it.
        assertEquals("Nice to meet you too.", chat.findViewById<ChatInputView>(R.id.chatInputView).inputEdit.text.toString())
        Host.click(R.id.moreOrSendButton)

        assertEquals("Nice to meet you too.", Host.until(20_000) { texts(me, him).singleOrNull() }.data["content"])
    }

    @Test
    fun aWomanInvitesAManWithoutVipToOpenIt() {
        val me = woman("Eve")
        val him = standIns.newUser("Adam", gender = 1)
        start(me)
        val chat = openChat(him)
        // The invite bar shows while the man has no VIP.
        Host.until(20_000) { chat.findViewById<View>(R.id.openVipLayout).visibility == View.VISIBLE }

        Host.click(R.id.openVipClick)

        val invitation = Host.until(20_000) { texts(me, him).singleOrNull() }
        assertEquals("open_vip_card", invitation.data["data_type"])
        // Once the invitation is sent, the bar hides.
        Host.until { chat.findViewById<View>(R.id.openVipLayout).visibility == View.GONE }
    }

    @Test
    fun blockingFromTheMenuBlocksTheUserAndClosesTheChat() {
        val me = standIns.newUser("Adam", gender = 1)
        val her = woman("Eve")
        start(me)
        openChat(her)

        menu("Block")
        confirm()

        Host.untilOnTop(MainActivity::class.java, 20_000)
        // Confirming the block returns to MainActivity and records the block on the server.
        assertTrue(synchronized(standIns.state) { standIns.state.blocked(me.uid, her.uid) })
    }

    @Test
    fun theMenuOpensTheProfileOrAReportOfTheChat() {
        val me = standIns.newUser("Adam", gender = 1)
        val her = woman("Eve")
        start(me)
        val chat = openChat(her)

        menu("View profile")
        // The profile is opened for the peer's uid.
        assertEquals(her.uid, Host.untilOnTop(HomePageActivity::class.java, 20_000).intent.getIntExtra("uid", 0))
        // Closes the profile so the chat is on top again before the next menu item.
        Host.top.finish()
        Host.until { Host.top === chat }
        menu("Report")
        val report = Host.untilOnTop(ReportActivity::class.java, 20_000)
        // The report screen is opened as a message report.
        assertEquals("msg", report.intent.getStringExtra("type"))
    }

    @Test
    fun clearingTheHistoryDeletesTheMessagesHereAndOnTheServer() {
        val me = standIns.newUser("Adam", gender = 1)
        val her = woman("Eve")
        standIns.giveCoins(me, 10)
        start(me)
        val chat = openChat(her)
        type(chat, "Hello Eve")
        val sent = Host.until(20_000) { texts(me, her).singleOrNull() }

        menu("Clear chat history")
        confirm()

        // The server marks the text deleted for me rather than removing it.
        Host.until(20_000) { synchronized(standIns.state) { me.uid in sent.deletedFor } }
        // The app's stored history is emptied too.
        Host.until { ChatMessageManager.getInstance().getListFromDb(her.uid, 0, 15).isEmpty() }
    }

    @Test
    fun theVideoButtonCallsThePeer() {
        val me = standIns.newUser("Adam", gender = 1)
        val her = woman("Eve")
        // 100 coins, enough for the call to be placed.
        standIns.giveCoins(me, 100)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        start(me)
        openChat(her)

        try {
            Host.click(R.id.videoButton)

            Host.untilOnTop(AVChatActivity::class.java, 20_000)
            Host.until(20_000) { CallScene.callOf(me)?.takeIf { it.callee == her.uid } }
        } finally {
            // Runs whether or not the checks pass, so the call does not carry over into later
            // tests.
            CallScene.clean()
        }
    }
}
