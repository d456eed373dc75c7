/*
 * Robolectric tests of the profile editors. Each test signs me in, opens an edit screen by Intent
 * and changes one field through a sub-screen or a dialog. It then waits for the new value in me,
 * under the state lock, and in the view. openEditor waits for the nickname to show, so the profile
 * has loaded before any edit. One test sets the standin.location system property, and noPosition
 * clears it after every test.
 */
package com.solrorel.vshow.user

import android.Manifest
import android.content.Intent
import android.widget.NumberPicker
import android.widget.EditText
import android.widget.TextView
import com.solrorel.vshow.R
import com.solrorel.vshow.host.Host
import com.solrorel.vshow.modules.user.AddTagActivity
import com.solrorel.vshow.modules.user.EditInformationActivity
import com.solrorel.vshow.modules.party.SelectPointOnMapViewActivity
import com.solrorel.vshow.modules.user.EditInformationCityActivity
import com.solrorel.vshow.modules.user.EditInformationProvinceActivity
import com.solrorel.vshow.modules.user.EditSignActivity
import com.solrorel.vshow.modules.user.EditUserInfoActivity
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import standin.StandInApplication

@RunWith(RobolectricTestRunner::class)
class ProfileEditTest {

    private val standIns = StandInApplication.standIns
    private val me = standIns.newUser("Me")
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun noPosition() {
        // Clearing it after each test keeps a position set by one test from carrying into the
        // next.
        System.clearProperty("standin.location")
    }

    /** The profile editor, as the Me tab's edit button opens it, once the profile has loaded. */
    private fun openEditor(): EditInformationActivity {
        standIns.logIn(me)
        val edit = Host.launch(Intent(app, EditInformationActivity::class.java)) as EditInformationActivity
        // until returns once the nickname text is no longer empty.
        Host.until { edit.findViewById<TextView>(R.id.nickname).text.toString().ifEmpty { null } }
        return edit
    }

    @Test
    fun aNewSignatureIsSavedToTheProfile() {
        standIns.logIn(me)
        val edit = Host.launch(Intent(app, EditInformationActivity::class.java))
        // This test waits a fixed 500 ms, not openEditor's nickname check, before opening the sign
        // screen.
        Host.run(500)

        Host.click(R.id.signLayout)
        val sign = Host.untilOnTop(EditSignActivity::class.java)
        sign.findViewById<EditText>(R.id.editSignSign).setText("Likes long walks")
        Host.click(R.id.editSignSave)
        // Saving returns to the editor, which must then show the new sign in signValue.
        Host.untilOnTop(EditInformationActivity::class.java)

        Host.until { synchronized(standIns.state) { me.sign == "Likes long walks" } }
        Host.until { edit.findViewById<TextView>(R.id.signValue).text.toString() == "Likes long walks" }
    }

    @Test
    fun aPickedTagIsSavedToTheProfile() {
        standIns.logIn(me)
        val tags = Host.launch(Intent(app, AddTagActivity::class.java))
        // Waits for the Travel tag to show, then clicks it within this screen's views rather than
        // in a dialog.
        Host.until { Dialogs.find(tags.window.decorView) { it is TextView && it.isShown && it.text == "Travel" } }

        Dialogs.clickText("Travel", tags.window.decorView)
        Host.click(R.id.saveTagButton)

        Host.until { tags.isFinishing }
        // Only Travel is stored, and it is stored by that name in tagIds.
        assertEquals(listOf("Travel"), synchronized(standIns.state) { me.tagIds.toList() })
    }

    @Test
    fun aProvinceAndCityPickedAreSavedAndShown() {
        val edit = openEditor()

        Host.click(R.id.cityLayout)
        // Each list loads when its window first gains focus, as it shows.
        Host.untilOnTop(EditInformationProvinceActivity::class.java)
        // tapRow sends a down touch and then an up touch at the row's centre, dispatched through
        // its list.
        Screens.tapRow("Guangdong")
        Host.untilOnTop(EditInformationCityActivity::class.java)
        Screens.tapRow("Shenzhen")
        Host.untilOnTop(EditInformationActivity::class.java)

        // Both names land in me.detail, and the city shows in cityValue.
        Host.until { synchronized(standIns.state) { me.detail["city"] == "Shenzhen" && me.detail["province"] == "Guangdong" } }
        Host.until { edit.findViewById<TextView>(R.id.cityValue).text.toString() == "Shenzhen" }
    }

    @Test
    fun aBirthdayTurnedOnTheWheelIsSaved() {
        val edit = openEditor()

        Host.click(R.id.ageLayout)
        // The first NumberPicker found in the date dialog is taken as the year wheel.
        val year = Dialogs.find(ShadowDialog.getLatestDialog().window!!.decorView) { it is NumberPicker } as NumberPicker
        // As a swipe of the year wheel ends: one year back.
        ReflectionHelpers.callInstanceMethod<Any>(year, "setValueInternal",
            ClassParameter.from(Int::class.javaPrimitiveType, 1994), ClassParameter.from(Boolean::class.javaPrimitiveType, true))
        // Passing true to setValueInternal notifies the wheel's listener as a real turn would.
        // Confirming with ok then stores 1994 with January 1: the birthday string is 19940101 and
        // the view shows 1994-01-01.
        Dialogs.clickText(edit.getString(R.string.ok))

        Host.until { synchronized(standIns.state) { me.birthday == "19940101" } }
        Host.until { edit.findViewById<TextView>(R.id.ageValue).text.startsWith("1994-01-01") }
    }

    @Test
    fun aHostessPicksHerPlaceOnTheMap() {
        // The profile is gender 2 with anchorLevel 2, the one whose location row offers the map
        // choice.
        synchronized(standIns.state) { me.gender = 2; me.anchorLevel = 2 }
        // The device position comes from this property, along with the location permissions, and
        // both are set before the editor opens.
        System.setProperty("standin.location", "39.9380,116.4610,Beijing,Beijing")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val edit = openEditor()

        Host.click(R.id.localLayout)
        Dialogs.clickText(edit.getString(R.string.local_edit_map))
        val map = Host.untilOnTop(SelectPointOnMapViewActivity::class.java)
        // The search text and the tapped result row are matched as the exact strings shown.
        map.findViewById<EditText>(R.id.et_content).setText("酒店")
        Host.click(R.id.searchButton)
        Screens.tapRow("瑜舍酒店")
        Host.click(R.id.okView)
        Host.untilOnTop(EditInformationActivity::class.java)

        // Picking a place stores location as "fix" and the place name as location_name, and
        // localValue shows that name.
        Host.until { synchronized(standIns.state) { me.settings["location"] == "fix" && me.settings["location_name"] == "瑜舍酒店" } }
        assertEquals("瑜舍酒店", edit.findViewById<TextView>(R.id.localValue).text.toString())
    }

    @Test
    fun theOlderEditScreenOpensOnAnIntentAndSavesANewNickname() {
        standIns.logIn(me)
        val edit = Host.launch(Intent(app, EditUserInfoActivity::class.java))
        // The older screen shows the current nickname, Me, once the profile has loaded.
        Host.until { edit.findViewById<TextView>(R.id.editInfoNickname).text.toString() == "Me" }

        Host.click(R.id.editInfoNicknameLay)
        // The new nickname is typed into the dialog's contentEdit and confirmed with
        // positiveButton; both the state and the view must then hold Sunny.
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.contentEdit).setText("Sunny")
        Dialogs.clickId(R.id.positiveButton)

        Host.until { synchronized(standIns.state) { me.nickname == "Sunny" } }
        assertEquals("Sunny", edit.findViewById<TextView>(R.id.editInfoNickname).text.toString())
    }
}
