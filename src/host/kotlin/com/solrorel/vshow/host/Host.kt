package com.solrorel.vshow.host

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowInstrumentation
import androidx.test.platform.app.InstrumentationRegistry
import java.time.Duration

/**
 * The Android host's part that Robolectric leaves out: it runs the main looper in real time (the
 * stand-in servers answer from other threads) and launches each activity that the app starts,
 * so the app goes from screen to screen as it does on a device. Used by the start and the tests.
 */
object Host {

    /**
     * The activities launched here, the top last; finished ones are destroyed and dropped.
     */
    private val stack = ArrayList<ActivityController<out Activity>>()

    /**
     * Each test runs a new app; the activities of an earlier one are gone with it.
     */
    private var app: Any? = null

    /**
     * Each activity started for a result, with the activity that started it and its request code:
     * the result goes there when it finishes, as the system hands it on.
     */
    private val resultTo = HashMap<ActivityController<out Activity>, Pair<Activity, Pair<String?, Int>>>()

    val top: Activity get() = stack.last().get()

    /**
     * The launcher of the manifest, with the intent a launcher sends.
     */
    fun launchApp(): Activity {
        val context = RuntimeEnvironment.getApplication()
        return launch(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
    }

    /**
     * Starts the intent's activity over the top one, which pauses and then stops.
     */
    fun launch(intent: Intent): Activity {
        if (app !== RuntimeEnvironment.getApplication()) {
            stack.clear()
            resultTo.clear()
            app = RuntimeEnvironment.getApplication()
            keyboardShown = false
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputMethodManager::class.java))
                .setSoftInputVisibilityHandler { keyboard(it) }
        }
        toFront(intent)?.let { return it }
        val below = stack.lastOrNull()?.windowFocusChanged(false)?.pause()
        val controller = Robolectric.buildActivity(
            Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent
        ).setup().windowFocusChanged(true)
        below?.stop()
        requestCode(intent)?.let { code -> below?.let { resultTo[controller] = it.get() to code } }
        stack.add(controller)
        return controller.get()
    }

    /**
     * A singleTask activity with a task of its own (a call screen) that runs already is not
     * created again: its task comes to the front and the activity gets the intent in onNewIntent.
     */
    private fun toFront(intent: Intent): Activity? {
        val app = RuntimeEnvironment.getApplication()
        val info = app.packageManager.getActivityInfo(intent.component!!, 0)
        if (info.launchMode != ActivityInfo.LAUNCH_SINGLE_TASK || info.taskAffinity == app.packageName) return null
        val running = stack.lastOrNull { it.get().javaClass.name == intent.component!!.className && !it.get().isFinishing } ?: return null
        movedToBack(running.get(), false)
        if (running === stack.last()) {
            running.pause().newIntent(intent).resume()
        } else {
            stack.last().windowFocusChanged(false).pause().stop()
            stack.remove(running)
            stack.add(running)
            running.newIntent(intent).restart().resume().windowFocusChanged(true)
        }
        return running.get()
    }

    /**
     * The app's screens close as its process ends, the top first, each through to onDestroy.
     */
    fun end() {
        if (app === RuntimeEnvironment.getApplication()) stack.asReversed().forEach { it.close() }
        stack.clear()
        resultTo.clear()
    }

    /**
     * Runs the main looper for about ms of real time, launching what the app starts meanwhile.
     */
    fun run(ms: Long = 300) {
        val until = System.currentTimeMillis() + ms
        do step() while (System.currentTimeMillis() < until)
    }

    /**
     * Runs until condition holds (at most timeoutMs), then gives its value.
     */
    fun <T : Any> until(timeoutMs: Long = 10_000, condition: () -> T?): T {
        val until = System.currentTimeMillis() + timeoutMs
        while (true) {
            step()
            condition()?.let { if (it != false) return it }
            check(System.currentTimeMillis() < until) { "Timed out; on top: ${top.javaClass.simpleName}" }
        }
    }

    /**
     * Runs until an activity of the class is on top, and gives it.
     */
    fun <A : Activity> untilOnTop(cls: Class<A>, timeoutMs: Long = 10_000): A =
        until(timeoutMs) { stack.lastOrNull()?.get()?.takeIf { cls.isInstance(it) } }.let { cls.cast(it)!! }

    private var keyboardShown = false

    /**
     * The device's soft keyboard: while the app has it shown it covers the bottom of the display,
     * so the visible frame of the windows shrinks by its height, and they lay out again.
     */
    private fun keyboard(shown: Boolean) {
        if (shown == keyboardShown) return
        keyboardShown = shown
        val display = ShadowDisplay.getDefaultDisplay()
        val height = (KEYBOARD_DP * RuntimeEnvironment.getApplication().resources.displayMetrics.density).toInt()
        shadowOf(display).setHeight(display.height + if (shown) -height else height)
        stack.lastOrNull()?.get()?.window?.decorView?.requestLayout()
    }

    private const val KEYBOARD_DP = 260

    /**
     * Presses the view as a finger does: only a view that is shown and enabled can be pressed.
     */
    fun click(id: Int, activity: Activity = top) {
        val view = activity.findViewById<View>(id)
        check(view != null && view.isShown && view.isEnabled) {
            "${activity.resources.getResourceEntryName(id)} can't be pressed: ${if (view?.isShown == true) "disabled" else "not shown"}"
        }
        view.performClick()
        run(100)
    }

    /**
     * The texts of the visible views under view, in layout order.
     */
    fun texts(view: View = top.window.decorView): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun movedToBack(activity: Activity, moved: Boolean) =
        ShadowActivity::class.java.getDeclaredField("isTaskMovedToBack").apply { isAccessible = true }.set(shadowOf(activity), moved)

    private fun step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
        val app = RuntimeEnvironment.getApplication()
        val next = stack.asReversed().firstNotNullOfOrNull { shadowOf(it.get()).nextStartedActivity }
            ?: shadowOf(app).nextStartedActivity
        // Intents for other apps (a browser, the settings) have no component here.
        if (next?.component != null && next.component!!.packageName == app.packageName) launch(next)
        // A top activity that sent its task to the back (moveTaskToBack) goes below the others.
        val back = stack.lastOrNull()?.takeIf { stack.size > 1 && shadowOf(it.get()).isTaskMovedToBack }
        if (back != null) {
            movedToBack(back.get(), false)
            back.windowFocusChanged(false).pause().stop()
            stack.remove(back)
            stack.add(0, back)
            stack.last().restart().resume().windowFocusChanged(true)
        }
        for (finished in stack.filter { it.get().isFinishing }) {
            val wasTop = finished === stack.last()
            if (wasTop) finished.windowFocusChanged(false).pause().stop()
            finished.destroy()
            stack.remove(finished)
            val returnTo = if (wasTop) stack.lastOrNull()?.restart() else null
            // The result goes to the activity that asked for it, before it resumes.
            resultTo.remove(finished)?.let { (caller, request) ->
                val result = shadowOf(finished.get())
                if (!caller.isFinishing) dispatchActivityResult.invoke(caller, request.first, request.second, result.resultCode, result.resultIntent, "result")
            }
            returnTo?.resume()?.windowFocusChanged(true)
        }
    }

    private val dispatchActivityResult = Activity::class.java.getDeclaredMethod("dispatchActivityResult",
        String::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Intent::class.java, String::class.java
    ).apply { isAccessible = true }

    /**
     * Who in the activity (a fragment, or none) started the intent and its request code, where it
     * was started for a result.
     */
    private fun requestCode(intent: Intent): Pair<String?, Int>? = runCatching {
        val instrumentation = shadowOf(InstrumentationRegistry.getInstrumentation())
        val target = ShadowInstrumentation::class.java.getDeclaredMethod("getTargetAndRequestCodeForIntent", Intent::class.java)
            .apply { isAccessible = true }.invoke(instrumentation, intent)
        fun <T> field(name: String) = target.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(target) as T
        field<String?>("target") to field<Int>("requestCode")
    }.getOrNull()?.takeIf { it.second >= 0 }
}
