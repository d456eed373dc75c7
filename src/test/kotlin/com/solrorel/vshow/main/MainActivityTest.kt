/*
 * Robolectric tests of the main screen, run against users and server state kept in
 * StandInApplication.standIns. Each test first arranges server data such as waiting texts,
 * interrupted calls, share-install params or user flags, then calls start to log in and launch,
 * and then clicks tabs or dialog buttons. Each test then polls with Host.until until the screen or
 * the server state matches the expected result. Every direct change the tests make to
 * standIns.state happens inside synchronized(standIns.state). CallScene.clean runs both before and
 * after each test, so no call state carries over from one test to the next.
 */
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
import org.junit.After
import org.junit.Before
import org.junit.Test
import com.solrorel.vshow.widgets.recyclerview2.LoadStatus
import com.solrorel.vshow.widgets.recyclerview2.RecyclerView2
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
import android.app.Activity
import android.app.Application
import com.solrorel.vshow.avchat.CallScene
import com.solrorel.vshow.util.PermissionUtil
import android.Manifest
import com.solrorel.vshow.base.ActivityList
import com.solrorel.vshow.modules.avchat.AVChatActivity
import com.solrorel.vshow.modules.chat.MessageManager
import com.solrorel.vshow.modules.main.FemaleMessageDialog
import org.junit.Assert.assertFalse
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.ChatText
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * The shared registry through which tests create users, log them in and read or change the
     * server state.
     */
    private val standIns = StandInApplication.standIns

    /** Logs a new user in, as after an earlier run (consent given), and starts the app on the main screen. */
    private fun start(user: User = standIns.newUser(), consented: Boolean = true): MainActivity {
        // Logging in happens before the launch, so the app starts with a session and opens on the
        // main screen.
        standIns.logIn(user)
        // The consent flag must be saved before the launch to skip the first-run consent dialog;
        // with consented = false it stays unset, which is what the two consent tests need.
        if (consented) PreferencesManager.editConfig().setShowInfoSafe(true).apply()
        Host.launchApp()
        // The returned activity is the instance the tests query with findViewById and pass to
        // Host.click.
        return Host.untilOnTop(MainActivity::class.java)
    }

    /** The call state lives in objects that outlast one test's app. */
    @Before
    fun idleCalls() = CallScene.clean()

    @After
    fun cleanCalls() = CallScene.clean()

    /** A text from peer to user that waits on the server (no push), with the unread count of the conversation. */
    private fun waitingText(from: User, to: User, unread: Int) = synchronized(standIns.state) {
        // The text gets a fresh id and a random UUID and is stored only in state.texts, so the app
        // learns of it only by asking the server.
        val state = standIns.state
        ChatText(state.newId(), UUID.randomUUID().toString(), from.uid, to.uid, mapOf("data_type" to "text", "content" to "Are you there?"))
            .also { state.texts[it.id] = it }
        // The unread count is written directly on the conversation keyed by (recipient, sender)
        // and is not counted from texts. For example, waitingText(eve, user, 120) gives 120 unread
        // with a single text.
        state.conversation(to.uid, from.uid).unread = unread
    }

    /** The host's controller of a running activity, to send it to the background and back as the home key does. */
    @Suppress("UNCHECKED_CAST")
    private fun controllerOf(activity: Activity) =
        (Host::class.java.getDeclaredField("stack").apply { isAccessible = true }.get(Host) as List<ActivityController<*>>)
            .first { it.get() === activity }

    @Test
    fun messagesWaitingOnTheServerArePulledOnReturnToTheForeground() {
        val user = standIns.newUser()
        val main = start(user)
        // Lets the app run for 1.5 s after startup before it goes to the background.
        Host.run(1500)
        val controller = controllerOf(main)
        // Only the main screen is started now; the count is static, and earlier tests' apps left it higher.
        ActivityList::class.java.getDeclaredField("startedActivityCount").apply { isAccessible = true }.set(null, 1)
        // Pause followed by stop is the lifecycle of pressing home; the main screen is now in the
        // background.
        controller.pause().stop()
        // The text arrives only while the app is stopped, so it can reach the list only through
        // the pull that the test expects on return.
        waitingText(standIns.newUser("Returning Rita"), user, 1)
        Host.run(1000)
        // After one more second in the background the sender must still be missing, which shows
        // the list is not refreshed while stopped.
        assertFalse(MessageManager.getInstance().list.any { it.nickname == "Returning Rita" })

        // Restart then resume brings the activity back to the foreground, as returning from home
        // does.
        controller.restart().resume()

        // Waits up to 20 s for the conversation to appear with exactly the one unread message that
        // waitingText set.
        Host.until(20_000) { MessageManager.getInstance().list.any { it.nickname == "Returning Rita" && it.unReadCount == 1 } }
    }

    @Test
    fun theUnreadBadgeCapsAt99AndHidesOnTheMessageTab() {
        val user = standIns.newUser()
        // The texts are placed before start, so the first load already sees 120 unread; any count
        // above 99 is expected to show as "99+".
        waitingText(standIns.newUser("Eager Eve"), user, 120)
        val main = start(user)
        val badge = main.findViewById<TextView>(R.id.newMsgPrompt)

        Host.until(20_000) { badge.visibility == View.VISIBLE && badge.text.toString() == "99+" }
        // Opening the message tab must hide the badge even though the server count is unchanged.
        Host.click(R.id.msgTab, main)

        Host.until { badge.visibility == View.GONE }
    }

    @Test
    fun aWomanWhoClaimedHerPrizeIsShownWhereToEarn() {
        // A woman gets FemaleNewerDialog on start; claiming there comes first, and then the main
        // screen must be back on top before the tab is clicked.
        val main = start(standIns.newUser(gender = 2))
        val dialog = Host.untilOnTop(FemaleNewerDialog::class.java)
        Host.click(R.id.femaleNewerButton, dialog)
        Host.untilOnTop(MainActivity::class.java, 20_000)

        Host.click(R.id.msgTab, main)

        // The message tab for this woman must show FemaleMessageDialog.
        Host.until { ShadowDialog.getShownDialogs().any { it is FemaleMessageDialog && it.isShowing } }
    }

    @Test
    fun anInterruptedCallCanBeRestoredOnStart() {
        // PermissionUtil asks the app of the first test that used it.
        val asked = PermissionUtil::class.java.getDeclaredField("context").apply { isAccessible = true }.get(null) as Application
        // Camera and microphone are granted on that application's shadow, so restoring the call
        // does not stop at a permission check.
        shadowOf(asked).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val user = standIns.newUser()
        // Gives the caller 100 coins before the call is restored.
        standIns.giveCoins(user, 100)
        val call = synchronized(standIns.state) {
            // A call with answeredAt set and no end, stored in state.calls under its roomId, is
            // what the app finds as interrupted on start.
            VideoCall(standIns.state.newId(), user.uid, standIns.newUser(gender = 2).uid, 0).apply {
                answeredAt = System.currentTimeMillis()
                standIns.state.calls[roomId] = this
            }
        }
        start(user)

        // The last SelectDialog shown is the restore prompt; positiveButton restores the call and
        // negativeButton ends it.
        val dialog = Host.until { ShadowDialog.getShownDialogs().filterIsInstance<SelectDialog>().lastOrNull() }
        dialog.findViewById<View>(R.id.positiveButton)!!.performClick()

        val chat = Host.untilOnTop(AVChatActivity::class.java, 20_000)
        // The restored chat is opened with action 7 and the interrupted call's roomId as intent
        // extras.
        assertEquals(7, chat.intent.getIntExtra("action", 0))
        assertEquals(call.roomId, chat.intent.getIntExtra("roomId", 0))
    }

    @Test
    fun onTheFirstRunUserInitWaitsForTheConsent() {
        // Without consent, the InfoSafeDialog must appear and the main screen must stay
        // uninitialised.
        val main = start(consented = false)

        val dialog = Host.until { ShadowDialog.getShownDialogs().filterIsInstance<InfoSafeDialog>().lastOrNull() }
        assertTrue(dialog.isShowing)
        // Half a second later isInit is still false, so initialisation really waits for the click
        // rather than being merely slow.
        Host.run(500)
        assertEquals(false, main.isInit)

        dialog.findViewById<View>(R.id.iAgree)!!.performClick()

        Host.until { main.isInit }
        // Agreeing both starts the initialisation and saves the consent flag.
        assertTrue(PreferencesManager.isShowInfoSafe)
    }

    @Test
    fun theTabsSwitchThePages() {
        val main = start(standIns.newUser(nickname = "Tabby"))
        val pager = main.findViewById<ViewPager>(R.id.viewPager)

        // Page indices follow the tabs: dynamicTab opens page 1, meTab page 3 and meetTab page 0,
        // and the clicked tab is marked selected.
        Host.click(R.id.dynamicTab, main)
        assertEquals(1, pager.currentItem)
        assertTrue(main.findViewById<View>(R.id.dynamicTab).isSelected)

        Host.click(R.id.meTab, main)
        assertEquals(3, pager.currentItem)
        // The Me page is loaded lazily from the server, so its nickname is polled for rather than
        // read at once.
        Host.until { main.findViewById<TextView>(R.id.meNickname)?.text?.toString() == "Tabby" }

        Host.click(R.id.meetTab, main)
        assertEquals(0, pager.currentItem)
        assertTrue(main.findViewById<View>(R.id.meetTab).isSelected)
    }

    @Test
    fun theInviterFromTheShareInstallIsSaved() {
        val user = standIns.newUser()
        // The share-install parameter is a JSON string set before start; the app is expected to
        // send its inviter to the server.
        ShareInstallHelper.param = """{"inviter":"10042"}"""

        start(user)

        Host.until { synchronized(standIns.state) { user.inviter == "10042" } }
        // After saving the inviter the app empties the parameter, so a later launch does not send
        // it again.
        Host.until { ShareInstallHelper.param.isEmpty() }
    }

    @Test
    fun aNewWomanIsOfferedHerSignUpPrize() {
        val user = standIns.newUser(gender = 2)
        start(user)

        // Claiming the prize is expected to mark it claimed on the server and raise money above
        // zero.
        val dialog = Host.untilOnTop(FemaleNewerDialog::class.java)
        Host.click(R.id.femaleNewerButton, dialog)

        Host.until { synchronized(standIns.state) { user.newPrizeClaimed && user.money > 0 } }
    }

    @Test
    fun aManWhoIsNotVipIsOfferedVip() {
        // A new man has no vipUntil, so he counts as not VIP and the VIPTipsDialog must be shown.
        start(standIns.newUser(gender = 1))

        val dialog = Host.until { ShadowDialog.getShownDialogs().filterIsInstance<VIPTipsDialog>().lastOrNull() }
        assertTrue(dialog.isShowing)
    }

    @Test
    fun todaysRecommendationsGreetEveryone() {
        val other = standIns.newUser(gender = 2)
        // The man is made VIP for one hour (3,600,000 ms from now), so he sees today's
        // recommendations instead of the VIP offer.
        val user = synchronized(standIns.state) { standIns.newUser(gender = 1).apply { vipUntil = System.currentTimeMillis() + 3_600_000 } }
        start(user)

        val dialog = Host.untilOnTop(TodayCommentDialog::class.java)
        // The dialog must list the woman created before start; the chat-up button then closes it.
        Host.until { Host.texts(dialog.window.decorView).contains(other.nickname) }
        Host.click(R.id.todayRecommendChatUpBtn, dialog)

        Host.untilOnTop(MainActivity::class.java)
        // The chat-up click must also set fateClosed on the user.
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
        // The negative button ends the interrupted call; the server then records endedAt.
        dialog.findViewById<View>(R.id.negativeButton)!!.performClick()

        Host.until { synchronized(standIns.state) { call.endedAt > 0 } }
    }

    @Test
    fun aDoubleTapOnTheMeetTabReloadsTheFeed() {
        // "Early" exists before start, so it is on the feed's first page.
        standIns.newUser(nickname = "Early")
        val main = start()
        val feed = { main.findViewById<View>(R.id.dynamicChildList) }
        // The page that the list asks for next has come too: its answer would replace a reload's.
        Host.until { Host.texts(feed()).contains("Early") && (feed() as RecyclerView2).loadStatus != LoadStatus.STATUS_LOADING_MORE }
        // "Later" is created only after the first load, so it can appear in the feed only through
        // a reload.
        standIns.newUser(nickname = "Later")

        // Two clicks in a row on the already selected meet tab count as the double tap that
        // reloads the feed.
        main.findViewById<View>(R.id.meetTab).performClick()
        main.findViewById<View>(R.id.meetTab).performClick()

        Host.until { Host.texts(feed()).contains("Later") }
    }

    @Test
    fun theMultiLoginCheckTellsASecondaryDevice() {
        // A device id that differs from this device's makes the server treat the app's login as
        // secondary.
        val user = synchronized(standIns.state) { standIns.newUser().apply { deviceId = "another-phone" } }
        var primary: Boolean? = null
        // The receiver is registered before start so it cannot miss the broadcast.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A missing extra reads as true, so only an explicit false passes the check.
                primary = intent.getBooleanExtra("primaryDevice", true)
            }
        }, IntentFilter("com.solrorel.vshow.action.multiLoginStatusChanged"))

        start(user)

        Host.until { primary == false }
    }

    @Test
    fun aNewManClaimsHisFreeCoins() {
        // newCoins = 50 is what the coin gift dialog offers this new man.
        val user = synchronized(standIns.state) { standIns.newUser(gender = 1).apply { newCoins = 50 } }
        start(user)

        // The dialog can come only after other start-up dialogs, so the wait is 20 s.
        val dialog = Host.until(20_000) { ShadowDialog.getShownDialogs().filterIsInstance<GiveAwayCoinsDialog>().lastOrNull() }
        dialog.findViewById<View>(R.id.receiveButton)!!.performClick()

        // Receiving must both mark the prize claimed and credit exactly the 50 coins.
        Host.until { synchronized(standIns.state) { user.newPrizeClaimed && user.coins == 50 } }
    }

    @Test
    fun refusingTheConsentTwiceLogsOut() {
        start(consented = false)
        val consent = Host.until { ShadowDialog.getShownDialogs().filterIsInstance<InfoSafeDialog>().lastOrNull() }
        // The first refusal opens UserTipsDialog; refusing there as well must end on the login
        // screen.
        consent.findViewById<View>(R.id.iDisagree)!!.performClick()

        val tips = Host.until { ShadowDialog.getShownDialogs().filterIsInstance<UserTipsDialog>().lastOrNull() }
        tips.findViewById<View>(R.id.iDisagree)!!.performClick()

        Host.untilOnTop(LoginActivity::class.java)
    }
}
