/*
 * Robolectric tests of the recharge screen and the quick-recharge popup. openRecharge logs a new
 * user in, opens the Me tab and waits until the recharge screen shows its balance.
 * BillingClient.StandIn.payNextPurchase and WXAPIFactory.StandIn.payNextOrder each let the next
 * payment succeed; without them a purchase fails or is canceled. Each test then checks the balance
 * shown, user.coins and the records in standIns.state: coin logs, purchase tokens and orders. The
 * zh-rCN locale selects WeChat Pay, and a US user gets Google Play.
 */
package com.solrorel.vshow.recharge

import android.Manifest
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.solrorel.vshow.R
import com.solrorel.vshow.chat.ChatScene
import com.solrorel.vshow.host.Host
import com.solrorel.vshow.modules.main.MainActivity
import com.solrorel.vshow.modules.rechargeandwithdrawal.RechargeActivity
import com.solrorel.vshow.modules.rechargeandwithdrawal.RechargeDialog
import com.solrorel.vshow.user.Dialogs
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.StandInApplication
import standin.User

/**
 * Recharge from the Me tab and the quick-recharge popup: products and pay methods from pay/config,
 * coins only when the stand-in server records a payment.
 */
@RunWith(RobolectricTestRunner::class)
class RechargeTest {

    private val standIns = StandInApplication.standIns

    /** The user has allowed the phone state, which both screens ask for before uploading the device info. */
    @Before
    fun allowPhoneState() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE)
    }

    /** A new user opens the Me tab and taps recharge; the screen is ready once pay/config has answered. */
    private fun openRecharge(user: User): RechargeActivity {
        standIns.logIn(user)
        Host.launchApp()
        Host.untilOnTop(MainActivity::class.java)
        Host.click(R.id.meTab)
        // The Me page may not be built right after the click, so the test waits until the recharge
        // entry exists and is shown.
        Host.until { Host.top.findViewById<TextView>(R.id.meRecharge)?.takeIf { it.isShown } }
        Host.click(R.id.meRecharge)
        val recharge = Host.untilOnTop(RechargeActivity::class.java)
        Host.until { recharge.findViewById<TextView>(R.id.coinsCount).text.isNotEmpty() }
        return recharge
    }

    /**
     * Reads the pay button of whichever activity is on top at the time of the call.
     */
    private fun payButton() = Host.top.findViewById<TextView>(R.id.payButton)

    /**
     * The toast text sits in a custom view's R.id.message; the result is null when no toast was
     * shown.
     */
    private fun toast() = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.message)?.text?.toString()

    @Test
    fun aGooglePlayPurchaseIsRecordedAndCreditsTheChosenProduct() {
        val user = standIns.newUser(country = "US")
        openRecharge(user)
        // For a US user the screen shows a balance of 0, the 300-coin product and Google Play as
        // the pay method.
        assertTrue(Host.texts().containsAll(listOf("0", "300", "Google Play")))

        // Arms the billing client so that the next purchase completes.
        BillingClient.StandIn.payNextPurchase()
        Host.click(R.id.payButton)

        // pay/config preselects the second product, 300 coins.
        Host.until { Host.top.findViewById<TextView>(R.id.coinsCount).text.toString() == "300" }
        assertEquals(300, user.coins)
        assertTrue(payButton().isEnabled)
        // Exactly one coin log, of type "pay", must exist for the user, so the purchase was
        // credited once.
        assertEquals(listOf("pay"), standIns.state.coinLogs.filter { it.uid == user.uid }.map { it.type })
    }

    @Test
    fun anUnpaidPurchaseShowsTheFailureAndGivesNoCoins() {
        val user = standIns.newUser(country = "US")
        openRecharge(user)

        // The billing client is not armed, so the purchase fails with code -5 and no purchase
        // token reaches the server.
        Host.click(R.id.payButton)

        Host.until { toast() == "Payment failed (-5)" }
        assertTrue(payButton().isEnabled)
        assertEquals(0, user.coins)
        assertTrue(standIns.state.purchaseTokens.isEmpty())
    }

    @Test
    fun aPurchaseTheServerCannotVerifyEndsAfterTheRetriesWithNoCoins() {
        val user = standIns.newUser(country = "US")
        val recharge = openRecharge(user)
        // The button is disabled by hand, so its re-enabling marks the end of the server retries.
        payButton().isEnabled = false

        // Sends a token the server never issued for coins_300, so every verification fails.
        recharge.notifyServer("coins_300", "forged-token", "GPA.forged", 5)

        Host.until { payButton().isEnabled }
        assertEquals("Something went wrong. Please try again.", toast())
        assertEquals(0, user.coins)
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    fun aWeChatOrderGivesCoinsOnlyWhenWeChatPaysIt() {
        val user = standIns.newUser()
        val recharge = openRecharge(user)
        assertEquals("WeChat Pay", recharge.findViewById<TextView>(R.id.payMethodName).text.toString())

        Host.click(R.id.payButton)
        Host.until { toast() == "Payment canceled" }
        val order = synchronized(standIns.state) { standIns.state.orders.values.single { it.uid == user.uid } }
        assertEquals("wx" to "coins_300", order.channel to order.gid)
        assertFalse(order.paid)
        assertEquals(0, user.coins)

        // Only after payNextOrder does the second tap pay the order and credit 300 coins.
        WXAPIFactory.StandIn.payNextOrder()
        Host.click(R.id.payButton)
        Host.until { recharge.findViewById<TextView>(R.id.coinsCount).text.toString() == "300" }
        assertEquals(300, user.coins)
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    fun theQuickRechargePopupOfTheGiftPanelPaysWithWeChat() {
        val user = standIns.newUser()
        ChatScene.startAs(user)
        ChatScene.openChat(ChatScene.woman("Eve"))
        Host.click(R.id.chatGift)
        // In the chat's gift panel, the recharge button opens RechargeDialog, and the test waits
        // until it is showing with a balance of 0.
        Dialogs.clickId(R.id.rechargeButton)
        val popup = Host.until { ShadowDialog.getShownDialogs().filterIsInstance<RechargeDialog>().lastOrNull { it.isShowing } }
        val coins = popup.findViewById<TextView>(R.id.payCoins)!!
        Host.until { coins.text.toString() == "0" }

        WXAPIFactory.StandIn.payNextOrder()
        Dialogs.clickId(R.id.payButton)

        // The popup preselects the first product, 60 coins.
        Host.until { coins.text.toString() == "60" }
        assertEquals(60, user.coins)
    }

    @Test
    fun theQuickRechargePopupShowsTheNewBalanceAfterAPurchase() {
        val user = standIns.newUser(country = "US")
        // Starts from 5 coins, so the 60-coin first product must give 5 + 60 = 65.
        standIns.giveCoins(user, 5)
        standIns.logIn(user)
        Host.launchApp()
        val main = Host.untilOnTop(MainActivity::class.java)

        // The popup is opened directly on the main screen, without the gift panel.
        val dialog = RechargeDialog.show(main)
        val coins = dialog.findViewById<TextView>(R.id.payCoins)!!
        Host.until { coins.text.toString() == "5" }
        BillingClient.StandIn.payNextPurchase()
        dialog.findViewById<TextView>(R.id.payButton)!!.performClick()

        // The popup preselects the first product, 60 coins.
        Host.until { coins.text.toString() == "65" }
        assertEquals(65, user.coins)
        // The pay button must be enabled again after the purchase.
        assertTrue(dialog.findViewById<TextView>(R.id.payButton)!!.isEnabled)
    }
}
