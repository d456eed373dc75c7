/*
 * Opens the square screen and the chat-up phrases screen directly by intent, with a user logged in
 * through standIns. Each test then waits until the listed newcomer, the guild-only controls or the
 * stored phrase appear.
 */
package com.solrorel.vshow.dynamic

import android.content.Intent
import android.view.View
import android.widget.EditText
import com.solrorel.vshow.R
import com.solrorel.vshow.host.Host
import com.solrorel.vshow.modules.dynamic.SquareActivity
import com.solrorel.vshow.modules.user.ChatUpWordsActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import standin.Guild
import standin.StandInApplication

@RunWith(RobolectricTestRunner::class)
class SquareTest {

    private val standIns = StandInApplication.standIns

    @Test
    fun theSquareListsNewcomers() {
        // The newcomer exists before the viewer logs in, so the newer tab has her to list.
        standIns.newUser("Newcomer Nina", gender = 2)
        standIns.logIn(standIns.newUser())

        Host.launch(Intent(RuntimeEnvironment.getApplication(), SquareActivity::class.java))
        Host.click(R.id.squareNewerTab)

        Host.until { "Newcomer Nina" in Host.texts() }
    }

    @Test
    fun aWomanOfAGuildIsOfferedSelectAllAndTheGroupSend() {
        standIns.newUser("Newcomer Ned", gender = 1)
        val me = standIns.newUser(gender = 2)
        synchronized(standIns.state) {
            val guild = Guild(standIns.state.newId(), me.uid).apply { members[me.uid] = 1 }
            standIns.state.guilds[guild.id] = guild
            me.unionId = guild.id
        }
        standIns.logIn(me)

        Host.launch(Intent(RuntimeEnvironment.getApplication(), SquareActivity::class.java))

        // Both the group-send button and the chat-up layout must turn VISIBLE for this guild
        // member.
        Host.until { Host.top.findViewById<View>(R.id.massButton).visibility == View.VISIBLE }
        Host.until { Host.top.findViewById<View>(R.id.squareChatUpLayout).visibility == View.VISIBLE }
    }

    @Test
    fun aPhraseWrittenInTheChatUpDialogIsStored() {
        val me = standIns.newUser()
        standIns.logIn(me)
        // as the settings screen opens it
        Host.launch(Intent(RuntimeEnvironment.getApplication(), ChatUpWordsActivity::class.java))

        Host.click(R.id.chatUpWordsAdd)
        val dialog = ShadowDialog.getLatestDialog()
        // The padded input is expected to be stored trimmed, as "Hi, nice smile!".
        dialog.findViewById<EditText>(R.id.editText).setText("  Hi, nice smile!  ")
        dialog.findViewById<android.view.View>(R.id.positiveButton).performClick()

        // The wait ends at the first stored phrase; single() then also requires that exactly one
        // was added.
        Host.until { synchronized(standIns.state) { me.chatUps.isNotEmpty() } }
        assertEquals("Hi, nice smile!", me.chatUps.single().content)
        Host.until { "Hi, nice smile!" in Host.texts() }
    }
}
