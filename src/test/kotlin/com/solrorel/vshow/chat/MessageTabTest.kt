/*
 * Tests the message tab and its notices page. Each test seeds standIns.state before the app
 * starts, with waitingText for unread texts or asUser for a peer's posts, likes and date sign-ups,
 * then opens the tab through openTab. It acts on the list or a notice and checks the conversation
 * records on the server, along with what the screen shows. ChatScene supplies the sign-in with the
 * broker link, the women users and the row lookup by text.
 */
package com.solrorel.vshow.chat

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solrorel.vshow.R
import com.solrorel.vshow.chat.ChatScene.asUser
import com.solrorel.vshow.chat.ChatScene.rowOf
import com.solrorel.vshow.chat.ChatScene.startAs
import com.solrorel.vshow.chat.ChatScene.woman
import com.solrorel.vshow.host.Host
import com.solrorel.vshow.user.Dialogs
import com.solrorel.vshow.modules.chat.ChatActivity
import com.solrorel.vshow.modules.chat.MessageManager
import com.solrorel.vshow.modules.main.ChatStatusDialog
import com.solrorel.vshow.modules.main.MainActivity
import com.solrorel.vshow.modules.message.ApplyDateNoticeActivity
import com.solrorel.vshow.modules.message.InteractNoticeActivity
import com.solrorel.vshow.widgets.SelectDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import standin.ChatText
import standin.Catalog
import standin.User
import java.util.UUID

/**
 * The message tab: the conversations with their unread counts (open, read, read all, pin, delete)
 * and the notices page (system notices, interaction and date sign-up notices, the message
 * connection).
 */
@RunWith(RobolectricTestRunner::class)
class MessageTabTest {

    private val standIns get() = ChatScene.standIns

    /** A text from peer to user waiting on the server, with the unread count of the conversation. */
    private fun waitingText(from: Int, to: User, text: String, unread: Int = 1) = synchronized(standIns.state) {
        val state = standIns.state
        Thread.sleep(2)
        // Stored under a new id from the state and a random UUID, with data type text and the
        // given content.
        ChatText(state.newId(), UUID.randomUUID().toString(), from, to.uid, mapOf("data_type" to "text", "content" to text))
            .also { state.texts[it.id] = it }
        // The unread count is set on the recipient's side of the conversation, keyed by the
        // recipient's uid and then the sender's.
        state.conversation(to.uid, from).unread = unread
    }

    /**
     * The conversation as seen from me, read under the state lock.
     */
    private fun conversation(me: User, peer: User) = synchronized(standIns.state) { standIns.state.conversation(me.uid, peer.uid) }

    /** Starts the app as me and opens the message tab; gives the conversation list. */
    private fun openTab(me: User): RecyclerView {
        val main = startAs(me)
        Host.click(R.id.msgTab, main)
        // The list is taken from MainActivity once the tab is selected.
        return main.findViewById(R.id.messageList)
    }

    /**
     * Waits for the latest visible SelectDialog, confirms it and gives the app 300 ms to act.
     */
    private fun confirm() {
        val dialog = Host.until { ShadowDialog.getShownDialogs().filterIsInstance<SelectDialog>().lastOrNull { it.isShowing } }
        dialog.findViewById<View>(R.id.positiveButton)!!.performClick()
        Host.run(300)
    }

    @Test
    fun aConversationShowsItsLastMessageAndOpeningItReadsIt() {
        val me = standIns.newUser("Adam")
        val eve = woman("Eve")
        // Starts with 2 unread; opening the chat must bring it to 0.
        waitingText(eve.uid, me, "See you at eight", unread = 2)
        val list = openTab(me)

        // Waits for Eve's row to show her name and her last message together.
        val row = Host.until(20_000) { rowOf(list, "Eve")?.takeIf { Host.texts(it).contains("See you at eight") } }
        row.performClick()
        val chat = Host.untilOnTop(ChatActivity::class.java)
        // The chat opened must be the one with Eve.
        assertEquals(eve.uid, chat.chatUid)
        chat.finish()

        Host.untilOnTop(MainActivity::class.java)
        // Reading the chat resets the server's unread count for this conversation.
        Host.until(20_000) { conversation(me, eve).unread == 0 }
    }

    @Test
    fun aLongPressPinsOneConversationAndDeletesAnother() {
        val me = standIns.newUser("Adam")
        val eve = woman("Eve")
        val rita = woman("Rita")
        waitingText(eve.uid, me, "Hello")
        waitingText(rita.uid, me, "Hi there")
        val list = openTab(me)

        Host.until(20_000) { rowOf(list, "Eve") }.performLongClick()
        Dialogs.clickText(list.context.getString(R.string.msg_pin))
        // Pinning sets sort to 1 on the server.
        Host.until(20_000) { conversation(me, eve).sort == 1 }

        Host.until { rowOf(list, "Rita") }.performLongClick()
        Dialogs.clickText(list.context.getString(R.string.delete))
        confirm()
        // Deleting records a clearedAt time on the server and removes the row from the list.
        Host.until(20_000) { conversation(me, rita).clearedAt > 0 && rowOf(list, "Rita") == null }
    }

    @Test
    fun readAllClearsEveryUnreadCountHereAndOnTheServer() {
        val me = standIns.newUser("Adam")
        val eve = woman("Eve")
        val rita = woman("Rita")
        waitingText(eve.uid, me, "Hello", unread = 3)
        waitingText(rita.uid, me, "Hi there", unread = 2)
        val list = openTab(me)
        // Waits until the list has loaded before reading all.
        Host.until(20_000) { rowOf(list, "Rita") }

        Host.click(R.id.msgReadAll, Host.top)
        confirm()

        // Both counts, 3 and 2, must drop to 0 on the server, and the app's total and the chat
        // badge must follow.
        Host.until(20_000) { conversation(me, eve).unread == 0 && conversation(me, rita).unread == 0 }
        assertEquals(0, MessageManager.getInstance().unreadCount)
        assertEquals(View.GONE, Host.top.findViewById<TextView>(R.id.msgChatUnread).visibility)
    }

    @Test
    fun theNoticesPageShowsTheSystemNoticesAndTheMessageConnection() {
        val me = standIns.newUser("Adam")
        // Sender uid 0 makes this a system notice.
        waitingText(0, me, "Welcome to the app")
        openTab(me)

        Host.click(R.id.msgNoticeTab, Host.top)
        Host.until(20_000) { Host.top.findViewById<TextView>(R.id.systemNoticeContent).text.toString() == "Welcome to the app" }
        // The status line reads "Connected" once the broker link is up.
        assertEquals("Connected", Host.top.findViewById<TextView>(R.id.connectionStatus).text.toString())

        Host.click(R.id.connectionLayout, Host.top)
        val sheet = Host.until(20_000) { ShadowDialog.getShownDialogs().filterIsInstance<ChatStatusDialog>().lastOrNull { it.isShowing } }
        assertEquals("Connected", sheet.findViewById<TextView>(R.id.msgProviderStatus)!!.text.toString())
        // Closes the status sheet before the system notice is opened.
        sheet.findViewById<View>(R.id.cancelButton)!!.performClick()

        Host.click(R.id.systemNoticeLayout, Host.top)
        val chat = Host.untilOnTop(ChatActivity::class.java)
        // System notices open as a chat with uid 0.
        assertEquals(0, chat.chatUid)
    }

    @Test
    fun aLikeOfMyPostShowsAsAnInteractionNotice() {
        val me = standIns.newUser("Adam")
        val eve = woman("Eve")
        // Creates a post as me and takes its id out of the JSON body by regex.
        val post = Regex("\"id\": \"(\\d+)\"").find(asUser(me, "dynamic/create", "content" to "My first post"))!!.groupValues[1]
        // Eve's like should reach me as an interaction notice.
        asUser(eve, "dynamic/like", "id" to post)
        openTab(me)

        Host.click(R.id.msgNoticeTab, Host.top)
        // The unread badge counts the single like.
        Host.until(20_000) { Host.top.findViewById<TextView>(R.id.interactNoticeUnread).text.toString() == "1" }
        Host.click(R.id.interactNoticeLayout, Host.top)

        Host.untilOnTop(InteractNoticeActivity::class.java)
        Host.until(20_000) { Host.texts().contains("Eve liked your post") }
    }

    @Test
    fun aSignUpToMyDateShowsAsADateNoticeFromWhichToChat() {
        val me = standIns.newUser("Adam")
        val eve = woman("Eve")
        // date_at is in seconds, one day (86,400 s) ahead; the type is the first date type in
        // Catalog.
        val date = Regex("\"id\": \"(\\d+)\"").find(asUser(me, "date/store", "type" to Catalog.dateTypes.first()["key"]!!,
            "text" to "Dinner by the river", "date_at" to System.currentTimeMillis() / 1000 + 86_400))!!.groupValues[1]
        // Eve signs up to the date.
        asUser(eve, "date/apply", "id" to date)
        openTab(me)

        Host.click(R.id.msgNoticeTab, Host.top)
        Host.until(20_000) { Host.top.findViewById<TextView>(R.id.applyNoticeUnread).text.toString() == "1" }
        Host.click(R.id.applyNoticeLayout, Host.top)

        val notices = Host.untilOnTop(ApplyDateNoticeActivity::class.java)
        Host.until(20_000) { Host.texts().contains("Eve signed up to your date") }
        // The chat button on Eve's notice opens the chat with her.
        Host.click(R.id.itemSignUpChat, notices)
        assertEquals(eve.uid, Host.untilOnTop(ChatActivity::class.java).chatUid)
    }
}
