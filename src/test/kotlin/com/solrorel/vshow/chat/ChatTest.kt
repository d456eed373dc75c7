package com.solrorel.vshow.chat

import com.solrorel.vshow.R
import com.solrorel.vshow.host.Host
import com.solrorel.vshow.modules.chat.ChatActivity
import com.solrorel.vshow.modules.chat.ChatMessageManager
import com.solrorel.vshow.modules.main.MainActivity
import com.solrorel.vshow.widgets.ChatInputView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInApplication
import standin.User

@RunWith(RobolectricTestRunner::class)
class ChatTest {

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
        Host.click(R.id.moreOrSendButton)
    }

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
        assertEquals(8, synchronized(standIns.state) { me.coins })
        assertEquals(2, synchronized(standIns.state) { her.money })
    }

    @Test
    fun withTooFewCoinsTheTextIsNotSentAndMarkedFailed() {
        val me = standIns.newUser("Adam", gender = 1)
        val her = standIns.newUser("Eve", gender = 2)
        start(me)
        val chat = openChat(her)

        type(chat, "Hello Eve")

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
        Host.run(1000)

        assertTrue(texts(me, her).isEmpty())
        assertEquals(10, synchronized(standIns.state) { me.coins })
    }

}
