/*
 * Checks the post tab of MainActivity: likes, comments, topic chips, follows, translation, paging
 * and video playback. postBy writes a post straight into standIns.state. openFeed logs in a new
 * user and waits until the language detector has loaded as many profiles as its folder holds
 * before opening the tab. Each test waits for its post's text to show and reads the server state
 * under its lock to confirm what the app sent. videoPostBy also puts a file into the object store,
 * so the post's video URL can be fetched.
 */
package com.solrorel.vshow.dynamic

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cybozu.labs.langdetect.DetectorFactory
import com.solrorel.vshow.R
import com.solrorel.vshow.constants.FileDirs
import com.solrorel.vshow.host.Host
import com.solrorel.vshow.modules.dynamic.DynamicDetailActivity
import com.solrorel.vshow.modules.dynamic.DynamicVideoViewerActivity
import com.solrorel.vshow.modules.dynamic.LabelDynamicActivity
import com.solrorel.vshow.modules.main.MainActivity
import com.solrorel.vshow.user.Screens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Post
import standin.StandInApplication
import standin.User
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DynamicFeedTest {

    private val standIns = StandInApplication.standIns

    private fun postBy(user: User, content: String): Post = synchronized(standIns.state) {
        // Adds the post under the state lock with a new id and returns it, so callers can set more
        // fields afterwards.
        Post(standIns.state.newId(), user.uid, false).apply { this.content = content }.also { standIns.state.posts[it.id] = it }
    }

    /** Logs in a new user, starts the app and opens the post tab, where the feed loads. */
    private fun openFeed(): User {
        val me = standIns.newUser()
        standIns.logIn(me)
        Host.launchApp()
        Host.untilOnTop(MainActivity::class.java, 20_000)
        // Rows show their translate button once the app has loaded all its language profiles.
        Host.until(20_000) { DetectorFactory.getLangList().size == FileDirs.languageDetectorModulePath.list()?.size }
        Host.click(R.id.dynamicTab)
        return me
    }

    @Test
    fun aPostOfAnotherUserShowsInTheFeedAndALikeReachesTheServer() {
        val post = postBy(standIns.newUser(), "Sunset at the pier")
        val me = openFeed()

        Host.until { "Sunset at the pier" in Host.texts() }
        // Only one post is seeded here, so the like goes to it.
        Host.click(R.id.itemDynamicLikeText)

        Host.until { synchronized(standIns.state) { me.uid in post.likes } }
        // The like count text shows 1 once the app reflects the stored like.
        Host.until { Host.top.findViewById<android.widget.TextView>(R.id.itemDynamicLikeText).text.contains("1") }
    }

    @Test
    fun aCommentSentFromThePostDetailIsStoredAndShown() {
        val post = postBy(standIns.newUser(), "Who likes hiking?")
        val me = openFeed()
        Host.until { "Who likes hiking?" in Host.texts() }

        Host.click(R.id.itemDynamicCommentText)
        val detail = Host.untilOnTop(DynamicDetailActivity::class.java)
        // its own page, which would replace a comment shown before it, comes first
        Host.until { synchronized(standIns.state) { post.views > 0 } }
        // Another half second lets the page finish loading before the comment is typed.
        Host.run(500)
        detail.findViewById<EditText>(R.id.inputEdit).setText("Me, every weekend")
        Host.click(R.id.moreOrSendButton)

        // The first comment on this post must carry my uid and the typed text.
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

        // Whitespace-only text. After a second of running, no comment for the post may exist.
        detail.findViewById<EditText>(R.id.inputEdit).setText("   ")
        Host.click(R.id.moreOrSendButton)
        Host.run(1000)

        assertEquals(0, synchronized(standIns.state) { standIns.state.comments.values.count { it.postId == post.id } })
    }

    @Test
    fun theTopicChipOfAPostOpensTheTopicFeedWithIt() {
        // topicId is set after postBy returns. The first chip found on the tab is expected to be
        // that of Lisbon trams, topic 2, since the topic feed must show it and not Breakfast.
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

        // state.follows checks the relation from me to the author.
        Host.until { synchronized(standIns.state) { standIns.state.follows(me.uid, author.uid) } }
        // The same button view turns GONE once the follow succeeds.
        Host.until { follow.visibility == android.view.View.GONE }
    }

    /** A post with a video that its author's app put in the object store. */
    private fun videoPostBy(user: User, content: String): Post {
        // 256 bytes are stored under the path the post's url names, so fetching the video finds an
        // object.
        Screens.putObject("video/${user.uid}.mp4", ByteArray(256))
        return postBy(user, content).apply {
            // Video fields use string values: url, cover and length in seconds, here 12.
            video = mapOf("url" to "video/${user.uid}.mp4", "cover" to "assets/video/${user.uid}.png", "length" to "12")
            width = 720
            height = 1280
        }
    }

    @Test
    fun aPostInAnotherLanguageIsTranslatedAndBack() {
        // Each test is a new app process, with the folders the app's paths (FileDirs) were set to by
        // the first app of this JVM made again; profiles an earlier app loaded stay loaded.
        listOf(File(FileDirs.cacheDir, "assets"), FileDirs.fileDir).forEach { it.mkdirs() }
        // The row offers its translate button for this text, and the translation expected below is
        // in English.
        postBy(standIns.newUser(), "谢谢 朋友")
        openFeed()

        val translate = Host.until(20_000) { Host.top.findViewById<TextView>(R.id.itemDynamicTranslate)?.takeIf { it.isShown } }
        translate.performClick()
        Host.until { "thank you friend" in Host.texts() }

        // The same button toggles, and a second click restores the original text.
        translate.performClick()
        Host.until { "谢谢 朋友" in Host.texts() }
    }

    @Test
    fun theEndOfTheFeedLoadsTheNextPage() {
        val author = standIns.newUser()
        // 25 posts are more than the first load shows, so Note 1 appears only after the next page
        // loads.
        for (i in 1..25) postBy(author, "Note $i")
        openFeed()
        Host.until { "Note 25" in Host.texts() }

        // the post tab's list (the meet tab's list has the same id)
        val note: View = Host.until { textView(Host.top.window.decorView, "Note 25") }
        // The nearest RecyclerView ancestor of the text, which is the post tab's list and not the
        // meet tab's.
        val list = generateSequence(note) { it.parent as? View }.filterIsInstance<RecyclerView>().first()
        Host.until(20_000) {
            // Scrolls to the last item on every poll, because each loaded page adds items, until
            // Note 1 shows.
            list.scrollToPosition(list.adapter!!.itemCount - 1)
            "Note 1" in Host.texts()
        }
    }

    @Test
    fun aVideoPostPlaysByItselfAndOpensFullScreen() {
        videoPostBy(standIns.newUser(), "Dance clip")
        openFeed()
        val text: View = Host.until { textView(Host.top.window.decorView, "Dance clip") }
        // Climbs to the view whose parent is the RecyclerView, which is the whole row.
        val row = generateSequence(text) { it.parent as? View }.first { it.parent is RecyclerView }
        val list = row.parent as RecyclerView

        // the video plays once the user scrolls it fully into view: the cover gives way
        list.smoothScrollBy(0, list.height / 3)
        val cover = row.findViewById<View>(R.id.itemDynamicVideoCover)
        Host.until(15_000) { cover.visibility == View.GONE }

        row.findViewById<View>(R.id.itemDynamicVideoLayout).performClick()
        val viewer = Host.untilOnTop(DynamicVideoViewerActivity::class.java)
        // The full-screen viewer hides its cover once playback starts.
        Host.until { viewer.findViewById<View>(R.id.cover).visibility == View.GONE }
    }

    /**
     * Only shown TextViews match, so an identical text in a hidden tab is skipped.
     */
    private fun textView(view: View, text: String): TextView? = when (view) {
        is TextView -> view.takeIf { it.text.toString() == text && it.isShown }
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { textView(view.getChildAt(it), text) }
        else -> null
    }
}
