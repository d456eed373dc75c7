/*
 * Drives the love-story flow of the app and checks what each step leaves in standIns.state.
 * openWriting writes photo files, grants permissions, logs a new user in and walks from the main
 * screen through the letter and the rate list to AddMomentActivity. pickAll then selects the
 * pictures there. The other tests put posts into standIns.state under its lock before launching.
 * They then act on the screens and poll that state with Host.until until the expected post or
 * comment appears or is gone.
 */
package com.solrorel.vshow.dynamic

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solrorel.vshow.R
import com.solrorel.vshow.host.Host
import com.solrorel.vshow.uploadfile.AliOSS
import com.solrorel.vshow.modules.dynamic.AddMomentActivity
import com.solrorel.vshow.modules.dynamic.AddMomentReViewActivity
import com.solrorel.vshow.modules.dynamic.DynamicMomentActivity
import com.solrorel.vshow.modules.dynamic.MomentDetailActivity
import com.solrorel.vshow.modules.dynamic.MyMomentActivity
import com.solrorel.vshow.modules.dynamic.SelectMomentRateActivity
import com.solrorel.vshow.modules.main.MainActivity
import com.solrorel.vshow.user.Screens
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
import standin.Post
import standin.StandInApplication
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MomentTest {

    /**
     * Every read or write of standIns.state below happens inside synchronized(standIns.state), so
     * it never interleaves with other code holding that lock.
     */
    private val standIns = StandInApplication.standIns

    /** Each test is a new app process: the upload client is built again, for this test's object store. */
    @Before
    fun newUploadClient() {
        // getDeclaredField reaches the static fields, so set with a null receiver clears them
        // before any screen runs.
        for (field in listOf("instance", "context")) AliOSS::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }

    /** A new user goes from the post tab's love-story entry through the letter and the rate to the writing step. */
    private fun openWriting(photos: Int): AddMomentActivity {
        // One PNG per requested photo (us0.png, us1.png, ...) is written to the public Pictures
        // directory, created if missing. The tests pick all of them, so photos sets how many
        // pictures the moment gets.
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).apply { mkdirs() }
        for (i in 0 until photos) {
            File(dir, "us$i.png").outputStream().use {
                // Each 30x30 bitmap gets a different red value, 0, 40 and 80 for three photos, so
                // no two files hold the same image.
                Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(40 * i, 90, 200)) }.compress(Bitmap.CompressFormat.PNG, 100, it)
            }
        }
        // Storage and camera permissions are granted before launch so the flow's permission checks
        // pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
        )
        standIns.logIn(standIns.newUser("Mia"))
        Host.launchApp()
        Host.untilOnTop(MainActivity::class.java, 20_000)
        Host.click(R.id.dynamicTab)
        Host.click(R.id.dateStoryEnter)
        Host.untilOnTop(DynamicMomentActivity::class.java)
        Host.click(R.id.actionButton)
        val review = Host.untilOnTop(AddMomentReViewActivity::class.java)
        // The letter must greet the nickname given at login, so "Dear Mia" shows it was loaded for
        // this user.
        Host.until { review.findViewById<TextView>(R.id.reviewContent).text.startsWith("Dear Mia") }
        Host.click(R.id.nextButton)
        val rate = Host.untilOnTop(SelectMomentRateActivity::class.java)
        val list = rate.findViewById<RecyclerView>(R.id.momentRateList)
        // The wait needs only one row, but getChildAt(2) is the third, so the list must show at
        // least three.
        Host.until { list.childCount > 0 }
        // The row at index 2 is the rate whose topicId the first test expects to be "3".
        list.getChildAt(2).performClick()
        return Host.untilOnTop(AddMomentActivity::class.java)
    }

    private fun pickAll(add: Activity) {
        // Host.until hands back the album tile once it exists, and tapping it opens the picker
        // that Screens.pickAll works on.
        Host.until { add.findViewById<View>(R.id.itemAlbumImage) }.performClick()
        Screens.pickAll(add)
    }

    @Test
    fun aMomentWithThreePhotosIsPublishedUnderTheChosenRate() {
        val add = openWriting(3)
        pickAll(add)
        add.findViewById<EditText>(R.id.addMomentContent).setText("We met on a rainy day")
        Host.click(R.id.saveButton, add)

        // Publishing can take a while, so the wait allows 20 seconds before the returned Post is
        // checked field by field.
        val moment = Host.until(20_000) { synchronized(standIns.state) { standIns.state.posts.values.firstOrNull { it.content == "We met on a rainy day" } } }
        assertEquals("3", moment.dataType)
        assertEquals("3", moment.topicId)
        assertEquals(3, moment.photos.size)
        // After a successful save the writing screen closes itself.
        Host.until { add.isFinishing || add.isDestroyed }
    }

    @Test
    fun fewerThanThreePhotosAreRefused() {
        val add = openWriting(2)
        pickAll(add)
        add.findViewById<EditText>(R.id.addMomentContent).setText("Too few pictures")
        Host.click(R.id.saveButton, add)

        // The toast has a custom view, so its text is read from the TextView with id message; two
        // photos must be refused.
        assertEquals(add.getString(R.string.photo_error_hint), ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.message).text)
        // The extra 500 ms give a late request time to land before the absence of the post is
        // asserted.
        Host.run(500)
        assertTrue(synchronized(standIns.state) { standIns.state.posts.values.none { it.content == "Too few pictures" } })
    }

    @Test
    fun aStoryOnTheMomentsHomeOpensItsDetailWhereACommentIsStored() {
        // The story belongs to a second new user and is stored under a fresh id before the viewer
        // logs in, so it is there when the moments home loads.
        val story = synchronized(standIns.state) {
            standIns.state.run { Post(newId(), standIns.newUser().uid, false).apply { content = "Our first trip"; dataType = "3" }.also { posts[it.id] = it } }
        }
        val me = standIns.newUser()
        standIns.logIn(me)
        Host.launchApp()
        Host.untilOnTop(MainActivity::class.java, 20_000)
        Host.click(R.id.dynamicTab)
        Host.click(R.id.dateStoryEnter)
        Host.untilOnTop(DynamicMomentActivity::class.java)

        clickItemWithText("Our first trip")
        val detail = Host.untilOnTop(MomentDetailActivity::class.java)
        Host.until { "Our first trip" in Host.texts() }
        detail.findViewById<EditText>(R.id.inputEdit).setText("So sweet")
        // The same button sends the comment once the input holds text.
        Host.click(R.id.moreOrSendButton)

        // The comment is found by post id, then its author and text are checked against the
        // logged-in user.
        val comment = Host.until { synchronized(standIns.state) { standIns.state.comments.values.firstOrNull { it.postId == story.id } } }
        assertEquals(me.uid, comment.uid)
        assertEquals("So sweet", comment.content)
    }

    @Test
    fun myMomentsHoldOnlyMyStoriesAndTheirBlessings() {
        val me = standIns.newUser()
        synchronized(standIns.state) {
            standIns.state.run {
                // views = 2 on my own story is what must show as "2 blessings received"; the other
                // user's story, with views 5, must not be listed.
                Post(newId(), me.uid, false).apply { content = "How we met"; dataType = "3"; views = 2 }.also { posts[it.id] = it }
                Post(newId(), standIns.newUser().uid, false).apply { content = "Someone else's story"; dataType = "3"; views = 5 }.also { posts[it.id] = it }
            }
        }
        standIns.logIn(me)
        Host.launchApp()
        Host.untilOnTop(MainActivity::class.java, 20_000)
        Host.click(R.id.dynamicTab)
        Host.click(R.id.dateStoryEnter)
        Host.untilOnTop(DynamicMomentActivity::class.java)

        Host.click(R.id.momentDynamicMine)
        Host.untilOnTop(MyMomentActivity::class.java)

        Host.until { "How we met" in Host.texts() }
        assertTrue("Someone else's story" !in Host.texts())
        Host.until { "2 blessings received" in Host.texts() }
    }

    @Test
    fun theAuthorDeletesTheirStoryFromItsDetail() {
        val me = standIns.newUser()
        val story = synchronized(standIns.state) {
            standIns.state.run { Post(newId(), me.uid, false).apply { content = "Our wedding day"; dataType = "3" }.also { posts[it.id] = it } }
        }
        standIns.logIn(me)
        Host.launchApp()
        Host.untilOnTop(MainActivity::class.java, 20_000)
        Host.click(R.id.dynamicTab)
        Host.click(R.id.dateStoryEnter)
        Host.untilOnTop(DynamicMomentActivity::class.java)
        Host.click(R.id.momentDynamicMine)
        Host.untilOnTop(MyMomentActivity::class.java)

        clickItemWithText("Our wedding day")
        val detail = Host.untilOnTop(MomentDetailActivity::class.java)
        // takeIf gives null while the delete button is hidden, so Host.until waits until it is
        // shown and returns it for the click.
        Host.until { detail.findViewById<View>(R.id.momentDetailDelete).takeIf { it.isShown } }.performClick()
        // The short run lets the confirmation dialog show before ShadowDialog.getLatestDialog is
        // asked for it.
        Host.run(100)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.positiveButton).performClick()

        // The post must leave standIns.state and, once back on the my-moments screen, the list as
        // well.
        Host.until { synchronized(standIns.state) { story.id !in standIns.state.posts } }
        Host.untilOnTop(MyMomentActivity::class.java)
        Host.until { "Our wedding day" !in Host.texts() }
    }

    /** Taps the list row that shows text. */
    private fun clickItemWithText(text: String) {
        // Depth-first in child order: the first shown TextView whose whole text equals text wins,
        // so a later duplicate is never reached.
        fun find(v: View): View? = when {
            v is TextView && v.text.toString() == text && v.isShown -> v
            v is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        // The search starts at the decor view of Host.top, the activity on top.
        var row = Host.until { find(Host.top.window.decorView) }
        // Climbs to the direct child of the RecyclerView, the row itself; the text must sit inside
        // a RecyclerView, or the climb reaches a parent that is not a View.
        while (row.parent !is RecyclerView) row = row.parent as View
        row.performClick()
        Host.run(100)
    }
}
