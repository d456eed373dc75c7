/*
 * Bottom dialog for choosing a video chat price on a stepped seek bar. show() stores the callback,
 * fetches the allowed range and current price, and fills min, max and step, which every later
 * progress-to-price conversion (min + step * progress) depends on. Dragging vibrates, updates the
 * price label and re-centres it above the thumb. The OK button posts the chosen price and, only on
 * a successful response, dismisses and passes the price returned by the server to the callback.
 */
package com.solrorel.vshow.modules.avchat

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.R
import com.solrorel.vshow.base.DialogStyle
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.base.setWindowAttributes
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.BaseResponseEntity
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.FontsUtil
import com.solrorel.vshow.util.OtherUtil
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.widgets.NodeSeekBar

class ChangeChatCoinsDialog(context: Context) : AppCompatDialog(context, 0) {

    private val seekBarOffset = ScreenUtil.dp2px(32)

    private val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    private val vibratorPattern = longArrayOf(0, 24)

    /**
     * Replaced by show(). It receives the price returned by the server, not the value that was
     * sent.
     */
    var callback: (Int) -> Unit = {}

    var min = 0
    private var max = 0
    var step = 0

    init {
        setWindowAttributes(this, DialogStyle.STYLE_BOTTOM_DIALOG)
        window!!.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        // Zero dim leaves the screen behind the bottom sheet undarkened.
        window!!.setDimAmount(0f)
        setContentView(R.layout.dialog_change_chat_coins)

        findViewById<TextView>(R.id.currentCoins).typeface = FontsUtil.centuryGothicBold
        findViewById<TextView>(R.id.minCoins).typeface = FontsUtil.centuryGothicBold
        findViewById<TextView>(R.id.maxCoins).typeface = FontsUtil.centuryGothicBold

        findViewById<NodeSeekBar>(R.id.seekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only user drags react here, so the progress set in show() neither vibrates nor
                // rewrites the label.
                if (fromUser) {
                    startVibrate()
                    updateCurrentViewLocation()
                    findViewById<TextView>(R.id.currentCoins).text = OtherUtil.format3Num(min + step * progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }

        })

        findViewById<TextView>(R.id.okButton).onClick {
            post("user/info")
                .addParam("infos", Apis.getApiUserInfo("video_chat_price"))
                .addParam("value", min + step * findViewById<NodeSeekBar>(R.id.seekBar).progress)
                .start(ChatCoinsInfo::class.java) {
                    // Dismiss runs before the callback; on an error code the dialog stays open.
                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                        dismiss()
                        callback(it.videoChatPrice)
                    }
                }
        }
    }

    fun show(callback: (Int) -> Unit) {
        this.callback = callback
        show()
        // Paired with the removal in dismiss().
        PressEffectUtil.addPressEffect(findViewById<TextView>(R.id.okButton))
        post("user/info")
            .addParam("infos", Apis.getApiUserInfo("video_price_range", "video_chat_price"))
            .start(ChatCoinsInfo::class.java) {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    min = it.videoPriceRange.min
                    max = it.videoPriceRange.max
                    step = it.videoPriceRange.step
                    // Uses integer division. With min 100, max 1000 and step 50, the bar has 18
                    // steps; a current price of 300 gives progress 4, and progress 7 later maps
                    // back to 450. A price between steps rounds down, and a step of 0 throws
                    // ArithmeticException.
                    findViewById<NodeSeekBar>(R.id.seekBar).max = (max - min) / step
                    findViewById<NodeSeekBar>(R.id.seekBar).progress = (it.videoChatPrice - min) / step
                    findViewById<TextView>(R.id.currentCoins).text = OtherUtil.format3Num(it.videoChatPrice)
                    findViewById<TextView>(R.id.minCoins).text = OtherUtil.format3Num(min)
                    findViewById<TextView>(R.id.maxCoins).text = OtherUtil.format3Num(max)
                    updateCurrentViewLocation()
                } else {
                    // Without a range the seek bar cannot map to prices, so a failed fetch closes
                    // the dialog.
                    dismiss()
                }
            }
    }

    override fun dismiss() {
        super.dismiss()
        PressEffectUtil.removePressEffect(findViewById<TextView>(R.id.okButton))
    }

    private fun updateCurrentViewLocation() {
        // Posted so the seek bar has been laid out and its left and width hold real values.
        findViewById<NodeSeekBar>(R.id.seekBar).post {
            val textView = findViewById<TextView>(R.id.currentCoins)
            val seekBar = findViewById<NodeSeekBar>(R.id.seekBar)
            // Treats the track as starting seekBarOffset/2 in from the bar's left and spanning
            // width minus seekBarOffset, and puts the point at progress/max of that span. Half the
            // label's measured text width is subtracted to centre the label on that point.
            val x = seekBar.left + seekBarOffset / 2 +
                    (seekBar.width - seekBarOffset) * 1f / seekBar.max * seekBar.progress
            textView.translationX = x - textView.paint.measureText(
                findViewById<TextView>(R.id.currentCoins).text.toString()
            ) / 2f
        }
    }

    private fun startVibrate() {
        if (Build.VERSION.SDK_INT >= 26) {
            // The pattern is no delay, then 24 ms on, and -1 plays it once. VibrationEffect needs
            // API 26, so older devices use the array overload.
            vibrator.vibrate(
                VibrationEffect.createWaveform(
                    vibratorPattern,
                    -1
                )
            )
        } else {
            vibrator.vibrate(vibratorPattern, -1)
        }
    }

    /**
     * Gson target for both user/info requests, with each field read from the JSON key in its
     * annotation.
     */
    data class ChatCoinsInfo(
        @SerializedName("video_chat_price") val videoChatPrice: Int,
        @SerializedName("video_price_range") val videoPriceRange: VideoPriceRange
    ) : BaseResponseEntity() {

        data class VideoPriceRange(
            @SerializedName("max") val max: Int,
            @SerializedName("min") val min: Int,
            @SerializedName("step") val step: Int
        )
    }
}
