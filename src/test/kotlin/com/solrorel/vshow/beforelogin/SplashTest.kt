/*
 * Checks where app start leads in three cases: no login, a login whose gender is still 0, and a
 * login whose nickname is empty on the server. Each test prepares standIns before Host.launchApp
 * and then waits for the expected screen.
 */
package com.solrorel.vshow.beforelogin

import android.provider.Settings
import com.solrorel.vshow.host.Host
import com.solrorel.vshow.modules.beforelogin.LoginActivity
import com.solrorel.vshow.modules.beforelogin.SelectGenderActivity
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.modules.user.PerfectInfoActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandInApplication

@RunWith(RobolectricTestRunner::class)
class SplashTest {

    private val standIns = StandInApplication.standIns

    @Test
    fun withNoLoginTheDeviceIsCheckedInOnTheWayToTheLoginScreen() {
        // A device has an Android id; Robolectric's has none until one is set.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "5f3a9c0e7d21b486")

        Host.launchApp()

        Host.untilOnTop(LoginActivity::class.java)
        // The Android id set above must be the only device the server has recorded.
        assertEquals(setOf("5f3a9c0e7d21b486"), synchronized(standIns.state) { standIns.state.devices.toSet() })
    }

    @Test
    fun aLoginWithNoGenderYetGoesToTheGenderChoice() {
        val user = standIns.newUser()
        // Gender 0 counts as not chosen yet.
        synchronized(standIns.state) { user.gender = 0 }
        standIns.logIn(user)

        Host.launchApp()

        Host.untilOnTop(SelectGenderActivity::class.java)
    }

    @Test
    fun aLoginWithAGenderButNoNicknameGoesToProfileCompletionWithTheCachedNameCleared() {
        val user = standIns.newUser("Kept")
        standIns.logIn(user)
        // Cleared on the server after logIn, so the app's cache still holds "Kept" until the app
        // refreshes it.
        synchronized(standIns.state) { user.nickname = "" }

        Host.launchApp()

        Host.untilOnTop(PerfectInfoActivity::class.java)
        // The cached nickname must follow the server's empty one.
        assertEquals("", PreferencesManager.userNickname)
    }
}
