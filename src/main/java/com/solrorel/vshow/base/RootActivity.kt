/*
 * Base for activities that sets up window styling, page tracking and shared-element transition
 * handling on top of SwipeBackActivity. onCreate prepares the window and the SDK 26 orientation
 * flag before super.onCreate, then records the display height and may schedule a start of a
 * postponed enter transition. sceneTransitionAnimationStartActivityForResult stores one reenter
 * callback, and while that callback is pending, startActivityForResult drops every other launch.
 * The callback is consumed by whichever of onActivityResult or onActivityReenter runs first.
 * isEnterPostponed mirrors the postpone and start calls, so the 800 ms timers only start a
 * transition that is still waiting.
 */
package com.solrorel.vshow.base

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.TypedArray
import android.graphics.Color
import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager

import com.solrorel.vshow.channellibrary.ChannelLibrary
import com.solrorel.vshow.modules.avchat.AVChatActivity
import com.solrorel.vshow.modules.avchat.AVChatManager
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.modules.rechargeandwithdrawal.RechargeDialog
import com.solrorel.vshow.net.http.Requester
import com.solrorel.vshow.widgets.swipebacklayout.app.SwipeBackActivity

import kotlinx.coroutines.delay

import unnamed.SoftKeyBoardListener

@Suppress("UNUSED_VARIABLE")
abstract class RootActivity : SwipeBackActivity() {

    companion object {
        const val RESULT_REENTER = -2
        private const val HAS_ANIMATION = "hasAnimation"
    }

    /**
     * Full display height in pixels from getRealSize, set once in onCreate; it stays 0 before
     * that.
     */
    var screenHeight: Int = 0
        private set
    /**
     * Holds at most one pending callback; non-null blocks further launches until a result or
     * reenter consumes it.
     */
    private var reenterCallback: ((activity: RootActivity, resultCode: Int, data: Intent?, reenter: Boolean) -> Unit)? =
            null
    /**
     * Computed once in onCreate and only ever true on SDK 26; while true, setRequestedOrientation
     * does nothing.
     */
    private var needFixAndroidOreoOrientationBug: Boolean = false
    private var isEnterPostponed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // These window steps run before super.onCreate, so they take effect before the base class
        // builds the activity.
        needFixAndroidOreoOrientationBug = needFixAndroidOreoOrientationBug()
        if (needFixAndroidOreoOrientationBug) {
            fixAndroidOreoOrientation()
        }
        setMaxAspect()
        setWindowAttributes()
        softKeyBoardListener()
        super.onCreate(savedInstanceState)
        val point = Point()
        windowManager.defaultDisplay.getRealSize(point)
        screenHeight = point.y
        delayStartPostponedEnterTransition()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so delayStartPostponedEnterTransition reads the HAS_ANIMATION
        // extra of the new intent, not the original one.
        setIntent(intent)
        delayStartPostponedEnterTransition()
    }

    override fun onResume() {
        super.onResume()
        //统计页面
        ChannelLibrary.trackingPageStart(this)
        if (this !is AVChatActivity) {
            // A pending recharge title is shown on the next resumed activity that is not an
            // AVChatActivity, then cleared so it appears only once.
            AVChatManager.showResumeRechargeDialogTitle?.run {
                RechargeDialog.show(this@RootActivity, this)
                AVChatManager.showResumeRechargeDialogTitle = null
            }
        }
    }

    override fun onPause() {
        super.onPause()
        //统计页面
        ChannelLibrary.trackingPageEnd(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        Requester.cancelAll(this)
        // Drops the lambda, which may capture another activity, once this one is destroyed.
        reenterCallback = null
    }

    override fun setRequestedOrientation(requestedOrientation: Int) {
        //fix android o orientation bug
        if (needFixAndroidOreoOrientationBug) return
        super.setRequestedOrientation(requestedOrientation)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (reenterCallback != null) {
            // reenter=false marks the plain result path; clearing afterwards unblocks
            // startActivityForResult.
            reenterCallback?.invoke(this, resultCode, data, false)
            reenterCallback = null
        }
    }

    override fun onActivityReenter(resultCode: Int, data: Intent?) {
        super.onActivityReenter(resultCode, data)
        if (reenterCallback != null) {
            reenterCallback?.invoke(this, resultCode, data, true)
            reenterCallback = null
            // If the callback never started the postponed transition, it is forced after 800 ms so
            // the returning activity does not stay hidden.
            launchWithMainDispatcher {
                delay(800)
                if (isEnterPostponed) {
                    startPostponedEnterTransition()
                }
            }
        }
    }

    override fun postponeEnterTransition() {
        isEnterPostponed = true
        super.postponeEnterTransition()
    }

    override fun startPostponedEnterTransition() {
        isEnterPostponed = false
        super.startPostponedEnterTransition()
    }

    /**
     * Any launch reaching this override while a reenter callback is pending is silently ignored.
     */
    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        if (reenterCallback == null) {
            super.startActivityForResult(intent, requestCode, options)
        }
    }

    fun sceneTransitionAnimationStartActivity(
            intent: Intent,
            options: Bundle,
            reenterCallback: (activity: RootActivity, resultCode: Int, data: Intent?, reenter: Boolean) -> Unit) {
        // Delegates with request code 0xffff, so callers only receive the callback and never
        // choose a code.
        sceneTransitionAnimationStartActivityForResult(intent, 0xffff, options, reenterCallback)
    }

    fun sceneTransitionAnimationStartActivityForResult(
            intent: Intent,
            requestCode: Int,
            options: Bundle,
            reenterCallback: (activity: RootActivity, resultCode: Int, data: Intent?, reenter: Boolean) -> Unit) {
        if (this.reenterCallback == null) {
            // The callback is stored first, so the call must go to super; the override above would
            // otherwise drop this very launch.
            this.reenterCallback = reenterCallback
            // The extra lets the started RootActivity schedule its postponed enter transition in
            // delayStartPostponedEnterTransition.
            intent.putExtra(HAS_ANIMATION, true)
            super.startActivityForResult(intent, requestCode, options)
        }
    }

    protected open fun setWindowAttributes() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        val decorView = window.decorView
        val option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        // Assigning rather than OR-ing replaces any earlier system UI flags, letting content draw
        // behind the status bar.
        decorView.systemUiVisibility = option
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
        setStatusBarIconAndTextStyle(StatusBarIconAndTextStyle.LIGHT)
    }

    enum class StatusBarIconAndTextStyle {
        LIGHT, DARK
    }

    protected fun setStatusBarIconAndTextStyle(style: StatusBarIconAndTextStyle) {
        val decorView = window.decorView
        if (StatusBarIconAndTextStyle.DARK == style) {
            window.navigationBarColor = 0xffffffff.toInt()
            // DARK sets the light-status-bar flag, which gives dark icons; the flag only exists
            // from API 23, so older versions change just the navigation bar colour.
            if (android.os.Build.VERSION.SDK_INT >= 23) {
                decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        } else {
            window.navigationBarColor = 0xff151515.toInt()
            if (android.os.Build.VERSION.SDK_INT >= 23) {
                // The flag is toggled off with xor only after checking it is set; for example,
                // visibility 0x2000 xor 0x2000 gives 0, but xor on 0 would turn it on.
                if (decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR == View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) {
                    decorView.systemUiVisibility =
                            decorView.systemUiVisibility xor View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                }
            }
        }
    }

    private fun setMaxAspect() {
        try {
            // A lookup failure becomes null, and the safe calls then skip the put, as they do when
            // metaData is null.
            packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
        } catch (e: Exception) {
            null
        }?.metaData?.putString("android.max_aspect", "2.1")
    }

    private fun fixAndroidOreoOrientation() {
        try {
            // Reflectively overwrites the hidden mActivityInfo orientation with UNSPECIFIED; any
            // failure is swallowed and the orientation is left unchanged.
            val field = Activity::class.java.getDeclaredField("mActivityInfo")
            field.isAccessible = true
            (field.get(this) as ActivityInfo).screenOrientation =
                    ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } catch (t: Throwable) {
        }
    }

    @Suppress("PrivateApi")
    private fun needFixAndroidOreoOrientationBug() = if (Build.VERSION.SDK_INT == 26) {
        try {
            // Reads the window style attributes through the internal styleable array and asks the
            // hidden ActivityInfo.isTranslucentOrFloating; any reflection failure yields false.
            val obtainStyledAttributes = obtainStyledAttributes(
                    Class.forName("com.android.internal.R\$styleable")
                            .getField("Window").get(null) as IntArray
            )
            val isTranslucentOrFloating = ActivityInfo::class.java.getMethod(
                    "isTranslucentOrFloating",
                    TypedArray::class.java
            ).apply { isAccessible = true }
                    .invoke(null, obtainStyledAttributes) as Boolean
            obtainStyledAttributes.recycle()
            isTranslucentOrFloating
        } catch (t: Throwable) {
            false
        }
    } else false

    private fun delayStartPostponedEnterTransition() {
        // Only launches tagged by sceneTransitionAnimationStartActivityForResult get the 800 ms
        // fallback that starts a still-postponed enter transition.
        if (intent.getBooleanExtra(HAS_ANIMATION, false)) {
            launchWithMainDispatcher {
                delay(800)
                if (isEnterPostponed) {
                    startPostponedEnterTransition()
                }
            }
        }
    }

    private fun softKeyBoardListener() {
        SoftKeyBoardListener.setListener(this, object : SoftKeyBoardListener.OnSoftKeyBoardChangeListener {
            override fun keyBoardShow(height: Int) {
                // Writes the keyboard height only when it differs from the stored value, avoiding
                // repeated preference edits for the same height.
                if (PreferencesManager.keyboardHeight != height) {
                    PreferencesManager.editConfig().setKeyboardHeight(height).apply()
                }
            }

            override fun keyBoardHide(height: Int) {
            }
        })
    }

}
