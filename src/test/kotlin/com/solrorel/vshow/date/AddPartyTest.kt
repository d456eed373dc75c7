package com.solrorel.vshow.date

import android.Manifest
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.ViewGroup
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import com.baidu.mapapi.map.Marker
import com.solrorel.vshow.widgets.floatactionmenu.SubActionButton
import com.solrorel.vshow.R
import com.solrorel.vshow.host.Host
import com.solrorel.vshow.modules.main.IndexDynamicFragment
import com.solrorel.vshow.modules.main.MainActivity
import com.solrorel.vshow.modules.party.AddPartyActivity
import com.solrorel.vshow.modules.party.SearchLocalActivity
import com.solrorel.vshow.modules.party.SelectLocalActivity
import com.solrorel.vshow.modules.party.SelectPointOnMapViewActivity
import com.solrorel.vshow.uploadfile.AliOSS
import com.solrorel.vshow.user.Dialogs
import com.solrorel.vshow.user.Screens
import com.solrorel.vshow.widgets.WheelView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.StandInApplication
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class AddPartyTest {

    private val standIns = StandInApplication.standIns

    @Before
    fun setUp() {
        // Both fields are static, since set is given a null receiver. Clearing them means nothing
        // set there by an earlier test's application is kept.
        for (field in listOf("instance", "context")) AliOSS::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        // The value is latitude, longitude and two place names, comma-separated. tearDown clears
        // it again, so later tests get no fixed location.
        System.setProperty("standin.location", "39.9375,116.4605,北京市,北京市")
        // Granted up front, so no permission prompt interrupts the location lookup, the photo
        // picker or the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
        )
    }

    @After
    fun tearDown() {
        System.clearProperty("standin.location")
    }

    /** A new user opens the publish screen from the date item of the post tab's add menu. */
    private fun openPublish(): AddPartyActivity {
        standIns.logIn(standIns.newUser())
        Host.launchApp()
        val main = Host.untilOnTop(MainActivity::class.java, 20_000)
        Host.click(R.id.dynamicTab, main)
        (main.fragments[1] as IndexDynamicFragment).requireView().findViewById<View>(R.id.actionButton).performClick()
        // The add button spreads its sub-buttons into the activity's content view. Host.until
        // waits until exactly two SubActionButton children are there, and the second one, at index
        // 1, is clicked.
        Host.until { main.findViewById<ViewGroup>(android.R.id.content).let { c -> (0 until c.childCount).map { c.getChildAt(it) }.filterIsInstance<SubActionButton>().takeIf { it.size == 2 } } }[1].performClick()
        return Host.untilOnTop(AddPartyActivity::class.java)
    }

    /** The dialog shown that holds a view that takes test: the new user's first-run notice may show over it. */
    private fun dialogWith(test: (View) -> Boolean) =
        Host.until(15_000) { ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && Dialogs.find(it.window!!.decorView, test) != null } }

    /** Turns the wheel of the time dialog on top to value, as a user's swipe does, and submits. */
    private fun pickTime(vararg values: Pair<Int, Int>) {
        // Waits for a dialog that holds a NumberPicker, since the first-run notice may be shown
        // above it.
        val dialog = dialogWith { it is NumberPicker }
        val wheels = ArrayList<NumberPicker>()
        // The test passed to find always returns false, so find walks the whole tree and only
        // collects the pickers, in the order it visits them.
        Dialogs.find(dialog.window!!.decorView) { if (it is NumberPicker) wheels += it; false }
        for ((index, value) in values) {
            // Calls the picker's private change listener directly with the old and new value, as a
            // swipe would. NumberPicker.setValue does not notify this listener.
            val listener = NumberPicker::class.java.getDeclaredField("mOnValueChangeListener").apply { isAccessible = true }.get(wheels[index]) as NumberPicker.OnValueChangeListener
            listener.onValueChange(wheels[index], wheels[index].value, value)
        }
        // The OK text is searched only within this dialog's views.
        Dialogs.clickText(dialog.context.getString(R.string.ok), dialog.window!!.decorView)
    }

    @Test
    fun aDateWithTypeTimePlaceAndTwoPhotosIsPublished() {
        // Two photos are placed on the device first, so the album picker has both to select.
        Screens.photosOnDevice(2)
        val add = openPublish()
        // A year ahead keeps the chosen time in the future whatever today's date is.
        val nextYear = Calendar.getInstance().get(Calendar.YEAR) + 1

        Host.click(R.id.addPartyTheme, add)
        // The theme row is clicked inside the dialog that shows Movie, not inside any notice above
        // it.
        Dates.clickRow("Movie", dialogWith { it is TextView && it.text.toString() == "Movie" }.window!!.decorView)

        Host.click(R.id.addPartyLocale, add)
        Host.untilOnTop(SelectLocalActivity::class.java)
        val undetermined = add.getString(R.string.select_local_undetermined)
        Host.until(15_000) { undetermined in Host.texts() }
        Dates.clickRow(undetermined)
        // Picking the undetermined row must return the user to the publish screen.
        Host.until { Host.top === add }

        Host.click(R.id.addPartyTime, add)
        // The first dialog sets wheel 0 to next year, wheel 1 to 4 and wheel 2 to 20. The second
        // sets wheel 0 to 19 and wheel 1 to 30.
        pickTime(0 to nextYear, 1 to 4, 2 to 20)
        pickTime(0 to 19, 1 to 30)

        Host.click(R.id.addPartyNumber, add)
        val wheel = Dialogs.find(dialogWith { it is WheelView }.window!!.decorView) { it is WheelView } as WheelView
        // Scrolls two items down, taking each item as 40 dp: at density 2 that is 2 × 80 = 160 px.
        // The ACTION_UP lets the wheel settle there, and the assertion later expects 3.
        wheel.scrollTo(0, 2 * (40 * add.resources.displayMetrics.density).toInt())
        wheel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        Host.run(500)
        Dialogs.clickId(R.id.bottom_dialog_save)

        Host.click(R.id.addPartyExpect, add)
        Dialogs.clickText("Dating")
        Dialogs.clickId(R.id.selInfoOk)

        add.findViewById<EditText>(R.id.addPartyContent).setText("Let's watch the new film")
        // The first album cell opens the photo picker, and Screens.pickAll then selects every
        // photo in it.
        Host.until { add.findViewById<View>(R.id.itemAlbumImage) }.performClick()
        Screens.pickAll(add)

        // The button must be enabled only once the photos are added too; the next test checks the
        // case without them.
        assertTrue(add.findViewById<View>(R.id.addPartyButton).isEnabled)
        Host.click(R.id.addPartyButton, add)

        // Waits up to 20 seconds, under the state lock, for a stored post with this content to
        // appear after the upload and publish.
        val date = Host.until(20_000) { synchronized(standIns.state) { standIns.state.posts.values.firstOrNull { it.content == "Let's watch the new film" } } }
        assertTrue(date.isDate)
        assertEquals("movie", date.date["type"])
        assertEquals(undetermined, date.date["addr_name"])
        assertEquals("3", date.date["expect_num"])
        assertEquals("Dating", date.date["expect_tags"])
        assertEquals(2, date.photos.size)
        // The stored date time is compared only by its year.
        assertEquals(nextYear, Calendar.getInstance().apply { timeInMillis = date.dateAt }.get(Calendar.YEAR))
        Host.until { add.isFinishing || add.isDestroyed }
    }

    @Test
    fun withoutAPhotoThePublishButtonStaysOff() {
        val add = openPublish()

        Host.click(R.id.addPartyTheme, add)
        Dates.clickRow("Movie", dialogWith { it is TextView && it.text.toString() == "Movie" }.window!!.decorView)
        add.findViewById<EditText>(R.id.addPartyContent).setText("No picture yet")

        // Theme and text are set but no photo is added, so the button must stay disabled.
        assertFalse(add.findViewById<View>(R.id.addPartyButton).isEnabled)
    }

    /** The publish screen and its venue list, once the places near the user (Sanlitun, Beijing) are in. */
    private fun openVenues(): Pair<AddPartyActivity, SelectLocalActivity> {
        val add = openPublish()
        Host.click(R.id.addPartyLocale, add)
        val venues = Host.untilOnTop(SelectLocalActivity::class.java)
        // Waits for the nearby row, which shows that the places around the fixed location have
        // arrived.
        Screens.row("三里屯太古里南区")
        return add to venues
    }

    /** The name on the first row of the place list on top. */
    private fun firstPlace() = (Dialogs.find(Host.top.window.decorView) { it.id == R.id.itemNearLocalName && it.isShown } as TextView?)?.text?.toString()

    /**
     * The venue as the publish screen shows it in its place field.
     */
    private fun venueOf(add: AddPartyActivity) = add.findViewById<TextView>(R.id.addPartyLocale).text.toString()

    @Test
    fun aPlaceNearTheUserBecomesTheVenue() {
        val (add, venues) = openVenues()

        Screens.tapRow("三里屯太古里南区")
        Host.until { Host.top === add }

        assertEquals("三里屯太古里南区", venueOf(add))
        // The result the venue screen set must carry the place's latitude, to within 1e-6.
        assertEquals(39.938016, shadowOf(venues).resultIntent.getDoubleExtra("latitude", 0.0), 1e-6)
    }

    @Test
    fun aPlaceFoundByKeywordInTheCityBecomesTheVenue() {
        val (add, venues) = openVenues()

        Host.click(R.id.selLocalSearch, venues)
        val search = Host.untilOnTop(SearchLocalActivity::class.java)
        // The search screen opens for the user's city.
        assertEquals("北京市", search.findViewById<TextView>(R.id.searchLocalCity).text.toString())
        Screens.row("三里屯太古里南区")
        // The keyword search runs through the IME search action. The wait after it is for the
        // nearby row to leave the list.
        search.findViewById<EditText>(R.id.searchLocalEdit).apply { setText("烤鸭") }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        Host.until(15_000) { "三里屯太古里南区" !in Host.texts() }
        Screens.tapRow("全聚德(王府井店)")
        Host.until { Host.top === add }

        assertEquals("全聚德(王府井店)", venueOf(add))
        // The city from the search comes back in the venue screen's result.
        assertEquals("北京市", shadowOf(venues).resultIntent.getStringExtra("city"))
    }

    @Test
    fun aPointTappedOnTheMapMarksItAndGivesTheVenueNearest() {
        val (add, venues) = openVenues()

        Host.click(R.id.mapButton, venues)
        val map = Host.untilOnTop(SelectPointOnMapViewActivity::class.java)
        // The expected first row shows that the map screen's place list has loaded.
        Host.until(15_000) { firstPlace() == "星巴克(三里屯太古里店)" }
        // At zoom 18 a pixel is about 0.46 m: this tap is about 48 m west and 32 m north of the user, at the cinema.
        val view = map.bdMapView!!
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // A down and an up at the same point make one tap, dispatched straight to the map view
            // so its own touch handling runs.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 10, action, view.width / 2f - 105, view.height / 2f - 70, 0))
        }
        Host.until(15_000) { firstPlace() == "三里屯影城" }
        // Exactly one marker must be on the map, at the tapped point. 39.93779 − 39.9375 =
        // 0.00029° of latitude, which at about 111 km a degree is roughly 32 m north.
        assertEquals(39.93779, (view.map.overlays.single() as Marker).position.latitude, 1e-4)
        Screens.tapRow("三里屯影城")
        Host.click(R.id.okView, map)
        Host.until { Host.top === add }

        assertEquals("三里屯影城", venueOf(add))
        // Choosing the cinema and OK returns to the publish screen, and the venue screen's result
        // carries the cinema's longitude.
        assertEquals(116.459931, shadowOf(venues).resultIntent.getDoubleExtra("longitude", 0.0), 1e-6)
    }
}
