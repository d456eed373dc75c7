/*
 * Covers sign-in by phone number. enterNumber goes from the login screen's phone button to the
 * number screen and submits the number; the app then opens PhoneRegisterActivity for an unknown
 * number, or PhonePasswordActivity for one that member() has already put on the server.
 * Registration and password reset both read the texted code from standIns.smsCode, and code()
 * polls until one exists. Each test checks the screen it ends on, the uid in PreferencesManager (0
 * when nobody logged in) and the user record in standIns.state.
 */
package com.solrorel.vshow.beforelogin

import android.Manifest
import android.widget.EditText
import android.widget.TextView
import com.solrorel.vshow.R
import com.solrorel.vshow.host.Host
import com.solrorel.vshow.modules.beforelogin.LoginActivity
import com.solrorel.vshow.modules.beforelogin.PhoneLoginActivity
import com.solrorel.vshow.modules.beforelogin.PhonePasswordActivity
import com.solrorel.vshow.modules.beforelogin.PhoneRegisterActivity
import com.solrorel.vshow.modules.beforelogin.SelectGenderActivity
import com.solrorel.vshow.modules.main.MainActivity
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.modules.user.PerfectInfoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInApplication

@RunWith(RobolectricTestRunner::class)
class PhoneLoginTest {

    private val standIns = StandInApplication.standIns

    /** The device's region is the US, so the number is entered without its "+1". */
    private val number = "2015550123"
    /**
     * The full number the server stores and texts codes to, here "+12015550123".
     */
    private val phone = "+1$number"

    @Before
    fun setUp() {
        // Grants the phone-state permission the login asks for, so the phone screens do not stop
        // at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE)
    }

    private fun type(id: Int, text: String) {
        Host.top.findViewById<EditText>(id).setText(text)
        // Gives the screen 100 ms to react to the new text, such as enabling its next button.
        Host.run(100)
    }

    /** From the login screen's phone button to the number's next step. */
    private fun enterNumber() {
        Host.launchApp()
        Host.untilOnTop(LoginActivity::class.java)
        Host.click(R.id.loginPhone)
        Host.untilOnTop(PhoneLoginActivity::class.java)
        type(R.id.phoneLoginNumber, number)
        Host.click(R.id.nextButton)
    }

    /**
     * Creates a user with this number and password before the app starts, so the number counts as
     * registered.
     */
    private fun member() = standIns.newUser("Member").also { synchronized(standIns.state) { it.phone = phone; it.password = "secret123" } }

    /**
     * Polls until a code has been texted to the number and returns it.
     */
    private fun code() = Host.until { standIns.smsCode(phone) }

    @Test
    fun aNewNumberRegistersWithTheTextedCodeAndGoesOnThroughTheGenderChoice() {
        enterNumber()
        Host.untilOnTop(PhoneRegisterActivity::class.java)

        // The code comes from the server's record, so this only passes if the app asked for one
        // when the register screen opened.
        type(R.id.phoneRegisterSmsCode, code())
        type(R.id.phoneRegisterPassword, "secret123")
        Host.click(R.id.nextButton)

        Host.untilOnTop(SelectGenderActivity::class.java)
        // The uid the app stored must name a server user that now carries this phone and password.
        val user = synchronized(standIns.state) { standIns.state.users[PreferencesManager.uid]!! }
        assertEquals(phone, user.phone)
        assertEquals("secret123", user.password)
        Host.click(R.id.selectGenderWomanLayout)
        Host.click(R.id.selectGenderNext)
        Host.untilOnTop(PerfectInfoActivity::class.java)
    }

    @Test
    fun aWrongCodeRegistersNobody() {
        enterNumber()
        Host.untilOnTop(PhoneRegisterActivity::class.java)
        // Waits for a real code to exist first, so the wrong code is tried against a sent one
        // rather than against none.
        code()

        type(R.id.phoneRegisterSmsCode, "000000")
        type(R.id.phoneRegisterPassword, "secret123")
        Host.click(R.id.nextButton)
        // No screen change is expected, so the test waits a fixed second before checking that
        // nothing happened.
        Host.run(1000)

        assertEquals(0, PreferencesManager.uid)
        // No user on the server may carry the number after the failed attempt.
        assertNull(synchronized(standIns.state) { standIns.state.users.values.firstOrNull { it.phone == phone } })
        Host.untilOnTop(PhoneRegisterActivity::class.java)
    }

    @Test
    fun aRegisteredNumberLogsInWithItsPassword() {
        val member = member()
        enterNumber()
        // The number is already registered, so the app asks for the password instead of a code.
        Host.untilOnTop(PhonePasswordActivity::class.java)

        type(R.id.phonePassword, "secret123")
        Host.click(R.id.nextButton)

        Host.untilOnTop(MainActivity::class.java)
        assertEquals(member.uid, PreferencesManager.uid)
    }

    @Test
    fun aWrongPasswordStaysOnThePasswordScreen() {
        member()
        enterNumber()
        Host.untilOnTop(PhonePasswordActivity::class.java)

        type(R.id.phonePassword, "wrongpass1")
        Host.click(R.id.nextButton)
        Host.run(1000)

        // Still 0: the wrong password logs nobody in.
        assertEquals(0, PreferencesManager.uid)
        Host.untilOnTop(PhonePasswordActivity::class.java)
    }

    @Test
    fun aForgottenPasswordIsResetWithATextedCode() {
        val member = member()
        enterNumber()
        val passwordScreen = Host.untilOnTop(PhonePasswordActivity::class.java)
        // The code already on record for the number; the reset must text a new one, told apart by
        // its value.
        val first = code()

        Host.click(R.id.phoneForgetPassword)
        val reset = Host.untilOnTop(PhoneRegisterActivity::class.java)
        // The register screen is reused for the reset, shown with the retrieve-password title.
        assertEquals(passwordScreen.getString(R.string.login_retrieve_password), reset.findViewById<TextView>(R.id.phoneRegisterTitle).text.toString())
        // Polls until the latest code differs from the first one.
        val second = Host.until { standIns.smsCode(phone)?.takeIf { it != first } }
        type(R.id.phoneRegisterSmsCode, second)
        type(R.id.phoneRegisterPassword, "newsecret9")
        Host.click(R.id.nextButton)

        Host.untilOnTop(MainActivity::class.java)
        assertEquals(member.uid, PreferencesManager.uid)
        // The reset changes the same user's password rather than creating a new account.
        assertEquals("newsecret9", synchronized(standIns.state) { member.password })
    }

    @Test
    fun anIncompleteNumberCannotGoOn() {
        Host.launchApp()
        Host.untilOnTop(LoginActivity::class.java)
        Host.click(R.id.loginPhone)
        Host.untilOnTop(PhoneLoginActivity::class.java)

        // Five digits, half of a ten-digit US number, must leave the next button disabled.
        type(R.id.phoneLoginNumber, "20155")

        assertFalse(Host.top.findViewById<TextView>(R.id.nextButton).isEnabled)
    }
}
