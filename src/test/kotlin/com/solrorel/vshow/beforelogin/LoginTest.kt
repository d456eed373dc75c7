/*
 * Drives the login screen end to end under Robolectric: each test launches the app through Host,
 * waits for LoginActivity, taps a button and then checks both where navigation lands and what
 * PreferencesManager and the server-side records in standIns now hold. The provider sign-ins share
 * one path: signsInWith opens the screen and taps, then signsUpANewMember expects the gender
 * choice and exactly one identity for that provider. The returning-member test builds on
 * facebook() and clears the local uid before signing in again. The environment test compares
 * Apis.apiHost before and after each switch.
 */
package com.solrorel.vshow.beforelogin

import android.view.View
import com.solrorel.vshow.R
import com.solrorel.vshow.host.Host
import com.solrorel.vshow.modules.beforelogin.LoginActivity
import com.solrorel.vshow.modules.beforelogin.SelectGenderActivity
import com.solrorel.vshow.modules.main.MainActivity
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.net.http.Apis
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInApplication

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    private val standIns = StandInApplication.standIns

    /**
     * Created with each test instance, so its constructor grants the phone-state permission before
     * any login screen asks for it.
     */
    private val signIns = SignIns()

    private fun openLogin(): LoginActivity {
        Host.launchApp()
        // The extra 500 ms lets the login screen finish its start-up work before a test clicks
        // anything.
        return Host.untilOnTop(LoginActivity::class.java).also { Host.run(500) }
    }

    /** A new account signed in by a provider has no profile yet, so the gender choice comes next. */
    private fun signsUpANewMember(type: String) {
        Host.untilOnTop(SelectGenderActivity::class.java)
        assertFalse(PreferencesManager.userGuest)
        // Locked like every other access to standIns.state in these tests.
        synchronized(standIns.state) {
            // single() fails the test unless exactly one identity key starts with the provider
            // prefix, e.g. "wx:" for WeChat, and that identity must map to the uid the app stored.
            assertEquals(PreferencesManager.uid, standIns.state.identities.entries.single { it.key.startsWith("$type:") }.value)
        }
    }

    @Test
    fun aGuestLoginOpensTheMainScreenAsAGuest() {
        val login = openLogin()
        // The guest button is tapped only once it has become visible.
        Host.until { login.findViewById<View>(R.id.visitor).visibility == View.VISIBLE }

        Host.click(R.id.visitor)

        Host.untilOnTop(MainActivity::class.java)
        assertTrue(PreferencesManager.userGuest)
        // The server's record for the stored uid must carry the guest flag too, not only the local
        // preference.
        assertTrue(synchronized(standIns.state) { standIns.state.users[PreferencesManager.uid]!!.guest })
    }

    @Test
    fun weChat() {
        openLogin()
        Host.click(R.id.loginWX)
        signsUpANewMember("wx")
    }

    /** Signs in through the provider's button and the sign-in screen it opens, as a new member. */
    private fun signsInWith(button: Int, type: String) {
        openLogin()
        Host.click(button)
        signsUpANewMember(type)
    }

    @Test
    fun qq() = signsInWith(R.id.loginQQ, "qq")

    @Test
    fun facebook() = signsInWith(R.id.loginFacebook, "facebook")

    @Test
    fun google() = signsInWith(R.id.loginGoogle, "google")

    @Test
    fun line() = signsInWith(R.id.loginLine, "line")

    @Test
    fun twitter() = signsInWith(R.id.loginTwitter, "twitter")

    @Test
    fun aMemberWhoSignsInAgainWithACompleteProfileGoesStraightToTheMainScreen() {
        // Reuses the Facebook test to create the member and reach the gender screen first.
        facebook()
        synchronized(standIns.state) {
            // Completes the profile on the server so the next sign-in finds nickname, gender and
            // birthday all set.
            standIns.state.users[PreferencesManager.uid]!!.apply { nickname = "Back"; gender = 2; birthday = "19990101" }
        }
        // Stores uid 0, the value the logout checks elsewhere expect, so the next launch shows the
        // login screen again.
        PreferencesManager.editUserInfo().setUid(0).apply()

        openLogin()
        Host.click(R.id.loginFacebook)

        Host.untilOnTop(MainActivity::class.java)
        assertEquals("Back", PreferencesManager.userNickname)
    }

    @Test
    fun theEnvironmentSwitchSavesAndAppliesTheChosenHost() {
        openLogin()
        // Read before any switch, so the test expects the app to start in the internal test
        // environment.
        val internalHost = Apis.apiHost

        Host.click(R.id.onlineEnv)
        assertEquals(Apis.ENVIRONMENT_ONLINE, PreferencesManager.env)
        // Switching must both store the choice and change the host at once.
        assertTrue(Apis.apiHost != internalHost)

        Host.click(R.id.testEnvInternal)
        assertEquals(Apis.ENVIRONMENT_TEST_INTERNAL, PreferencesManager.env)
        assertEquals(internalHost, Apis.apiHost)
    }
}
