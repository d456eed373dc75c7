package com.solrorel.vshow.main

import androidx.recyclerview.widget.RecyclerView
import com.solrorel.vshow.R
import com.solrorel.vshow.host.Host
import com.solrorel.vshow.modules.dynamic.AddDynamicActivity
import com.solrorel.vshow.modules.dynamic.DynamicMomentActivity
import com.solrorel.vshow.modules.dynamic.MomentDetailActivity
import com.solrorel.vshow.modules.main.MainActivity
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.modules.beforelogin.LoginDialog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Post
import standin.StandInApplication
import standin.User

@RunWith(RobolectricTestRunner::class)
class IndexDynamicFragmentTest {

    private val standIns = StandInApplication.standIns

    /** Starts the app logged in as user and opens tab 1. */
    private fun openDynamicTab(user: User = standIns.newUser()): MainActivity {
        standIns.logIn(user)
        PreferencesManager.editConfig().setShowInfoSafe(true).apply()
        Host.launchApp()
        val main = Host.untilOnTop(MainActivity::class.java)
        Host.click(R.id.dynamicTab, main)
        return main
    }

    @Test
    fun theLoveStoryBannerOpensAStory() {
        val story = synchronized(standIns.state) {
            val author = standIns.newUser()
            Post(standIns.state.newId(), author.uid, false).apply {
                dataType = "3"
                content = "We met here"
                photos.add("photo/story.jpg")
                standIns.state.posts[id] = this
            }
        }
        val main = openDynamicTab()

        val list = main.findViewById<RecyclerView>(R.id.dateStoryList)
        val item = Host.until { list.getChildAt(0) }
        item.performClick()

        val detail = Host.untilOnTop(MomentDetailActivity::class.java)
        assertEquals(story.id.toString(), detail.intent.getStringExtra("id"))
    }

    @Test
    fun theLoveStoryEntryOpensTheMoments() {
        val main = openDynamicTab()

        Host.click(R.id.dateStoryEnter, main)

        Host.untilOnTop(DynamicMomentActivity::class.java)
    }

    @Test
    fun addOpensThePostScreen() {
        val main = openDynamicTab()

        Host.click(R.id.dynamicAdd, main)

        Host.untilOnTop(AddDynamicActivity::class.java)
    }

    @Test
    fun aGuestWhoAddsIsAskedToLogIn() {
        val main = openDynamicTab(standIns.newUser().apply { guest = true })

        Host.click(R.id.dynamicAdd, main)

        Host.untilOnTop(LoginDialog::class.java)
    }
}
