package com.solrorel.vshow.host

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInApplication
import java.io.File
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
        StandInApplication.standIns.let {
            val context = RuntimeEnvironment.getApplication()
            val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            val name = launch.component!!.className
            val launcher = try {
                Class.forName(name).asSubclass(Activity::class.java)
            } catch (e: ClassNotFoundException) {
                val out = File("build-exclusions.txt").readLines().count { it.isNotBlank() && !it.startsWith("#") }
                println("The launcher $name is not in the build yet: $out first-commit files are still out (build-exclusions.txt).")
                return
            }
            var top: Activity = Robolectric.buildActivity(launcher, launch).setup().get()
            val until = System.currentTimeMillis() + RUN_MS
            while (System.currentTimeMillis() < until) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
                Thread.sleep(20)
                val next: Intent? = shadowOf(top).nextStartedActivity
                    ?: shadowOf(context).nextStartedActivity
                if (next?.component != null) {
                    top = Robolectric.buildActivity(
                        Class.forName(next.component!!.className).asSubclass(Activity::class.java), next
                    ).setup().get()
                }
            }
            println("Activity on top: ${top.javaClass.name}")
            texts(top.window.decorView).forEach { println("  $it") }
        }
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
