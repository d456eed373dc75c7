/*
 * Shows a swipeable card that slides in at the bottom-end of a ConstraintLayout with a user's
 * avatar, name, gender and age, and country, plus buttons to start a video call or send a picked
 * text. addTo cancels any running animation, stacks the card at one of two heights, fills the
 * views and can schedule autoRemoveRunnable. onTouchEvent drags the card sideways; on release it
 * either dismisses it through removeFromParent or snaps it back and re-arms auto removal. Both
 * removeNow and the end of the exit animation call the removed listener.
 */
package com.solrorel.vshow.modules.avchat.userrecommend

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.solrorel.vshow.R
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.ChatUpList
import com.solrorel.vshow.model.User
import com.solrorel.vshow.modules.avchat.AVChatActivity
import com.solrorel.vshow.modules.avchat.AVChatManager
import com.solrorel.vshow.modules.chat.ChatMessageManager
import com.solrorel.vshow.modules.chat.model.SendMessageModel
import com.solrorel.vshow.modules.chat.model.TextMessage
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.LocaleUtil
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.CommonWordsDialog
import com.solrorel.vshow.widgets.GenderView
import com.solrorel.vshow.widgets.RoundImageView

class RecommendCard @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val cardWidth = ScreenUtil.dp2px(192)
    private val cardHeight = ScreenUtil.dp2px(92)
    private val cardEndMargin = ScreenUtil.dp2px(12)
    /**
     * Offset equal to the card width plus its end margin, which puts the card just past the
     * parent's right edge; entry starts here and auto removal ends here.
     */
    private val cardInitTx = (cardWidth + cardEndMargin).toFloat()
    /**
     * Bottom margin that sets a second card above one resting at the bottom, with a 12dp gap.
     */
    private val cardSecondBottomMargin = cardHeight + ScreenUtil.dp2px(12)

    /**
     * One params object is reused by every addTo and anchors the card to the parent's bottom-end
     * corner.
     */
    private val params = ConstraintLayout.LayoutParams(cardWidth, cardHeight)
    private var user: User? = null
    private var activity: AVChatActivity? = null
    private var moved = false
    /**
     * Records whether addTo scheduled auto removal, so a snap-back can re-arm it for 5 s.
     */
    private var autoRemoveEnabled = false
    private val autoRemoveRunnable = Runnable {
        removeFromParent(cardInitTx, 400L)
    }
    /**
     * Half the system touch slop, so shorter drags already count as movement.
     */
    private val scaledTouchSlop: Int
    private var onRemovedListener: (RecommendCard) -> Unit = {}

    init {
        val vc = ViewConfiguration.get(context)
        scaledTouchSlop = vc.scaledTouchSlop / 2
        LayoutInflater.from(context).inflate(R.layout.widgets_recommend_card, this, true)
        params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
        params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
        params.setMarginEnd(cardEndMargin)
        // Being clickable makes super.onTouchEvent consume ACTION_DOWN, so MOVE and UP events keep
        // arriving here.
        isFocusable = true
        isFocusableInTouchMode = true
        isClickable = true
        findViewById<TextView>(R.id.videoCallButton).onClick {
            activity?.let {
                // With no user the call goes to uid 0.
                AVChatManager.call(it, user?.uid ?: 0)
            }
        }
        findViewById<TextView>(R.id.chatButton).onClick {
            activity?.let {
                // The user is captured before the dialog opens because onDetachedFromWindow clears
                // the field; a null pick from the dialog sends nothing.
                val uid = user!!
                CommonWordsDialog(it).show {
                    if (it != null) sendText(uid, it)
                }
            }
        }
    }

    /**
     * Raw screen X of the last event, so the drag delta does not change as the card's own
     * translation changes.
     */
    private var prevX = 0f
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        PressEffectUtil.addPressEffect(findViewById<TextView>(R.id.chatButton), findViewById<TextView>(R.id.videoCallButton))
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The references are dropped while detached; addTo sets them again.
        user = null
        activity = null
        PressEffectUtil.removePressEffect(findViewById<TextView>(R.id.chatButton), findViewById<TextView>(R.id.videoCallButton))
    }


    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                moved = false
            }

            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_UP -> {
                moved = false
                // Swiped far enough right or left: dismiss; otherwise snap back
                if (translationX >= cardInitTx / 3f) {
                    // The duration grows with the distance dragged: a release at exactly a third
                    // of cardInitTx animates for about 133 ms.
                    removeFromParent(cardInitTx, (400 * (translationX / cardInitTx)).toLong())
                } else if (translationX <= -cardInitTx / 2f) {
                    // The left target __tx lies further left than _tx by the current drag, and the
                    // duration is 400 ms times their ratio. Example: screen 1080 px, width plus
                    // margin 612 px, translationX -400 gives _tx -1692, __tx -2092 and about 494
                    // ms.
                    val _tx = -resources.displayMetrics.widthPixels - (width + cardEndMargin)
                    val __tx = -resources.displayMetrics.widthPixels - (width + cardEndMargin - translationX)
                    removeFromParent(__tx, (400 * (__tx / _tx)).toLong())
                } else {
                    // The snap-back takes 400·|tx|/(1.4·cardInitTx) ms, so a release at
                    // 0.3·cardInitTx returns in about 86 ms.
                    this.animate().alpha(1.0f).translationX(0f).setDuration((400 * Math.abs(translationX) / (cardInitTx * 1.4)).toLong()).setInterpolator(
                        LinearInterpolator()
                    ).setListener(null).start()
                    // Clearing any pending run first keeps a re-post from queuing two removals.
                    removeCallbacks(autoRemoveRunnable)
                    if (autoRemoveEnabled) postDelayed(autoRemoveRunnable, 5000L)
                }
            }

            MotionEvent.ACTION_MOVE -> {
                // dx is positive when the finger moves left, so subtracting it makes the card
                // follow the finger.
                val dx = prevX - event.rawX
                translationX -= dx
                if (!moved && Math.abs(dx) >= scaledTouchSlop) {
                    moved = true
                    removeCallbacks(autoRemoveRunnable)
                }
                prevX = event.rawX
                return super.onTouchEvent(event)
            }
        }
        // On ACTION_DOWN this sets the drag start; without it the first MOVE would measure from an
        // old position.
        prevX = event.rawX
        return super.onTouchEvent(event)
    }


    fun addTo(activity: AVChatActivity, parent: ConstraintLayout, autoRemoveDelayed: Long, user: User) {
        // Dropping the old listener keeps an earlier exit animation from removing the re-added
        // card or firing the removed listener.
        animate().setListener(null).cancel()
        val params = params
        // If the parent's first child sits at bottom margin 0, this card goes above it; if the
        // parent is empty or that child is already raised, this card takes the bottom.
        val lastRecommendCard = if (parent.childCount == 0) {
            0
        } else {
            val lastView = parent.getChildAt(0)
            val lp = lastView.layoutParams as LayoutParams
            if (lp.bottomMargin == 0) {
                cardSecondBottomMargin
            } else
                0
        }
        params.bottomMargin = lastRecommendCard
        // The card starts off-screen right and transparent, then slides in over 400 ms.
        translationX = cardInitTx
        alpha = 0f
        (this.parent as? ViewGroup)?.removeView(this)
        parent.addView(this, this.params)
        this.activity = activity
        this.user = user
        ImageLoader.displayImage(context, user.avatar, findViewById<RoundImageView>(R.id.avatar), 168, 168)
        findViewById<TextView>(R.id.nickname).text = user.nickname
        findViewById<GenderView>(R.id.genderAndAge).setGenderAngAge(user.gender, user.age)
        findViewById<TextView>(R.id.country).text = LocaleUtil.getCountryCodeDisplayName(LocaleUtil.getCountryCode(user.country))
        this.animate().alpha(1.0f).translationX(0f).setDuration(400).setInterpolator(AccelerateInterpolator()).setListener(null).start()
        // A delay of zero or less turns auto removal off, both at first and after any snap-back.
        autoRemoveEnabled = autoRemoveDelayed > 0
        if (autoRemoveDelayed > 0) postDelayed(autoRemoveRunnable, autoRemoveDelayed)
    }

    fun setOnRemovedListener(listener: (RecommendCard) -> Unit) {
        onRemovedListener = listener
    }

    /**
     * Removes the card at once with no animation and calls the listener even when the card had no
     * parent.
     */
    fun removeNow() {
        removeCallbacks(autoRemoveRunnable)
        (parent as? ViewGroup)?.removeView(this)
        onRemovedListener(this)
    }

    private fun removeFromParent(toTx: Float, duration: Long) {
        // A detached card is left as it is and the listener is not called.
        if (isAttachedToWindow) {
            removeCallbacks(autoRemoveRunnable)
            this.animate().alpha(0.0f).translationX(toTx).setDuration(duration).setInterpolator(
                DecelerateInterpolator()
            ).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation_: Animator) {
                    (parent as? ViewGroup)?.removeView(this@RecommendCard)
                    onRemovedListener(this@RecommendCard)
                }
            }).start()
        }
    }

    private fun sendText(user: User, chatUpData: ChatUpList.ChatUpText) {
        val textMessage = TextMessage(user.uid, user.avatar, user.nickname, chatUpData.content)
        // Posts the message to "coin/text" and then hands it to ChatMessageManager either way:
        // state 1 with the server time and ids on success, state -1 otherwise.
        post(this, "coin/text")
            .addParam("to_uid", textMessage.message!!.toUid)
            .addParam("content", textMessage.message!!.content).run {
                // chat_up_id is sent only when the stored user gender equals 2.
                if (PreferencesManager.userGender == 2)
                    addParam("chat_up_id", chatUpData.id)
                this
            }
            .start(SendMessageModel::class.java) {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    ToastUtils.showToast(R.string.chat_up_success)
                    textMessage.message!!.state = 1
                    textMessage.message!!.createTime = it.serverMsg.created_at_ms.toLong()
                    textMessage.message!!.msgID = it.serverMsg.msg_id
                    textMessage.message!!.chat_text_id = it.serverMsg.chat_text_id
                } else {
                    textMessage.message!!.state = -1
                    // A failed send is stamped with the local time plus 500 ms.
                    textMessage.message!!.createTime = System.currentTimeMillis() + 500
                }
                ChatMessageManager.getInstance().addOrUpdate(textMessage)
            }
    }

}
