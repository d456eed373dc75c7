package com.solrorel.vshow.user

import android.Manifest
import android.app.Activity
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
import java.io.File

/** What a user does with the dialog on top, and the text of the latest toast. */
object Dialogs {

    private fun root(): View = ShadowDialog.getLatestDialog().window!!.decorView

    fun find(view: View, test: (View) -> Boolean): View? = when {
        test(view) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), test) }
        else -> null
    }

    /** Clicks the visible view showing text in the dialog on top, or else under root. */
    fun clickText(text: String, root: View = root()) {
        find(root) { it is TextView && it.isShown && it.text.toString() == text }!!.performClick()
        Host.run(100)
    }

    fun clickId(id: Int) {
        root().findViewById<View>(id).performClick()
        Host.run(100)
    }

    fun toast(): String? = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.message)?.text?.toString()
}

/** What a user does on screens: picks photos, taps list rows; and the results the system hands back. */
object Screens {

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

    /** The upload client lives in statics that outlast an earlier test's app and object store: it is built again for this test's. */
    fun newUploadClient() {
        for (field in listOf("instance", "context")) AliOSS::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }

    /** In the picker the caller opened, picks every photo, taps done and hands the pick back to the caller. */
    fun pickAll(caller: Activity) {
        val picker = Host.untilOnTop(PictureSelectorActivity::class.java)
        val files = picker.findViewById<ListView>(android.R.id.list)
        for (i in 0 until files.count) files.performItemClick(null, i, i.toLong())
        picker.findViewById<View>(android.R.id.button1).performClick()
        Host.until { Host.top === caller }
        returnResult(caller, picker)
    }

    /** Hands the caller what the finished child set as its result, as the system does. */
    fun returnResult(caller: Activity, child: Activity) {
        shadowOf(caller).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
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
