/*
 * Robolectric tests of the random-match screen reached from the main screen's square card. Before
 * each test CallScene.couple provides a man and a woman, and Screens.permissionsOfThisApp runs;
 * CallScene.clean runs after each test. openMatch starts the app as one user, taps the square card
 * and waits for MatchActivity. A woman is made available by calling room/start-dating as her
 * through asUser, and room/end-dating takes her out again while a test runs.
 */
package com.solrorel.vshow.match

import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.solrorel.vshow.R
import com.solrorel.vshow.avchat.CallScene
import com.solrorel.vshow.base.ActivityList
import com.solrorel.vshow.avchat.CallScene.asUser
import com.solrorel.vshow.avchat.CallScene.callOf
import com.solrorel.vshow.avchat.CallScene.lastToast
import com.solrorel.vshow.avchat.CallScene.startAs
import com.solrorel.vshow.host.Host
import com.solrorel.vshow.user.Screens
import com.solrorel.vshow.modules.avchat.AVChatActivity
import com.solrorel.vshow.modules.match.MatchActivity
import com.solrorel.vshow.modules.pub.RequestPermissionsActivity
import com.solrorel.vshow.widgets.SelectDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import standin.User

/**
 * Random match: MatchActivity from the main screen's square card, the soul match page and the
 * online-dating cards.
 */
@RunWith(RobolectricTestRunner::class)
class MatchTest {

    /**
     * Set again for each test by scene, so no test sees another's users.
     */
    private lateinit var man: User
    private lateinit var woman: User

    @Before
    fun scene() {
        CallScene.couple().let { man = it.first; woman = it.second }
        Screens.permissionsOfThisApp()
    }

    @After
    fun clean() = CallScene.clean()

    private fun openMatch(me: User, broker: Boolean = false): MatchActivity {
        startAs(me, broker)
        Host.click(R.id.layoutSquareEnter)
        return Host.untilOnTop(MatchActivity::class.java, 20_000)
    }

    @Test
    fun refusingCameraAndMicrophoneClosesTheMatchScreen() {
        // CallScene.grantAVChat is not called here, so entering the match opens the permission
        // screen.
        startAs(man, broker = false)
        Host.click(R.id.layoutSquareEnter)
        val ask = Host.untilOnTop(RequestPermissionsActivity::class.java, 20_000)
        // single also asserts that exactly one MatchActivity is alive behind the permission
        // screen.
        val match = ActivityList.findActivity(MatchActivity::class.java.name).single()

        // The denial is delivered straight to the permission screen with request code 1 and both
        // permissions denied.
        ask.onRequestPermissionsResult(1, arrayOf(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO),
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        val hint = Host.until { ShadowDialog.getShownDialogs().lastOrNull { it is SelectDialog && it.isShowing } }
        // The negative answer on the hint dialog must finish the match screen.
        hint.findViewById<View>(R.id.negativeButton).performClick()

        Host.until { match.isFinishing || match.isDestroyed }
    }

    @Test
    fun aSoulMatchCallsAWomanInHerDatingRoom() {
        CallScene.grantAVChat()
        // The woman opens her dating room before the man enters the match, so the soul match can
        // find her.
        asUser(woman, "room/start-dating")
        openMatch(man)

        Host.click(R.id.matchButton)

        Host.untilOnTop(AVChatActivity::class.java, 30_000)
        // The call comes from the server state; it must be made by the man to the woman, with
        // isDating 1.
        val call = Host.until(20_000) { callOf(man) }
        assertEquals(woman.uid, call.callee)
        assertEquals(1, call.isDating)
    }

    @Test
    fun withNobodyDatingTheMatchFails() {
        CallScene.grantAVChat()
        val match = openMatch(man)

        Host.click(R.id.matchButton)

        // With no woman dating, a failed match shows the match_failed_hint toast.
        Host.until(20_000) { lastToast() == match.getString(R.string.match_failed_hint) }
        // After the failure the match button must be visible and enabled again for another try.
        Host.until { match.findViewById<TextView>(R.id.matchButton).let { it.visibility == View.VISIBLE && it.isEnabled } }
    }

    @Test
    fun theOnlineDatingCardShowsAWomanAndMovesOnWhenSheLeavesHerRoom() {
        CallScene.grantAVChat()
        asUser(woman, "room/start-dating")
        val match = openMatch(man, broker = true)

        // Selecting the second tab shows the online-dating cards, which must list the dating
        // woman.
        match.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        Host.until(20_000) { woman.nickname in Host.texts(match.window.decorView) }
        Host.run(1000)

        // Ending her dating room must empty the cards, leaving the meet_no_data_hint text.
        asUser(woman, "room/end-dating")

        Host.until(20_000) { match.getString(R.string.meet_no_data_hint) in Host.texts(match.window.decorView) }
    }
}
