/*
 * Shows up to three stacked gift-combo rows, one per gift/sender/receiver key, sliding each in
 * from the right and out to the left. addGiftLog either updates the row already showing that key
 * or takes a row from the EffectItemQueue pool, then schedules its removal on the handler after
 * the gift's comboTTL. Removal restacks the remaining rows and returns the row to the pool when
 * its exit animation ends. One repeating ValueAnimator, alive while this view is attached, drives
 * every attached row's combo-number pop through the animatorListeners list.
 */
package com.solrorel.vshow.widgets

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.SystemClock
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import androidx.constraintlayout.widget.ConstraintLayout
import com.solrorel.vshow.R
import com.solrorel.vshow.model.GiftLog
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.util.FontsUtil
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.OtherUtil
import com.solrorel.vshow.util.ScreenUtil
import kotlinx.android.synthetic.main.widgets_gift_effect_item.view.*
import java.lang.ref.SoftReference

class SmallGiftEffectView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {
    private val activity: Activity
    var animator: ValueAnimator? = null
    private val itemHeight: Int
    /**
     * Pool of detached rows; removed rows go back here and addEffectItem reuses them.
     */
    private val effectItemQueue: EffectItemQueue = EffectItemQueue()
    /**
     * Rows on screen in stacking order: index 0 is the top and oldest, and each row's translationY
     * is itemHeight times its index.
     */
    private val showingItems = ArrayList<GiftEffectItemView>()
    private val decelerateInterpolator: DecelerateInterpolator = DecelerateInterpolator()
    /**
     * The message's what is the key's hashCode and its obj is the key string; a message whose row
     * is already gone (tag reset to null in the pool) matches nothing and is ignored.
     */
    private val autoRemoveItemHandler = Handler(Handler.Callback { msg ->
        showingItems.firstOrNull { it.tag == msg.obj }
                ?.let {
                    removeEffectItem(it)
                }
        return@Callback true
    })
    private var remoteUid: Int = 0

    init {
        // Throws if the context does not lead to an Activity, which is needed later for strings
        // and image loading.
        activity = OtherUtil.findContextTargetActivity(context)!!
        itemHeight = ScreenUtil.dp2px(40)
        // Reserves the full screen width and room for three rows so the stack does not resize as
        // rows come and go.
        minWidth = context.resources.displayMetrics.widthPixels
        minHeight = itemHeight * 3
    }

    fun setRemoteUid(uid: Int) {
        remoteUid = uid
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The animated value is never read; the animator only serves as a per-frame tick, and each
        // row computes its own progress from SystemClock.
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = SEND_NUMBER_ANIMATION_DURATION * 4
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                animatorListeners.forEach { it.invoke() }
            }
            start()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        animator?.cancel()
        animator = null
    }

    fun addGiftLog(giftLog: GiftLog) {
        // Repeat sends of the same gift between the same pair extend one row instead of adding
        // another.
        val key = "${giftLog.data.id}-${giftLog.uid}-${giftLog.toUid}"
        val itemView = getEffectItem(key) ?: addEffectItem(key)
        itemView.setData(giftLog)
        // Dropping the pending removal before scheduling a new one resets the countdown on each
        // combo: with comboTTL 3000, a second send 2 s after the first keeps the row until 3 s
        // after the second.
        autoRemoveItemHandler.removeMessages(key.hashCode())
        val msg = autoRemoveItemHandler.obtainMessage(key.hashCode(), key)
        autoRemoveItemHandler.sendMessageDelayed(msg, giftLog.data.comboTTL)
    }

    /**
     * Unlike removeEffectItem, rows leave at once with no exit animation.
     */
    fun cancelAll() {
        showingItems.forEach {
            autoRemoveItemHandler.removeMessages(it.tag.hashCode())
            removeView(it)
            effectItemQueue.put(it)
        }
        showingItems.clear()
    }

    private fun addEffectItem(key: String): GiftEffectItemView {
        if (showingItems.size == 3) { // max 3 items
            // Evicting the oldest row restacks the other two at indices 0 and 1, so the new row
            // takes index 2.
            removeEffectItem(showingItems[0])
        }
        val itemView = effectItemQueue.get()
        itemView.tag = key
        // The row jumps straight to its vertical slot; only the slide from off-screen right and
        // the fade-in are animated.
        itemView.translationY = itemHeight * showingItems.size.toFloat()
        addView(itemView)
        itemView.animate()
                .alpha(1f)
                .translationX(0f)
                .setDuration(ANIMATION_DURATION)
                .setInterpolator(decelerateInterpolator)
                .setListener(null)
                .start()
        showingItems.add(itemView)
        return itemView
    }

    private fun removeEffectItem(itemView: GiftEffectItemView) {
        // Taken out of the list before the restack loop so the rows below move up: removing index
        // 0 of three moves the others from one and two row heights down to zero and one.
        showingItems.remove(itemView)
        itemView.animate().cancel()
        itemView.animate()
                .translationX(-itemView.width.toFloat())
                .alpha(0f)
                .setDuration(ANIMATION_DURATION)
                .setInterpolator(decelerateInterpolator)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // The row stays a child until its exit finishes but is already out of
                        // showingItems, so a new log for the same key gets a fresh row.
                        removeView(itemView)
                        effectItemQueue.put(itemView)
                    }
                })
                .start()
        // Driving alpha to 1 and x to 0 also completes any entry animation that the cancel
        // interrupted.
        showingItems.forEachIndexed { index, view ->
            view.animate().cancel()
            view.animate()
                .alpha(1f)
                .translationX(0f)
                .translationY(itemHeight * index.toFloat())
                .setDuration(ANIMATION_DURATION)
                .setInterpolator(decelerateInterpolator)
                .setListener(null)
                .start()
        }
    }

    private fun getEffectItem(key: String): GiftEffectItemView? {
        return showingItems.firstOrNull { it.tag == key }
    }

    // 寄存一个listener, 这样就可以一直只使用一个Animator
    private val animatorListeners = ArrayList<() -> Unit>()
    private fun registerAnimatorListener(listener: () -> Unit): Boolean {
        return animatorListeners.add(listener)
    }

    /**
     * Removal matches by lambda instance, so each row must pass its own animatorListener field.
     */
    private fun unRegisterAnimatorListener(listener: () -> Unit): Boolean {
        return animatorListeners.remove(listener)
    }

    inner class GiftEffectItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {
        /**
         * Non-null once hint and icon are set for the row's current use.
         */
        private var data: GiftLog? = null
        private var prevComboNumber = 0
        /**
         * Elapsed-realtime start of the current number pop; 0 means no pop, and the frame listener
         * leaves the number untouched.
         */
        var animatorStartTime = 0L

        init {
            LayoutInflater.from(context).inflate(R.layout.widgets_gift_effect_item, this, true)
            sendNumberView.typeface = FontsUtil.futuraBold
        }

        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            registerAnimatorListener(animatorListener)
        }

        override fun onDetachedFromWindow() {
            super.onDetachedFromWindow()
            // With the start time at 0, the next setData always starts a fresh pop.
            animatorStartTime = 0
            unRegisterAnimatorListener(animatorListener)
        }

        fun setData(giftLog: GiftLog?) {
            if (giftLog == null) {
                // Pool reset: the next log rebuilds hint and icon and any combo count is accepted.
                prevComboNumber = 0
                data = null
                return
            }
            // Hint and icon depend only on the gift and the two users, which the row's key fixes,
            // so they are built once per use.
            if (data == null) {
                val hint
                        = if (giftLog.toUid == PreferencesManager.uid) {
                    activity.getString(R.string._send_small_gift_receiver_hint, giftLog.nickname, giftLog.data.name)
                } else {
                    activity.getString(R.string._send_small_gift_sender_hint, giftLog.toNickname, giftLog.data.name)
                }
                // If the gift name is not found in the formatted hint, the hint is shown without
                // colouring.
                val pos = hint.indexOf(giftLog.data.name)
                if (pos != -1) {
                    val spannableString = SpannableString(hint)

                    val giftNameColor = 0xB3FFFFFFL.toInt()
                    // Text before the gift name is partly transparent white; the name and the rest
                    // are opaque white.
                    spannableString.setSpan(ForegroundColorSpan(giftNameColor), 0, pos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                    val giftHintColor = 0xFFFFFFFFL.toInt()
                    spannableString.setSpan(ForegroundColorSpan(giftHintColor), pos, spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    giftHintView.text = spannableString
                } else {
                    giftHintView.text = hint
                }

                ImageLoader.displayAnimatedWebp(activity, giftLog.data.effectPic, giftIconView)
                data = giftLog
            }
            // The shown count only grows: if ×5 is shown and a late log with 3 arrives, the text
            // stays ×5.
            if (giftLog.data.comboNumber > prevComboNumber) {
                prevComboNumber = giftLog.data.comboNumber
                sendNumberView.text = "×${giftLog.data.comboNumber}"
            }
            // A pop restarts only after the previous one has run its 100 ms: sends at t=1000 and
            // t=1060 give one pop from 1000, while a send at t=1120 starts a new one.
            if (SystemClock.elapsedRealtime() - animatorStartTime >= SEND_NUMBER_ANIMATION_DURATION) {
                animatorStartTime = SystemClock.elapsedRealtime()
            }
        }

        private val animatorListener: () -> Unit = {
            if (animatorStartTime != 0L) {
                // Progress is elapsed time over 100 ms, clamped to 0..1; 50 ms after the start
                // gives 0.5, so the number scales and fades in from nothing to full within one
                // pop.
                var ratio = (SystemClock.elapsedRealtime() - animatorStartTime).toFloat() / SEND_NUMBER_ANIMATION_DURATION
                if (ratio > 1f) {
                    ratio = 1f
                } else if (ratio < 0f) {
                    ratio = 0f
                }

                sendNumberView.scaleX = ratio
                sendNumberView.scaleY = ratio
                sendNumberView.alpha = ratio
            }
        }
    }


    private inner class EffectItemQueue {
        /**
         * Soft references let idle pooled rows be reclaimed under memory pressure; get drops
         * cleared entries.
         */
        private val itemQueue = ArrayList<SoftReference<GiftEffectItemView?>>()
        /**
         * Reset rows start one screen width to the right, off-screen until their entry slide.
         */
        private val initTx = context.resources
                .displayMetrics.widthPixels.toFloat()

        fun get(): GiftEffectItemView {
            var item : GiftEffectItemView? = null
            val removeList = ArrayList<SoftReference<GiftEffectItemView?>>()
            // drop cleared references up to and including the first live one
            for (reference in itemQueue) {
                val soft = reference.get()
                removeList.add(reference)
                if (soft != null) {
                    item = soft
                    break
                }
            }
            itemQueue.removeAll(removeList)
            if (item == null) {
                item = GiftEffectItemView(context)
                // A new row is one slot tall and pinned to the parent's top-start; translationY
                // sets its place in the stack.
                item?.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, itemHeight).apply {
                    startToStart = LayoutParams.PARENT_ID
                    topToTop = LayoutParams.PARENT_ID
                }
                resetItemStatus(item!!)
            }
            return item!!
        }

        fun put(itemView: GiftEffectItemView) {
            // The reset clears the tag, so a pending removal message can no longer match this row.
            resetItemStatus(itemView)
            itemQueue.add(SoftReference(itemView))
        }

        private fun resetItemStatus(itemView: GiftEffectItemView) {
            itemView.setData(null)
            itemView.animate().cancel()
            itemView.apply {
                alpha = 0f
                translationX = initTx
                translationY = 0f
                tag = null
            }
        }
    }

    companion object {
        const val ANIMATION_DURATION = 400L
        const val SEND_NUMBER_ANIMATION_DURATION = ANIMATION_DURATION / 4
    }
}
