package com.solrorel.vshow.chat

import android.widget.TextView
import com.solrorel.vshow.R
import com.solrorel.vshow.chat.ChatScene.asUser
import com.solrorel.vshow.chat.ChatScene.openChat
import com.solrorel.vshow.chat.ChatScene.startAs
import com.solrorel.vshow.chat.ChatScene.woman
import com.solrorel.vshow.host.Host
import com.solrorel.vshow.modules.chat.ChatMessageManager
import com.solrorel.vshow.modules.main.FemalePrizeDialog
import com.solrorel.vshow.modules.main.FemaleWithdrawDialog
import com.solrorel.vshow.modules.main.MainActivity
import org.junit.Assert.assertEquals
import com.cybozu.labs.langdetect.DetectorFactory
import com.solrorel.vshow.constants.FileDirs
import java.io.File
import android.app.NotificationManager
import com.solrorel.vshow.modules.chat.ChatActivity
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The message service and its hubs: what another user's app sends reaches this app through the
 * broker into the open conversation, and the server's notices open their popups.
 */
@RunWith(RobolectricTestRunner::class)
class MsgServiceTest {

    /**
     * A getter, not a stored field, so each use reads ChatScene.standIns as it is at that moment
     * rather than when the test instance was made.
     */
    private val standIns get() = ChatScene.standIns

    @Test
    fun aTextFromAnotherUserArrivesInTheOpenConversation() {
        val me = standIns.newUser("Adam", gender = 1)
        val her = woman("Eve")
        // The conversation must be open before the message arrives, so startAs and openChat run
        // before asUser.
        startAs(me)
        openChat(her)

        // The message is posted as Eve to coin/text with the receiver's uid, so it enters through
        // the server side rather than the app's own send path.
        asUser(her, "coin/text", "to_uid" to me.uid, "content" to "Hi Adam, are you there?")

        // Reads the first 15 stored messages with Eve, from offset 0, out of the database rather
        // than the screen, and waits until one holds the sent text.
        Host.until(20_000) { ChatMessageManager.getInstance().getListFromDb(her.uid, 0, 15).any { it.message?.content == "Hi Adam, are you there?" } }
    }

    @Test
    fun aTextInAnotherLanguageArrivesWithItsTranslation() {
        // Each test is a new app process, with the folders the app's paths (FileDirs) were set to by
        // the first app of this JVM made again; profiles an earlier app loaded stay loaded.
        listOf(File(FileDirs.cacheDir, "assets"), FileDirs.fileDir).forEach { it.mkdirs() }
        val me = standIns.newUser("Adam", gender = 1)
        val her = woman("Eve")
        startAs(me)
        // The app reads a message's language once it has loaded all its profiles, a moment after it starts.
        Host.until(20_000) { DetectorFactory.getLangList().size == FileDirs.languageDetectorModulePath.list()?.size }

        asUser(her, "coin/text", "to_uid" to me.uid, "content" to "谢谢 朋友")

        // Checks the stored message's translation field, not its content, so this passes only once
        // a translation has been written back to the database.
        Host.until(20_000) { ChatMessageManager.getInstance().getListFromDb(her.uid, 0, 15).any { it.message?.translation == "thank you friend" } }
    }

    @Test
    fun aTextOutsideItsConversationIsNotifiedAndTheNotificationOpensIt() {
        val me = standIns.newUser("Adam", gender = 1)
        val her = woman("Eve")
        startAs(me)

        // No chat is opened in this test, so the message arrives while no conversation is on
        // screen.
        asUser(her, "coin/text", "to_uid" to me.uid, "content" to "Are you free tonight?")

        // Reads the posted notifications from Robolectric's shadow of the NotificationManager.
        val notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        // Host.until gives back the first notification as soon as the list holds one.
        val notice = Host.until(20_000) { notifications.allNotifications.firstOrNull() }
        // Sending the notification's PendingIntent does what a tap does. The chat screen it starts
        // must carry Eve's uid in its uid extra, and 0 is the default when the extra is missing.
        notice.contentIntent.send()
        assertEquals(her.uid, Host.untilOnTop(ChatActivity::class.java).intent.getIntExtra("uid", 0))
    }

    @Test
    fun aWomansFirstEarningsOpenTheFirstIncomeNotice() {
        // Here the roles swap: the app runs as the woman, and the man is given 10 coins before he
        // sends his message.
        val me = woman("Eve")
        val him = standIns.newUser("Adam", gender = 1)
        standIns.giveCoins(him, 10)
        startAs(me)

        asUser(him, "coin/text", "to_uid" to me.uid, "content" to "Hello Eve")

        // Waits until a FemaleWithdrawDialog has been started, then checks its title and its
        // income figure.
        val notice = Host.until(20_000) { ChatScene.started(FemaleWithdrawDialog::class.java) }
        assertEquals("Your first income", notice.findViewById<TextView>(R.id.titleTextView).text.toString())
        assertEquals("2", notice.findViewById<TextView>(R.id.incomeTextView).text.toString())
        Host.click(R.id.btn, notice)
        // The button must close the notice, so it is either finishing or already destroyed.
        Host.until { notice.isFinishing || notice.isDestroyed }
    }

    @Test
    fun aFirstWithdrawalBringsThePrizeNoticeWhichClaimsThePrize() {
        val me = woman("Eve")
        // The bank card and the book entry are set under the state lock before startAs, so the app
        // already sees them when it starts.
        synchronized(standIns.state) {
            me.bankCard = mapOf("bank_id" to "6222000000000000", "name" to "Eve")
            standIns.state.book(me, "chat", 0, 5000, "Messages")
        }
        startAs(me)

        asUser(me, "withdraw/create", "amount" to 10)

        val notice = Host.untilOnTop(FemalePrizeDialog::class.java, 20_000)
        // The prize is read from the server state, not from the dialog, and the dialog must show
        // the same number.
        val prize = synchronized(standIns.state) { me.pendingPrize }
        assertEquals(prize.toString(), notice.findViewById<TextView>(R.id.femalePrizeIntegral).text.toString())
        // Money is read before the click so the check after it is exact: with money 100 and prize
        // 20, claiming must leave 120.
        val money = synchronized(standIns.state) { me.money }
        Host.click(R.id.femalePrizeButton, notice)
        Host.untilOnTop(MainActivity::class.java, 20_000)
        assertEquals(money + prize, synchronized(standIns.state) { me.money })
    }
}
