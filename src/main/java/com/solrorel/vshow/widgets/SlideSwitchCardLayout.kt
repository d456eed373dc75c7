/*
 * Stacks card views in a FrameLayout and lets the user drag the top card away, which sends it to
 * the bottom of the stack. setCards wraps each Card's view in its own container, records the pair
 * in cardContainerMap and lays out the stack with calcCardScale and calcCardTranslationY.
 * dispatchTouchEvent moves the top container with the finger and grows the cards beneath it. On
 * release it calls switchCard or revertCard, which animate the cards and set playingAnimation, so
 * touches and switch_ are ignored until the animation ends. Cards learn their state through the
 * Card callbacks.
 */
package com.solrorel.vshow.widgets

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.view.animation.AccelerateInterpolator
import com.solrorel.vshow.util.ScreenUtil
import kotlin.math.abs
import kotlin.random.Random

/**
 * 层叠滑动切换卡片的容器布局
 */

class SlideSwitchCardLayout : FrameLayout {

    private companion object {


        /**
         * Duration in milliseconds for a full move; each animation runs only for the fraction
         * still left, (1 - percent) * 400, with a minimum of 1 ms.
         */
        const val ANIMATION_DURATION = 400L

        /**
         * Vertical offset in pixels between stacked cards, taken from ScreenUtil.dp2px(4).
         */
        val cardTyStep = ScreenUtil.dp2px(4) * 1f

        /**
         * 呈现在屏幕上，每一张卡片都会以相同的缩放比例增加大小
         */
        const val CARD_SCALE_STEP = 0.032f

        /**
         * 当移动距离大于布局尺寸的40%，滑动结束事件，会正式切换到下一张卡片
         */
        const val SWITCH_NEXT_CARD_PERCENT = 0.4f

        /**
         * 在滑动的过程中，到达总行程的12%，会通知观察者移动到下方的卡片从inactive状态进入soonActive状态
         */
        const val NOTIFY_CARD_SOON_ACTIVE_PERCENT = 0.12f

    }

    /**
     * 上一次按下的X坐标
     */
    private var downX = 0f

    /**
     * 上一次按下的Y坐标
     */
    private var downY = 0f

    /**
     * 系统滑动系数
     */
    private val scaledPagingTouchSlop: Int

    /**
     * One accelerating interpolator is shared by the top card's animation and every card behind
     * it, so they speed up together.
     */
    private val interpolator = AccelerateInterpolator()


    /**
     * 当前移动的距离达到总行程的12%，已经通知观察者移动到下方的卡片从inactive状态进入soonActive状态
     */
    private var notifySoonActive = false

    /**
     * Set once a drag passes the touch slop; UP and CANCEL only switch or revert when it is true,
     * so a plain tap leaves the stack alone.
     */
    private var moved = false

    /**
     * True from the start of switchCard or revertCard until their end listener runs; while it is
     * true, touches pass straight to super and switch_ returns early.
     */
    private var playingAnimation = false

    /**
     * Latched on ACTION_DOWN, so a gesture that begins during an animation stays ignored to its
     * end, even after the animation finishes.
     */
    private var ignoreGesture = false

    /**
     * 当前一直处于最上层的容器
     */
    internal var topCardContainer: View? = null

    /**
     * Maps each wrapper container to its Card. Containers are only reordered, never replaced, so
     * the keys stay valid across switches.
     */
    internal val cardContainerMap = hashMapOf<View, Card>()

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * scaledTouchSlop sets the drag threshold. Being clickable lets the layout consume
     * ACTION_DOWN, so it keeps getting MOVE and UP even when no child handles the touch.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val configuration = ViewConfiguration.get(context)
        scaledPagingTouchSlop = configuration.scaledTouchSlop
        isFocusable = true
        isClickable = true
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) ignoreGesture = playingAnimation
        if (playingAnimation || ignoreGesture) return super.dispatchTouchEvent(event)

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Claims the gesture from the parent at first; the MOVE branch may hand it back.
                parent.requestDisallowInterceptTouchEvent(true)
                with(event) {
                    downX = x
                    downY = y
                }
                moved = false
                notifySoonActive = false
            }

            MotionEvent.ACTION_MOVE -> {
                val deltaX = event.x - downX
                val deltaY = event.y - downY

                /**
                 * 向右的水平滑动交给父布局拦截处理
                 */
                if (deltaX > 0
                        && abs(deltaX) > scaledPagingTouchSlop
                        && abs(deltaY) < 2 * scaledPagingTouchSlop) {

                    parent.requestDisallowInterceptTouchEvent(false)

                } else {

                    parent.requestDisallowInterceptTouchEvent(true)
                }

                /**
                 * 如果超过了系统默认滑动值，就说明此手势为滑动行为
                 */
                if (abs(deltaX) < scaledPagingTouchSlop && abs(deltaY) < scaledPagingTouchSlop) {

                    return super.dispatchTouchEvent(event)

                } else {
                    moved = true
                }

                // Drag progress is the larger of the two axis fractions and can pass 1. Example:
                // width 1000, deltaX -450 gives 0.45 and a rotation of 1.8 degrees; a rightward
                // drag gives 358.2.
                val deltaPercent = Math.max(abs(deltaX) / width, abs(deltaY) / height)
                val rotation = if (deltaX < 0) 4 * deltaPercent else 360 - 4 * deltaPercent

                val toLeftSlide = deltaX < 0

                // Pivoting on the touch point makes the card turn around the finger.
                topCardContainer!!.pivotX = event.x
                topCardContainer!!.pivotY = event.y

                topCardContainer?.rotation = rotation
                topCardContainer?.translationX = deltaX
                topCardContainer?.translationY = deltaY

                // Moves each middle card part of the way toward the next slot up. Index 0 stays
                // put, because its slot matches index 1 and it shows once index 1 moves up.
                for (i in (childCount - 2) downTo 1) {
                    setCardScaleAndTranslationOfPercent(i, i + 1, deltaPercent)
                }

                cardContainerMap[topCardContainer]!!.onSoonInActive(deltaPercent, toLeftSlide)

                // onSoonActive is sent to the next card once per gesture, when progress first
                // reaches 12%.
                if (deltaPercent >= NOTIFY_CARD_SOON_ACTIVE_PERCENT && !notifySoonActive) {
                    notifySoonActive = true
                    cardContainerMap[getChildAt(childCount - 2)]?.onSoonActive()
                }
            }

            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                if (moved) {
                    val deltaX = event.x - downX
                    val deltaY = event.y - downY

                    val slideNextCard = deltaX < 0

                    val deltaPercent = Math.max(abs(deltaX) / width, abs(deltaY) / height)
                    // CANCEL is handled like UP, so an interrupted drag also ends in a switch or a
                    // revert.
                    if (deltaPercent >= SWITCH_NEXT_CARD_PERCENT) {
                        switchCard(slideNextCard, deltaPercent)
                    } else {
                        revertCard(slideNextCard, deltaPercent)
                    }
                }
            }
        }
        return super.dispatchTouchEvent(event)
    }

    /**
     * The last card added becomes the top container, since later children draw on top.
     */
    fun setCards(vararg cards: Card) {
        cardContainerMap.clear()
        removeAllViews()
        for (card in cards) {
            val cardView = card.cardView
            val container = FrameLayout(context)
            container.addView(cardView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            addView(container, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            cardContainerMap[container] = card
            topCardContainer = container
        }

        // Posted so the layout has run and height is known; calcCardTranslationY needs it.
        post {

            for (card in cards) {
                card.onInactive()
            }

            for (i in 0 until childCount) {
                val container = getChildAt(i) as FrameLayout
                val cardView: View = container.getChildAt(0)
                val cardScale = calcCardScale(i)
                cardView.scaleX = cardScale
                cardView.scaleY = cardScale
                cardView.translationY = calcCardTranslationY(i, cardScale)
            }

            // Posted again so the top card hears onSoonActive and onActive after the other cards
            // have been marked inactive.
            topCardContainer!!.post {
                cardContainerMap[topCardContainer]!!.onSoonActive()
                cardContainerMap[topCardContainer]!!.onActive()
            }
        }
    }

    /**
     * The small nudge gives switchCard a direction; with zero translation its slope would be 0/0.
     * Starting at 359.999 degrees on the right side keeps the turn to 356 short instead of nearly
     * a full circle.
     */
    fun switch_(toLeftSlide: Boolean) {
        if (playingAnimation) return
        cardContainerMap[getChildAt(childCount - 2)]!!.onSoonActive()
        if (toLeftSlide) {
            topCardContainer!!.translationX = -4.0f
            topCardContainer!!.translationY = if (Random.nextBoolean()) 2.0f else -2.0f
            topCardContainer!!.rotation = 0.001f
        } else {
            topCardContainer!!.translationX = 4.0f
            topCardContainer!!.translationY = if (Random.nextBoolean()) 2.0f else -2.0f
            topCardContainer!!.rotation = 359.999f
        }
        switchCard(toLeftSlide, 0.001f)
    }

    /**
     * With 4 children the scales are 0.936, 0.936, 0.968 and 1.0. Index 0 gets one step back, so
     * the bottom card hides behind index 1 at the same size.
     */
    internal fun calcCardScale(index: Int): Float {
        val cardViewSize = 1f - (childCount - 1 - index) * CARD_SCALE_STEP
        if (index == 0) return (cardViewSize + CARD_SCALE_STEP)
        return cardViewSize
    }

    /**
     * The (height - height * scale) / 2 term moves a card scaled about its centre down so its
     * bottom edge lines up again. Each lower slot adds cardTyStep, and index 0 matches index 1.
     * With 4 children, index 1 and index 0 both get 8 dp plus 3.2% of height.
     */
    internal fun calcCardTranslationY(index: Int, scale: Float) : Float {
        val ty = cardTyStep * (childCount - 2) - cardTyStep * index
        return (if (index < 1) ty else ty + cardTyStep) + (height - (height * scale)) / 2
    }

    /**
     * Scale and offset both move linearly between the two slots. Both offsets use the new scale,
     * so the centring term matches the scale being drawn.
     */
    private fun setCardScaleAndTranslationOfPercent(fromIndex: Int, toIndex: Int, percent: Float) {
        val container = getChildAt(fromIndex) as FrameLayout
        val cardView = container.getChildAt(0)

        val fromScale = calcCardScale(fromIndex)
        val toScale = calcCardScale(toIndex)
        val newCardScale = fromScale + (toScale - fromScale) * percent
        cardView!!.scaleX = newCardScale
        cardView.scaleY = newCardScale

        val fromTranslationY = calcCardTranslationY(fromIndex, newCardScale)
        val toTranslationY = calcCardTranslationY(toIndex, newCardScale)
        cardView.translationY = fromTranslationY + (toTranslationY - fromTranslationY) * percent
    }

    private fun switchCard(toLeftSlide: Boolean, dragFinishPercent: Float) {
        playingAnimation = true

        // Every card except the bottom one moves up a slot. The top card's view grows to
        // calcCardScale(childCount), 1.032 here, as it leaves. The bottom card is skipped because
        // its slot already matches index 1.
        for (i in (childCount - 1) downTo 1) {
            animateCard(i, dragFinishPercent, true)
        }

        val rotation = topCardContainer!!.translationX
        val translationY = topCardContainer!!.translationY
        var newX : Float
        var newY : Float

        // The exit point lies along the line from the origin through the current translation,
        // ending at whichever edge is nearer. Example: width 1000, height 1500, drag (-450, 100):
        // 550 < 1400, so newX = -1000 and newY about 222.
        if (width - Math.abs(rotation) < height - Math.abs(translationY)) {
            val k = translationY / rotation
            newX = if (rotation < 0) -width.toFloat() else width.toFloat()
            newY = translationY + k * (newX - rotation)
        } else {
            val k = rotation / translationY
            newY = if (translationY < 0) -height.toFloat() else height.toFloat()
            newX = rotation + k * (newY - translationY)
        }

        val preAnimationDuration = ((1 - dragFinishPercent) * ANIMATION_DURATION).toLong()
        topCardContainer!!.animate()
                .rotation(if (toLeftSlide) 4.0f else 356f)
                .translationX(newX)
                .translationY(newY)
                .setDuration(if (preAnimationDuration <= 1L) 1L else preAnimationDuration)
                .setInterpolator(interpolator)
                .setUpdateListener {
                    val animationPercent = it.animatedValue as Float
                    // Progress 1.0 is skipped because the end listener reports it.
                    if (animationPercent >= 1.0f) return@setUpdateListener

                    // Maps animation progress onto the rest of the drag. From 0.45, halfway gives
                    // 0.725.
                    val tmp = dragFinishPercent + (1 - dragFinishPercent) * animationPercent

                    cardContainerMap[topCardContainer]!!.onSoonInActive(tmp, toLeftSlide)
                }
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {

                        cardContainerMap[topCardContainer]!!.onSoonInActive(1.0f, toLeftSlide)

                        // Reinserting the same container at index 0 turns the top card into the
                        // bottom card without creating views, so its map entry stays.
                        val bottomCardContainer = topCardContainer
                        this@SlideSwitchCardLayout.removeView(bottomCardContainer)
                        topCardContainer = bottomCardContainer
                        this@SlideSwitchCardLayout.addView(bottomCardContainer, 0)

                        val cardView = (topCardContainer as FrameLayout).getChildAt(0)
                        val cardScale = calcCardScale(0)
                        cardView.scaleY = cardScale
                        cardView.scaleX = cardScale
                        cardView.translationY = calcCardTranslationY(0, cardScale)

                        topCardContainer!!.rotation = 0.0f
                        topCardContainer!!.translationX = 0.0f
                        topCardContainer!!.translationY = 0.0f

                        cardContainerMap[topCardContainer]!!.onInactive()

                        // After the reorder the last child is the new top card.
                        topCardContainer = this@SlideSwitchCardLayout.getChildAt(this@SlideSwitchCardLayout.childCount - 1)

                        cardContainerMap[topCardContainer]!!.onActive()
                        playingAnimation = false
                    }
                })
                .start()
    }

    /**
     * The rotation target depends on the side: 0 for a left drag and 360 for a right drag, so the
     * card turns back the short way.
     */
    private fun revertCard(reverseToLeftSlide: Boolean, dragFinishPercent: Float) {
        playingAnimation = true

        for (i in (childCount - 1) downTo 1) {
            animateCard(i, dragFinishPercent, false)
        }

        val preAnimationDuration = ((1 - dragFinishPercent) * ANIMATION_DURATION).toLong()
        topCardContainer!!.animate()
                .rotation(if (reverseToLeftSlide) 0.0f else 360f)
                .translationX(0f)
                .translationY(0f)
                .setDuration(if (preAnimationDuration <= 1L) 1L else preAnimationDuration)
                .setInterpolator(interpolator)
                .setUpdateListener {
                    val animationPercent = it.animatedValue as Float
                    if (animationPercent >= 1.0f) return@setUpdateListener

                    // Counts down from the drag progress to 0.
                    val tmp = dragFinishPercent - animationPercent * dragFinishPercent

                    cardContainerMap[topCardContainer]!!.onSoonInActive(tmp, reverseToLeftSlide)
                }
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {

                        // Undoes any onSoonActive sent to the next card during the drag.
                        cardContainerMap[getChildAt(childCount - 2)]?.onInactive()
                        cardContainerMap[topCardContainer]!!.onSoonInActive(0.0f, reverseToLeftSlide)

                        // Turns 360 back into 0 after the animation ends.
                        topCardContainer!!.rotation = 0.0f
                        playingAnimation = false
                    }
                })
                .start()
    }

    /**
     * 以动画方式将卡片缩放、平移到目标位置
     */
    private fun animateCard(index: Int, preAnimationPercent: Float, beforeSwitch: Boolean) {
        val container = getChildAt(index) as FrameLayout
        val cardView = container.getChildAt(0)
        // 切换时卡片移动到下一个索引位置
        val i = if (beforeSwitch) (index + 1) else index

        val cardScale = calcCardScale(i)
        val translationY = calcCardTranslationY(i, cardScale)
        val preAnimationDuration = ((1 - preAnimationPercent) * ANIMATION_DURATION).toLong()
        cardView!!.animate()
                .translationY(translationY)
                .scaleX(cardScale)
                .scaleY(cardScale)
                .setDuration(if (preAnimationDuration <= 1L) 1L else preAnimationDuration)
                .setInterpolator(interpolator)
                .start()
    }

    /**
     * Lifecycle callbacks for a card. onActive fires when it is on top, onSoonActive when it is
     * next, onInactive when it is lower in the stack, and onSoonInActive reports 0 to 1 progress
     * as the top card leaves or returns.
     */
    interface Card {
        fun onActive()
        fun onSoonActive()
        fun onSoonInActive(percent: Float, toLeftSlide: Boolean)
        fun onInactive()
        val cardView: View
    }

}
