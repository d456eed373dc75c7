/*
 * Tests the path of one photo from the picture picker to the object store. A PNG is written to the
 * public Pictures folder and picked through PictureSelectorActivity, the same way the screens
 * pick. It is then handed to UploadTaskManager inside an UploadTask2. The success callback's list
 * is checked against the expected object key, the object stored under that key, and the URL that
 * FileUtil builds for it. setUp clears the AliOSS statics and signs a new user in before each
 * test, so the key holds that user's uid.
 */
package com.solrorel.vshow.uploadfile

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.ListView
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.PictureSelectorActivity
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.util.FileUtil
import com.solrorel.vshow.util.OtherUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.FileEndpoints
import standin.StandInApplication
import standin.StandIns
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UploadTaskManagerTest {

    private lateinit var standIns: StandIns

    @Before
    fun setUp() {
        standIns = StandInApplication.standIns
        // AliOSS keeps its client in statics, which outlive an earlier test's app and store here.
        for (field in listOf("instance", "context")) AliOSS::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        // Signed in as a login does, so the message service's own update of the session keeps it.
        standIns.logIn(standIns.state.newUser())
    }

    @Test
    fun aPickedPhotoLandsInTheStoreUnderItsNameAndTheCallbackGetsIt() {
        val photo = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "beach.png")
        photo.parentFile!!.mkdirs()
        // A 40×30 solid blue PNG gives the file a real byte length and real content, and both go
        // into the expected key below.
        photo.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }

        // picked the way the screens pick: the picker opens for a result, a tap on the photo, done
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        PictureSelector.create(host).openGallery(PictureMimeType.ofImage()).selectionMode(PictureConfig.SINGLE).forResult(7)
        // The picker is built from the intent that the host started for result, so it runs with
        // the image-only, single-selection config set on the line above.
        val picker = Robolectric.buildActivity(PictureSelectorActivity::class.java, shadowOf(host).nextStartedActivityForResult.intent).setup().get()
        // The click on position 0 selects the first listed file, and button1 then finishes the
        // picker with that selection as its result.
        picker.findViewById<ListView>(android.R.id.list).performItemClick(null, 0, 0)
        picker.findViewById<View>(android.R.id.button1).performClick()
        val picked = PictureSelector.obtainMultipleResult(shadowOf(picker).resultIntent) as ArrayList<LocalMedia>
        assertEquals(photo.absolutePath, picked.single().realPath)

        // The latch is counted down on success and on failure alike, so the wait ends either way.
        // On failure uploaded stays null, and the !! below fails the test.
        val done = CountDownLatch(1)
        var uploaded: List<UploadFile>? = null
        UploadTaskManager.getInstance().addTask(UploadTask2(picked), object : IUploadCallback {
            override fun onSuccess(netType: Int, list: ArrayList<UploadFile>) {
                uploaded = list
                done.countDown()
            }

            override fun onFailure(netType: Int, errorCode: Int, nextPosition: Int) = done.countDown()
        })
        val until = System.currentTimeMillis() + 20_000
        // Polls in 10 ms steps for up to 20 s, idling the main looper on each round so that work
        // posted to it, such as the callbacks, gets to run.
        while (!done.await(10, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
        }

        // The expected key is built from the signed-in uid, the file's length in bytes and
        // OtherUtil.md5_file_100KB of the file. For example, uid 5 gives
        // user/5/png_<length>_<hash>.png.
        val name = "user/${PreferencesManager.uid}/png_${photo.length()}_${OtherUtil.md5_file_100KB(photo)}.png"
        assertEquals(name, uploaded!!.single().file_name)
        assertNotNull(standIns.objects[FileEndpoints.BUCKET, name])
        // FileUtil.getFileUrl must map the stored key to the same full URL that
        // Apis.getAssetsFullUrl gives.
        assertEquals(Apis.getAssetsFullUrl(name), FileUtil.getFileUrl(uploaded!!.single().file_name))
    }
}
