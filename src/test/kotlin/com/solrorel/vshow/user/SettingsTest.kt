package com.solrorel.vshow.user

import android.view.View
import android.widget.EditText
import com.solrorel.vshow.R
import com.solrorel.vshow.host.Host
import com.solrorel.vshow.modules.beforelogin.LoginActivity
import com.solrorel.vshow.modules.main.MainActivity
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.modules.user.BlackListActivity
import com.solrorel.vshow.modules.user.ChatUpWordsActivity
import com.solrorel.vshow.modules.user.FeedBackActivity
import com.solrorel.vshow.modules.user.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import standin.StandInApplication

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private val standIns = StandInApplication.standIns
    private val me = standIns.newUser("Me")

    /** From the launcher to the settings, through the Me tab. */
    private fun openSettings(): SettingsActivity {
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
        assertEquals(0, PreferencesManager.uid)
    }

    @Test
    fun theBlacklistListsBlockedUsersAndRemovesThem() {
        val other = standIns.newUser("Blocked")
        synchronized(standIns.state) { standIns.state.blocks += Pair(me.uid, other.uid) }
        openSettings()

        Host.click(R.id.settingsBlacklist)
        Host.untilOnTop(BlackListActivity::class.java)
        Host.until { "Blocked" in Host.texts() }
        Host.click(R.id.blacklistRemove)

        Host.until { synchronized(standIns.state) { standIns.state.blocks.isEmpty() } }
    }

    @Test
    fun feedbackNeedsTextAndIsThenSent() {
        openSettings()
        Host.click(R.id.settingsFeedback)
        val feedback = Host.untilOnTop(FeedBackActivity::class.java)

        Host.click(R.id.reportSave)
        assertEquals(feedback.getString(R.string.feedback_hint), Dialogs.toast())
        assertTrue(synchronized(standIns.state) { standIns.state.feedback.isEmpty() })

        feedback.findViewById<EditText>(R.id.reportContent).setText("The map does not load")
        Host.click(R.id.reportSave)

        Host.until { feedback.isFinishing }
        assertEquals("The map does not load", synchronized(standIns.state) { standIns.state.feedback.single()["content"] })
    }

    @Test
    fun aNewChatUpPhraseIsStoredAndListed() {
        openSettings()
        Host.click(R.id.settingsChatUpWords)
        Host.untilOnTop(ChatUpWordsActivity::class.java)

        Host.click(R.id.chatUpWordsAdd)
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.editText).setText("Hi, nice smile")
        Dialogs.clickId(R.id.positiveButton)

        Host.until { "Hi, nice smile" in Host.texts() }
        assertEquals(listOf("Hi, nice smile"), synchronized(standIns.state) { me.chatUps.map { it.content } })
    }

    @Test
    fun closingTheAccountNeedsMyIdThenEndsTheSession() {
        val settings = openSettings()

        Host.click(R.id.settingsLogOff)
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.contentEdit).setText("1")
        Dialogs.clickId(R.id.negativeButton)
        assertEquals(settings.getString(R.string.id_error), Dialogs.toast())
        assertEquals(false, synchronized(standIns.state) { me.closed })

        Host.click(R.id.settingsLogOff)
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.contentEdit).setText(me.uid.toString())
        Dialogs.clickId(R.id.negativeButton)

        Host.untilOnTop(LoginActivity::class.java)
        assertTrue(synchronized(standIns.state) { me.closed })
    }
}
