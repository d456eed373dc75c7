package com.solrorel.vshow.main

import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.solrorel.vshow.R
import com.solrorel.vshow.channellibrary.shareinstall.ShareInstallHelper
import com.solrorel.vshow.host.Host
import com.solrorel.vshow.modules.main.FemaleNewerDialog
import com.solrorel.vshow.modules.main.MainActivity
import com.solrorel.vshow.modules.main.VIPTipsDialog
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.widgets.InfoSafeDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import standin.StandInApplication
import standin.User
import com.solrorel.vshow.widgets.UserTipsDialog
import com.solrorel.vshow.modules.beforelogin.LoginActivity
import com.solrorel.vshow.modules.main.GiveAwayCoinsDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.robolectric.RuntimeEnvironment
import standin.VideoCall
import com.solrorel.vshow.modules.main.TodayCommentDialog
import com.solrorel.vshow.widgets.SelectDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val standIns = StandInApplication.standIns

    /** Logs a new user in, as after an earlier run (consent given), and starts the app on the main screen. */
    private fun start(user: User = standIns.newUser(), consented: Boolean = true): MainActivity {
        standIns.logIn(user)
        if (consented) PreferencesManager.editConfig().setShowInfoSafe(true).apply()
        Host.launchApp()
        return Host.untilOnTop(MainActivity::class.java)
    }

    @Test
    fun onTheFirstRunUserInitWaitsForTheConsent() {
        val main = start(consented = false)

        val dialog = Host.until { ShadowDialog.getLatestDialog() as? InfoSafeDialog }
        assertTrue(dialog.isShowing)
        Host.run(500)
        assertEquals(false, main.isInit)

        dialog.findViewById<View>(R.id.iAgree)!!.performClick()

        Host.until { main.isInit }
        assertTrue(PreferencesManager.isShowInfoSafe)
    }

    @Test
    fun theTabsSwitchThePages() {
        val main = start(standIns.newUser(nickname = "Tabby"))
        val pager = main.findViewById<ViewPager>(R.id.viewPager)

        Host.click(R.id.dynamicTab, main)
        assertEquals(1, pager.currentItem)
        assertTrue(main.findViewById<View>(R.id.dynamicTab).isSelected)

        Host.click(R.id.meTab, main)
        assertEquals(3, pager.currentItem)
        Host.until { main.findViewById<TextView>(R.id.meNickname)?.text?.toString() == "Tabby" }

        Host.click(R.id.meetTab, main)
        assertEquals(0, pager.currentItem)
        assertTrue(main.findViewById<View>(R.id.meetTab).isSelected)
    }

    @Test
    fun theInviterFromTheShareInstallIsSaved() {
        val user = standIns.newUser()
        ShareInstallHelper.param = """{"inviter":"10042"}"""

        start(user)

        Host.until { synchronized(standIns.state) { user.inviter == "10042" } }
        Host.until { ShareInstallHelper.param.isEmpty() }
    }

    @Test
    fun aNewWomanIsOfferedHerSignUpPrize() {
        val user = standIns.newUser(gender = 2)
        start(user)

        val dialog = Host.untilOnTop(FemaleNewerDialog::class.java)
        Host.click(R.id.femaleNewerButton, dialog)

        Host.until { synchronized(standIns.state) { user.newPrizeClaimed && user.money > 0 } }
    }

    @Test
    fun aManWhoIsNotVipIsOfferedVip() {
        start(standIns.newUser(gender = 1))

        val dialog = Host.until { ShadowDialog.getLatestDialog() as? VIPTipsDialog }
        assertTrue(dialog.isShowing)
    }

    @Test
    fun todaysRecommendationsGreetEveryone() {
        val other = standIns.newUser(gender = 2)
        val user = synchronized(standIns.state) { standIns.newUser(gender = 1).apply { vipUntil = System.currentTimeMillis() + 3_600_000 } }
        start(user)

        val dialog = Host.untilOnTop(TodayCommentDialog::class.java)
        Host.until { Host.texts(dialog.window.decorView).contains(other.nickname) }
        Host.click(R.id.todayRecommendChatUpBtn, dialog)

        Host.untilOnTop(MainActivity::class.java)
        assertTrue(synchronized(standIns.state) { user.fateClosed })
    }

    @Test
    fun anInterruptedCallCanBeEndedOnStart() {
        val user = standIns.newUser()
        val call = synchronized(standIns.state) {
            VideoCall(standIns.state.newId(), user.uid, standIns.newUser(gender = 2).uid, 0).apply {
                answeredAt = System.currentTimeMillis()
                standIns.state.calls[roomId] = this
            }
        }
        start(user)

        val dialog = Host.until { ShadowDialog.getShownDialogs().filterIsInstance<SelectDialog>().lastOrNull() }
        dialog.findViewById<View>(R.id.negativeButton)!!.performClick()

        Host.until { synchronized(standIns.state) { call.endedAt > 0 } }
    }

    @Test
    fun aDoubleTapOnTheMeetTabReloadsTheFeed() {
        standIns.newUser(nickname = "Early")
        val main = start()
        val feed = { main.findViewById<View>(R.id.dynamicChildList) }
        Host.until { Host.texts(feed()).contains("Early") }
        standIns.newUser(nickname = "Later")

        main.findViewById<View>(R.id.meetTab).performClick()
        main.findViewById<View>(R.id.meetTab).performClick()

        Host.until { Host.texts(feed()).contains("Later") }
    }

    @Test
    fun theMultiLoginCheckTellsASecondaryDevice() {
        val user = synchronized(standIns.state) { standIns.newUser().apply { deviceId = "another-phone" } }
        var primary: Boolean? = null
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                primary = intent.getBooleanExtra("primaryDevice", true)
            }
        }, IntentFilter("com.solrorel.vshow.action.multiLoginStatusChanged"))

        start(user)

        Host.until { primary == false }
    }

    @Test
    fun aNewManClaimsHisFreeCoins() {
        val user = synchronized(standIns.state) { standIns.newUser(gender = 1).apply { newCoins = 50 } }
        start(user)

        val dialog = Host.until(20_000) { ShadowDialog.getShownDialogs().filterIsInstance<GiveAwayCoinsDialog>().lastOrNull() }
        dialog.findViewById<View>(R.id.receiveButton)!!.performClick()

        Host.until { synchronized(standIns.state) { user.newPrizeClaimed && user.coins == 50 } }
    }

    @Test
    fun refusingTheConsentTwiceLogsOut() {
        start(consented = false)
        val consent = Host.until { ShadowDialog.getLatestDialog() as? InfoSafeDialog }
        consent.findViewById<View>(R.id.iDisagree)!!.performClick()

        val tips = Host.until { ShadowDialog.getLatestDialog() as? UserTipsDialog }
        tips.findViewById<View>(R.id.iDisagree)!!.performClick()

        Host.untilOnTop(LoginActivity::class.java)
    }
}
