package com.solrorel.vshow.user

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.solrorel.vshow.R
import com.solrorel.vshow.host.Host
import com.solrorel.vshow.modules.user.AlbumActivity
import com.solrorel.vshow.modules.user.FansAndFavActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.Photo
import standin.StandInApplication

@RunWith(RobolectricTestRunner::class)
class AlbumAndVisitorsTest {

    private val standIns = StandInApplication.standIns
    private val me = standIns.newUser("Me")
    private val other = standIns.newUser("Other", gender = 2)
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun visitorsStayMaskedWhileUnpaid() {
        synchronized(standIns.state) { standIns.state.visits += Triple(other.uid, me.uid, System.currentTimeMillis()) }
        standIns.logIn(me)
        // As the Me tab's visitor count opens it.
        val page = Host.launch(Intent(app, FansAndFavActivity::class.java).putExtra("position", 2)) as FansAndFavActivity

        Host.until { page.current == 2 && "Other" in Host.texts(page.window.decorView).joinToString() }
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.fansAndFavOpenVipLayout).visibility)
        Host.click(R.id.vipClose)
        Host.run(500)

        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.fansAndFavOpenVipLayout).visibility)
    }

    @Test
    fun anotherUsersAlbumShowsTheVipHintWhileUnpaid() {
        standIns.logIn(me)
        val album = Host.launch(Intent(app, AlbumActivity::class.java).putExtra("uid", other.uid).putExtra("photoPrivate", 0).putExtra("gender", 2))

        Host.until { album.findViewById<TextView>(R.id.vipHint).takeIf { it.isShown }?.text?.toString() }
            .let { assertEquals("Open VIP to see every private photo", it) }
    }

    @Test
    fun makingMyAlbumPublicIsStoredAndShown() {
        standIns.logIn(other)
        // As the Me tab's album opens it.
        val album = Host.launch(Intent(app, AlbumActivity::class.java).putExtra("uid", other.uid))

        Host.click(R.id.titleBarRightText)
        Dialogs.clickText(album.getString(R.string.make_recommend_public))

        Host.until { synchronized(standIns.state) { other.settings["photo_private"] == "1" } }
        Host.until { album.findViewById<TextView>(R.id.titleBarRightText).text == album.getString(R.string.show_public) }
    }
}
