/*
 * Robolectric tests of the album and visitor screens, each launched directly by an Intent carrying
 * the extras its caller in the app gives. Data is seeded into standIns.state under its lock and a
 * user is signed in. The screen is then driven through Host, Dialogs and Screens, and the result
 * is awaited both in the state and in the views. photoOf adds a photo to a user's album, albumItem
 * waits for an album row, and openMyAlbum and openHerPrivatePhoto open an album as me.
 */
package com.solrorel.vshow.user

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.solrorel.vshow.R
import com.solrorel.vshow.host.Host
import com.solrorel.vshow.modules.user.AlbumActivity
import com.solrorel.vshow.modules.user.AlbumViewerActivity
import com.solrorel.vshow.modules.user.FansAndFavActivity
import com.solrorel.vshow.modules.user.HomePageActivity
import com.solrorel.vshow.modules.user.HomePageAlbumFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.Photo
import standin.StandInApplication
import standin.User

@RunWith(RobolectricTestRunner::class)
class AlbumAndVisitorsTest {

    private val standIns = StandInApplication.standIns
    /**
     * JUnit builds a new instance for each test, so every test gets its own fresh me and other,
     * and other is gender 2.
     */
    private val me = standIns.newUser("Me")
    private val other = standIns.newUser("Other", gender = 2)
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun visitorsStayMaskedWhileUnpaid() {
        // Records other visiting me now, so "Other" is listed among my visitors.
        synchronized(standIns.state) { standIns.state.visits += Triple(other.uid, me.uid, System.currentTimeMillis()) }
        standIns.logIn(me)
        // As the Me tab's visitor count opens it.
        val page = Host.launch(Intent(app, FansAndFavActivity::class.java).putExtra("position", 2)) as FansAndFavActivity

        // Position 2 opens the visitors page, so the test waits until that page is current and
        // shows Other.
        Host.until { page.current == 2 && "Other" in Host.texts(page.window.decorView).joinToString() }
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.fansAndFavOpenVipLayout).visibility)
        // Closing the VIP prompt must not unmask the list: 500 ms later the open-VIP layout is
        // still visible.
        Host.click(R.id.vipClose)
        Host.run(500)

        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.fansAndFavOpenVipLayout).visibility)
    }

    @Test
    fun myFollowingListShowsWhoIFollowAndOpensTheirPage() {
        // The pair is (follower, followed), so my following list at position 0 shows Other.
        synchronized(standIns.state) { standIns.state.follows += Pair(me.uid, other.uid) }
        standIns.logIn(me)
        // As the Me tab's following count opens it.
        Host.launch(Intent(app, FansAndFavActivity::class.java).putExtra("position", 0))

        Screens.row("Other").performClick()

        // The row click opens HomePageActivity with other's uid as its uid extra; 0 is only the
        // default returned if the extra were missing.
        assertEquals(other.uid, Host.untilOnTop(HomePageActivity::class.java).intent.getIntExtra("uid", 0))
    }

    @Test
    fun anotherUsersAlbumShowsTheVipHintWhileUnpaid() {
        standIns.logIn(me)
        // Opens other's album with photoPrivate 0 and gender 2. Me has paid for nothing, so the
        // VIP hint is expected.
        val album = Host.launch(Intent(app, AlbumActivity::class.java).putExtra("uid", other.uid).putExtra("photoPrivate", 0).putExtra("gender", 2))

        // takeIf gives null while the hint is hidden, so until keeps waiting and returns the text
        // only once the hint is shown.
        Host.until { album.findViewById<TextView>(R.id.vipHint).takeIf { it.isShown }?.text?.toString() }
            .let { assertEquals("Open VIP to see every private photo", it) }
    }

    @Test
    fun makingMyAlbumPublicIsStoredAndShown() {
        standIns.logIn(other)
        // As the Me tab's album opens it.
        val album = Host.launch(Intent(app, AlbumActivity::class.java).putExtra("uid", other.uid))

        // The title bar's right text opens the privacy menu. Choosing make_recommend_public sets
        // photo_private to "1" in other's settings and switches the title text to show_public.
        Host.click(R.id.titleBarRightText)
        Dialogs.clickText(album.getString(R.string.make_recommend_public))

        Host.until { synchronized(standIns.state) { other.settings["photo_private"] == "1" } }
        Host.until { album.findViewById<TextView>(R.id.titleBarRightText).text == album.getString(R.string.show_public) }
    }

    private fun photoOf(user: User, name: String) = synchronized(standIns.state) {
        // Each new photo takes the album's current size as its position and is appended to
        // user.photos under the state lock.
        Photo(standIns.state.newId(), "assets/album/$name.png", System.currentTimeMillis(), user.photos.size).also { user.photos += it }
    }

    /** The album's item at position, once the list shows it. */
    private fun albumItem(album: AlbumActivity, position: Int = 0): View = Host.until(20_000) {
        // Album rows carry their position as tag and contain a lockFlag view. Requiring both skips
        // any other view that happens to carry the same tag.
        Dialogs.find(album.window.decorView) { it.tag == position && it.findViewById<View>(R.id.lockFlag) != null }
    }

    /** My album, as the Me tab opens it. */
    private fun openMyAlbum(): AlbumActivity {
        standIns.logIn(me)
        return Host.launch(Intent(app, AlbumActivity::class.java).putExtra("uid", me.uid)) as AlbumActivity
    }

    @Test
    fun photosPickedForMyAlbumAreUploadedAndListed() {
        // Two photos are put on the device, with storage permission granted and the upload client
        // rebuilt, before the album opens.
        Screens.photosOnDevice(2)
        val album = openMyAlbum()

        Host.click(R.id.AlbumAdd)
        Screens.pickAll(album)

        // Waits first for both uploads to reach the state, and then for the album fragment's list
        // to hold both.
        Host.until(20_000) { synchronized(standIns.state) { me.photos.size == 2 } }
        val list = album.supportFragmentManager.findFragmentById(R.id.albumFrag) as HomePageAlbumFragment
        Host.until { list.datas.size == 2 }
    }

    @Test
    fun aPhotoDeletedFromMyAlbumLeavesIt() {
        val photo = photoOf(me, "lake")
        val album = openMyAlbum()

        // A long press opens the item menu, whose delete entry must remove the photo from the
        // state and from the fragment's data.
        albumItem(album).performLongClick()
        Dialogs.clickText(album.getString(R.string.delete))

        Host.until { synchronized(standIns.state) { me.photos.isEmpty() } }
        val list = album.supportFragmentManager.findFragmentById(R.id.albumFrag) as HomePageAlbumFragment
        // The entries in datas keep ids as strings, so the Int id is compared as text.
        Host.until { list.datas.none { it.id == photo.id.toString() } }
    }

    @Test
    fun aPhotoOfMyAlbumBecomesMyAvatar() {
        val photo = photoOf(me, "hill")
        val album = openMyAlbum()

        albumItem(album).performLongClick()
        Dialogs.clickText(album.getString(R.string.set_avatar))

        // Setting the avatar stores the photo's filename as me.avatar.
        Host.until { synchronized(standIns.state) { me.avatar == photo.filename } }
    }

    /** A private photo of another woman's album, opened by me (a man) as her homepage opens the album. */
    private fun openHerPrivatePhoto(): AlbumViewerActivity {
        photoOf(other, "beach")
        standIns.logIn(me)
        val album = Host.launch(Intent(app, AlbumActivity::class.java).putExtra("uid", other.uid).putExtra("photoPrivate", 0).putExtra("gender", 2)) as AlbumActivity
        // A tap on the first item opens the viewer on that photo.
        albumItem(album).performClick()
        return Host.untilOnTop(AlbumViewerActivity::class.java, 20_000)
    }

    @Test
    fun aPrivatePhotoStaysLockedWithoutVipOrCoins() {
        val viewer = openHerPrivatePhoto()
        // Without VIP or coins the viewer shows the SVIP hint. Closing the hint must leave the
        // photo unseen and hidden at alpha 0.
        Host.until(20_000) { viewer.findViewById<View>(R.id.vipHintLayout).isShown }
        assertEquals("Unlock with SVIP", viewer.findViewById<TextView>(R.id.vipTitle).text.toString())

        Host.click(R.id.vipClose)
        Host.run(1000)

        assertTrue(synchronized(standIns.state) { me.seenPhotos.isEmpty() })
        assertEquals(0f, viewer.findViewById<View>(R.id.photoView).alpha)
    }

    @Test
    fun withCoinsAPrivatePhotoIsPaidForAndShown() {
        // With 100 coins the photo is bought on opening: seenPhotos gains it and 95 coins remain,
        // so one photo costs 5. The photo then shows at alpha 1 and the hint is hidden.
        standIns.giveCoins(me, 100)
        val viewer = openHerPrivatePhoto()

        Host.until(20_000) { synchronized(standIns.state) { me.seenPhotos.isNotEmpty() } }
        assertEquals(95, synchronized(standIns.state) { me.coins })
        Host.until { viewer.findViewById<View>(R.id.photoView).alpha == 1f }
        assertFalse(viewer.findViewById<View>(R.id.vipHintLayout).isShown)
    }
}
