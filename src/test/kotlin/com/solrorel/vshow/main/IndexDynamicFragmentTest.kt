/*
 * Checks the second main tab, fragments[1], an IndexDynamicFragment. Each test seeds posts, users
 * or follows into standIns.state under its lock, opens the tab with openDynamicTab, then taps an
 * entry and waits for the next activity or for the feed's texts to change. moment stores a plain
 * post by a given author, and choose drives the filter popups. Screens are recognised by activity
 * class, and filters by which texts remain in dynamicChildList.
 */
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
import android.view.View
import android.view.ViewGroup
import com.solrorel.vshow.modules.main.IndexDynamicFragment
import com.solrorel.vshow.modules.party.AddPartyActivity
import com.solrorel.vshow.widgets.floatactionmenu.SubActionButton
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IndexDynamicFragmentTest {

    private val standIns = StandInApplication.standIns

    /** Starts the app logged in as user and opens tab 1. */
    private fun openDynamicTab(user: User = standIns.newUser()): MainActivity {
        // The config flag is written before launchApp, so it is already stored when the app
        // starts.
        standIns.logIn(user)
        PreferencesManager.editConfig().setShowInfoSafe(true).apply()
        Host.launchApp()
        val main = Host.untilOnTop(MainActivity::class.java)
        Host.click(R.id.dynamicTab, main)
        return main
    }

    @Test
    fun theLoveStoryBannerOpensAStory() {
        // A post with dataType "3", text and one photo is stored before launch, so the banner list
        // can load it with the tab.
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
        // Waits for the banner list's first row and taps it. The detail screen must get the post's
        // id as the String extra "id".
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
        // The user is flagged guest before login, so tapping add must show LoginDialog rather than
        // the post screen.
        val main = openDynamicTab(standIns.newUser().apply { guest = true })

        Host.click(R.id.dynamicAdd, main)

        Host.untilOnTop(LoginDialog::class.java)
    }

    private fun moment(author: User, text: String) = synchronized(standIns.state) {
        // Stores a post with only content set, keyed by its new id, under the state lock.
        Post(standIns.state.newId(), author.uid, false).apply { content = text; standIns.state.posts[id] = this }
    }

    @Test
    fun theSexFilterShowsOnlyPostsOfThatSex() {
        moment(standIns.newUser(gender = 1), "From him")
        moment(standIns.newUser(gender = 2), "From her")
        // The tab fragment's view holds both the filter buttons and the feed.
        val tab = openDynamicTab().fragments[1].requireView()
        val feed = tab.findViewById<View>(R.id.dynamicChildList)
        // Both posts must show before filtering, so the later check proves the filter removed one
        // rather than that it never loaded.
        Host.until(20_000) { Host.texts(feed).containsAll(listOf("From him", "From her")) }

        choose(tab, R.id.dateSexClick, "Women")

        Host.until(20_000) { Host.texts(feed).let { "From her" in it && "From him" !in it } }
        assertTrue("Women" in Host.texts(tab.findViewById(R.id.dateSex)))
    }

    @Test
    fun theFollowFilterShowsOnlyPostsOfThoseFollowed() {
        val me = standIns.newUser()
        val friend = standIns.newUser()
        moment(friend, "From a friend")
        moment(standIns.newUser(), "From a stranger")
        // follows holds (follower, followed) pairs, so here me follows only friend.
        synchronized(standIns.state) { standIns.state.follows += Pair(me.uid, friend.uid) }
        val main = openDynamicTab(me)
        val tab = main.fragments[1].requireView()
        val feed = tab.findViewById<View>(R.id.dynamicChildList)
        Host.until(20_000) { Host.texts(feed).containsAll(listOf("From a friend", "From a stranger")) }

        // The entry name comes from the follow string, trimmed because choose compares trimmed
        // texts.
        choose(tab, R.id.dateAreaClick, main.getString(R.string.follow).trim())

        Host.until(20_000) { Host.texts(feed).let { "From a friend" in it && "From a stranger" !in it } }
    }

    /** Opens the filter under button and picks the entry named name. */
    private fun choose(tab: View, button: Int, name: String) {
        tab.findViewById<View>(button).performClick()
        // The choices are the rows of singleList in the latest popup window Robolectric recorded,
        // awaited until there is at least one row. The first row with a text equal to name is
        // clicked, and first throws if none matches.
        val choices = Host.until { shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow?.contentView?.findViewById<RecyclerView>(R.id.singleList)?.takeIf { it.childCount > 0 } }
        (0 until choices.childCount).map { choices.getChildAt(it) }.first { v -> Host.texts(v).any { it.trim() == name } }.performClick()
    }

    @Test
    fun theAddMenuOpensThePostAndTheDateScreens() {
        val main = openDynamicTab()
        val tab = main.fragments[1] as IndexDynamicFragment
        // items taps actionButton and waits until exactly two SubActionButton views sit in the
        // content view, then returns them. It runs again for the second pick, after the post
        // screen is finished.
        val items = {
            tab.requireView().findViewById<View>(R.id.actionButton).performClick()
            Host.until { main.findViewById<ViewGroup>(android.R.id.content).let { c -> (0 until c.childCount).map { c.getChildAt(it) }.filterIsInstance<SubActionButton>().takeIf { it.size == 2 } } }
        }

        // Index 0 must open AddDynamicActivity and index 1 AddPartyActivity, in the order the
        // buttons appear among the content view's children.
        items()[0].performClick()
        Host.untilOnTop(AddDynamicActivity::class.java).finish()
        Host.untilOnTop(MainActivity::class.java)
        items()[1].performClick()
        Host.untilOnTop(AddPartyActivity::class.java)
    }
}
