/*
 * Checks where the launcher lands, with the login state set up before Host.launchApp. With nobody
 * logged in the app must reach LoginActivity. Once a new user from standIns is logged in, it must
 * reach MainActivity instead.
 */
package com.solrorel.vshow

import com.solrorel.vshow.host.Host
import com.solrorel.vshow.modules.beforelogin.LoginActivity
import com.solrorel.vshow.modules.main.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInApplication

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun withNoLoginTheLauncherReachesTheLoginScreen() {
        Host.launchApp()

        Host.untilOnTop(LoginActivity::class.java)
    }

    @Test
    fun withALoginTheLauncherReachesTheMainScreen() {
        val standIns = StandInApplication.standIns
        standIns.logIn(standIns.newUser())

        Host.launchApp()

        Host.untilOnTop(MainActivity::class.java)
    }
}
