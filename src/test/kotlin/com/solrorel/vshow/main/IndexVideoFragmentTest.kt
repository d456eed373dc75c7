/*
 * Covers the first main tab's ViewPager pages (0 recommended feed, 1 nearby, 2 newcomers) plus
 * MeetActivity. openSubPage logs in, grants location permissions, launches and sets the pager, and
 * tests then poll a list for a nickname. Nearby tests set the system property "standin.location"
 * before launch, and clearLocation removes it after each test. The chat-up and greeting tests also
 * check the texts stored in standIns.state.
 */
package com.solrorel.vshow.main

import androidx.viewpager.widget.ViewPager
import com.solrorel.vshow.R
import com.solrorel.vshow.constants.ActivityPermissionRequest
import com.solrorel.vshow.host.Host
import com.solrorel.vshow.modules.main.MainActivity
import com.solrorel.vshow.modules.persistence.PreferencesManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import androidx.recyclerview.widget.RecyclerView
import com.solrorel.vshow.chat.ChatScene
import com.solrorel.vshow.modules.chat.ChatActivity
import com.solrorel.vshow.widgets.CommonWordsDialog
import org.robolectric.shadows.ShadowDialog
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInApplication
import android.content.Intent
import com.solrorel.vshow.modules.main.MeetActivity
import android.view.View
import android.widget.TextView
import com.solrorel.vshow.user.Screens
import com.solrorel.vshow.modules.main.IndexNewerFragment
import com.solrorel.vshow.modules.main.IndexNearFragment
import com.solrorel.vshow.model.NearUserList
import com.solrorel.vshow.uploadfile.AliOSS
import org.junit.Before
import standin.User

@RunWith(RobolectricTestRunner::class)
class IndexVideoFragmentTest {

    private val standIns = StandInApplication.standIns

    @After
    fun clearLocation() {
        // Without this, a location set by one test would remain for later ones in the same JVM,
        // and withoutALocationNobodyIsNearby needs it absent.
        System.clearProperty("standin.location")
    }

    /** Each test is a new app process: the upload client is built again, for this test's object store. */
    @Before
    fun newUploadClient() {
        for (field in listOf("instance", "context")) AliOSS::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }

    /** Starts the app logged in as user, on tab 0, showing its sub-page. */
    private fun openSubPage(page: Int, user: User = standIns.newUser()): MainActivity {
        standIns.logIn(user)
        PreferencesManager.editConfig().setShowInfoSafe(true).apply()
        // Location permissions are granted on the application before the app is launched.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*ActivityPermissionRequest.LOCATION)
        Host.launchApp()
        val main = Host.untilOnTop(MainActivity::class.java)
        // Setting currentItem selects the sub-page directly, without a swipe.
        main.findViewById<ViewPager>(R.id.dynamicViewPager).currentItem = page
        return main
    }

    /**
     * True once any text under the list view equals nickname.
     */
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
            // The neighbour's coordinates are set under the lock, close to the position later
            // given in the property.
            standIns.newUser(nickname = "Neighbour").apply { latitude = 31.2304; longitude = 121.4737 }
        }
        System.setProperty("standin.location", "31.2310,121.4740,Shanghai,Shanghai")

        val main = openSubPage(1)

        Host.until { listed(main, R.id.nearList, "Neighbour") }
    }

    @Test
    fun aNeighbourIsChattedUpWithAPhraseAndThenTheChatOpens() {
        val her = synchronized(standIns.state) {
            standIns.newUser(nickname = "Neighbour", gender = 2).apply { latitude = 31.2304; longitude = 121.4737 }
        }
        val me = standIns.newUser(gender = 1)
        standIns.giveCoins(me, 100)
        System.setProperty("standin.location", "31.2310,121.4740,Shanghai,Shanghai")
        val main = openSubPage(1, me)
        // Waits for Neighbour's row in nearList and keeps its itemNearFav button for two taps.
        val chatUp = Host.until { ChatScene.rowOf(main.findViewById(R.id.nearList), "Neighbour") }.findViewById<View>(R.id.itemNearFav)

        chatUp.performClick()
        // The first tap shows a CommonWordsDialog, and the test waits for its phrase list to fill
        // before tapping chat-up.
        val words = Host.until { ShadowDialog.getShownDialogs().filterIsInstance<CommonWordsDialog>().lastOrNull { it.isShowing } }
        Host.until { words.findViewById<RecyclerView>(R.id.dialogCommonWordsList)!!.childCount > 0 }
        words.findViewById<View>(R.id.dialogCommonWordsChatUp)!!.performClick()

        // A text from me to her in state shows the phrase was sent.
        Host.until { synchronized(standIns.state) { standIns.state.texts.values.any { it.from == me.uid && it.to == her.uid } } }
        val near = main.fragments[0].childFragmentManager.fragments.filterIsInstance<IndexNearFragment>().single()
        // The fragment's private userList is read by reflection. The second tap comes only once
        // her entry has isFirstChat 1, and it must open ChatActivity with her uid.
        val people = IndexNearFragment::class.java.getDeclaredField("userList").apply { isAccessible = true }.get(near) as List<*>
        Host.until { people.any { it is NearUserList.UserInfo && it.uid == her.uid && it.isFirstChat == 1 } }
        chatUp.performClick()
        assertEquals(her.uid, Host.untilOnTop(ChatActivity::class.java).intent.getIntExtra("uid", 0))
    }

    @Test
    fun withoutALocationNobodyIsNearby() {
        synchronized(standIns.state) {
            standIns.newUser(nickname = "Neighbour").apply { latitude = 31.2304; longitude = 121.4737 }
        }

        val main = openSubPage(1)

        // Absence cannot be polled for, so the test waits a fixed 3000 ms before checking the
        // list.
        Host.run(3000)
        assertFalse(listed(main, R.id.nearList, "Neighbour"))
    }

    @Test
    fun theMeetPageShowsItsTitle() {
        val main = openSubPage(0)

        val meet = Host.launch(Intent(main, MeetActivity::class.java))

        Host.until { Host.texts(meet.window.decorView).contains(meet.getString(R.string.meet)) }
    }

    @Test
    fun aWomanOfAGuildGreetsEachSelectedNewcomerOnceWithOnePhoto() {
        val nina = standIns.newUser("Nina")
        val omar = standIns.newUser("Omar")
        // The greeting user has gender 2, unionId 1, newPrizeClaimed and fateClosed, all set under
        // the lock. One photo is placed on the device for pickAll to select.
        val me = synchronized(standIns.state) { standIns.newUser(gender = 2).apply { unionId = 1; newPrizeClaimed = true; fateClosed = true } }
        Screens.photosOnDevice(1)
        val main = openSubPage(2, me)
        val newer = main.fragments[0].childFragmentManager.fragments.filterIsInstance<IndexNewerFragment>().single()
        Host.until { Host.texts(newer.requireView()).containsAll(listOf("Nina", "Omar")) }

        Host.click(R.id.massButton, main)
        Host.until { main.findViewById<View>(R.id.newerChatUpLayout).isShown }
        Host.run(300)
        // The label is read 300 ms after the layout shows, and its count of 2 matches the two
        // newcomers listed.
        assertEquals("Say hi (2)", main.findViewById<TextView>(R.id.newerChatUpButton).text.toString())
        Host.click(R.id.newerChatUpButton, main)
        Screens.pickAll(main)

        // Lists the recipient of every picture text sent by me, read under the lock.
        val picturesTo = { synchronized(standIns.state) { standIns.state.texts.values.filter { it.from == me.uid && it.data["data_type"] == "picture" }.map { it.to } } }
        Host.until(20_000) { picturesTo().toSet() == setOf(nina.uid, omar.uid) }
        // Once both have a picture, 2000 ms more pass and the sorted list must still hold just the
        // two uids, so a second picture to either fails the test.
        Host.run(2000)
        assertEquals(listOf(nina.uid, omar.uid), picturesTo().sorted())
    }
}
