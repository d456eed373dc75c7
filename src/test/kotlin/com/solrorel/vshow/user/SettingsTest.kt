/*
 * Drives the settings screen under Robolectric and reaches it the way a user would: log in, launch
 * the app, open the Me tab, then tap the settings row. Each test taps one row and checks the
 * result in two places. One is the screen: the activity on top, a toast, a dialog or a view. The
 * other is the state held by standIns, which is only read or written inside synchronized on
 * standIns.state. Host.until waits for effects that come later than the tap.
 */
package com.solrorel.vshow.user

import android.content.Intent
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import com.solrorel.vshow.R
import com.solrorel.vshow.host.Host
import com.solrorel.vshow.modules.beforelogin.LoginActivity
import com.solrorel.vshow.modules.main.MainActivity
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.modules.user.BlackListActivity
import com.solrorel.vshow.modules.user.ChatUpWordsActivity
import com.solrorel.vshow.modules.pub.WebViewActivity
import com.solrorel.vshow.modules.user.FeedBackActivity
import com.solrorel.vshow.modules.user.PrivacySettingsActivity
import com.solrorel.vshow.modules.user.SettingsActivity
import com.solrorel.vshow.net.http.Apis
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.StandInApplication
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private val standIns = StandInApplication.standIns
    /**
     * JUnit builds a new instance for each test method, so every test gets its own fresh user.
     */
    private val me = standIns.newUser("Me")

    /** From the launcher to the settings, through the Me tab. */
    private fun openSettings(): SettingsActivity {
        // The login must come before launchApp, because the next wait expects MainActivity rather
        // than the login screen.
        standIns.logIn(me)
        Host.launchApp()
        Host.untilOnTop(MainActivity::class.java)
        Host.click(R.id.meTab)
        Host.click(R.id.meSettings)
        return Host.untilOnTop(SettingsActivity::class.java)
    }

    @Test
    fun logOutAfterConfirmingReturnsToTheLoginScreen() {
        openSettings()

        Host.click(R.id.settingsLogOut)
        Dialogs.clickId(R.id.positiveButton)

        Host.untilOnTop(LoginActivity::class.java)
        // After the confirmed logout, the stored uid reads 0.
        assertEquals(0, PreferencesManager.uid)
    }

    @Test
    fun theBlacklistListsBlockedUsersAndRemovesThem() {
        val other = standIns.newUser("Blocked")
        // The block is written into the state as a (blocker, blocked) pair before the settings
        // open, so the blacklist loads it from the start.
        synchronized(standIns.state) { standIns.state.blocks += Pair(me.uid, other.uid) }
        openSettings()

        Host.click(R.id.settingsBlacklist)
        Host.untilOnTop(BlackListActivity::class.java)
        // The list fills after the activity is on top, so the remove tap waits for the blocked
        // name to appear.
        Host.until { "Blocked" in Host.texts() }
        Host.click(R.id.blacklistRemove)

        // Removal is checked in the state, not on screen, and the wait covers the request's delay.
        Host.until { synchronized(standIns.state) { standIns.state.blocks.isEmpty() } }
    }

    @Test
    fun feedbackNeedsTextAndIsThenSent() {
        openSettings()
        Host.click(R.id.settingsFeedback)
        val feedback = Host.untilOnTop(FeedBackActivity::class.java)

        // An empty save only toasts the hint and stores no feedback.
        Host.click(R.id.reportSave)
        assertEquals(feedback.getString(R.string.feedback_hint), Dialogs.toast())
        assertTrue(synchronized(standIns.state) { standIns.state.feedback.isEmpty() })

        feedback.findViewById<EditText>(R.id.reportContent).setText("The map does not load")
        Host.click(R.id.reportSave)

        Host.until { feedback.isFinishing }
        // single() fails unless exactly one feedback entry was stored, and its "content" key holds
        // the typed text.
        assertEquals("The map does not load", synchronized(standIns.state) { standIns.state.feedback.single()["content"] })
    }

    @Test
    fun aNewChatUpPhraseIsStoredAndListed() {
        openSettings()
        Host.click(R.id.settingsChatUpWords)
        Host.untilOnTop(ChatUpWordsActivity::class.java)

        Host.click(R.id.chatUpWordsAdd)
        // The latest dialog is the input dialog that the add tap just opened.
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.editText).setText("Hi, nice smile")
        Dialogs.clickId(R.id.positiveButton)

        Host.until { "Hi, nice smile" in Host.texts() }
        assertEquals(listOf("Hi, nice smile"), synchronized(standIns.state) { me.chatUps.map { it.content } })
    }

    @Test
    fun closingTheAccountNeedsMyIdThenEndsTheSession() {
        val settings = openSettings()

        Host.click(R.id.settingsLogOff)
        // "1" is not this user's id, so the close is refused with id_error and the account stays
        // open.
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.contentEdit).setText("1")
        // In this dialog, the close is confirmed through negativeButton, not positiveButton.
        Dialogs.clickId(R.id.negativeButton)
        assertEquals(settings.getString(R.string.id_error), Dialogs.toast())
        assertEquals(false, synchronized(standIns.state) { me.closed })

        Host.click(R.id.settingsLogOff)
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.contentEdit).setText(me.uid.toString())
        Dialogs.clickId(R.id.negativeButton)

        Host.untilOnTop(LoginActivity::class.java)
        assertTrue(synchronized(standIns.state) { me.closed })
    }

    @Test
    fun turningMessageNoticesOffIsKeptAndAManSeesNoSoundSwitches() {
        openSettings()

        // A single tap is expected to turn notices off, so they start on for a new user.
        Host.click(R.id.settingsNoticeSwitch)

        assertFalse(PreferencesManager.messageNotice)
        assertEquals(View.GONE, Host.top.findViewById<View>(R.id.settingsMoneyChangedSound).visibility)
    }

    @Test
    fun clearingTheCacheEmptiesIt() {
        // A 4096-byte file under cacheDir/thumbs is made before the settings open, so the clear
        // has a nested file to delete; mkdirs is needed because thumbs does not exist yet.
        val cached = File(RuntimeEnvironment.getApplication().cacheDir, "thumbs/a.jpg").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(4096)) }
        val settings = openSettings()

        Host.click(R.id.settingsClearCache)

        assertFalse(cached.exists())
        assertEquals(settings.getString(R.string.complete_clear), Dialogs.toast())
    }

    @Test
    fun theUserAgreementOpensInTheWebPage() {
        openSettings()

        Host.click(R.id.settingsUserAgreement)

        val page = Host.untilOnTop(WebViewActivity::class.java)
        val url = shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadedUrl
        // startsWith lets the URL carry more parameters after type=service, and url doubles as the
        // failure message.
        assertTrue(url, url.startsWith(Apis.apiHost + "user/agreement?type=service"))
    }

    @Test
    fun aPrivacyRowOpensTheSystemPermissionScreen() {
        openSettings()
        Host.click(R.id.settingsPrivacy)
        val privacy = Host.untilOnTop(PrivacySettingsActivity::class.java)

        privacy.findViewById<View>(R.id.cameraTitleSettings).performClick()

        // Robolectric records the started intent instead of opening the system screen; peek reads
        // it without removing it.
        val opened: Intent = shadowOf(privacy).peekNextStartedActivity()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.action)
        // The data is the package: URI of the app's own package, the form that
        // ACTION_APPLICATION_DETAILS_SETTINGS takes.
        assertEquals("package:" + privacy.packageName, opened.dataString)
    }
}
