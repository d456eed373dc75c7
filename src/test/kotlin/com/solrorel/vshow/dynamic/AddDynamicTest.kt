/*
 * Exercises AddDynamicActivity, the publish screen reached from the post tab, with photos and a
 * topic, with text alone, with a recorded video and with a voice clip. openPublish grants storage,
 * camera and microphone permissions, logs in a new user and walks from MainActivity to the screen.
 * newUploadClient runs before each test to clear the upload client's static fields and reset the
 * call status. Each publishing test presses save, polls standIns.state.posts for the post by its
 * text, checks the stored fields, then waits for MainActivity. Media the device can't produce,
 * namely decoder metadata and microphone bytes, is supplied by the test itself.
 */
package com.solrorel.vshow.dynamic

import android.Manifest
import android.view.MotionEvent
import android.os.SystemClock
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import com.solrorel.vshow.R
import com.solrorel.vshow.host.Host
import com.solrorel.vshow.modules.avchat.AVChatStatusManager
import com.solrorel.vshow.uploadfile.AliOSS
import com.solrorel.vshow.modules.dynamic.AddDynamicActivity
import com.solrorel.vshow.modules.dynamic.LocalVideoViewerActivity
import com.solrorel.vshow.modules.dynamic.ShotActivity
import com.solrorel.vshow.modules.main.MainActivity
import com.solrorel.vshow.user.Screens
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import standin.StandInApplication
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AddDynamicTest {

    private val standIns = StandInApplication.standIns

    /**
     * Each test is a new app process: the upload client is built again, for this test's object store,
     * and no call runs (one would keep the microphone from recording).
     */
    @Before
    fun newUploadClient() {
        // Nulls the private static fields instance and context through reflection, so the client
        // is built again on first use with the current application.
        for (field in listOf("instance", "context")) AliOSS::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        // IDLE tells the app that no call is in progress.
        AVChatStatusManager.status = AVChatStatusManager.Status.IDLE
    }

    /** A new user opens the publish screen from the post tab's add button. */
    private fun openPublish(): AddDynamicActivity {
        // Permissions are granted before the launch so the screen's permission checks pass without
        // prompting.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
        )
        standIns.logIn(standIns.newUser())
        Host.launchApp()
        Host.untilOnTop(MainActivity::class.java, 20_000)
        Host.click(R.id.dynamicTab)
        Host.click(R.id.dynamicAdd)
        return Host.untilOnTop(AddDynamicActivity::class.java)
    }

    @Test
    fun threePickedPhotosArePublishedWithATopicAndTheScreenCloses() {
        // Three photos exist on the device before the screen opens, so its album list should count
        // 3.
        Screens.photosOnDevice(3)
        val add = openPublish()

        // the album shows in the page under the text; a tap on the text brings up the keyboard, which closes it
        Host.until { add.findViewById<ListView>(android.R.id.list)?.takeIf { it.isShown && it.count == 3 } }
        val text = add.findViewById<EditText>(R.id.addDynamicContent)
        val time = SystemClock.uptimeMillis()
        // A real down/up touch pair is sent instead of performClick, so the EditText's own touch
        // handling raises the keyboard. Both events share one down time, 10 ms apart, at point
        // (5,5).
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) text.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, action, 5f, 5f, 0))
        text.setText("At the lake")
        // The album hiding is the sign that the keyboard opened.
        Host.until { !add.findViewById<View>(R.id.albumContainer).isShown }
        // the first press on Photo opens the picker
        Host.click(R.id.addDynamicPhoto, add)
        // pickAll selects every photo in the picker, and the post below is expected to carry all
        // three.
        Screens.pickAll(add)
        // the topic chip offers the server's topics; one is chosen
        Host.click(R.id.dynamicTopic, add)
        // Searches the shown dialogs newest first for the topic list and waits until it has child
        // rows, which means the server's topics arrived.
        val topics = Host.until { ShadowDialog.getShownDialogs().asReversed().firstNotNullOfOrNull { d -> d.findViewById<RecyclerView>(R.id.selTopicList)?.takeIf { it.childCount > 0 } } }
        // The helper searches the list's view tree for the Travel label. The click plus 100 ms of
        // running lets the chip update.
        textView(topics, "Travel")!!.performClick()
        Host.run(100)
        assertEquals("Travel", add.findViewById<TextView>(R.id.dynamicTopic).text)
        Host.click(R.id.addDynamicSave, add)

        val post = Host.until(20_000) { synchronized(standIns.state) { standIns.state.posts.values.firstOrNull { it.content == "At the lake" } } }
        assertEquals(3, post.photos.size)
        // The chosen Travel topic is expected to be stored as topicId 2.
        assertEquals("2", post.topicId)
        Host.untilOnTop(MainActivity::class.java)
        Host.until { "At the lake" in Host.texts() }
    }

    @Test
    fun textAloneIsNotPublished() {
        val add = openPublish()

        add.findViewById<EditText>(R.id.addDynamicContent).setText("Only words")
        // No photo, video or voice is attached, so saving is refused with a toast and nothing is
        // stored.
        Host.click(R.id.addDynamicSave)

        // The toast is checked right after the click, so the refusal is expected to happen
        // synchronously.
        assertEquals(add.getString(R.string.dynamic_release_not_empty), ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.message).text)
        assertNull(synchronized(standIns.state) { standIns.state.posts.values.firstOrNull { it.content == "Only words" } })
    }

    @Test
    fun aVideoFromTheRecorderIsPreviewedAndPublished() {
        val add = openPublish()
        add.findViewById<EditText>(R.id.addDynamicContent).setText("My first clip")

        Host.click(R.id.addDynamicVideo)
        val shot = Host.untilOnTop(ShotActivity::class.java)
        // Lets the recorder screen start before the shutter area is pressed.
        Host.run(500)
        Host.click(R.id.shotClickLayout)
        // the recorder stops by itself at the longest length
        Host.until(40_000) { shot.findViewById<View>(R.id.shotSure).isShown }
        // what the device's media decoder reads from the recorded file
        val video = File(shot.externalCacheDir, "CameraRecorder.mp4").absolutePath
        // The metadata is fed after recording and before confirming, because the screen reads
        // length, size, rotation and a cover frame from the file. For example, 15000 ms becomes
        // 00:15 on the form and length 15 on the post.
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "15000")
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "720")
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1280")
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0")
        ShadowMediaMetadataRetriever.addFrame(video, 0, Bitmap.createBitmap(72, 128, Bitmap.Config.ARGB_8888))
        Host.click(R.id.shotSure)
        // Identity comparison: the same form instance must be back on top, not a new one.
        Host.until { Host.top === add }
        assertEquals("00:15", add.findViewById<TextView>(R.id.addDynamicVideoLength).text)

        Host.click(R.id.addDynamicVideoLayout, add)
        val viewer = Host.untilOnTop(LocalVideoViewerActivity::class.java)
        // The viewer's cover hides once playback starts; going back then returns to the form.
        Host.until { !viewer.findViewById<View>(R.id.cover).isShown }
        viewer.onBackPressed()
        Host.until { Host.top === add }

        Host.click(R.id.addDynamicSave, add)
        val post = Host.until(20_000) { synchronized(standIns.state) { standIns.state.posts.values.firstOrNull { it.content == "My first clip" } } }
        // The length is stored in seconds as a string, and the width 720 comes from the fed
        // metadata.
        assertEquals("15", post.video!!["length"])
        assertEquals(720, post.width)
        Host.untilOnTop(MainActivity::class.java)

        Host.until { "My first clip" in Host.texts() }
    }

    @Test
    fun aRecordedVoiceClipIsPublishedWithItsText() {
        val add = openPublish()

        Host.click(R.id.addDynamicVoice, add)
        Host.click(R.id.voicePanelLayout, add)
        // Polls the timer: for example "6s" becomes 6 after removing the suffix. Text that doesn't
        // parse gives null and keeps the wait going, until at least six seconds have passed.
        Host.until { add.findViewById<TextView>(R.id.voiceTime).text.toString().removeSuffix("s").toIntOrNull()?.let { it >= 6 } }
        Host.click(R.id.voicePanelLayout, add)
        // what the device's microphone wrote into the file the recorder was given
        val clip = File(AddDynamicActivity::class.java.getDeclaredField("voicePath").apply { isAccessible = true }.get(add) as String)
        // 800 bytes counting up from 0, wrapping past 127, are written so that the upload has a
        // non-empty file.
        clip.writeBytes(ByteArray(800) { it.toByte() })
        Host.click(R.id.voiceSave, add)
        // photos don't mix with a voice clip
        Host.click(R.id.addDynamicTakePhoto, add)
        assertEquals(add.getString(R.string.switch_voice_error_hint), ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.message).text)

        // a voice clip goes out only with some text
        Host.click(R.id.addDynamicSave, add)
        // A clip with empty text is refused with its own hint. The text is then set and save is
        // pressed again.
        assertEquals(add.getString(R.string.release_voice_error_hint), ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.message).text)
        add.findViewById<EditText>(R.id.addDynamicContent).setText("Hear the waves")
        Host.click(R.id.addDynamicSave, add)

        val post = Host.until(20_000) { synchronized(standIns.state) { standIns.state.posts.values.firstOrNull { it.content == "Hear the waves" } } }
        // The stored audio URL ends with the local file's name, and the stored duration is the
        // timer's count of at least six seconds.
        assertTrue(post.audioUrl.endsWith(clip.name))
        assertTrue(post.audioDuration >= 6)
        Host.untilOnTop(MainActivity::class.java)
    }

    /**
     * Depth-first search that returns the first TextView whose text matches exactly. Unlike the
     * helpers in the detail and feed tests, it does not require the view to be shown.
     */
    private fun textView(view: View, text: String): TextView? = when (view) {
        is TextView -> view.takeIf { it.text.toString() == text }
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { textView(view.getChildAt(it), text) }
        else -> null
    }
}
