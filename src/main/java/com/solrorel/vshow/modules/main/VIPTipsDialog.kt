/*
 * Builds a modal VIP promotion dialog with a live countdown. The init block sets up the window,
 * click handlers, fonts and a strike-through on the original price. show(vipModel) must be used
 * instead of the plain show() to fill the texts, images and button colours from the model and
 * start a TimeCount. TimeCount rewrites the time label every 50 ms. dismiss cancels that timer and
 * removes the press effects, so every close path goes through it.
 */
package com.solrorel.vshow.modules.main

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.os.CountDownTimer
import androidx.appcompat.app.AppCompatDialog
import com.solrorel.vshow.R
import com.solrorel.vshow.base.DialogStyle
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.setWindowAttributes
import com.solrorel.vshow.model.UserInitData
import com.solrorel.vshow.modules.user.VIPActivity
import com.solrorel.vshow.util.FontsUtil
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil
import kotlinx.android.synthetic.main.dialog_vip_tips.*

class VIPTipsDialog(private val activity: Activity) : AppCompatDialog(activity, 0) {

    init {
        setWindowAttributes(this, DialogStyle.STYLE_NORMAL_DIALOG)
        window!!.setDimAmount(0.5f)
        setContentView(R.layout.dialog_vip_tips)
        // Back key and outside taps cannot close it; only the close icon and the main button do.
        setCancelable(false)

        dialogVipTipsView.onClick {
            activity.startActivity(Intent(activity, VIPActivity::class.java))
            dismiss()
        }
        dialogVipTipsClose.onClick {
            dismiss()
        }
        dialogVipTipsVshowVIP.typeface = FontsUtil.centuryGothicRegular
        dialogVipTipsPresentPrice.typeface = FontsUtil.centuryGothicBold
        dialogVipTipsTime.typeface = FontsUtil.centuryGothicBold

        dialogVipTipsOriginal.paint.also {
            // The OR keeps the paint's existing flags and only adds strike-through.
            it.flags = it.flags or Paint.STRIKE_THRU_TEXT_FLAG
        }

        PressEffectUtil.addPressEffect(dialogVipTipsView, dialogVipTipsClose)
    }

    // Holds the running countdown so that both show and dismiss can cancel it.
    private var timeCount: TimeCount? = null

    override fun dismiss() {
        timeCount?.cancel()
        PressEffectUtil.removePressEffect(dialogVipTipsView, dialogVipTipsClose)
        super.dismiss()
    }

    fun show(vipModel: UserInitData.Data.VipModel) {

        ImageLoader.displayImage(activity, vipModel.icon, dialogVipTipsImage)
        ImageLoader.displayImage(activity, vipModel.bg, dialogVipTipsLayoutImage)
        dialogVipTipsTitle.text = vipModel.title
        dialogVipTipsContent.text = vipModel.intro
        dialogVipTipsPresentPriceTitle.text = vipModel.cu_price_title
        dialogVipTipsPresentPrice.text = vipModel.cu_price_amount
        dialogVipTipsOriginal.text = vipModel.or_price_title + vipModel.or_price_amount
        dialogVipTipsView.text = vipModel.btn_text

        // Cancelling first stops two timers from writing the same label when show is called again.
        timeCount?.cancel()
        // CountDownTimer reads ttl as milliseconds and ticks every 50 ms.
        timeCount = TimeCount(vipModel.ttl.toLong(), 50).also { it.start() }

        try {
            //按钮背景
            val split = vipModel.btn_color.split(",")
            val drawable = GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, intArrayOf(Color.parseColor(split[0]), Color.parseColor(split[1])))
            drawable.cornerRadius = ScreenUtil.dp2px(50).toFloat()
            dialogVipTipsView.background = drawable
        } catch (e: Exception) {
            dialogVipTipsView.setBackgroundResource(R.drawable.bg_solid_fff35d_to_ffeb9a_radius_100)
        }
        show()
    }

    inner class TimeCount(millisInFuture: Long, private val countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

        override fun onTick(millisUntilFinished: Long) {
            var lSecond = millisUntilFinished / 1000
            var lMinute = lSecond / 60
            val lHour = lMinute / 60
            lMinute %= 60
            lSecond %= 60
            // This counts the whole 50 ms steps left in the current second, from 0 to 19. For
            // example, 3,725,430 ms gives 3725 s, then 62 min and 1 h. That leaves 2 min, 5 s and
            // 430/50 = 8, which is shown as 01, 02, 05 and 08.
            val elapsedTime = millisUntilFinished % 1000 / countDownInterval
            val time = formatTime(lHour.toInt()) + activity.resources.getString(R.string.hour) +
                    formatTime(lMinute.toInt()) + activity.resources.getString(R.string.minute) +
                    formatTime(lSecond.toInt()) + activity.resources.getString(R.string.second) +
                    formatTime(elapsedTime.toInt()) + activity.resources.getString(R.string.millisecond)
            dialogVipTipsTime.text = activity.resources.getString(R.string.flash_sale) + "  " + time
        }

        /**
         * This shows all fields as zero once the timer runs out.
         */
        override fun onFinish() {
            val time = "00" + activity.resources.getString(R.string.hour) +
                    "00" + activity.resources.getString(R.string.minute) +
                    "00" + activity.resources.getString(R.string.second) +
                    "00" + activity.resources.getString(R.string.millisecond)
            dialogVipTipsTime.text = activity.resources.getString(R.string.flash_sale) + " " + time

        }

        /**
         * Numbers above 9 are printed as they are, 1 to 9 get a leading zero, and 0 or negatives
         * become "00". Hours of 100 or more print three digits.
         */
        private fun formatTime(data: Int): String {
            return when {
                data > 9 -> data.toString()
                data > 0 -> "0$data"
                else -> "00"
            }
        }
    }

}
