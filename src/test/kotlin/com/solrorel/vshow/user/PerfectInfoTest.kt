/*
 * Robolectric tests of the first profile steps for a signed-in user whose gender is 0, which makes
 * the app start on SelectGenderActivity. chooseGender taps a gender row and then Next to reach
 * PerfectInfoActivity. Results are checked in the user's record under the state lock and in the
 * views.
 */
package com.solrorel.vshow.user

import android.Manifest
import android.widget.EditText
import android.widget.TextView
import com.solrorel.vshow.R
import com.solrorel.vshow.host.Host
import com.solrorel.vshow.modules.beforelogin.LoginActivity
import com.solrorel.vshow.modules.beforelogin.SelectGenderActivity
import com.solrorel.vshow.modules.main.MainActivity
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.modules.user.PerfectInfoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInApplication

@RunWith(RobolectricTestRunner::class)
class PerfectInfoTest {

    private val standIns = StandInApplication.standIns
    /**
     * Gender 0 makes the app open the gender choice instead of the main screen.
     */
    private val user = standIns.newUser().also { synchronized(standIns.state) { it.gender = 0 } }

    /** A member who signed up and has not chosen a gender yet, at the start. */
    private fun chooseGender(row: Int): PerfectInfoActivity {
        // The upload client is rebuilt for this test, and storage read and write are granted,
        // before the app starts.
        Screens.newUploadClient()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
        )
        standIns.logIn(user)
        Host.launchApp()
        Host.untilOnTop(SelectGenderActivity::class.java)
        Host.click(row)
        Host.click(R.id.selectGenderNext)
        return Host.untilOnTop(PerfectInfoActivity::class.java)
    }

    private fun pickBirthday(page: PerfectInfoActivity) {
        Host.click(R.id.perfectInfoBirthdayLayout)
        // The birthday picker opens on a date and is accepted as it stands, through its complete
        // button.
        Dialogs.clickText(page.getString(R.string.complete))
    }

    @Test
    fun aManWithARandomNicknameAndABirthdayCompletesTheProfileAndReachesTheMainScreen() {
        val page = chooseGender(R.id.selectGenderManLayout)

        Host.click(R.id.perfectInfoNickNameRandom)
        // The random button fills the nickname; until keeps waiting while the field is empty and
        // then returns its text.
        val nickname = Host.until { page.findViewById<EditText>(R.id.perfectInfoNickName).text.toString().ifEmpty { null } }
        pickBirthday(page)
        Host.click(R.id.completeButton)

        Host.untilOnTop(MainActivity::class.java, 20_000)
        synchronized(standIns.state) {
            // Choosing man stores gender 1. The birthday is stored as 8 digits, and an avatar is
            // set.
            assertEquals(1, user.gender)
            assertEquals(nickname, user.nickname)
            assertTrue(user.birthday.matches(Regex("\\d{8}")))
            assertTrue(user.avatar.isNotEmpty())
        }
    }

    @Test
    fun aWomanCannotCompleteTheProfileWithoutAPhoto() {
        val page = chooseGender(R.id.selectGenderWomanLayout)

        page.findViewById<EditText>(R.id.perfectInfoNickName).setText("Rose")
        pickBirthday(page)

        // A name and a birthday are not enough for a woman: with no photo the complete button
        // stays disabled.
        assertFalse(page.findViewById<TextView>(R.id.completeButton).isEnabled)
    }

    @Test
    fun leavingTheGenderChoiceLogsOutToTheLoginScreen() {
        standIns.logIn(user)
        Host.launchApp()
        // Back on the gender choice shows a dialog. Its negative button logs out, which leaves uid
        // 0 and the login screen on top.
        Host.untilOnTop(SelectGenderActivity::class.java).onBackPressed()
        Host.run(100)
        Dialogs.clickId(R.id.negativeButton)

        Host.untilOnTop(LoginActivity::class.java)
        Host.until { PreferencesManager.uid == 0 }
    }
}
