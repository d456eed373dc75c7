/*
 * Shows a draggable floating bubble for an ongoing call on top of whichever activity is resumed,
 * and hides it when no call is active or the activity is on the ignore list. It uses an overlay
 * window when the app has overlay permission and adding that window succeeds, and otherwise adds a
 * dialog window attached to the current activity. One inflated view and one shared LayoutParams
 * object are reused for every add. The type field of the LayoutParams records which kind of window
 * is current, and 0 means there is none. init must run first, because every lateinit view and the
 * application are assigned there.
 */
package com.solrorel.vshow.modules.avchat

import android.animation.ValueAnimator
import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import com.solrorel.vshow.R
import com.solrorel.vshow.base.ActivityList
import com.solrorel.vshow.util.FloatPermissionChecker
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.PressEffectUtil
import java.util.HashSet

/**
 * 通话中用户最小化迷你界面功能
 */
object AVChatMinimizedFloatingWindow {

    private var count: Int = 0

    // 当前系统窗口接口类型，优先系统级悬浮窗，其次退化到应用级
    private val systemWindowType =
        if (Build.VERSION.SDK_INT >= 26)
            /**
             * On API 26 and above the overlay type is used, and older releases fall back to the
             * phone window type.
             */
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else
            @Suppress("DEPRECATION")
            WindowManager.LayoutParams.TYPE_PHONE

    // 迷你界面布局参数
    private val wmParams = WindowManager.LayoutParams().apply {
        // Type 0 means no window is added or pending, and the create methods compare against this
        // value to skip redundant re-adds.
        type = 0
        // With not-focusable set, key input stays with the window underneath.
        flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        width = WindowManager.LayoutParams.WRAP_CONTENT
        height = WindowManager.LayoutParams.WRAP_CONTENT
        format = PixelFormat.RGBA_8888
        // With END and BOTTOM gravity, x and y are offsets measured from the right and bottom
        // edges, so a larger x moves the bubble further left.
        gravity = Gravity.END or Gravity.BOTTOM
    }

    // 不显示悬浮窗的页面
    private val ignoreActivityList = HashSet<Class<out Activity>>()

    private var screenWidth: Int = 0

    private var wm: WindowManager? = null

    /**
     * Holds the only app-level add that may still run once a decor view attaches, and a stale
     * listener compares against it and does nothing.
     */
    private var pendingAppLevelAdd: Runnable? = null

    private var scaledTouchSlop: Int = 0

    // 整个悬浮窗容器宽度
    private var rootFloatingWindowSize: Int = 0

    /**
     * This and the view fields below are assigned only in init, so calling any other method before
     * init throws an uninitialized-property exception.
     */
    private lateinit var application: Application

    private lateinit var roomFloatingWindowView: View

    private lateinit var avatarView: ImageView

    private lateinit var haloView: View

    private lateinit var progressAnimationView: ImageView

    private lateinit var contentLayout: View

    // 内容布局来回旋转
    private val contentLayoutAnimation = RotateAnimation(
            0f, -34.38f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
    ).apply {
        // Swings the content from 0 to -34.38 degrees around its center and back again, taking 1.2
        // s each way, forever.
        duration = 1200
        repeatMode = Animation.REVERSE
        repeatCount = Animation.INFINITE
    }

    // halo 渐显渐隐
    private val haloAnimation = AlphaAnimation(0f, 1f).apply {
        duration = 600
        repeatMode = Animation.REVERSE
        repeatCount = Animation.INFINITE
    }

    /**
     * Must be called once with the application before any other method runs.
     */
    fun init(application: Application) {
        this.application = application

        // Starts the bubble 62dp above the bottom edge, rounded to pixels. For example, at density
        // 3 this gives 62*3+0.5 = 186.5, which becomes 186 px.
        wmParams.y = (application.resources.displayMetrics.density * 62f + 0.5f).toInt()

        val context: Context = application

        roomFloatingWindowView = LayoutInflater.from(context).inflate(R.layout.widgets_avchat_minimized_floating_window, null, false)

        rootFloatingWindowSize = (application.resources.displayMetrics.density * 62f + 0.5f).toInt()

        screenWidth = application.resources.displayMetrics.widthPixels

        // Half the platform slop is used, so a shorter drag already counts as a move rather than a
        // tap.
        scaledTouchSlop = ViewConfiguration.get(context).scaledTouchSlop / 2

        contentLayout = roomFloatingWindowView.findViewById(R.id.contentLayout)

        haloView = roomFloatingWindowView.findViewById(R.id.halo)

        progressAnimationView = roomFloatingWindowView.findViewById(R.id.progressAnimation)

        avatarView = roomFloatingWindowView.findViewById(R.id.avatar)

        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            }

            override fun onActivityStarted(activity: Activity) {
                count++
            }

            override fun onActivityResumed(activity: Activity) {
                // Every resume re-evaluates the window, which moves an app-level bubble onto the
                // newly shown activity.
                createFloatingWindow(activity)
            }

            override fun onActivityPaused(activity: Activity) {
            }

            override fun onActivityStopped(activity: Activity) {
                count--
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            }

            override fun onActivityDestroyed(activity: Activity) {
                // The window is removed only when it was added through the destroyed activity's
                // own window manager, which is the app-level case.
                if (wm != null && wm == activity.windowManager) {
                    removeFloatingWindow()
                    wm = null
                }
            }
        })
    }

    fun hideFloatingWindow() {
        removeFloatingWindow()
    }

    /**
     * 添加不显示悬浮窗的页面
     */
    fun ignoreActivity(vararg activities: Class<out Activity>): Boolean {
        // Returns true only if at least one class was not already in the set.
        return ignoreActivityList.addAll(activities)
    }

    /**
     * 通话数据变化时更新悬浮窗
     */
    fun onDataChanged() = createFloatingWindow(ActivityList.currentShowingActivity)

    /**
     * 移除整个悬浮窗
     */
    private fun removeFloatingWindow() {
        // Failures are swallowed, such as a view that is not currently attached, so the reset of
        // state below always runs.
        try {
            // 清除动画效果
            contentLayout.clearAnimation()

            haloView.clearAnimation()

            avatarView.setImageBitmap(null)

            progressAnimationView.setImageBitmap(null)

            wm?.removeViewImmediate(roomFloatingWindowView)
        } catch (ignored: Throwable) {
        }
        // 重置窗口类型
        wmParams.type = 0
        // Dropping the pending runnable makes any attach listener that is still registered skip
        // its add.
        pendingAppLevelAdd = null
    }

    /**
     * 根据通话状态和悬浮窗权限创建系统级或应用级悬浮窗
     */
    private fun createFloatingWindow(activity: Activity?) {
        // Nothing is shown when there is no current activity.
        activity ?: return

        if (!AVChatManager.working() || ignoreActivityList.contains(activity::class.java)) {
            // 通话中的Activity 和 不在屏蔽列表，才创建悬浮窗
            removeFloatingWindow()
            return
        }

        // Permission alone is not enough, because the overlay add can still fail and then falls
        // back to the app-level window.
        if (FloatPermissionChecker.hasFloatPermission(activity)) {
            // 尝试创建系统级悬浮窗
            if (!createSystemLevelFloatingWindow()) {
                // 退化为应用级悬浮窗
                createAppLevelFloatingWindow(activity)
            }
        } else {
            // 直接创建应用级悬浮窗
            createAppLevelFloatingWindow(activity)
        }
    }

    /**
     * 创建系统级悬浮窗
     */
    private fun createSystemLevelFloatingWindow(): Boolean {
        // The overlay is already showing, so the view is not removed and added again.
        if (wmParams.type == systemWindowType) {
            return true
        }

        // 移除旧的悬浮窗
        removeFloatingWindow()

        // 创建组建，生成对应的 layoutParams
        wmParams.type = systemWindowType
        // Overlay windows are not tied to an activity, so any token left over from an app-level
        // add is cleared.
        wmParams.token = null

        val manager = application.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        try {
            // 创建
            manager.addView(roomFloatingWindowView, wmParams)

            // 设置动画
            ImageLoader.displayImage(application, AVChatManager.floatingWindowAvatar, avatarView, 168, 168)

            ImageLoader.displayAnimatedWebp(application, R.drawable.calling_animation, progressAnimationView)

            contentLayout.startAnimation(contentLayoutAnimation)

            haloView.startAnimation(haloAnimation)

            wm = manager

            setContentLayoutOnTouchListener()
        } catch (ignored: Throwable) {
            // Undoes a partial add, for example when addView succeeded but a later step threw,
            // before reporting failure.
            try {
                manager.removeViewImmediate(roomFloatingWindowView)
            } catch (ignored: Throwable) {
            }

            wmParams.type = 0

            return false
        }

        return true
    }

    /**
     * 创建应用级悬浮窗
     */
    private fun createAppLevelFloatingWindow(activity: Activity) {
        val windowManager = activity.windowManager
        // The same activity already hosts the attached window, so the call returns early.
        if (windowManager == wm && wmParams.type == WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG) {
            return
        }
        removeFloatingWindow()
        // The type is set before a deferred add runs, so it marks the pending state.
        wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG

        val window = activity.window
        val decorView = window.decorView

        // 指定应用级悬浮窗
        val runnable = Runnable {
            // The attached-dialog type needs the activity window's token, which exists only after
            // the decor view is attached.
            wmParams.token = decorView.windowToken
            try {
                windowManager.addView(roomFloatingWindowView, wmParams)

                ImageLoader.displayImage(application, AVChatManager.floatingWindowAvatar, avatarView, 168, 168)

                ImageLoader.displayAnimatedWebp(application, R.drawable.calling_animation, progressAnimationView)

                contentLayout.startAnimation(contentLayoutAnimation)

                haloView.startAnimation(haloAnimation)

                wm = windowManager

                setContentLayoutOnTouchListener()
            } catch (ignored: Throwable) {
                wmParams.type = 0
            }
        }

        // A freshly created activity may not be attached yet when it resumes, so the add waits for
        // the attach callback.
        if (decorView.isAttachedToWindow) {
            runnable.run()
        } else {
            pendingAppLevelAdd = runnable
            decorView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    v.removeOnAttachStateChangeListener(this)
                    // Only the most recent request runs. An earlier runnable that was replaced, or
                    // one cleared by removal, is ignored.
                    if (pendingAppLevelAdd === runnable) {
                        pendingAppLevelAdd = null
                        runnable.run()
                    }
                }

                override fun onViewDetachedFromWindow(v: View) {
                }
            })
        }
    }

    /**
     * Drags the bubble by following raw screen coordinates, snaps it to a side edge on release,
     * and treats a release without movement as a tap.
     */
    private val onTouchListener = object : View.OnTouchListener {

        private var curX = 0f

        private var curY = 0f

        private var isMoved = false

        private var downX = 0f

        private var downY = 0f

        override fun onTouch(v: View?, event: MotionEvent): Boolean {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // 初始化状态
                    isMoved = false
                    downX = event.rawX
                    downY = event.rawY
                    curX = event.rawX
                    curY = event.rawY
                }
                MotionEvent.ACTION_MOVE -> {
                    // 处理拖动事件
                    val moveX = curX - event.rawX
                    val moveY = curY - event.rawY
                    // The finger delta is subtracted because x and y grow toward the left and top
                    // under END and BOTTOM gravity.
                    wmParams.x += moveX.toInt()
                    wmParams.y += moveY.toInt()
                    try {
                        wm?.updateViewLayout(roomFloatingWindowView, wmParams)
                    } catch (ignored: Throwable) {
                    }
                    // 当 x 轴 或者 y 轴移动距离大于常规最小移动距离后才将 isMoved 置为 true，否则认为是误操作
                    if (Math.abs(downX - event.rawX) >= scaledTouchSlop || Math.abs(downY - event.rawY) >= scaledTouchSlop) {
                        // Once set, the flag stays true until the next down event, so drifting
                        // back to the start point still counts as a drag.
                        isMoved = true
                    }
                    curX = event.rawX
                    curY = event.rawY
                    // The move branch updates the last position itself and returns early.
                    return false
                }
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> {
                    // 抬起或取消时吸附到屏幕左右边缘
                    val destX = if (wmParams.x + rootFloatingWindowSize / 2 <= screenWidth / 2) {
                        // An x of 0 places the bubble against the right edge. For example, with a
                        // 1080 px screen and a 186 px bubble, x=300 gives 300+93=393, which is at
                        // most 540, so the bubble snaps right.
                        0
                    } else {
                        // This is the left edge. In the same example, x=500 gives 593, which is
                        // above 540, so x animates to 1080-186 = 894.
                        screenWidth - rootFloatingWindowSize
                    }
                    // Animates x over 200 ms, and each frame is applied through
                    // animationUpdateListener.
                    val animator = ValueAnimator.ofInt(wmParams.x, destX)
                    animator.duration = 200
                    animator.interpolator = DecelerateInterpolator()
                    animator.addUpdateListener(animationUpdateListener)
                    animator.start()
                    // 抬起而未移动时，切换回通话页面
                    if (!isMoved && event.action == MotionEvent.ACTION_UP) {
                        // if there is no current Activity, do not handle click event
                        ActivityList.currentShowingActivity?.let { activity ->
                            AVChatManager.moveToFrontTask(activity)
                        }
                    }
                }
            }
            curX = event.rawX
            curY = event.rawY
            return false
        }
    }

    /**
     * Writes each animated x into the shared params and relayouts the window, ignoring errors if
     * the window is already gone.
     */
    private val animationUpdateListener = ValueAnimator.AnimatorUpdateListener { animation ->
        wmParams.x = animation.animatedValue as Int
        try {
            wm?.updateViewLayout(roomFloatingWindowView, wmParams)
        } catch (ignored: Throwable) {
        }
    }

    /**
     * Called after each successful add, so the press effect and the drag handling are attached to
     * the content view.
     */
    private fun setContentLayoutOnTouchListener() {
        PressEffectUtil.addPressEffect(contentLayout)
        PressEffectUtil.setOnTouchListener(contentLayout, onTouchListener)
    }
}
