package com.solrorel.vshow.main

import androidx.viewpager.widget.ViewPager
import com.solrorel.vshow.R
import com.solrorel.vshow.constants.ActivityPermissionRequest
import com.solrorel.vshow.host.Host
import com.solrorel.vshow.modules.main.MainActivity
import com.solrorel.vshow.modules.persistence.PreferencesManager
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInApplication
import android.content.Intent
import com.solrorel.vshow.modules.main.MeetActivity

@RunWith(RobolectricTestRunner::class)
class IndexVideoFragmentTest {

    private val standIns = StandInApplication.standIns

    @After
    fun clearLocation() {
        System.clearProperty("standin.location")
    }

    /** Starts the app logged in as a new user, on tab 0, showing its sub-page. */
    private fun openSubPage(page: Int): MainActivity {
        standIns.logIn(standIns.newUser())
        PreferencesManager.editConfig().setShowInfoSafe(true).apply()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*ActivityPermissionRequest.LOCATION)
        Host.launchApp()
        val main = Host.untilOnTop(MainActivity::class.java)
        main.findViewById<ViewPager>(R.id.dynamicViewPager).currentItem = page
        return main
    }

    private fun listed(main: MainActivity, list: Int, nickname: String) =
        Host.texts(main.findViewById(list)).contains(nickname)

    @Test
    fun theRecommendedFeedListsOtherPeople() {
        standIns.newUser(nickname = "Explorer")

        val main = openSubPage(0)

        Host.until { listed(main, R.id.dynamicChildList, "Explorer") }
    }

    @Test
    fun nearbyPeopleAreFoundFromTheLocation() {
        synchronized(standIns.state) {
            standIns.newUser(nickname = "Neighbour").apply { latitude = 31.2304; longitude = 121.4737 }
        }
        System.setProperty("standin.location", "31.2310,121.4740,Shanghai,Shanghai")

        val main = openSubPage(1)

        Host.until { listed(main, R.id.nearList, "Neighbour") }
    }

    @Test
    fun withoutALocationNobodyIsNearby() {
        synchronized(standIns.state) {
            standIns.newUser(nickname = "Neighbour").apply { latitude = 31.2304; longitude = 121.4737 }
        }

        val main = openSubPage(1)

        Host.run(3000)
        assertFalse(listed(main, R.id.nearList, "Neighbour"))
    }

    @Test
    fun theMeetPageShowsItsTitle() {
        val main = openSubPage(0)

        val meet = Host.launch(Intent(main, MeetActivity::class.java))

        Host.until { Host.texts(meet.window.decorView).contains(meet.getString(R.string.meet)) }
    }
}
