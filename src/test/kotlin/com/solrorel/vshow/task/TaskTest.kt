/*
 * Robolectric tests of the task panel, reached through openTasks. openTasks signs a user in,
 * launches the app, waits for the Me tab to show that user's nickname and then opens TaskActivity.
 * A task row is found by its title text, and its status button is then read or clicked. Each
 * outcome is checked in the shared standIns.state, always under its lock, and on screen.
 */
package com.solrorel.vshow.task

import android.view.View
import android.widget.TextView
import com.solrorel.vshow.R
import com.solrorel.vshow.host.Host
import com.solrorel.vshow.modules.main.MainActivity
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.modules.task.TaskActivity
import com.solrorel.vshow.user.Dialogs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Post
import standin.StandInApplication
import standin.User

@RunWith(RobolectricTestRunner::class)
class TaskTest {

    private val standIns = StandInApplication.standIns

    /** Starts the app logged in as user and opens the task panel from the Me tab. */
    private fun openTasks(user: User): TaskActivity {
        standIns.logIn(user)
        // Stored before launchApp, so the config is already in place when the app starts.
        PreferencesManager.editConfig().setShowInfoSafe(true).apply()
        Host.launchApp()
        val main = Host.untilOnTop(MainActivity::class.java, 20_000)
        Host.click(R.id.meTab, main)
        // Waiting for this user's nickname makes sure the Me tab shows the signed-in profile
        // before the task row is tapped.
        Host.until(20_000) { Host.texts(main.findViewById(R.id.meNickname)).contains(user.nickname) }
        Host.click(R.id.meTaskLayout, main)
        return Host.untilOnTop(TaskActivity::class.java)
    }

    /** The button of the task row titled title. */
    private fun button(title: String): TextView =
        (Dialogs.find(Host.top.window.decorView) { it is TextView && it.text == title }!!.parent as View).findViewById(R.id.itemTaskChildStatus)

    @Test
    fun aFinishedTaskIsClaimedOnceForItsPoints() {
        val me = standIns.newUser(gender = 2).apply { newPrizeClaimed = true }
        // A post by me is stored before the panel opens, so the "Post a moment" task is already
        // finished and its button can claim it.
        synchronized(standIns.state) { standIns.state.run { Post(newId(), me.uid, false).apply { content = "Hello" }.also { posts[it.id] = it } } }
        val tasks = openTasks(me)
        Host.until(15_000) { "Post a moment" in Host.texts() }

        button("Post a moment").performClick()

        // From a balance of 0 the claim brings money to 30. The same 30 must then show in
        // integralCount, and the button must turn disabled, which blocks a second claim.
        Host.until(15_000) { synchronized(standIns.state) { me.money == 30 } }
        Host.until { tasks.getString(R.string.receive_success) == Dialogs.toast() }
        Host.until(15_000) { tasks.findViewById<TextView>(R.id.integralCount).text.toString() == "30" }
        Host.until { !button("Post a moment").isEnabled }
    }

    @Test
    fun anUnfinishedTaskCannotBeClaimed() {
        val me = standIns.newUser(gender = 2).apply { newPrizeClaimed = true }
        openTasks(me)
        Host.until(15_000) { "Answer a video call" in Host.texts() }

        // No video call was answered, so the row's button stays disabled and money stays at 0.
        assertFalse(button("Answer a video call").isEnabled)
        assertEquals(0, synchronized(standIns.state) { me.money })
    }
}
