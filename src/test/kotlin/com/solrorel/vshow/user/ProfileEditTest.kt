package com.solrorel.vshow.user

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import com.solrorel.vshow.R
import com.solrorel.vshow.host.Host
import com.solrorel.vshow.modules.user.AddTagActivity
import com.solrorel.vshow.modules.user.EditInformationActivity
import com.solrorel.vshow.modules.user.EditSignActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInApplication

@RunWith(RobolectricTestRunner::class)
class ProfileEditTest {

    private val standIns = StandInApplication.standIns
    private val me = standIns.newUser("Me")
    private val app get() = RuntimeEnvironment.getApplication()

    /** Hands the caller what the finished child set as its result, as the system does. */
    private fun returnResult(caller: Activity, child: Activity) {
        val request = shadowOf(caller).nextStartedActivityForResult
        shadowOf(caller).receiveResult(request.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
        Host.run(100)
    }

    @Test
    fun aNewSignatureIsSavedToTheProfile() {
        standIns.logIn(me)
        val edit = Host.launch(Intent(app, EditInformationActivity::class.java))
        Host.run(500)

        Host.click(R.id.signLayout)
        val sign = Host.untilOnTop(EditSignActivity::class.java)
        sign.findViewById<EditText>(R.id.editSignSign).setText("Likes long walks")
        Host.click(R.id.editSignSave)
        Host.untilOnTop(EditInformationActivity::class.java)
        returnResult(edit, sign)

        Host.until { synchronized(standIns.state) { me.sign == "Likes long walks" } }
        Host.until { edit.findViewById<TextView>(R.id.signValue).text.toString() == "Likes long walks" }
    }

    @Test
    fun aPickedTagIsSavedToTheProfile() {
        standIns.logIn(me)
        val tags = Host.launch(Intent(app, AddTagActivity::class.java))
        Host.until { Dialogs.find(tags.window.decorView) { it is TextView && it.isShown && it.text == "Travel" } }

        Dialogs.clickText("Travel", tags.window.decorView)
        Host.click(R.id.saveTagButton)

        Host.until { tags.isFinishing }
        assertEquals(listOf("Travel"), synchronized(standIns.state) { me.tagIds.toList() })
    }
}
