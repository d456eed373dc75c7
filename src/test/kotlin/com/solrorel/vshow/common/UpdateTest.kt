package com.solrorel.vshow.common

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.core.content.FileProvider
import com.solrorel.vshow.R
import com.solrorel.vshow.constants.FileDirs
import com.solrorel.vshow.host.Host
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.modules.version.NewVersionActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import standin.Release
import standin.StandInApplication
import java.io.File
import java.nio.file.Files
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UpdateTest {

    private val standIns = StandInApplication.standIns

    /** An APK of this app at versionCode, packed by aapt as the build packs the app's resources. */
    private fun apk(versionCode: Int): ByteArray {
        val dir = Files.createTempDirectory("release").toFile()
        val manifest = File(dir, "AndroidManifest.xml").apply {
            writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.solrorel.vshow" android:versionCode="$versionCode"><application /></manifest>""")
        }
        val apk = File(dir, "release.apk")
        val aapt = ProcessBuilder("aapt", "package", "-f", "-M", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path)
            .inheritIO().start()
        check(aapt.waitFor() == 0) { "aapt failed" }
        return apk.readBytes().also { dir.deleteRecursively() }
    }

    /** Runs the main looper until the app starts an activity of another app (Host passes those by), and gives its intent. */
    private fun startedOutside(activity: Activity): Intent {
        val until = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
            generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.component == null }?.let { return it }
            check(System.currentTimeMillis() < until) { "No activity of another app started" }
        }
    }

    /**
     * A device runs one app a process; here FileDirs keeps the folders of this JVM's first app and
     * FileProvider the roots it read first. Puts this device's external storage where FileDirs
     * points and lets FileProvider read its roots again, as in a new process.
     */
    private fun asInANewProcess() {
        ShadowEnvironment.setExternalStorageDirectory(FileDirs.fileDir.parentFile!!.toPath())
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @Test
    fun aNewerReleaseIsDownloadedFromTheAssetHostAndHandedToTheInstaller() {
        val apk = apk(1038)
        synchronized(standIns.state) { standIns.state.release = Release(1038, "1.0.38", apk) }
        standIns.logIn(standIns.newUser())
        asInANewProcess()
        // Not the first launch, so the main screen checks for an update.
        PreferencesManager.otherSharedPreferences.edit().putBoolean("check_update", true).apply()
        Host.launchApp()
        val update = Host.untilOnTop(NewVersionActivity::class.java, 20_000)

        // Clicked outside Host, which would pass the installer's intent by.
        update.findViewById<View>(R.id.updateButton).performClick()

        val install = startedOutside(update)
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("update.apk", install.data!!.lastPathSegment)
        assertArrayEquals(apk, File(FileDirs.fileDir, "update.apk").readBytes())
    }
}
