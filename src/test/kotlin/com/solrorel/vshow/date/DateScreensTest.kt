/*
 * Covers date cards outside the date list: signing up from the feed in MainActivity, the map
 * screen that a card's place opens and its route choices, and the two tabs of MyDateListActivity.
 * Data is seeded straight into standIns.state, the app is launched already logged in, and each
 * check polls the screen or the state with Host.until. The route test installs one package through
 * the shadow package manager, so that one map choice resolves and the other ends in a toast.
 */
package com.solrorel.vshow.date

import android.content.Intent
import android.content.pm.PackageInfo
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import org.robolectric.shadows.ShadowDialog
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.Marker
import com.solrorel.vshow.R
import com.solrorel.vshow.host.Host
import com.solrorel.vshow.modules.main.MainActivity
import com.solrorel.vshow.modules.party.MarkOnMapViewActivity
import com.solrorel.vshow.modules.party.MyDateListActivity
import com.solrorel.vshow.user.Dialogs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.DateApply
import standin.StandInApplication
import standin.User

@RunWith(RobolectricTestRunner::class)
class DateScreensTest {

    private val standIns = StandInApplication.standIns

    /** Starts the app as me and opens the post tab, where the date cards show. */
    private fun openFeed(me: User, text: String): MainActivity {
        standIns.logIn(me)
        // Login comes first so the app starts signed in. The 20-second wait covers start-up until
        // MainActivity is on top.
        Host.launchApp()
        val main = Host.untilOnTop(MainActivity::class.java, 20_000)
        Host.click(R.id.dynamicTab, main)
        // Waits for the card's text so that it is on screen before any click on it.
        Host.until(15_000) { text in Host.texts() }
        return main
    }

    @Test
    fun signingUpFromAFeedCardIsStored() {
        val date = Dates.date(standIns.newUser(gender = 2), "Sunday brunch")
        val me = standIns.newUser()
        val main = openFeed(me, "Sunday brunch")

        Host.click(R.id.itemDateSignUp, main)
        Dialogs.clickId(R.id.negativeButton)

        // Matches both the date and the user, so an apply by anyone else cannot satisfy the wait.
        Host.until(15_000) { synchronized(standIns.state) { standIns.state.applies.values.any { it.dateId == date.id && it.uid == me.uid } } }
        Host.until { main.findViewById<View>(R.id.itemDateChat).isShown }
    }

    @Test
    fun thePlaceOfACardShowsOnTheMapAndRoutesWithAnInstalledMapApp() {
        // Coordinates are strings, as they are stored in the date map. The latitude 22.50 is
        // compared to the marker below with a 0.01 tolerance.
        Dates.date(standIns.newUser(gender = 2), "Rowing", place = "Dragon Pier", latitude = "22.50", longitude = "114.10")
        // With this package installed, the first route choice finds its app. No package is
        // installed for the second choice, which therefore only shows a toast.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply { packageName = "com.autonavi.minimap" })
        val main = openFeed(standIns.newUser(), "Rowing")

        Host.click(R.id.itemDateLocal, main)
        val map = Host.untilOnTop(MarkOnMapViewActivity::class.java)
        assertTrue("Dragon Pier" in Host.texts())
        // Finds the MapView in the window and expects exactly one overlay, the date's marker.
        // single() fails if there are none or several.
        val marker = Dialogs.find(map.window.decorView) { it is MapView }.let { (it as MapView).map.overlays.single() as Marker }
        assertEquals(22.50, marker.position.latitude, 0.01)

        Host.click(R.id.markLine, map)
        // The choice dialog is the latest one shown, and its row is matched by the string resource
        // text, not by position.
        Dialogs.find(ShadowDialog.getLatestDialog().window!!.decorView) { it is TextView && it.text == map.getString(R.string.gaode_map) }!!.performClick()
        // peekNextStartedActivity reads the started intent without taking it off the queue. It
        // must carry the installed package and a route URI whose dname is the place, with its
        // space encoded as %20.
        val route = shadowOf(map).peekNextStartedActivity()
        assertEquals("com.autonavi.minimap", route.`package`)
        assertTrue(route.dataString, route.dataString!!.startsWith("androidamap://route?") && "dname=Dragon%20Pier" in route.dataString!!)

        Host.click(R.id.markLine, map)
        // The other map's app is not installed, so choosing it only shows the install hint as a
        // toast.
        Dialogs.clickText(map.getString(R.string.baidu_map))
        assertEquals(map.getString(R.string.install_baidu_map), Dialogs.toast())
    }

    @Test
    fun myDateListShowsWhatIPublishedAndWhatISignedUpTo() {
        val me = standIns.newUser()
        Dates.date(me, "My cooking class")
        val other = Dates.date(standIns.newUser(gender = 2), "Her gallery visit")
        Dates.date(standIns.newUser(gender = 2), "Not for me")
        // My apply to her date is written directly, so the signed-up tab lists her gallery visit
        // while Not for me gets no apply.
        synchronized(standIns.state) { standIns.state.newId().let { standIns.state.applies[it] = DateApply(it, other.id, me.uid, "") } }
        standIns.logIn(me)
        val list = Host.launch(Intent(RuntimeEnvironment.getApplication(), MyDateListActivity::class.java))

        Host.until(15_000) { "My cooking class" in Host.texts() }
        Host.click(R.id.myDateSignUpTab, list)
        // Tapping the tab moves the pager to page 1. The wait checks both the page and the title
        // because both change asynchronously.
        Host.until(15_000) { list.findViewById<ViewPager>(R.id.myDateViewPager).currentItem == 1 && "Her gallery visit" in Host.texts() }
        assertTrue("Not for me" !in Host.texts())
    }
}
