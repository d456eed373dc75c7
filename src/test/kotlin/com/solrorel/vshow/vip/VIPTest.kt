/*
 * Runs VIP payments end to end. Each test logs in a new user and reaches a pay dialog through the
 * VIP page, the launch offer or a photo save. The billing or WeChat SDK then pays or declines.
 * Payment is opted into per flow by calling BillingClient.StandIn.payNextPurchase() or
 * WXAPIFactory.StandIn.payNextOrder() just before the pay tap. Without that call, the Play flow
 * comes back cancelled. Results are checked on the user in standIns.state, read under its lock
 * through vip(), and on the labels, texts and toasts shown.
 */
package com.solrorel.vshow.vip

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.view.View
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.solrorel.vshow.R
import com.solrorel.vshow.constants.FileDirs
import com.solrorel.vshow.host.Host
import com.solrorel.vshow.user.Dialogs
import com.solrorel.vshow.modules.pub.PhotoViewerActivity
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.modules.main.MainActivity
import com.solrorel.vshow.modules.main.VIPTipsDialog
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.modules.user.VIPActivity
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
 * The VIP page from the Me tab: the SVIP and VIP offers, and a term paid through VIPPayDialog. VIP
 * comes only when the stand-in server records the payment.
 */
@RunWith(RobolectricTestRunner::class)
class VIPTest {

    private val standIns = StandInApplication.standIns

    /** The user has allowed the phone state, which the page asks for before uploading the device info. */
    @Before
    fun allowPhoneState() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE)
    }

    /** A new user opens the Me tab and taps the VIP row; the page is ready once its offers have come. */
    private fun openVip(user: User): VIPActivity {
        standIns.logIn(user)
        Host.launchApp()
        Host.untilOnTop(MainActivity::class.java, 20_000)
        Host.click(R.id.meTab)
        // takeIf turns a row that is found but hidden into null, so the wait holds until the row
        // exists and is shown.
        Host.until { Host.top.findViewById<View>(R.id.meVIPLayout)?.takeIf { it.isShown } }
        Host.click(R.id.meVIPLayout)
        val vip = Host.untilOnTop(VIPActivity::class.java)
        // The page counts as ready only once both offers, SVIP and VIP, are in vipList.
        Host.until(15_000) { vip.vipList.size == 2 }
        return vip
    }

    /**
     * The open button's label tells a user without VIP ("Get it now") from one who can renew
     * ("Renew now").
     */
    private fun openButton(vip: VIPActivity) = vip.findViewById<TextView>(R.id.vipOpen).text.toString()

    /** Taps open on the page shown and waits for the pay dialog's pay methods. */
    private fun openPayDialog(): Dialog {
        Host.click(R.id.vipOpen)
        // Several dialogs may be showing, so the pay dialog is the last showing one that has a
        // payDuration view.
        val dialog = Host.until { ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(R.id.payDuration) != null } }
        Host.until(15_000) { dialog.findViewById<TextView>(R.id.payMethodName)?.text?.isNotEmpty() }
        return dialog
    }

    /**
     * Reads the text of the message view inside the latest toast, or gives null when there is no
     * toast or no such view.
     */
    private fun toast() = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.message)?.text?.toString()

    /**
     * Reads isVip and vipLevel together under the lock, as one pair.
     */
    private fun vip(user: User) = synchronized(standIns.state) { user.isVip to user.vipLevel }

    @Test
    fun aPaidVipTermMakesTheUserVipAndThePageOffersRenewal() {
        val user = standIns.newUser(country = "US")
        val vip = openVip(user)
        assertEquals("Get it now", openButton(vip))

        // The page opens on SVIP, as the unpaid test's "SVIP" title shows, so this tap switches to
        // VIP.
        Host.click(R.id.vipVIPTab)
        // The old price of the 12 months, crossed out.
        assertTrue(Host.texts().contains("\$119.98"))
        val dialog = openPayDialog()
        // The server preselects the second term.
        assertEquals("3 months", dialog.findViewById<TextView>(R.id.payDuration)!!.text.toString())
        assertEquals("Google Play", dialog.findViewById<TextView>(R.id.payMethodName)!!.text.toString())
        // The opt-in is set just before the tap, so only this flow is paid; takePayNext clears the
        // flag again.
        BillingClient.StandIn.payNextPurchase()
        dialog.findViewById<View>(R.id.payButton)!!.performClick()

        Host.until(15_000) { vip(user).first }
        // A paid VIP term gives level 1; the SVIP term in the photo test gives 2.
        assertEquals(1, vip(user).second)
        Host.until(15_000) { openButton(vip) == "Renew now" }
        assertFalse(dialog.isShowing)
    }

    @Test
    fun anUnpaidSvipTermLeavesEverythingLocked() {
        val user = standIns.newUser(country = "US")
        val vip = openVip(user)

        val dialog = openPayDialog()
        assertEquals("SVIP", dialog.findViewById<TextView>(R.id.payTitle)!!.text.toString())
        dialog.findViewById<View>(R.id.payButton)!!.performClick()

        // Nothing opted into payment, so the flow is cancelled and the app shows its failure toast
        // with the code it reports.
        Host.until(15_000) { toast() == "Payment failed (-5)" }
        // The pay button is enabled again after the failure, so the user can try again.
        assertTrue(dialog.findViewById<View>(R.id.payButton)!!.isEnabled)
        assertEquals(false to 0, vip(user))
        assertEquals("Get it now", openButton(vip))
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    fun aWeChatVipOrderThatWeChatPaysGivesVip() {
        // With the zh-rCN qualifier and no country given, the dialog offers WeChat Pay where a US
        // user gets Google Play.
        val user = standIns.newUser()
        openVip(user)
        Host.click(R.id.vipVIPTab)
        val dialog = openPayDialog()
        assertEquals("WeChat Pay", dialog.findViewById<TextView>(R.id.payMethodName)!!.text.toString())

        WXAPIFactory.StandIn.payNextOrder()
        dialog.findViewById<View>(R.id.payButton)!!.performClick()

        // The order is found by uid among all orders in the state; firstOrNull keeps the wait
        // going until the order exists.
        val order = Host.until(15_000) { synchronized(standIns.state) { standIns.state.orders.values.firstOrNull { it.uid == user.uid } } }
        Host.until(15_000) { !dialog.isShowing }
        assertEquals("vip_90", order.gid)
        assertEquals(true to 1, vip(user))
    }

    @Test
    fun theFlashSaleOfferForANewManCountsDownFromAnHour() {
        standIns.logIn(standIns.newUser(country = "US"))
        // The privacy notice was agreed to on an earlier start.
        PreferencesManager.editConfig().setShowInfoSafe(true).apply()
        Host.launchApp()
        // A new US user gets the VIPTipsDialog offer on launch, without opening the VIP page.
        val offer = Host.until(20_000) { ShadowDialog.getShownDialogs().filterIsInstance<VIPTipsDialog>().lastOrNull { it.isShowing } }
        // Lets the countdown tick before its text is read: an hour less a few seconds reads
        // 00h59min.
        Host.run(2000)

        assertTrue(Host.texts(offer.window!!.decorView).any { it.contains("00h59min") })
    }

    @Test
    fun savingAPhotoWithoutCoinsOffersSvipAndSavesItOncePaid() {
        val user = standIns.newUser(country = "US")
        standIns.logIn(user)
        Host.launchApp()
        Host.untilOnTop(MainActivity::class.java, 20_000)
        val app = RuntimeEnvironment.getApplication()
        // Storage write is granted up front, so the save can go ahead once SVIP is paid.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // As a photo of a chat or a post opens.
        val viewer = Host.launch(Intent(app, PhotoViewerActivity::class.java).putExtra("photos", arrayListOf(Apis.getAssetsFullUrl("assets/photo/sea.png")))
            .putExtra("position", 0).putExtra("thumbWidth", 120).putExtra("thumbHeight", 120))
        // The wait looks for an ImageView holding a BitmapDrawable, that is, the photo once its
        // bitmap has loaded.
        val photo = Host.until(15_000) { Dialogs.find(viewer.window.decorView) { it is ImageView && it.drawable is BitmapDrawable } }

        photo.performLongClick()
        Dialogs.clickText("Save")
        val svip = Host.until(15_000) { ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(R.id.svipDialogOpen) != null } }
        // The SVIP dialog fills its terms later, so its text is read only after "3 months"
        // appears.
        Host.until(15_000) { Host.texts(svip.window!!.decorView).contains("3 months") }
        assertTrue(Host.texts(svip.window!!.decorView).contains("SVIPs use this for free"))

        svip.findViewById<View>(R.id.svipDialogOpen)!!.performClick()
        val pay = Host.until(15_000) { ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(R.id.payDuration) != null } }
        Host.until(15_000) { pay.findViewById<TextView>(R.id.payMethodName)?.text?.isNotEmpty() }
        BillingClient.StandIn.payNextPurchase()
        pay.findViewById<View>(R.id.payButton)!!.performClick()

        Host.until(15_000) { !svip.isShowing }
        assertEquals(true to 2, vip(user))
        // The save lands in savePicDir only after the payment; listFiles gives null while the
        // folder is missing, which keeps the wait going.
        Host.until(15_000) { FileDirs.savePicDir.listFiles()?.isNotEmpty() }
        // The coins stay at 0, so the save was covered by SVIP rather than paid in coins.
        assertEquals(0, synchronized(standIns.state) { user.coins })
    }
}
