package com.solrorel.vshow.beforelogin

import android.app.Activity
import android.view.View
import android.widget.RadioButton
import com.facebook.FacebookActivity
import com.google.android.gms.auth.api.signin.SignInHubActivity
import com.linecorp.linesdk.auth.LineAuthenticationActivity
import com.solrorel.vshow.R
import com.solrorel.vshow.host.Host
import com.solrorel.vshow.modules.beforelogin.LoginActivity
import com.solrorel.vshow.modules.beforelogin.SelectGenderActivity
import com.solrorel.vshow.modules.main.MainActivity
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.net.http.Apis
import com.tencent.tauth.AuthActivity
import com.twitter.sdk.android.core.identity.OAuthActivity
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

    private val signIns = SignIns()

    private fun openLogin(): LoginActivity {
        Host.launchApp()
        return Host.untilOnTop(LoginActivity::class.java).also { Host.run(500) }
    }

    /** A new account signed in by a provider has no profile yet, so the gender choice comes next. */
    private fun signsUpANewMember(type: String) {
        Host.untilOnTop(SelectGenderActivity::class.java)
        assertFalse(PreferencesManager.userGuest)
        synchronized(standIns.state) {
            assertEquals(PreferencesManager.uid, standIns.state.identities.entries.single { it.key.startsWith("$type:") }.value)
        }
    }

    @Test
    fun aGuestLoginOpensTheMainScreenAsAGuest() {
        val login = openLogin()
        Host.until { login.findViewById<View>(R.id.visitor).visibility == View.VISIBLE }

        Host.click(R.id.visitor)

        Host.untilOnTop(MainActivity::class.java)
        assertTrue(PreferencesManager.userGuest)
        assertTrue(synchronized(standIns.state) { standIns.state.users[PreferencesManager.uid]!!.guest })
    }

    @Test
    fun weChat() {
        openLogin()
        Host.click(R.id.loginWX)
        signsUpANewMember("wx")
    }

    /** Signs in through the provider's button and the sign-in screen it opens, as a new member. */
    private fun signsInWith(button: Int, signIn: Class<out Activity>, type: String) {
        val login = openLogin()
        Host.click(button)
        signIns.returnResult(login, signIn)
        signsUpANewMember(type)
    }

    @Test
    fun qq() = signsInWith(R.id.loginQQ, AuthActivity::class.java, "qq")

    @Test
    fun facebook() = signsInWith(R.id.loginFacebook, FacebookActivity::class.java, "facebook")

    @Test
    fun google() = signsInWith(R.id.loginGoogle, SignInHubActivity::class.java, "google")

    @Test
    fun line() = signsInWith(R.id.loginLine, LineAuthenticationActivity::class.java, "line")

    @Test
    fun twitter() = signsInWith(R.id.loginTwitter, OAuthActivity::class.java, "twitter")

    @Test
    fun aMemberWhoSignsInAgainWithACompleteProfileGoesStraightToTheMainScreen() {
        facebook()
        synchronized(standIns.state) {
            standIns.state.users[PreferencesManager.uid]!!.apply { nickname = "Back"; gender = 2; birthday = "19990101" }
        }
        PreferencesManager.editUserInfo().setUid(0).apply()

        val again = openLogin()
        Host.click(R.id.loginFacebook)
        signIns.returnResult(again, FacebookActivity::class.java)

        Host.untilOnTop(MainActivity::class.java)
        assertEquals("Back", PreferencesManager.userNickname)
    }

    @Test
    fun theEnvironmentSwitchSavesAndAppliesTheChosenHost() {
        val login = openLogin()
        val internalHost = Apis.apiHost

        login.findViewById<RadioButton>(R.id.onlineEnv).isChecked = true
        assertEquals(Apis.ENVIRONMENT_ONLINE, PreferencesManager.env)
        assertTrue(Apis.apiHost != internalHost)

        login.findViewById<RadioButton>(R.id.testEnvInternal).isChecked = true
        assertEquals(Apis.ENVIRONMENT_TEST_INTERNAL, PreferencesManager.env)
        assertEquals(internalHost, Apis.apiHost)
    }
}
