/*
 * Creates two users through standIns, gives the sender coins, and opens the gift panel from a
 * chat's input bar or from an answered video call. giftDialog waits until the panel holds both its
 * gift list, known by a "Rose" row, and a balance. send selects a gift row and taps the wave over
 * it with raw touch events. Results are read back from standIns.state under its lock: the gift
 * entries in coinLogs, each user's coins and money, and stored chat texts. Effects are checked
 * through the texts in the call's effect views.
 */
package com.solrorel.vshow.gift

import android.app.Dialog
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solrorel.vshow.R
import com.solrorel.vshow.avchat.CallScene
import com.solrorel.vshow.host.Host
import com.solrorel.vshow.modules.avchat.AVChatActivity
import com.solrorel.vshow.modules.avchat.AVChatStatusManager
import com.solrorel.vshow.modules.chat.ChatActivity
import com.solrorel.vshow.modules.gift.GiftDialog
import com.solrorel.vshow.modules.main.MainActivity
import com.solrorel.vshow.modules.rechargeandwithdrawal.RechargeDialog
import com.solrorel.vshow.widgets.ChatInputView
import com.solrorel.vshow.widgets.GiftEffectView
import com.solrorel.vshow.widgets.SmallGiftEffectView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import standin.StandInApplication
import standin.User

/**
 * The gift panel in a chat and in a video call: a sent gift costs the sender its price in coins,
 * which the receiver earns, and plays its effect; too few coins send nothing and the panel offers
 * the recharge popup.
 */
@RunWith(RobolectricTestRunner::class)
class GiftTest {

    private val standIns = StandInApplication.standIns

    /** The call state lives in objects that outlast one test's app. */
    @Before
    fun idle() {
        // The call objects are cleaned before AV chat is granted again, so every test starts from
        // the same call state.
        CallScene.clean()
        CallScene.grantAVChat()
    }

    private fun openChat(me: User, peer: User): ChatActivity {
        standIns.logIn(me)
        Host.launchApp()
        Host.untilOnTop(MainActivity::class.java, 20_000)
        // The chat is started from the top activity with the peer's uid, avatar and nickname.
        ChatActivity.to(Host.top, peer.uid, peer.avatar, peer.nickname)
        return Host.untilOnTop(ChatActivity::class.java)
    }

    /** The gift panel once its gifts and the balance have come. */
    private fun giftDialog(): Dialog {
        // The newest GiftDialog still showing is taken, so a panel closed earlier is skipped.
        val dialog = Host.until { ShadowDialog.getShownDialogs().filterIsInstance<GiftDialog>().lastOrNull { it.isShowing } }
        // A "Rose" row shows the gifts have loaded, and a non-empty coinsView shows the balance
        // has; each wait allows 15 seconds.
        Host.until(15_000) { find(dialog.window!!.decorView) { it is TextView && it.id == R.id.name && it.text == "Rose" } }
        Host.until(15_000) { dialog.findViewById<TextView>(R.id.coinsView)!!.text.isNotEmpty() }
        return dialog
    }

    /**
     * Pre-order search: a view is tested before its children, and the first match in child order
     * is returned.
     */
    private fun find(view: View, test: (View) -> Boolean): View? = when {
        test(view) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), test) }
        else -> null
    }

    /** Taps the gift, then taps its send button (the wave over the selected gift). */
    private fun send(dialog: Dialog, gift: String) {
        var item = find(dialog.window!!.decorView) { it is TextView && it.id == R.id.name && it.text == gift }!!
        // Climbs to the view directly under the RecyclerView, the whole gift row, which takes the
        // click.
        while (item.parent !is RecyclerView) item = item.parent as View
        item.performClick()
        // The 300 ms let the wave view appear over the chosen gift before it is touched.
        Host.run(300)
        val wave = item.findViewById<View>(R.id.waveView)
        val now = SystemClock.uptimeMillis()
        // The wave is tapped with touch events rather than a click: a down and, 20 ms later, an up
        // at point (1, 1).
        wave.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        wave.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 1f, 1f, 0))
        Host.run(100)
    }

    /**
     * Only the sender's "gift" entries are kept; for the sender these carry negative coins, as -10
     * for a Rose.
     */
    private fun gifts(from: User) = synchronized(standIns.state) { standIns.state.coinLogs.filter { it.uid == from.uid && it.type == "gift" } }

    private fun coinsAndMoney(user: User) = synchronized(standIns.state) { user.coins to user.money }

    /** Adam, with these coins, opens the gift panel in his chat with Eve. */
    private fun giftPanelInChat(coins: Int): Triple<User, User, Dialog> {
        val adam = standIns.newUser("Adam", gender = 1)
        val eve = standIns.newUser("Eve", gender = 2)
        // Coins are given before the chat opens, so the panel's first balance already shows them,
        // as "200".
        standIns.giveCoins(adam, coins)
        openChat(adam, eve).findViewById<ChatInputView>(R.id.chatInputView).giftButton.performClick()
        return Triple(adam, eve, giftDialog())
    }

    @Test
    fun aGiftInAChatCostsItsPriceAndReachesThePeer() {
        val (adam, eve, dialog) = giftPanelInChat(200)
        assertEquals("200", dialog.findViewById<TextView>(R.id.coinsView)!!.text.toString())
        send(dialog, "Kiss")

        Host.until(15_000) { gifts(adam).isNotEmpty() }
        // Kiss costs 100: Adam goes from 200 to 100 coins and Eve from 0 to 100 money.
        assertEquals(100 to 0, coinsAndMoney(adam))
        assertEquals(0 to 100, coinsAndMoney(eve))
        // A gift that can't be sent again in a row closes the panel; Eve gets it as a chat message.
        Host.until { !dialog.isShowing }
        assertTrue(synchronized(standIns.state) { standIns.state.texts.values.any { it.from == adam.uid && it.to == eve.uid && it.data["data_type"] == "gift" } })
    }

    @Test
    fun aTextGiftInAChatCarriesItsText() {
        val (adam, eve, dialog) = giftPanelInChat(200)

        // The switch moves the panel to text gifts; "Love letter" is listed there, and tapping it
        // brings up the text input.
        dialog.findViewById<CheckBox>(R.id.textGiftSwitch)!!.performClick()
        var item = Host.until(15_000) { find(dialog.window!!.decorView) { it is TextView && it.id == R.id.name && it.text == "Love letter" } }
        while (item.parent !is RecyclerView) item = item.parent as View
        item.performClick()
        Host.until { dialog.findViewById<View>(R.id.textGiftInputLayout)!!.visibility == View.VISIBLE }
        dialog.findViewById<EditText>(R.id.textGiftInputEdit)!!.setText("Dinner on Friday?")
        dialog.findViewById<View>(R.id.moreOrSendButton)!!.performClick()

        val sent = Host.until(15_000) { synchronized(standIns.state) { standIns.state.texts.values.firstOrNull { it.from == adam.uid && it.to == eve.uid } } }
        assertEquals("gift_text", sent.data["data_type"])
        assertEquals("Dinner on Friday?", (sent.data["gift_text"] as Map<*, *>)["text"])
        // 200 - 170 = 30 coins for the text gift, whose message carries the typed text under
        // gift_text.
        assertEquals(170 to 0, coinsAndMoney(adam))
    }

    @Test
    fun withTooFewCoinsNoGiftIsSentAndThePanelOffersTheRechargePopup() {
        // 5 coins is below the Rose's price of 10 seen in the call test.
        val (adam, _, dialog) = giftPanelInChat(5)

        send(dialog, "Rose")
        // 1.5 seconds give any send time to happen before its absence is asserted.
        Host.run(1500)

        assertTrue(gifts(adam).isEmpty())
        assertEquals(5 to 0, coinsAndMoney(adam))
        assertTrue(dialog.isShowing)
        assertEquals("5", dialog.findViewById<TextView>(R.id.coinsView)!!.text.toString())

        dialog.findViewById<View>(R.id.rechargeButton)!!.performClick()
        Host.until { ShadowDialog.getShownDialogs().filterIsInstance<RechargeDialog>().lastOrNull { it.isShowing } }
    }

    @Test
    fun giftsInAVideoCallCostTheirPriceAndPlayTheirEffects() {
        val adam = standIns.newUser("Adam", gender = 1)
        val eve = standIns.newUser("Eve", gender = 2)
        standIns.giveCoins(adam, 1000)
        // answeredCall leaves AVChatActivity on top, so the gift button clicked next is the
        // call's.
        CallScene.answeredCall(adam, eve)
        val call = Host.top as AVChatActivity
        Host.click(R.id.giftButton)
        val dialog = giftDialog()
        send(dialog, "Rose")

        Host.until(15_000) { gifts(adam).isNotEmpty() }
        assertEquals(-10, gifts(adam).single().coins)
        // Eve's side of the Rose is a gift entry with money 10, the price Adam paid.
        assertTrue(synchronized(standIns.state) { standIns.state.coinLogs.any { it.uid == eve.uid && it.type == "gift" && it.money == 10 } })
        // A gift that can be sent in a row plays as a combo line, one that can't with the full banner.
        val small = call.findViewById<SmallGiftEffectView>(R.id.smallGiftEffectView)
        Host.until(15_000) { Host.texts(small).containsAll(listOf("You sent Eve Rose", "×1")) }

        // The panel is reopened only if the Rose closed it.
        if (!dialog.isShowing) Host.click(R.id.giftButton)
        send(giftDialog(), "Kiss")
        val banner = call.findViewById<GiftEffectView>(R.id.giftEffectView)
        Host.until(15_000) { Host.texts(banner).contains("You sent Eve Kiss (100 coins)") }
        // Entries stay in order: -10 for the Rose, then -100 for the Kiss, 110 of Adam's 1000
        // coins.
        assertEquals(listOf(-10, -100), gifts(adam).map { it.coins })
    }
}
