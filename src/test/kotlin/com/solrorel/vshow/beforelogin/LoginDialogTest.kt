/*
 * Signs a guest in and opens their own homepage, then taps a member-only control that brings up
 * LoginDialog. Signing up with Facebook must lead to SelectGenderActivity and clear
 * PreferencesManager.userGuest. Closing the dialog must return to the same page with the guest
 * flag kept.
 */
package com.solrorel.vshow.beforelogin

import android.content.Intent
import com.solrorel.vshow.R
import com.solrorel.vshow.host.Host
import com.solrorel.vshow.modules.beforelogin.LoginDialog
import com.solrorel.vshow.modules.beforelogin.SelectGenderActivity
import com.solrorel.vshow.modules.main.MainActivity
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.modules.user.HomePageActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandInApplication

@RunWith(RobolectricTestRunner::class)
class LoginDialogTest {

    private val standIns = StandInApplication.standIns
    private val signIns = SignIns()

    /** A guest on their own homepage, as the Me tab opens it. */
    private fun guestOnOwnPage(): HomePageActivity {
        // The guest flag is set on the server record under the state lock before login, so the app
        // starts as a guest.
        val guest = standIns.newUser("Guest").also { synchronized(standIns.state) { it.guest = true } }
        standIns.logIn(guest)
        Host.launchApp()
        Host.untilOnTop(MainActivity::class.java)
        Host.launch(Intent(RuntimeEnvironment.getApplication(), HomePageActivity::class.java).putExtra("uid", guest.uid))
        val page = Host.untilOnTop(HomePageActivity::class.java)
        // Waits until the page has loaded its user, so the tap below reaches a filled page.
        Host.until { page.user }
        return page
    }

    @Test
    fun aGuestWhoTriesAMemberOnlyActionIsAskedToSignInAndCanSignUpThere() {
        guestOnOwnPage()

        Host.click(R.id.userTagLayout)
        Host.untilOnTop(LoginDialog::class.java)
        Host.run(500)
        // Signs up through Facebook from the dialog; the flow must reach gender selection and no
        // longer count the user as a guest.
        Host.click(R.id.loginDialogFacebook)

        Host.untilOnTop(SelectGenderActivity::class.java)
        assertFalse(PreferencesManager.userGuest)
    }

    @Test
    fun closingTheDialogLeavesTheGuestWhereTheyWere() {
        val page = guestOnOwnPage()

        Host.click(R.id.userTagLayout)
        Host.untilOnTop(LoginDialog::class.java)
        Host.click(R.id.closeButton)

        Host.untilOnTop(HomePageActivity::class.java)
        assertTrue(Host.top === page && PreferencesManager.userGuest)
    }
}
