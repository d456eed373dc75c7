/*
 * Applies a refreshed chat level from a User response to ChatActivity's views. On success it shows
 * or hides the heart-wave area, sets the heart fill and elevation from chat_love_rate, and
 * rebuilds the level icons only when chat_level differs from self.chatLevel. It then stores the
 * new level in self.chatLevel, the same field ChatActivityInitDataAction sets at load, so the two
 * actions share that state.
 */
package com.solrorel.vshow.modules.chat

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.solrorel.vshow.R
import com.solrorel.vshow.model.User
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.widgets.HeartView

internal class ChatActivityGetChatLevelAction(private val self: ChatActivity) : (User) -> Unit {

    override fun invoke(resp: User) {
        if (resp.requestErrorCode == ErrorCode.NO_ERROR) {

            // Both heart views are visible only when there is an icon URL and a positive level;
            // otherwise they are hidden and nothing else is updated.
            self.findViewById<ConstraintLayout>(R.id.chatHeartWaveLayout).visibility =
                if (resp.chat_icon.isNotEmpty() && resp.chat_level > 0) View.VISIBLE else View.GONE
            self.findViewById<TextView>(R.id.chatHeartWaveText).visibility =
                if (resp.chat_icon.isNotEmpty() && resp.chat_level > 0) View.VISIBLE else View.GONE
            if (resp.chat_icon.isNotEmpty() && resp.chat_level > 0) {
                // The rate is floored at 10, so a rate of 0 or 5 still shows a fill of 10/100 =
                // 0.1.
                val rate = if (resp.chat_love_rate > 10) resp.chat_love_rate.toFloat() else 10F
                var img1 = 1F
                // Above 80 the fill is scaled by 0.9, so a rate of 80 gives 0.8, 85 gives 0.765
                // and 100 gives 0.9.
                if (resp.chat_love_rate > 80) {
                    img1 = 0.9F
                }
                self.findViewById<HeartView>(R.id.chatHeartWave).setProcess(rate / 100 * img1)

                var img = 0F
                // The wave is raised to elevation 1 only when the rate is above 90; otherwise it
                // stays at 0.
                if (resp.chat_love_rate > 90) {
                    img = 1F
                }
                self.findViewById<HeartView>(R.id.chatHeartWave).translationZ = img
                // Icons are rebuilt only when the level changes, so repeated responses with the
                // same level leave the current row and animation alone.
                if (resp.chat_level != self.chatLevel) {
                    self.chatLevel = resp.chat_level
                    self.findViewById<LinearLayout>(R.id.chatLevelLayout).removeAllViews()
                    // Below level 5 there is one 10dp icon per level, each with a 2dp start
                    // margin, so level 3 gives three icons.
                    if (resp.chat_level < 5) {
                        for (i in 0 until resp.chat_level) {
                            val imageView = ImageView(self)
                            val layoutParams = LinearLayout.LayoutParams(ScreenUtil.dp2px(10), ScreenUtil.dp2px(10))
                            layoutParams.marginStart = ScreenUtil.dp2px(2)
                            imageView.layoutParams = layoutParams
                            ImageLoader.displayImage(self, resp.chat_icon, imageView)
                            self.findViewById<LinearLayout>(R.id.chatLevelLayout).addView(imageView)
                        }
                    } else {
                        // From level 5 up, the row holds a single larger 14dp icon, and the
                        // animated heart plays in chatHeartFull.
                        val imageView = ImageView(self)
                        imageView.layoutParams = LinearLayout.LayoutParams(ScreenUtil.dp2px(14),ScreenUtil.dp2px(14))
                        ImageLoader.displayImage(self, resp.chat_icon, imageView)
                        self.findViewById<LinearLayout>(R.id.chatLevelLayout).addView(imageView)
                        ImageLoader.loadAnimatedWebp(self, R.drawable.ezgif_webp_maker) {
                            // If the load yields null, chatHeartFull keeps its previous image.
                            if (it != null) {
                                self.findViewById<ImageView>(R.id.chatHeartFull).setImageDrawable(it)
                                it.start()
                                it.loopCount = 1
                            }
                        }
                    }
                }
            }
        }
    }
}
