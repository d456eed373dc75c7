package com.solrorel.vshow.user

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.solrorel.vshow.util.PermissionUtil
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Environment
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.luck.picture.lib.PictureSelectorActivity
import com.solrorel.vshow.R
import com.solrorel.vshow.host.Host
import com.solrorel.vshow.uploadfile.AliOSS
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.StandInApplication
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** What a user does with the dialog on top, and the text of the latest toast. */
object Dialogs {

    /** The first visible view that takes test in the dialogs shown, the latest first, once one shows it. */
    private fun inDialogs(test: (View) -> Boolean): View =
        Host.until { ShadowDialog.getShownDialogs().filter { it.isShowing }.asReversed().firstNotNullOfOrNull { find(it.window!!.decorView, test) } }

    fun find(view: View, test: (View) -> Boolean): View? = when {
        test(view) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), test) }
        else -> null
    }

    /** Clicks the visible view showing text in a dialog shown (the latest first), or else under root. */
    fun clickText(text: String, root: View? = null) {
        val shows = { v: View -> v is TextView && v.isShown && v.text.toString() == text }
        (if (root == null) inDialogs(shows) else find(root, shows)!!).performClick()
        Host.run(100)
    }

    fun clickId(id: Int) {
        inDialogs { it.id == id && it.isShown }.performClick()
        Host.run(100)
    }

    fun toast(): String? = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.message)?.text?.toString()
}

/** What a user does on screens: picks photos, taps list rows; and the results the system hands back. */
object Screens {

    /**
     * PermissionUtil keeps the app of the first test that used it, and its result receiver is
     * registered there: point it at this test's app and hand this app's results to its callbacks.
     */
    @Suppress("UNCHECKED_CAST")
    fun permissionsOfThisApp() {
        val app = RuntimeEnvironment.getApplication()
        val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
        val context = PermissionUtil::class.java.getDeclaredField("context")
        unsafe.putObject(unsafe.staticFieldBase(context), unsafe.staticFieldOffset(context), app)
        val callbacks = PermissionUtil::class.java.getDeclaredField("callbackMap").apply { isAccessible = true }
            .get(null) as HashMap<String, (Boolean) -> Unit>
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                callbacks.remove(intent.getStringExtra("noticeStr"))?.invoke(intent.getBooleanExtra("granted", false))
            }
        }, IntentFilter("com.solrorel.vshow.action.requestPermissionsResult"), Context.RECEIVER_NOT_EXPORTED)
    }

    /** Puts count photos in the device's picture folder and lets the app read them. */
    fun photosOnDevice(count: Int) {
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).apply { mkdirs() }
        for (i in 0 until count) File(dir, "photo$i.png").outputStream().use {
            Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(60 * i, 120, 200)) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
        )
        newUploadClient()
    }

    /** A file that another user's app put in the object store under key. */
    fun putObject(key: String, bytes: ByteArray) {
        (URL("${StandInApplication.standIns.objects.endpoint}/vshow-file/$key").openConnection() as HttpURLConnection).run {
            requestMethod = "PUT"
            doOutput = true
            setRequestProperty("Authorization", "OSS author:signature")
            outputStream.use { it.write(bytes) }
            check(responseCode == 200)
            disconnect()
        }
    }

    /** The upload client lives in statics that outlast an earlier test's app and object store: it is built again for this test's. */
    fun newUploadClient() {
        for (field in listOf("instance", "context")) AliOSS::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }

    /** In the picker the caller opened, picks every photo and taps done, back to the caller. */
    fun pickAll(caller: Activity) {
        val picker = Host.untilOnTop(PictureSelectorActivity::class.java)
        val files = picker.findViewById<ListView>(android.R.id.list)
        for (i in 0 until files.count) files.performItemClick(null, i, i.toLong())
        picker.findViewById<View>(android.R.id.button1).performClick()
        Host.until { Host.top === caller }
        Host.run(100)
    }

    /** The list row that shows text on the top screen, once it is there. */
    fun row(text: String): View {
        var row = Host.until(20_000) { Dialogs.find(Host.top.window.decorView) { it is TextView && it.isShown && it.text.toString() == text } }
        while (row.parent !is RecyclerView) row = row.parent as View
        return row
    }

    /** Taps the list row that shows text on the top screen, with a touch as a finger gives. */
    fun tapRow(text: String) {
        val row = row(text)
        val list = row.parent as ViewGroup
        val time = SystemClock.uptimeMillis()
        val x = row.left + row.width / 2f
        val y = row.top + row.height / 2f
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, action, x, y, 0))
        }
        Host.run(100)
    }
}
