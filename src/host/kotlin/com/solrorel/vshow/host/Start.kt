package com.solrorel.vshow.host

import com.solrorel.vshow.R
import android.view.View
import com.solrorel.vshow.modules.beforelogin.LoginActivity
import com.solrorel.vshow.modules.beforelogin.SplashActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.system.exitProcess

/**
 * The app's start on this machine: Robolectric is the Android host. The stand-in servers start
 * with the app (StandInApplication), the LAUNCHER activity of the manifest is built, and each
 * activity started after it, while the main looper runs until the launcher has routed and for a
 * while after; then the activity on top and the texts of its visible views are printed.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    companion object {
        private const val RUN_MS = 3_000L
        /** The bound for each step to come, generous for a busy machine. */
        private const val WAIT_MS = 120_000L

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
        // Between the splash's end and the next screen's start no activity may be on top.
        Host.until(WAIT_MS) { runCatching { Host.top }.getOrNull()?.takeIf { it !is SplashActivity } }
        // A login through the app's own login screen: the guest login, once the screen shows it.
        if (System.getProperty("start.login") == "guest" && Host.top is LoginActivity) {
            Host.until(WAIT_MS) { Host.top.findViewById<View>(R.id.visitor).isShown }
            Host.click(R.id.visitor)
            Host.until(WAIT_MS) { Host.top !is LoginActivity }
        }
        Host.run(RUN_MS)
        println("Activity on top: ${Host.top.javaClass.name}")
        Host.texts().forEach { println("  $it") }
    }
}
