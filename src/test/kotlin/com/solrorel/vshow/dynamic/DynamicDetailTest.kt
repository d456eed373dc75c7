/*
 * Opens DynamicDetailActivity by tapping a post in the feed, then checks replying, deletion by the
 * author and reporting. openDetail grants permissions, logs the user in, launches the app and
 * finds the post's text in the post tab. It then climbs to the row that is a direct child of the
 * RecyclerView before clicking. Posts and comments are seeded under the state lock, and outcomes
 * are read back from the comments, posts and reports in standIns.state. newUploadClient clears the
 * upload client's static fields before each test, so the report's screenshot upload uses a client
 * built for this test.
 */
package com.solrorel.vshow.dynamic

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.luck.picture.lib.PictureSelectorActivity
import com.solrorel.vshow.R
import com.solrorel.vshow.host.Host
import com.solrorel.vshow.modules.dynamic.DynamicDetailActivity
import com.solrorel.vshow.modules.main.MainActivity
import com.solrorel.vshow.modules.user.ReportActivity
import com.solrorel.vshow.uploadfile.AliOSS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.Comment
import standin.Post
import standin.StandInApplication
import standin.User
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DynamicDetailTest {

    private val standIns = StandInApplication.standIns

    /** Each test is a new app process: the upload client is built again, for this test's object store. */
    @Before
    fun newUploadClient() {
        // Nulls both private static fields through reflection; the next use of the client builds
        // it again.
        for (field in listOf("instance", "context")) AliOSS::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }

    /** A user (a new one unless given) opens the post tab and taps the post, which opens its detail. */
    private fun openDetail(post: Post, me: User = standIns.newUser()): DynamicDetailActivity {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
        )
        standIns.logIn(me)
        Host.launchApp()
        Host.untilOnTop(MainActivity::class.java, 20_000)
        Host.click(R.id.dynamicTab)
        // Waits for a shown TextView with the post's text, then walks up until the next parent is
        // the RecyclerView, so the click lands on the whole row. A text outside any RecyclerView
        // ends in a failed cast at the window root.
        var row: View = Host.until { textView(Host.top.window.decorView, post.content) }
        while (row.parent !is RecyclerView) row = row.parent as View
        row.performClick()
        return Host.untilOnTop(DynamicDetailActivity::class.java)
    }

    @Test
    fun aReplyToACommentIsStoredUnderItAndShown() {
        val author = standIns.newUser()
        val ann = standIns.newUser("Ann")
        val post = synchronized(standIns.state) {
            standIns.state.run {
                Post(newId(), author.uid, false).apply { content = "Best pizza in town?" }.also { posts[it.id] = it }
            }
        }
        val comment = synchronized(standIns.state) {
            // Ann's comment on the post, whose text is tapped later to reply to it.
            standIns.state.run { Comment(newId(), post.id, ann.uid, 0, 0, "Luigi's").also { comments[it.id] = it } }
        }
        val detail = openDetail(post)
        // the post shows at once with what the list knew; its own page, which would replace a reply shown before it, comes after
        Host.until { synchronized(standIns.state) { post.views > 0 } }
        // An extra half second lets the detail's own load replace the list data before the reply
        // is typed.
        Host.run(500)

        // Tapping the comment's text makes it the target of the reply. The wait returns the view
        // once its text matches.
        Host.until { detail.findViewById<TextView>(R.id.itemCommentContent)?.takeIf { it.text == "Luigi's" } }.performClick()
        detail.findViewById<EditText>(R.id.inputEdit).setText("Agreed!")
        Host.click(R.id.moreOrSendButton, detail)

        val reply = Host.until { synchronized(standIns.state) { standIns.state.comments.values.firstOrNull { it.content == "Agreed!" } } }
        // The reply's parent is the tapped comment, and it is addressed to that comment's author,
        // Ann.
        assertEquals(comment.id, reply.parentId)
        assertEquals(ann.uid, reply.toUid)
        // Reply rows end with the reply's text, so endsWith accepts whatever is shown in front of
        // it.
        Host.until { detail.findViewById<TextView>(R.id.itemReplyContent)?.text?.endsWith("Agreed!") }
    }

    @Test
    fun theAuthorDeletesTheirPostFromTheDetailMenu() {
        val me = standIns.newUser()
        val post = synchronized(standIns.state) {
            standIns.state.run { Post(newId(), me.uid, false).apply { content = "Delete me soon" }.also { posts[it.id] = it } }
        }
        val detail = openDetail(post, me)

        // The first button of the extra bar opens the post's menu. The 100 ms runs let each dialog
        // appear before the next lookup.
        detail.findViewById<ViewGroup>(R.id.extraButtonLayout).getChildAt(0).performClick()
        Host.run(100)
        // For the author, the menu's first item leads to a confirmation dialog. For another user,
        // the same position opens ReportActivity, as in the next test.
        ShadowDialog.getLatestDialog().findViewById<ViewGroup>(R.id.itemLayout).getChildAt(0).performClick()
        Host.run(100)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.positiveButton).performClick()

        // The post leaving state.posts shows that the server deleted it. The app then returns to
        // MainActivity and the text disappears.
        Host.until { synchronized(standIns.state) { post.id !in standIns.state.posts } }
        Host.untilOnTop(MainActivity::class.java)
        Host.until { "Delete me soon" !in Host.texts() }
    }

    @Test
    fun aPostIsReportedWithAReasonAndAScreenshot() {
        val author = standIns.newUser()
        val post = synchronized(standIns.state) {
            standIns.state.run { Post(newId(), author.uid, false).apply { content = "Cheap followers, DM me" }.also { posts[it.id] = it } }
        }
        val shot = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "proof.png")
        shot.parentFile!!.mkdirs()
        // A 40x40 red PNG in the public Pictures folder gives the picker an image to offer.
        shot.outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val detail = openDetail(post)

        detail.findViewById<ViewGroup>(R.id.extraButtonLayout).getChildAt(0).performClick()
        Host.run(100)
        ShadowDialog.getLatestDialog().findViewById<ViewGroup>(R.id.itemLayout).getChildAt(0).performClick()
        val report = Host.untilOnTop(ReportActivity::class.java)
        report.findViewById<EditText>(R.id.reportContent).setText("Spam")
        // without a screenshot the report is refused
        Host.click(R.id.reportSave, report)
        // Text alone is refused with the no-image toast, and no report is sent.
        assertEquals(report.getString(R.string.report_no_image), ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.message).text)

        Host.click(R.id.reportImage, report)
        val picker = Host.untilOnTop(PictureSelectorActivity::class.java)
        // Clicks the picker's row at position 0, the PNG written above, then confirms with
        // button1.
        picker.findViewById<ListView>(android.R.id.list).performItemClick(null, 0, 0)
        picker.findViewById<View>(android.R.id.button1).performClick()
        Host.until { Host.top === report }
        Host.click(R.id.reportSave, report)

        // Waits for the first report to arrive. The checks below tie it to this post's id and
        // author, both compared as strings.
        val sent = Host.until(20_000) { synchronized(standIns.state) { standIns.state.reports.firstOrNull() } }
        assertEquals("dynamic", sent["type"])
        assertEquals(post.id.toString(), sent["type_id"])
        assertEquals(author.uid.toString(), sent["to_uid"])
        assertTrue(sent["pics"]!!.isNotEmpty())
        // The report screen finishes after a successful send.
        Host.until { report.isFinishing || report.isDestroyed }
    }

    /**
     * Only shown views match, so a hidden copy of the same text is skipped.
     */
    private fun textView(view: View, text: String): TextView? = when (view) {
        is TextView -> view.takeIf { it.text.toString() == text && it.isShown }
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { textView(view.getChildAt(it), text) }
        else -> null
    }
}
