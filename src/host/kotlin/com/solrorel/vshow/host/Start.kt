package com.solrorel.vshow.host

import com.solrorel.vshow.R
import com.solrorel.vshow.modules.beforelogin.LoginActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.system.exitProcess

/**
 * The app's start on this machine: Robolectric is the Android host. The stand-in servers start
 * with the app (StandInApplication), the LAUNCHER activity of the manifest is built, and each
 * activity started after it, while the main looper runs for a while; then the activity on top and
 * the texts of its visible views are printed.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    companion object {
        private const val RUN_MS = 3_000L

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }

    @Test
    fun start() {
        Host.launchApp()
        Host.run(RUN_MS)
        // A login through the app's own login screen: the guest login.
        if (System.getProperty("start.login") == "guest" && Host.top is LoginActivity) {
            Host.click(R.id.visitor)
            Host.run(RUN_MS)
        }
        println("Activity on top: ${Host.top.javaClass.name}")
        Host.texts().forEach { println("  $it") }
    }
}
