package com.solrorel.vshow.dynamic

import android.widget.EditText
import com.solrorel.vshow.R
import com.solrorel.vshow.host.Host
import com.solrorel.vshow.modules.dynamic.DynamicDetailActivity
import com.solrorel.vshow.modules.dynamic.LabelDynamicActivity
import com.solrorel.vshow.modules.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import standin.Post
import standin.StandInApplication
import standin.User

@RunWith(RobolectricTestRunner::class)
class DynamicFeedTest {

    private val standIns = StandInApplication.standIns

    private fun postBy(user: User, content: String): Post = synchronized(standIns.state) {
        Post(standIns.state.newId(), user.uid, false).apply { this.content = content }.also { standIns.state.posts[it.id] = it }
    }

    /** Logs in a new user, starts the app and opens the post tab, where the feed loads. */
    private fun openFeed(): User {
        val me = standIns.newUser()
        standIns.logIn(me)
        Host.launchApp()
        Host.untilOnTop(MainActivity::class.java, 20_000)
        Host.click(R.id.dynamicTab)
        return me
    }

    @Test
    fun aPostOfAnotherUserShowsInTheFeedAndALikeReachesTheServer() {
        val post = postBy(standIns.newUser(), "Sunset at the pier")
        val me = openFeed()

        Host.until { "Sunset at the pier" in Host.texts() }
        Host.click(R.id.itemDynamicLikeText)

        Host.until { synchronized(standIns.state) { me.uid in post.likes } }
        Host.until { Host.top.findViewById<android.widget.TextView>(R.id.itemDynamicLikeText).text.contains("1") }
    }

    @Test
    fun aCommentSentFromThePostDetailIsStoredAndShown() {
        val post = postBy(standIns.newUser(), "Who likes hiking?")
        val me = openFeed()
        Host.until { "Who likes hiking?" in Host.texts() }

        Host.click(R.id.itemDynamicCommentText)
        val detail = Host.untilOnTop(DynamicDetailActivity::class.java)
        detail.findViewById<EditText>(R.id.inputEdit).setText("Me, every weekend")
        Host.click(R.id.moreOrSendButton)

        val comment = Host.until { synchronized(standIns.state) { standIns.state.comments.values.firstOrNull { it.postId == post.id } } }
        assertEquals(me.uid, comment.uid)
        assertEquals("Me, every weekend", comment.content)
        Host.until { "Me, every weekend" in Host.texts() }
    }

    @Test
    fun aBlankCommentIsNotSent() {
        val post = postBy(standIns.newUser(), "Quiet post")
        openFeed()
        Host.until { "Quiet post" in Host.texts() }
        Host.click(R.id.itemDynamicCommentText)
        val detail = Host.untilOnTop(DynamicDetailActivity::class.java)

        detail.findViewById<EditText>(R.id.inputEdit).setText("   ")
        Host.click(R.id.moreOrSendButton)
        Host.run(1000)

        assertEquals(0, synchronized(standIns.state) { standIns.state.comments.values.count { it.postId == post.id } })
    }

    @Test
    fun theTopicChipOfAPostOpensTheTopicFeedWithIt() {
        postBy(standIns.newUser(), "Breakfast").topicId = "1"
        postBy(standIns.newUser(), "Lisbon trams").topicId = "2"
        openFeed()
        Host.until { "Lisbon trams" in Host.texts() }

        Host.top.findViewById<android.view.View>(R.id.itemDynamicTopic).performClick()
        Host.untilOnTop(LabelDynamicActivity::class.java)

        Host.until { "Lisbon trams" in Host.texts() }
        assertTrue("Breakfast" !in Host.texts())
    }

    @Test
    fun followingTheAuthorFromTheFeedIsStoredAndHidesTheButton() {
        val author = standIns.newUser()
        postBy(author, "Follow me")
        val me = openFeed()
        Host.until { "Follow me" in Host.texts() }

        val follow = Host.top.findViewById<android.view.View>(R.id.itemDynamicFollow)
        follow.performClick()

        Host.until { synchronized(standIns.state) { standIns.state.follows(me.uid, author.uid) } }
        Host.until { follow.visibility == android.view.View.GONE }
    }

    @Test
    fun theAuthorDeletesTheirPostFromTheFeedMenu() {
        val me = standIns.newUser()
        val post = postBy(me, "Delete me soon")
        standIns.logIn(me)
        Host.launchApp()
        Host.untilOnTop(MainActivity::class.java, 20_000)
        Host.click(R.id.dynamicTab)
        Host.until { "Delete me soon" in Host.texts() }

        Host.click(R.id.itemDynamicMore)
        (ShadowDialog.getLatestDialog().findViewById<android.view.ViewGroup>(R.id.itemLayout).getChildAt(0)).performClick()
        Host.run(100)
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.positiveButton).performClick()

        Host.until { synchronized(standIns.state) { post.id !in standIns.state.posts } }
        Host.until { "Delete me soon" !in Host.texts() }
    }
}
