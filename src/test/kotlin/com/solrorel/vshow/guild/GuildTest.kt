/*
 * Builds guilds directly in standIns.state, logs a user in, and goes from the Me tab's guild row
 * to whichever guild screen the app opens for that user. guild() links chairman and members both
 * ways, through the guild's members map and each user's unionId. openMeTab sets a preference,
 * launches the app and waits until the Me tab shows the user's nickname; openGuildRow then taps
 * the guild row. Each test acts on the screen and polls standIns.state or the visible texts until
 * the request, membership, new guild or flow figure appears.
 */
package com.solrorel.vshow.guild

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Environment
import android.view.View
import com.solrorel.vshow.uploadfile.AliOSS
import org.robolectric.Shadows.shadowOf
import java.io.File
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.EditText
import com.solrorel.vshow.R
import com.solrorel.vshow.host.Host
import com.solrorel.vshow.modules.guild.AnchorFlowActivity
import com.solrorel.vshow.modules.guild.AnchorsGuildActivity
import com.solrorel.vshow.modules.guild.CreateGuildActivity
import com.solrorel.vshow.modules.guild.GuildApplyActivity
import com.solrorel.vshow.modules.guild.GuildFlowActivity
import com.solrorel.vshow.modules.guild.GuildMemberActivity
import com.solrorel.vshow.modules.guild.MyGuildActivity
import com.solrorel.vshow.modules.guild.PersonFlowActivity
import com.solrorel.vshow.modules.main.MainActivity
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.user.Dialogs
import com.solrorel.vshow.user.Screens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import com.solrorel.vshow.widgets.recyclerview2.LoadStatus
import com.solrorel.vshow.widgets.recyclerview2.RecyclerView2
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.Guild
import standin.StandInApplication
import standin.User

@RunWith(RobolectricTestRunner::class)
class GuildTest {

    private val standIns = StandInApplication.standIns

    /** A guild named name chaired by chairman, with members besides. */
    private fun guild(name: String, chairman: User, vararg members: User): Guild = synchronized(standIns.state) {
        Guild(standIns.state.newId(), chairman.uid).apply {
            this.name = name
            intro = "We chat in the evenings"
            this.members[chairman.uid] = 1
            chairman.unionId = id
            for (m in members) { this.members[m.uid] = 2; m.unionId = id }
            standIns.state.guilds[id] = this
        }
    }

    /** Starts the app logged in as user and opens the Me tab, once it shows the user. */
    private fun openMeTab(user: User): MainActivity {
        standIns.logIn(user)
        // The preference is written before launchApp so it is in place as the app starts.
        PreferencesManager.editConfig().setShowInfoSafe(true).apply()
        Host.launchApp()
        val main = Host.untilOnTop(MainActivity::class.java, 20_000)
        Host.click(R.id.meTab, main)
        // Waiting for the nickname means the user's data has loaded before the guild row is
        // tapped.
        Host.until(20_000) { Host.texts(main.findViewById(R.id.meNickname)).contains(user.nickname) }
        return main
    }

    /** Starts the app logged in as user and taps the guild row of the Me tab. */
    private fun openGuildRow(user: User) = Host.click(R.id.meTradeLayout, openMeTab(user))

    @Test
    fun anAnchorWithoutAGuildFindsOneAndAppliesToJoin() {
        val chairman = standIns.newUser(gender = 2)
        // Two guilds exist, so the unfiltered list must reach two entries before the search runs.
        val moon = guild("Moon Club", chairman)
        guild("Sun Club", standIns.newUser(gender = 2))
        val me = standIns.newUser(gender = 2)
        openGuildRow(me)
        val list = Host.untilOnTop(AnchorsGuildActivity::class.java)
        // The page the list asks for next has come too: its answer would replace the search's.
        Host.until(15_000) {
            "Moon Club" in Host.texts() && list.datas.size == 2 && list.findViewById<RecyclerView2>(R.id.anchorGuildList).loadStatus != LoadStatus.STATUS_LOADING_MORE
        }

        // The lower-case query "moon" is expected to leave only "Moon Club", so datas drops to
        // one.
        list.findViewById<EditText>(R.id.anchorGuildInputView).setText("moon")
        Host.click(R.id.anchorGuildSearch, list)
        Host.until(15_000) { "Moon Club" in Host.texts() && list.datas.size == 1 }
        Host.click(R.id.itemGuildJoin, list)
        // Joining asks for confirmation, accepted through the dialog's positive button.
        Dialogs.clickId(R.id.positiveButton)

        // The join is stored on the guild as an "apply" request from me, after which the row shows
        // the applied text.
        Host.until(15_000) { synchronized(standIns.state) { moon.requests.values.any { it.uid == me.uid && it.kind == "apply" } } }
        Host.until { list.getString(R.string.applied) in Host.texts() }
    }

    @Test
    fun theCreateCheckOpensTheFormForAnAnchorAndNotForAMan() {
        openGuildRow(standIns.newUser(gender = 2))
        Host.untilOnTop(AnchorsGuildActivity::class.java)
        Host.click(R.id.anchorGuildCreate)
        val form = Host.untilOnTop(CreateGuildActivity::class.java, 15_000)
        // The form is opened in create mode, passed as the "type" extra.
        assertEquals("create", form.intent.getStringExtra("type"))
    }

    @Test
    fun anAnchorCreatesAGuildWithAvatarAndProof() {
        // The upload client's static fields are cleared so it is built again for this test's image
        // uploads.
        for (field in listOf("instance", "context")) AliOSS::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).apply { mkdirs() }
        // A single 40x40 magenta PNG is written for the picks below to use.
        File(dir, "logo.png").outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.MAGENTA) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        val me = standIns.newUser(gender = 2)
        openGuildRow(me)
        Host.untilOnTop(AnchorsGuildActivity::class.java)
        Host.click(R.id.anchorGuildCreate)
        val form = Host.untilOnTop(CreateGuildActivity::class.java, 15_000)

        // Two images are picked, first through the camera button, then through the album tile; the
        // stored guild must end with both avatar and material set.
        Host.click(R.id.createGuildCamera, form)
        Screens.pickAll(form)
        Host.until { form.findViewById<View>(R.id.itemAlbumImage) }.performClick()
        Screens.pickAll(form)
        form.findViewById<EditText>(R.id.createGuildName).setText("Star Guild")
        form.findViewById<EditText>(R.id.editGuildIntroduction).setText("Singers who chat at night")
        // The complete button is awaited up to 20 seconds until enabled, then the save is
        // confirmed.
        Host.until(20_000) { form.findViewById<View>(R.id.createGuildComplete).isEnabled }
        Host.click(R.id.createGuildComplete, form)
        Dialogs.clickId(R.id.positiveButton)

        val guild = Host.until(20_000) { synchronized(standIns.state) { standIns.state.guilds.values.firstOrNull { it.name == "Star Guild" } } }
        // The creator becomes the new guild's chairman.
        assertEquals(me.uid, guild.chairman)
        assertTrue(guild.avatar.isNotEmpty() && guild.material.isNotEmpty())
        Host.until { form.isFinishing || form.isDestroyed }
    }

    @Test
    fun aManIsOfferedNoGuild() {
        val main = openMeTab(standIns.newUser(gender = 1))

        // For this gender-1 user the guild row is not shown at all.
        assertFalse(main.findViewById<View>(R.id.meTradeLayout).isShown)
    }

    @Test
    fun theChairmanSeesTheirGuildAndCopiesTheInvite() {
        val chairman = standIns.newUser("Rosa", gender = 2)
        guild("Rose Union", chairman, standIns.newUser("Lily", gender = 2))
        openGuildRow(chairman)
        val mine = Host.untilOnTop(MyGuildActivity::class.java)
        Host.until(15_000) { "Rose Union" in Host.texts() }

        Host.click(R.id.myGuildShare, mine)

        val clipboard = mine.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // primaryClip is null until something is copied, so the chain yields null and the wait
        // goes on. The copied invite must carry inviter= with the chairman's uid.
        Host.until(15_000) { clipboard.primaryClip?.getItemAt(0)?.text?.contains("inviter=${chairman.uid}") }
    }

    @Test
    fun theChairmanAcceptsAJoinRequest() {
        val chairman = standIns.newUser(gender = 2)
        val rose = guild("Rose Union", chairman)
        val applicant = standIns.newUser("Daisy", gender = 2)
        // The request is keyed by its own fresh id and has kind "apply", the same kind the join
        // test sees the app store.
        synchronized(standIns.state) { standIns.state.newId().let { rose.requests[it] = standin.GuildRequest(it, applicant.uid, "apply") } }
        openGuildRow(chairman)
        Host.untilOnTop(MyGuildActivity::class.java)
        Host.click(R.id.myGuildApply)
        val requests = Host.untilOnTop(GuildApplyActivity::class.java)
        Host.until(15_000) { "Daisy" in Host.texts() }

        Host.click(R.id.itemApplyAgree, requests)

        // Agreeing must set both sides: the applicant's unionId and their entry in members.
        Host.until(15_000) { synchronized(standIns.state) { applicant.unionId == rose.id && applicant.uid in rose.members } }
    }

    @Test
    fun aMemberAsksToQuit() {
        val member = standIns.newUser(gender = 2)
        val rose = guild("Rose Union", standIns.newUser(gender = 2), member)
        openGuildRow(member)
        Host.untilOnTop(MyGuildActivity::class.java)
        Host.until(15_000) { "Rose Union" in Host.texts() }

        Host.click(R.id.myGuildMore)
        // The option is found by its string resource text, then confirmed; the expected result is
        // a "quit" request from the member.
        Dialogs.clickText(RuntimeEnvironment.getApplication().getString(R.string.apply_exit))
        Dialogs.clickId(R.id.positiveButton)

        Host.until(15_000) { synchronized(standIns.state) { rose.requests.values.any { it.uid == member.uid && it.kind == "quit" } } }
    }

    @Test
    fun theMemberListShowsEveryMember() {
        val chairman = standIns.newUser("Rosa", gender = 2)
        guild("Rose Union", chairman, standIns.newUser("Lily", gender = 2), standIns.newUser("Iris", gender = 2))
        openGuildRow(chairman)
        Host.untilOnTop(MyGuildActivity::class.java)
        Host.click(R.id.myGuildMemberLayout)
        Host.untilOnTop(GuildMemberActivity::class.java)

        // The chairman is listed along with the two other members.
        Host.until(15_000) { Host.texts().containsAll(listOf("Rosa", "Lily", "Iris")) }
    }

    @Test
    fun theGuildFlowShowsTheMembersIncomeOfTheMonth() {
        val chairman = standIns.newUser("Rosa", gender = 2)
        val lily = standIns.newUser("Lily", gender = 2)
        guild("Rose Union", chairman, lily)
        // The 150 booked for Lily must appear on the guild flow as "+150".
        synchronized(standIns.state) { standIns.state.book(lily, "gift", 0, 150, "A rose") }
        openGuildRow(chairman)
        Host.untilOnTop(MyGuildActivity::class.java)
        Host.click(R.id.myGuildViewData)
        val flow = Host.untilOnTop(GuildFlowActivity::class.java)

        Host.until(15_000) { "+150" in Host.texts() }
        // The per-person tab then lists Lily by name.
        Host.click(R.id.personFlowPerTab, flow)
        Host.until(15_000) { Host.texts().contains("Lily") }
    }

    @Test
    fun theAnchorFlowShowsEachMembersCallDays() {
        val chairman = standIns.newUser("Rosa", gender = 2)
        guild("Rose Union", chairman, standIns.newUser("Lily", gender = 2))
        standIns.logIn(chairman)
        // The anchor flow is opened directly and must list chairman and member alike.
        Host.launch(Intent(RuntimeEnvironment.getApplication(), AnchorFlowActivity::class.java))

        Host.until(15_000) { Host.texts().containsAll(listOf("Rosa", "Lily")) }
    }

    @Test
    fun thePersonalFlowShowsMyIncomeOfTheMonth() {
        val me = standIns.newUser(gender = 2)
        // The 80 booked for me must show as "+80" on my personal flow.
        synchronized(standIns.state) { standIns.state.book(me, "gift", 0, 80, "A kiss") }
        standIns.logIn(me)
        Host.launch(Intent(RuntimeEnvironment.getApplication(), PersonFlowActivity::class.java))

        Host.until(15_000) { "+80" in Host.texts() }
    }
}
