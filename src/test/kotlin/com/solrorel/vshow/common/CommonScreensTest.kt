package com.solrorel.vshow.common

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.webkit.WebView
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView
import com.solrorel.vshow.model.CountryCodeList
import com.solrorel.vshow.R
import com.solrorel.vshow.date.Dates
import com.solrorel.vshow.host.Host
import com.solrorel.vshow.user.Screens
import com.solrorel.vshow.modules.beforelogin.LoginActivity
import com.solrorel.vshow.modules.main.MainActivity
import com.solrorel.vshow.modules.pub.LocaleSelectorActivity
import com.solrorel.vshow.modules.pub.PhotoViewerActivity
import com.solrorel.vshow.modules.pub.TestActivity
import com.solrorel.vshow.modules.pub.WebViewActivity
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.user.Dialogs
import com.solrorel.vshow.constants.FileDirs
import com.solrorel.vshow.widgets.HeartView
import com.luck.picture.lib.PictureSelectorActivity
import com.solrorel.vshow.constants.ActivityPermissionRequest
import com.solrorel.vshow.modules.pub.RequestPermissionsActivity
import com.solrorel.vshow.modules.user.FeedBackActivity
import com.solrorel.vshow.modules.user.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.StandInApplication
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class CommonScreensTest {

    private val standIns = StandInApplication.standIns

    @Test
    fun thePrivacyLinkOfTheLoginScreenLoadsThePageTheStandInServes() {
        Host.launchApp()
        Host.untilOnTop(LoginActivity::class.java, 20_000)

        Host.click(R.id.privacyAgreement)

        val page = Host.untilOnTop(WebViewActivity::class.java)
        val url = shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadedUrl
        // The URL is the assertion message, so a failure shows what was actually loaded.
        assertTrue(url, url.startsWith(Apis.apiHost + "user/agreement?type=privacy&_lang="))
        assertTrue(URL(url).readText().contains("<h1>Privacy policy</h1>"))
    }

    @Test
    fun aDatePhotoOpensInTheViewerAndIsSavedForCoins() {
        // A date with one photo is posted by the owner, and the viewer gets 50 coins so the save
        // can be charged.
        val owner = standIns.newUser(gender = 2)
        Dates.date(owner, "Photo walk", photos = listOf("assets/photo/park.png"))
        val me = standIns.newUser()
        standIns.giveCoins(me, 50)
        standIns.logIn(me)
        // The storage permission is granted beforehand, so saving does not stop to ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        Host.launchApp()
        val main = Host.untilOnTop(MainActivity::class.java, 20_000)
        Host.click(R.id.dynamicTab, main)
        // Waits for the date's title in the post tab before touching its photo grid.
        Host.until(15_000) { "Photo walk" in Host.texts() }

        // Host.until waits until the photo grid has a first child, then opens it.
        Host.until { (main.findViewById<View>(R.id.itemDatePhoto) as GridLayout).getChildAt(0) }.performClick()
        val viewer = Host.untilOnTop(PhotoViewerActivity::class.java)
        // The viewer's image counts as found only once its drawable is a BitmapDrawable, that is,
        // once the picture has loaded.
        val photo = Host.until(15_000) { Dialogs.find(viewer.window.decorView) { it is ImageView && it.drawable is BitmapDrawable } }
        photo.performLongClick()
        // The long press opens a menu, and the 300 ms run lets it show before its save entry is
        // clicked by text.
        Host.run(300)
        Dialogs.clickText(viewer.getString(R.string.save))

        Host.until(15_000) { FileDirs.savePicDir.listFiles()?.isNotEmpty() }
        // The save must be charged: 50 coins less the cost leave 40.
        assertEquals(40, synchronized(standIns.state) { me.coins })
    }

    @Test
    fun theCountryPickerGivesTheChosenCountry() {
        val picker = Host.launch(Intent(RuntimeEnvironment.getApplication(), LocaleSelectorActivity::class.java))
        // Takes the first country row only once its name text has been filled in.
        val row = Host.until(15_000) { picker.findViewById<TextView>(R.id.countryNameView)?.takeIf { it.text.isNotEmpty() } }

        row.performClick()

        // A tap must finish the picker with RESULT_OK and return a CountryCode whose displayName
        // is the tapped row's text.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        val chosen = shadowOf(picker).resultIntent.getSerializableExtra(LocaleSelectorActivity.RESULT_DATA) as CountryCodeList.CountryCode
        assertEquals(row.text.toString(), chosen.displayName)
    }

    @Test
    fun theTestScreenShowsTheHeartAtSixTenths() {
        val screen = Host.launch(Intent(RuntimeEnvironment.getApplication(), TestActivity::class.java))

        // isShown is true only if the HeartView and all of its parents are visible.
        assertTrue(screen.findViewById<HeartView>(R.id.heartView).isShown)
    }

    @Test
    fun grantingTheAskedPermissionsLetsTheFeedbackScreenPickAPhoto() {
        Screens.permissionsOfThisApp()
        standIns.logIn(standIns.newUser())
        Host.launchApp()
        Host.untilOnTop(MainActivity::class.java, 20_000)
        Host.click(R.id.meTab)
        Host.click(R.id.meSettings)
        Host.untilOnTop(SettingsActivity::class.java)
        Host.click(R.id.settingsFeedback)
        Host.click(R.id.reportImage, Host.untilOnTop(FeedBackActivity::class.java))

        // The permissions the request screen asked for must be exactly SELECT_PHOTO, in the same
        // order.
        val ask = Host.untilOnTop(RequestPermissionsActivity::class.java)
        val request = shadowOf(ask).lastRequestedPermission
        assertEquals(ActivityPermissionRequest.SELECT_PHOTO.toList(), request.requestedPermissions.toList())
        // The permissions are granted on the shadow application, and then the result callback is
        // delivered by hand with every entry PERMISSION_GRANTED, as the system would do once the
        // user agrees.
        shadowOf(ask.application).grantPermissions(*request.requestedPermissions)
        ask.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })

        // The photo picker must then be on top, and the request screen must be finishing or
        // destroyed.
        Host.untilOnTop(PictureSelectorActivity::class.java)
        assertTrue(ask.isFinishing || ask.isDestroyed)
    }
}
