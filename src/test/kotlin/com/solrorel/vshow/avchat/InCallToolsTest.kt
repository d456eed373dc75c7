/*
 * Runs a man's answered call and works its controls: mask, mic, speaker, camera switch, HD mode,
 * beauty and the recharge hint. Each test gives coins itself, sets up the call with
 * CallScene.answeredCall, then clicks through the call screen and MoreDialog. Results are read
 * from three places: the server records in standIns.state (under its lock), private fields of the
 * shared TRTCCloud instance, and the saved beauty preferences.
 */
package com.solrorel.vshow.avchat

import android.app.Dialog
import android.content.SharedPreferences
import android.view.KeyEvent
import android.view.View
import android.widget.SeekBar
import com.solrorel.vshow.R
import com.solrorel.vshow.avchat.CallScene.answeredCall
import com.solrorel.vshow.avchat.CallScene.standIns
import com.solrorel.vshow.host.Host
import com.solrorel.vshow.modules.avchat.MoreDialog
import com.solrorel.vshow.modules.rechargeandwithdrawal.RechargeDialog
import com.solrorel.vshow.user.Dialogs
import com.tencent.liteav.demo.beauty.TXBeautyConfig
import com.tencent.liteav.demo.beauty.TXBeautySettingsDialog
import com.tencent.trtc.TRTCCloud
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import standin.User

/**
 * The tools of a running call, the app's user (a man) calling a woman who answers.
 */
@RunWith(RobolectricTestRunner::class)
class InCallToolsTest {

    private lateinit var man: User
    private lateinit var woman: User

    /**
     * Unlike CallScene.couple, gives no coins here, because some tests need the man to hold
     * exactly one minute's price.
     */
    @Before
    fun scene() {
        CallScene.clean()
        man = standIns.newUser(gender = 1)
        woman = standIns.newUser(gender = 2)
        CallScene.grantAVChat()
    }

    @After
    fun clean() = CallScene.clean()

    /**
     * Reads a private field of the TRTCCloud shared instance through reflection, with the current
     * top screen as its context.
     */
    private fun engine(field: String): Any? =
        TRTCCloud::class.java.getDeclaredField(field).apply { isAccessible = true }.get(TRTCCloud.sharedInstance(Host.top))

    private fun <D : Dialog> showing(cls: Class<D>): D =
        Host.until { ShadowDialog.getShownDialogs().lastOrNull { cls.isInstance(it) && it.isShowing } }.let { cls.cast(it)!! }

    @Test
    fun theMaskHidesTheManAndIsSavedOnTheServer() {
        standIns.giveCoins(man, 1000)
        answeredCall(man, woman)

        Host.click(R.id.maskButton)

        // magiskOpen on the man's server record turns 1 once the app has sent the mask state. It
        // is read under the same lock as every other read of standIns.state.
        Host.until(20_000) { synchronized(standIns.state) { man.magiskOpen == 1 } }
        Host.until { Host.top.findViewById<View>(R.id.localMask).visibility == View.VISIBLE }
    }

    @Test
    fun micSpeakerAndCameraReachTheEngine() {
        standIns.giveCoins(man, 1000)
        answeredCall(man, woman)
        // Records the camera facing before the switch, so the assert can compare against its
        // opposite.
        val frontCamera = engine("frontCamera")

        Host.click(R.id.micButton)
        Host.click(R.id.voiceButton)
        Host.click(R.id.moreButton)
        showing(MoreDialog::class.java).findViewById<View>(R.id.switchCameraButton)!!.performClick()

        assertEquals(false, engine("localAudio"))
        assertEquals(true, engine("allRemoteAudioMuted"))
        // frontCamera != true counts an unset field (null) as false, so the expected value is then
        // true.
        assertEquals(frontCamera != true, engine("frontCamera"))
    }

    /** HD needs a screen 720 pixels wide. */
    @Test
    @Config(qualifiers = "xxhdpi")
    fun hdModeIsPaidForOrFreeForAnSvip() {
        // He holds exactly one minute's price, so after the answer nothing is left to pay for HD.
        standIns.giveCoins(man, woman.videoChatPrice)
        val call = answeredCall(man, woman)
        Host.run(4000)
        Host.click(R.id.moreButton)
        val hd = showing(MoreDialog::class.java).findViewById<View>(R.id.hdModeButton)!!
        assertEquals(View.VISIBLE, hd.visibility)

        hd.performClick()
        Host.run(2000)
        // With no coins left, the first tap must leave hdMode at 0 on the server and leave the
        // button unselected.
        assertEquals(0, call.hdMode)
        assertFalse(hd.isSelected)

        // vipUntil is set one day (86_400_000 ms) ahead and vipLevel to 2; after that the same tap
        // must switch HD on without payment.
        synchronized(standIns.state) { man.vipUntil = System.currentTimeMillis() + 86_400_000; man.vipLevel = 2 }
        hd.performClick()
        Host.until(20_000) { call.hdMode == 1 }
        Host.until { hd.isSelected }
    }

    /** The settings the beauty dialog of calls saves (kept by the config the process made first). */
    private fun savedBeauty(): SharedPreferences {
        // Takes the static cacheConfigs map, then the preferences field of the config stored under
        // avChat. If no avChat config exists yet, get is called on null and throws.
        val configs = TXBeautyConfig::class.java.getDeclaredField("cacheConfigs").apply { isAccessible = true }.get(null) as Map<*, *>
        return TXBeautyConfig::class.java.getDeclaredField("preferences").apply { isAccessible = true }.get(configs["avChat"]) as SharedPreferences
    }

    @Test
    fun aBeautyLevelReachesTheEngineAndIsSaved() {
        standIns.giveCoins(man, 1000)
        answeredCall(man, woman)
        Host.click(R.id.moreButton)
        showing(MoreDialog::class.java).findViewById<View>(R.id.makeupButton)!!.performClick()
        val panel = showing(TXBeautySettingsDialog::class.java).findViewById<View>(R.id.beautyPanel)!!

        Dialogs.clickText("Whiten", panel)
        val bar = Dialogs.find(panel) { it is SeekBar } as SeekBar
        // Each DPAD_RIGHT is expected to raise the progress by one, so a progress of 3 becomes 5.
        // The whiteness level in the engine and in the preferences must then equal that value.
        val level = bar.progress + 2
        repeat(2) { bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)) }
        Dialogs.clickText("\u2715", panel)

        val beauty = TRTCCloud.sharedInstance(Host.top).beautyManager
        assertEquals(level, beauty.javaClass.getDeclaredField("whitenessLevel").apply { isAccessible = true }.get(beauty))
        // The default of -1 makes a missing key fail the assert rather than match.
        assertEquals(level, savedBeauty().getInt("mei_bai_level", -1))
    }

    @Test
    fun theRechargeHintShowsWhenTheLastMinuteIsPaid() {
        standIns.giveCoins(man, woman.videoChatPrice)
        answeredCall(man, woman)

        // Coins worth one minute are spent at the answer, so the hint shows at once; an alpha of 1
        // means it is fully shown.
        Host.until(20_000) { Host.top.findViewById<View>(R.id.noCoinsHint).alpha == 1f }
        Host.click(R.id.rechargeButton)

        assertTrue(showing(RechargeDialog::class.java).isShowing)
    }
}
