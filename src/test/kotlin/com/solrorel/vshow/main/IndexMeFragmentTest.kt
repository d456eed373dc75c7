/*
 * Exercises the third main tab. openMeTab logs a user in and waits for their nickname on the card,
 * and each test then taps an entry and checks the screen, Intent extra, clipboard, toast or stored
 * follow it leads to. opens taps, waits for the screen, finishes it and waits for MainActivity
 * again, so calls can be chained on one main. Follow tests seed standIns.state under its lock and
 * poll it through follows, since the change shows up only after the tap.
 */
package com.solrorel.vshow.main

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import com.solrorel.vshow.R
import com.solrorel.vshow.host.Host
import com.solrorel.vshow.modules.guild.AnchorsGuildActivity
import com.solrorel.vshow.modules.main.MainActivity
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.modules.rechargeandwithdrawal.IntegralActivity
import com.solrorel.vshow.modules.rechargeandwithdrawal.RechargeActivity
import com.solrorel.vshow.modules.task.TaskActivity
import com.solrorel.vshow.modules.user.AddTagActivity
import com.solrorel.vshow.modules.user.AlbumActivity
import com.solrorel.vshow.modules.user.EditInformationActivity
import com.solrorel.vshow.modules.user.FansAndFavActivity
import com.solrorel.vshow.modules.user.HomePageActivity
import com.solrorel.vshow.modules.user.MyDynamicActivity
import com.solrorel.vshow.modules.user.SettingsActivity
import com.solrorel.vshow.modules.user.VIPActivity
import com.solrorel.vshow.user.Dialogs
import com.solrorel.vshow.user.Screens
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInApplication
import standin.User
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class IndexMeFragmentTest {

    private val standIns = StandInApplication.standIns

    /** Starts the app logged in as user and opens tab 3, once its card shows the nickname. */
    private fun openMeTab(user: User): MainActivity {
        standIns.logIn(user)
        PreferencesManager.editConfig().setShowInfoSafe(true).apply()
        Host.launchApp()
        val main = Host.untilOnTop(MainActivity::class.java)
        Host.click(R.id.meTab, main)
        // Waiting for the nickname means the card has the user's data before any entry is tapped.
        Host.until { Host.texts(main.findViewById(R.id.meNickname)).contains(user.nickname) }
        return main
    }

    /**
     * Returns the opened activity so callers can inspect the Intent it was started with.
     */
    private fun opens(main: MainActivity, id: Int, screen: Class<out Activity>): Activity {
        Host.click(id, main)
        val opened = Host.untilOnTop(screen)
        opened.finish()
        Host.untilOnTop(MainActivity::class.java)
        return opened
    }

    @Test
    fun eachEntryOfTheCardOpensItsScreen() {
        val main = openMeTab(standIns.newUser(gender = 2).apply { newPrizeClaimed = true })

        opens(main, R.id.editButton, EditInformationActivity::class.java)
        opens(main, R.id.meAvatar, HomePageActivity::class.java)
        // Fans and visitors both open FansAndFavActivity and differ only in the "position" extra,
        // 1 and 2. The default of 0 makes a missing extra fail.
        assertEquals(1, opens(main, R.id.meFansLayout, FansAndFavActivity::class.java).intent.getIntExtra("position", 0))
        assertEquals(2, opens(main, R.id.meVisitorLayout, FansAndFavActivity::class.java).intent.getIntExtra("position", 0))
        opens(main, R.id.meVIPLayout, VIPActivity::class.java)
        opens(main, R.id.meTaskLayout, TaskActivity::class.java)
        opens(main, R.id.meDateLayout, MyDynamicActivity::class.java)
        opens(main, R.id.meTradeLayout, AnchorsGuildActivity::class.java)
        opens(main, R.id.meAlbum, AlbumActivity::class.java)
        opens(main, R.id.meIntegralLayout, IntegralActivity::class.java)
        opens(main, R.id.meWallet, RechargeActivity::class.java)
        opens(main, R.id.meSettings, SettingsActivity::class.java)
        opens(main, R.id.meTagEdit, AddTagActivity::class.java)
    }

    @Test
    fun theCopyEntryCopiesTheUid() {
        val user = standIns.newUser()
        val main = openMeTab(user)

        Host.click(R.id.meCopy, main)

        val clipboard = main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The first clipboard item must be the uid as text.
        assertEquals(user.uid.toString(), clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun theVersionEntrySaysWhenThereIsNoNewerVersion() {
        val main = openMeTab(standIns.newUser())

        Host.click(R.id.settingsVersion, main)

        // The chain stays null until a toast with a view exists, and then its texts must include
        // no_new_version.
        Host.until { ShadowToast.getLatestToast()?.view?.let { Host.texts(it) }?.contains(main.getString(R.string.no_new_version)) }
    }

    /**
     * Reads the follow set under the state lock, with each pair being (follower, followed).
     */
    private fun follows(from: User, to: User) = synchronized(standIns.state) { Pair(from.uid, to.uid) in standIns.state.follows }

    /** Me, with Other following me, on my fans list. */
    private fun onMyFansList(): Pair<User, User> {
        val me = standIns.newUser()
        val other = standIns.newUser("Other", gender = 2)
        // Other follows me, so Other appears on my fans list, which the helper then opens.
        synchronized(standIns.state) { standIns.state.follows += Pair(other.uid, me.uid) }
        Host.click(R.id.meFansLayout, openMeTab(me))
        return Pair(me, other)
    }

    @Test
    fun unfollowingFromMyFollowingListIsStored() {
        val me = standIns.newUser()
        val other = standIns.newUser("Other", gender = 2)
        synchronized(standIns.state) { standIns.state.follows += Pair(me.uid, other.uid) }
        val main = openMeTab(me)
        Host.click(R.id.meFavLayout, main)

        // Tapping the followed button on Other's row in my following list must remove the (me,
        // other) pair.
        Dialogs.clickText(main.getString(R.string.followed), Screens.row("Other"))

        Host.until { !follows(me, other) }
    }

    @Test
    fun followingAFanBackIsStored() {
        val (me, other) = onMyFansList()

        // On the fans list, Other's row offers follow, and tapping it must store (me, other).
        Dialogs.clickText(Host.top.getString(R.string.follow), Screens.row("Other"))

        Host.until { follows(me, other) }
    }

    @Test
    fun followingAVisitorIsStoredOnceTheListIsPaidFor() {
        val me = standIns.newUser()
        val other = standIns.newUser("Other", gender = 2)
        // me gets 100 coins for the visitor list, and the visit triple is (visitor, visited,
        // time).
        standIns.giveCoins(me, 100)
        synchronized(standIns.state) { standIns.state.visits += Triple(other.uid, me.uid, System.currentTimeMillis()) }
        val main = openMeTab(me)
        Host.click(R.id.meVisitorLayout, main)
        val row = Screens.row("Other")
        // The row is found first, then vipClose is clicked before the follow button in that row.
        Host.click(R.id.vipClose)

        Dialogs.clickText(main.getString(R.string.follow), row)

        Host.until { follows(me, other) }
    }

    @Test
    fun afterFollowingOnTheirPageTheMenuOffersUnfollow() {
        val (me, other) = onMyFansList()
        Screens.tapRow("Other")
        val page = Host.untilOnTop(HomePageActivity::class.java)
        // The page's user is awaited before following. fav turning 1 shows the page took the
        // follow, after which the more menu offers cancle_follow.
        Host.until { page.user }

        Host.click(R.id.followButton)
        Host.until { page.fav == 1 }
        Host.click(R.id.moreButton)
        Dialogs.clickText(page.getString(R.string.cancle_follow))

        Host.until { !follows(me, other) }
    }
}
