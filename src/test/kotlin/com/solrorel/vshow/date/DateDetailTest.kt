package com.solrorel.vshow.date

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.ListView
import com.luck.picture.lib.PictureSelectorActivity
import com.solrorel.vshow.R
import com.solrorel.vshow.host.Host
import com.solrorel.vshow.modules.main.MainActivity
import com.solrorel.vshow.modules.party.DateDetailActivity
import com.solrorel.vshow.modules.party.MarkOnMapViewActivity
import com.solrorel.vshow.modules.user.ReportActivity
import com.solrorel.vshow.uploadfile.AliOSS
import com.solrorel.vshow.user.Dialogs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.Post
import standin.StandInApplication
import standin.User
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DateDetailTest {

    private val standIns = StandInApplication.standIns

    @Before
    fun newUploadClient() {
        // Both AliOSS fields are static. Setting them to null keeps nothing an earlier test's
        // application put there.
        for (field in listOf("instance", "context")) AliOSS::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }

    /** Starts the app as me, opens the post tab and taps the card of date. */
    private fun openDetail(me: User, date: Post): DateDetailActivity {
        standIns.logIn(me)
        Host.launchApp()
        Host.untilOnTop(MainActivity::class.java, 20_000)
        Host.click(R.id.dynamicTab)
        // The card is found by the date's content text among the shown TextViews.
        val card = Host.until(15_000) { Dialogs.find(Host.top.window.decorView) { it is android.widget.TextView && it.isShown && it.text == date.content } }
        var item: View = card
        // Climbs from the text up to the direct child of the RecyclerView, the list item that
        // takes the click.
        while (item.parent !is androidx.recyclerview.widget.RecyclerView) item = item.parent as View
        item.performClick()
        val detail = Host.untilOnTop(DateDetailActivity::class.java)
        // Waits for the content to appear on the detail itself, so the detail has loaded before
        // the test acts.
        Host.until(15_000) { date.content in Host.texts() }
        return detail
    }

    /** Taps the more button that the detail puts in its title bar. */
    private fun more(detail: DateDetailActivity) {
        (DateDetailActivity::class.java.getDeclaredField("moreButton").apply { isAccessible = true }.get(detail) as View).performClick()
        // Lets the menu opened by the button show before a test clicks in it.
        Host.run(100)
    }

    @Test
    fun signingUpWithAPhotoSendsTheUploadedPhoto() {
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).apply { mkdirs() }
        // A 40 × 40 blue PNG in the public Pictures folder gives the picker one image to choose.
        File(dir, "me.png").outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        val date = Dates.date(standIns.newUser(gender = 2), "Climbing day")
        val me = standIns.newUser()
        val detail = openDetail(me, date)

        Host.click(R.id.itemDateSignUp, detail)
        // Signing up asks for confirmation first, and only then opens the picker.
        Dialogs.clickId(R.id.positiveButton)
        val picker = Host.untilOnTop(PictureSelectorActivity::class.java)
        // Chooses the first list item, and button1 confirms the choice, which returns to the
        // detail.
        picker.findViewById<ListView>(android.R.id.list).performItemClick(null, 0, 0)
        picker.findViewById<View>(android.R.id.button1).performClick()
        Host.until { Host.top === detail }

        val apply = Host.until(20_000) { synchronized(standIns.state) { standIns.state.applies.values.firstOrNull { it.dateId == date.id } } }
        assertEquals(me.uid, apply.uid)
        // photos is a String here. It is also the assertion message, so a failure shows what was
        // stored.
        assertTrue(apply.photos, apply.photos.isNotEmpty())
        Host.until { detail.findViewById<View>(R.id.itemDateChat).isShown }
    }

    @Test
    fun followAndLikeFromTheDetailReachTheServer() {
        val owner = standIns.newUser(gender = 2)
        val date = Dates.date(owner, "Board games")
        val me = standIns.newUser()
        val detail = openDetail(me, date)

        Host.click(R.id.itemDateFollow, detail)
        Host.click(R.id.itemDateLikeText, detail)

        // Both the follow and the like must reach the state. The check holds the lock so the two
        // are read together.
        Host.until(15_000) { synchronized(standIns.state) { standIns.state.follows(me.uid, owner.uid) && me.uid in date.likes } }
    }

    @Test
    fun aCommentIsStoredAndShownInTheCommentTab() {
        val date = Dates.date(standIns.newUser(gender = 2), "Karaoke night")
        val me = standIns.newUser()
        val detail = openDetail(me, date)

        detail.findViewById<EditText>(R.id.inputEdit).setText("Count me in")
        Host.click(R.id.moreOrSendButton, detail)

        // Waits for a stored comment on this date, then checks that it was made by me and that its
        // text shows on screen.
        val comment = Host.until(15_000) { synchronized(standIns.state) { standIns.state.comments.values.firstOrNull { it.postId == date.id } } }
        assertEquals(me.uid, comment.uid)
        Host.until(15_000) { "Count me in" in Host.texts() }
    }

    @Test
    fun theOwnerSeesWhoSignedUpAndClosesTheDate() {
        val owner = standIns.newUser(gender = 2)
        val date = Dates.date(owner, "Beach walk")
        val fan = standIns.newUser("Ollie")
        // A sign-up by Ollie is written straight into the state with a new id and an empty photo
        // string, so the owner's detail has one to list.
        synchronized(standIns.state) { standIns.state.newId().let { standIns.state.applies[it] = standin.DateApply(it, date.id, fan.uid, "") } }
        val detail = openDetail(owner, date)
        Host.until(15_000) { "Ollie" in Host.texts() }

        more(detail)
        // The close entry is found by its localized text, then confirmed.
        Dialogs.clickText(detail.getString(R.string.close_date))
        Dialogs.clickId(R.id.positiveButton)

        // dateState is read under the lock until it becomes "1". The detail must then show its
        // status view.
        Host.until(15_000) { synchronized(standIns.state) { date.dateState == "1" } }
        Host.until { detail.findViewById<View>(R.id.itemDateStatus).isShown }
    }

    @Test
    fun theMoreMenuReportsTheDate() {
        val owner = standIns.newUser(gender = 2)
        val date = Dates.date(owner, "Museum tour")
        val detail = openDetail(standIns.newUser(), date)

        more(detail)
        Dialogs.clickText(detail.getString(R.string.report))

        val report = Host.untilOnTop(ReportActivity::class.java)
        // The report screen receives the date id as a string typeID and the owner's uid as toUid.
        assertEquals(date.id.toString(), report.intent.getStringExtra("typeID"))
        assertEquals(owner.uid, report.intent.getIntExtra("toUid", 0))
    }

    @Test
    fun thePlaceOpensTheMapAtTheDatesPoint() {
        val date = Dates.date(standIns.newUser(gender = 2), "Picnic at the lake", place = "West Lake", latitude = "30.25", longitude = "120.15")
        val detail = openDetail(standIns.newUser(), date)

        Host.click(R.id.itemDateLocal, detail)

        val map = Host.untilOnTop(MarkOnMapViewActivity::class.java)
        // The map screen receives the latitude and the name as strings, exactly as they were given
        // to Dates.date.
        assertEquals("30.25", map.intent.getStringExtra("latitude"))
        assertEquals("West Lake", map.intent.getStringExtra("name"))
    }
}
