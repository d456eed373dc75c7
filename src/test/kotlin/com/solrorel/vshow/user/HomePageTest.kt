/*
 * Robolectric tests of a user's homepage and the screens it leads to. open signs me in, launches
 * HomePageActivity with the uid extra and waits until the page holds its user, so every test
 * starts on a filled page. Actions go through the page's buttons, its more menu and the dialogs
 * these open. Each outcome is checked in standIns.state under its lock (follows, blocks, texts,
 * notes, reports, coin logs) and in the views.
 */
package com.solrorel.vshow.user

import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.solrorel.vshow.R
import com.solrorel.vshow.host.Host
import com.solrorel.vshow.modules.chat.ChatActivity
import com.solrorel.vshow.modules.user.HomePageActivity
import com.solrorel.vshow.modules.user.HomePageOldActivity
import com.solrorel.vshow.modules.user.MyDynamicActivity
import com.solrorel.vshow.modules.user.ReportActivity
import com.solrorel.vshow.modules.user.UserDynamicActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import standin.Catalog
import standin.Comment
import standin.Post
import standin.StandInApplication

@RunWith(RobolectricTestRunner::class)
class HomePageTest {

    private val standIns = StandInApplication.standIns
    private val me = standIns.newUser("Me")
    private val other = standIns.newUser("Other", gender = 2)

    /** Opens uid's homepage as HomePageActivity.to does, once its profile has loaded. */
    private fun open(uid: Int): HomePageActivity {
        standIns.logIn(me)
        Host.launch(Intent(RuntimeEnvironment.getApplication(), HomePageActivity::class.java).putExtra("uid", uid))
        val page = Host.untilOnTop(HomePageActivity::class.java)
        // Waits until page.user is set, so the views that depend on it are filled before the test
        // acts.
        Host.until { page.user }
        return page
    }

    @Test
    fun followingAnotherUserIsStoredAndHidesTheButton() {
        // other was created with the nickname Other, so the name view shows that.
        val page = open(other.uid)
        assertEquals("Other", page.findViewById<TextView>(R.id.showNameView).text.toString())

        Host.click(R.id.followButton)

        Host.until { synchronized(standIns.state) { Pair(me.uid, other.uid) in standIns.state.follows } }
        assertEquals(View.GONE, page.findViewById<View>(R.id.followButton).visibility)
    }

    @Test
    fun followingSomeoneWhoBlockedMeIsRefusedAndKeepsTheButton() {
        // other has blocked me, stored as (blocker, blocked), so following other must be refused.
        synchronized(standIns.state) { standIns.state.blocks += Pair(other.uid, me.uid) }
        val page = open(other.uid)

        Host.click(R.id.followButton)

        // A refusal gives nothing to wait for, so the test lets 2 s pass. It then checks that no
        // follow was stored and that the button is still visible.
        Host.run(2_000)
        assertFalse(synchronized(standIns.state) { Pair(me.uid, other.uid) in standIns.state.follows })
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.followButton).visibility)
    }

    @Test
    fun blockingFromTheMoreMenuAsksFirstThenClosesThePage() {
        val page = open(other.uid)

        Host.click(R.id.moreButton)
        Dialogs.clickText(page.getString(R.string.pull_black))
        // Choosing pull_black only asks: blocks stays empty until the confirm dialog's
        // positiveButton is clicked.
        assertTrue(synchronized(standIns.state) { standIns.state.blocks.isEmpty() })
        Dialogs.clickId(R.id.positiveButton)

        Host.until { synchronized(standIns.state) { Pair(me.uid, other.uid) in standIns.state.blocks } }
        // Once the block is stored, the page finishes.
        Host.until { page.isFinishing }
    }

    @Test
    fun unblockingFromTheMoreMenuTakesTheUserOffTheBlacklist() {
        synchronized(standIns.state) { standIns.state.blocks += Pair(me.uid, other.uid) }
        val page = open(other.uid)

        Host.click(R.id.moreButton)
        Dialogs.clickText(page.getString(R.string.remove_blacklist))

        Host.until { synchronized(standIns.state) { standIns.state.blocks.isEmpty() } }
    }

    @Test
    fun aChatUpGreetingIsSentToThem() {
        standIns.giveCoins(me, 100)
        open(other.uid)

        Host.click(R.id.chatUpButton)
        // The greeting is chosen by its exact text, which includes other's nickname.
        Dialogs.clickText("Hi Other, nice to meet you!")

        // Searches all stored texts for any message from me to other.
        Host.until { synchronized(standIns.state) { standIns.state.texts.values.any { it.from == me.uid && it.to == other.uid } } }
    }

    @Test
    fun aNoteIsSavedAndShownInsteadOfTheirName() {
        val page = open(other.uid)

        Host.click(R.id.moreButton)
        Dialogs.clickText(page.getString(R.string.edit_mark))
        // The note is typed into the latest dialog's contentEdit, and the dialog's positiveButton
        // then confirms it.
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.contentEdit).setText("Gym friend")
        Dialogs.clickId(R.id.positiveButton)

        Host.until { synchronized(standIns.state) { me.notes[other.uid] == "Gym friend" } }
        // The note is stored in me.notes under other's uid and then replaces the name in
        // showNameView.
        Host.until { page.findViewById<TextView>(R.id.showNameView).text.toString() == "Gym friend" }
    }

    @Test
    fun myOwnPageHasTheAddMenuAndOthersDoNot() {
        // actionButton shows only on my own page. Each open call launches a fresh page, the second
        // on top of the first.
        assertEquals(View.VISIBLE, open(me.uid).findViewById<View>(R.id.actionButton).visibility)
        assertEquals(View.GONE, open(other.uid).findViewById<View>(R.id.actionButton).visibility)
    }

    @Test
    fun theirPostsSectionListsTheirPosts() {
        // One of other's posts is seeded before the page opens, so the posts section has it to
        // list.
        synchronized(standIns.state) { Post(standIns.state.newId(), other.uid, false).also { it.content = "Sunset at the pier"; standIns.state.posts[it.id] = it } }
        open(other.uid)

        Host.click(R.id.userDynamicLayout)

        Host.untilOnTop(UserDynamicActivity::class.java)
        Host.until { "Sunset at the pier" in Host.texts() }
    }

    @Test
    fun myPostsSectionListsMyPosts() {
        // On my own page the same layout leads to MyDynamicActivity rather than
        // UserDynamicActivity.
        synchronized(standIns.state) { Post(standIns.state.newId(), me.uid, false).also { it.content = "My first post"; standIns.state.posts[it.id] = it } }
        open(me.uid)

        Host.click(R.id.userDynamicLayout)

        Host.untilOnTop(MyDynamicActivity::class.java)
        Host.until { "My first post" in Host.texts() }
    }

    @Test
    fun myJoinedTabListsThePostsICommentedOn() {
        synchronized(standIns.state) {
            val post = Post(standIns.state.newId(), other.uid, false).also { it.content = "Hiking on Sunday"; standIns.state.posts[it.id] = it }
            // A comment of mine on other's post is what puts that post in my joined tab.
            standIns.state.newId().let { standIns.state.comments[it] = Comment(it, post.id, me.uid, other.uid, 0, "Count me in") }
        }
        open(me.uid)
        Host.click(R.id.userDynamicLayout)
        Host.untilOnTop(MyDynamicActivity::class.java)

        Host.click(R.id.myDynamicInteractTab)

        Host.until { "Hiking on Sunday" in Host.texts() }
    }

    @Test
    fun copyIdPutsTheirIdOnTheClipboard() {
        val page = open(other.uid)

        Host.click(R.id.copyUserIdButton)

        val clipboard = page.getSystemService(ClipboardManager::class.java)
        // The clip's first item holds other's uid as text.
        assertEquals(other.uid.toString(), clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun theOldHomepageOpensOnAnIntentAndShowsTheUser() {
        standIns.logIn(me)
        // The old homepage is launched directly with the uid extra and shows Other once the
        // profile is in.
        Host.launch(Intent(RuntimeEnvironment.getApplication(), HomePageOldActivity::class.java).putExtra("uid", other.uid))

        Host.until { "Other" in Host.texts() }
    }

    @Test
    fun aReportNeedsAPhotoAndIsSentWithIt() {
        // One photo is put on the device, with storage permission granted, so the report has a
        // photo to pick.
        Screens.photosOnDevice(1)
        val page = open(other.uid)
        Host.click(R.id.moreButton)
        Dialogs.clickText(page.getString(R.string.report))
        val report = Host.untilOnTop(ReportActivity::class.java)

        report.findViewById<EditText>(R.id.reportContent).setText("Fake profile")
        // The first save, without a photo, is refused with the report_no_image toast. The test
        // then picks the photo and saves again.
        Host.click(R.id.reportSave)
        assertEquals(report.getString(R.string.report_no_image), Dialogs.toast())
        Host.click(R.id.reportImage)
        Screens.pickAll(report)
        Host.click(R.id.reportSave)

        // The first stored report is read as a map. Its type, to_uid and content must match, and
        // pics must be non-empty.
        val sent = Host.until(20_000) { synchronized(standIns.state) { standIns.state.reports.firstOrNull() } }
        assertEquals(listOf("homepage", other.uid.toString(), "Fake profile"), listOf(sent["type"], sent["to_uid"], sent["content"]))
        assertTrue(sent["pics"]!!.isNotEmpty())
        Host.until { report.isFinishing }
    }

    @Test
    fun chattingWithAWomanOpensTheConversation() {
        // other is gender 2, so the chat button opens ChatActivity directly.
        open(other.uid)

        Host.click(R.id.chatButton)

        Host.untilOnTop(ChatActivity::class.java)
    }

    @Test
    fun chattingWithAManIDoNotFollowOffersGiftsAndSendsThePickedOne() {
        // Leo is created without a gender argument and is not followed by me, so the chat button
        // offers a gift sheet rather than a greeting.
        val man = standIns.newUser("Leo")
        standIns.giveCoins(me, 100)
        open(man.uid)
        val rose = Catalog.gifts.first { it.name == "Rose" }

        Host.click(R.id.chatButton)
        val sheet = Host.until { ShadowDialog.getLatestDialog() }
        // The sheet lists gifts as "name (price coins)" and holds no greeting to Leo.
        assertFalse(Host.texts(sheet.window!!.decorView).any { it.startsWith("Hi Leo") })
        Dialogs.clickText("Rose (${rose.price} coins)")

        Host.until { synchronized(standIns.state) { standIns.state.coinLogs.any { it.uid == me.uid && it.type == "gift" && it.toUid == man.uid } } }
        // Starting from 100 coins, the balance after the gift must be 100 minus the Rose's catalog
        // price, and a gift coin log from me to Leo must exist.
        assertEquals(100 - rose.price, synchronized(standIns.state) { me.coins })
    }
}
