/*
 * Drives DateListActivity, opened straight from an intent, against dates written into
 * standIns.state by Dates.date, and checks its type pages, its area and sex filters and signing
 * up. Each test logs a user in through openList and then polls the screen with Host.until, because
 * the list loads asynchronously. dinnerCount reads only the adapter of the page that is found
 * first, so each count is taken before the pager is moved.
 */
package com.solrorel.vshow.date

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.solrorel.vshow.R
import com.solrorel.vshow.host.Host
import com.solrorel.vshow.modules.party.DateListActivity
import com.solrorel.vshow.user.Dialogs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandInApplication
import standin.User

/** The stand-alone date list, which the manifest declares and an intent opens. */
@RunWith(RobolectricTestRunner::class)
class DateListTest {

    private val standIns = StandInApplication.standIns

    private fun openList(me: User): DateListActivity {
        standIns.logIn(me)
        // Login has to come before the launch so that the activity's first load runs as me. The
        // cast holds because the intent names DateListActivity.
        return Host.launch(Intent(RuntimeEnvironment.getApplication(), DateListActivity::class.java)) as DateListActivity
    }

    /** The dates the page of the first type holds (its list has a footer row besides). */
    private fun dinnerCount(list: DateListActivity) = list.findViewById<RecyclerView>(R.id.dynamicChildList).adapter!!.itemCount - 1

    @Test
    fun thePagesAreTheTypesAndTheAreaFilterKeepsTheCitysDates() {
        // Dates default to dinners in Guangdong, Shenzhen. Here one date is a movie, so the dinner
        // page starts with two rows, the Shenzhen dinner and the Beijing dinner.
        val owner = standIns.newUser(gender = 2)
        Dates.date(owner, "Late movie", type = "movie")
        Dates.date(owner, "Hotpot in Shenzhen", city = "Shenzhen")
        Dates.date(owner, "Roast duck in Beijing", province = "Beijing", city = "Beijing")
        val list = openList(standIns.newUser())
        // Both dinners must be listed, giving a count of 2, before the filter is applied. The
        // movie sits on another page and is not counted.
        Host.until(15_000) { "Roast duck in Beijing" in Host.texts() && dinnerCount(list) == 2 }

        Host.click(R.id.dateAreaClick, list)
        Host.until(15_000) { "Guangdong" in Host.texts() }
        // The picker goes from province to city. Waiting for Foshan shows that the city level has
        // loaded before Shenzhen is tapped.
        Dates.clickRow("Guangdong")
        Host.until(15_000) { "Foshan" in Host.texts() }
        Dates.clickRow("Shenzhen")
        Host.click(R.id.selectOk, list)

        // After the Shenzhen filter only the hotpot dinner remains, so the count drops from 2 to
        // 1.
        Host.until(15_000) { "Hotpot in Shenzhen" in Host.texts() && dinnerCount(list) == 1 }
        // Page 1 holds the second type. The movie date is also in Shenzhen by default, so the
        // filter still keeps it there.
        list.findViewById<ViewPager>(R.id.dateViewPager).currentItem = 1
        Host.until(15_000) { "Late movie" in Host.texts() }
    }

    @Test
    fun theSexFilterKeepsTheDatesOfWomen() {
        Dates.date(standIns.newUser(gender = 2), "Her picnic")
        Dates.date(standIns.newUser(gender = 1), "His picnic")
        val list = openList(standIns.newUser())
        // Waiting for both picnics (count 2) makes sure the unfiltered list has arrived before the
        // filter changes it.
        Host.until(15_000) { "His picnic" in Host.texts() && dinnerCount(list) == 2 }

        Host.click(R.id.dateSexClick, list)
        Host.until(15_000) { "Women" in Host.texts() }
        Dates.clickRow("Women")

        Host.until(15_000) { "Her picnic" in Host.texts() && dinnerCount(list) == 1 }
    }

    @Test
    fun signingUpWithoutAPhotoIsStoredAndTheCardOffersTheChat() {
        val date = Dates.date(standIns.newUser(gender = 2), "Tea by the river")
        val me = standIns.newUser()
        val list = openList(me)
        Host.until(15_000) { "Tea by the river" in Host.texts() }

        Host.click(R.id.itemDateSignUp, list)
        // The negative button of the sign-up dialog signs up without a photo, which the empty
        // photos check below confirms.
        Dialogs.clickId(R.id.negativeButton)

        // Polls the server's applies under the state lock until one exists for this date, then
        // uses the apply it found.
        val apply = Host.until(15_000) { synchronized(standIns.state) { standIns.state.applies.values.firstOrNull { it.dateId == date.id } } }
        assertEquals(me.uid, apply.uid)
        assertEquals("", apply.photos)
        // Once the user has signed up, the card shows its chat button in place of sign-up.
        Host.until { list.findViewById<android.view.View>(R.id.itemDateChat).isShown }
    }
}
