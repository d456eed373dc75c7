/*
 * Exercises two ways the app ends up back on the login screen. One test invalidates the token on
 * the server while MainActivity is showing and follows the alert the app shows. The other points
 * the HTTP proxy at a closed port so loading the system config fails, then walks the retry dialog,
 * fails once more, restores the proxy and waits for SystemConfig.initFinished to turn true.
 */
package com.solrorel.vshow.beforelogin

import com.solrorel.vshow.R
import com.solrorel.vshow.host.Host
import com.solrorel.vshow.modules.beforelogin.LoginActivity
import com.solrorel.vshow.modules.main.MainActivity
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.modules.pub.SystemConfig
import com.solrorel.vshow.user.Dialogs
import com.solrorel.vshow.widgets.AlertDialog
import com.solrorel.vshow.widgets.SelectDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import standin.StandInApplication
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class SessionTest {

    private val standIns = StandInApplication.standIns

    @Test
    fun anExpiredLoginIsAnnouncedAndThenLoggedOut() {
        val user = standIns.newUser()
        standIns.logIn(user)
        Host.launchApp()
        Host.untilOnTop(MainActivity::class.java)

        // The server no longer takes the stored token, as when the login was ended elsewhere.
        synchronized(standIns.state) { user.token = "t${user.uid}-renewed" }
        // The Me tab asks for the user's info as it shows.
        Host.click(R.id.meTab)
        // Waits up to 20 seconds for a visible AlertDialog, taking the last one shown if there are
        // several.
        Host.until(20_000) { ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { it.isShowing } }
        Dialogs.clickId(R.id.positiveButton)

        Host.untilOnTop(LoginActivity::class.java)
        // Confirming the alert clears the stored uid.
        assertEquals(0, PreferencesManager.uid)
    }

    @Test
    fun aFailedSystemConfigOffersARetryOnTheLoginScreen() {
        // Saved so the working proxy can be restored before the last retry.
        val proxyPort = System.getProperty("http.proxyPort")
        // Binds a free port and closes it at once, so nothing listens there and every request
        // through the proxy fails.
        val closed = ServerSocket(0).use { it.localPort }
        // Cleared so the final wait can tell when a config load has succeeded.
        SystemConfig.initFinished = false
        System.setProperty("http.proxyPort", closed.toString())
        // What the app's start does when the config can't be loaded (showDialog is internal to the app).
        val app = RuntimeEnvironment.getApplication()
        // Only a failed load shows the retry dialog; Kotlin gives internal members a mangled JVM
        // name, so the method is found by its name prefix and called reflectively.
        SystemConfig.initConfig(app) { ok ->
            if (!ok) SystemConfig::class.java.declaredMethods.first { it.name.startsWith("showDialog") }.invoke(SystemConfig, app)
        }
        Host.launchApp()
        Host.untilOnTop(LoginActivity::class.java)
        val dialog = Host.until { ShadowDialog.getShownDialogs().filterIsInstance<SelectDialog>().lastOrNull { it.isShowing } }
        // The dialog must carry the failed-config hint text.
        assertTrue(Host.texts(dialog.window!!.decorView).contains(app.getString(R.string.request_failed_system_hint)))

        // A retry that fails too offers the retry again.
        Dialogs.clickId(R.id.positiveButton)
        // The failed retry must show a new dialog, told apart from the first by identity.
        val again = Host.until { ShadowDialog.getShownDialogs().filterIsInstance<SelectDialog>().lastOrNull { it.isShowing && it !== dialog } }

        // With the real proxy back, the next retry can load the config.
        System.setProperty("http.proxyPort", proxyPort)
        Dialogs.clickId(R.id.positiveButton)

        Host.until { SystemConfig.initFinished }
        // A successful load dismisses the retry dialog.
        assertFalse(again.isShowing)
    }
}
