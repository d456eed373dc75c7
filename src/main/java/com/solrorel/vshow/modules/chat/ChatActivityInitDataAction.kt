/*
 * Handles the first User fetch for ChatActivity. For a successful response with state -1, it calls
 * MessageManager.delete with the uid, shows a toast and closes the screen. Otherwise it copies the
 * nickname, avatar, chairman flag and chat level into the activity and draws the title, the heart
 * wave and the level icons. An error code matches no when branch, so nothing changes.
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
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.HeartView

internal class ChatActivityInitDataAction(private val self: ChatActivity) : (User) -> Unit {
    override fun invoke(resp: User) {
        when {
            resp.requestErrorCode == ErrorCode.NO_ERROR -> {
                //被关闭了
                if (resp.state == -1) {
                    MessageManager.getInstance().delete(resp.uid)
                    ToastUtils.showToast(R.string.user_closed)
                    self.finishAfterTransition()
                } else {
                    // The activity fields are set first, so the adapter and the title read the
                    // values from this response.
                    self.nickname = resp.nickname
                    self.avatar = resp.avatar
                    self.chatAdapter.setLeftAvatar(self.avatar)
                    self.findViewById<TextView>(R.id.chatTitle).text = self.nickname
                    self.isChairman = resp.isChairman
                    // Storing chat_level here lets ChatActivityGetChatLevelAction skip rebuilding
                    // the icons when a later response has the same level.
                    self.chatLevel = resp.chat_level
                    // The row is cleared in every case, so a hidden heart (no icon or level 0)
                    // leaves no stale icons behind.
                    self.findViewById<LinearLayout>(R.id.chatLevelLayout).removeAllViews()
                    if (resp.chat_icon.isNotEmpty() && resp.chat_level > 0) {
                        self.findViewById<ConstraintLayout>(R.id.chatHeartWaveLayout).visibility =
                            View.VISIBLE
                        self.findViewById<TextView>(R.id.chatHeartWaveText).visibility =
                            View.VISIBLE
                        // Only below level 5 are the fill and elevation set. At level 5 and up
                        // they keep whatever values they had, and a single icon plus the animated
                        // heart are shown instead.
                        if (resp.chat_level < 5) {
                            // Below level 5, chatHeartFull shows the static mb_heart image rather
                            // than the animation.
                            self.findViewById<ImageView>(R.id.chatHeartFull).apply {
                                ImageLoader.displayImage(self, R.drawable.mb_heart, this)
                            }
                            // The fill rule matches the refresh action: a minimum of 10, scaled by
                            // 0.9 above 80. A rate of 50 gives 0.5, and a rate of 95 gives 0.855
                            // with elevation 1.
                            val rate = if (resp.chat_love_rate > 10) resp.chat_love_rate.toFloat() else 10F
                            var img1 = 1F
                            if (resp.chat_love_rate > 80) {
                                img1 = 0.9F
                            }
                            self.findViewById<HeartView>(R.id.chatHeartWave).setProcess(rate / 100 * img1)

                            var img = 0F
                            if (resp.chat_love_rate > 90) {
                                img = 1F
                            }
                            self.findViewById<HeartView>(R.id.chatHeartWave).translationZ = img
                            // Adds one 10dp icon per level with 2dp spacing, so level 4 gives four
                            // icons.
                            for (i in 0 until resp.chat_level) {
                                val imageView = ImageView(self)
                                val layoutParams = LinearLayout.LayoutParams(ScreenUtil.dp2px(10), ScreenUtil.dp2px(10))
                                layoutParams.marginStart = ScreenUtil.dp2px(2)
                                imageView.layoutParams = layoutParams
                                ImageLoader.displayImage(self, resp.chat_icon, imageView)
                                self.findViewById<LinearLayout>(R.id.chatLevelLayout).addView(imageView)
                            }
                        } else {
                            // A single 14dp icon replaces the per-level row; its size matches the
                            // one the refresh action uses at this level.
                            val imageView = ImageView(self)
                            imageView.layoutParams = LinearLayout.LayoutParams(ScreenUtil.dp2px(14),ScreenUtil.dp2px(14))
                            ImageLoader.displayImage(self, resp.chat_icon, imageView)
                            self.findViewById<LinearLayout>(R.id.chatLevelLayout).addView(imageView)
                            // The animated heart is drawn only if the load returns a drawable.
                            ImageLoader.loadAnimatedWebp(self, R.drawable.ezgif_webp_maker) {
                                if (it != null) {
                                    self.findViewById<ImageView>(R.id.chatHeartFull).setImageDrawable(it)
                                    it.start()
                                    it.loopCount = 1
                                }
                            }
                        }
                    } else {
                        // Without an icon URL or a positive level, both heart views are hidden.
                        self.findViewById<ConstraintLayout>(R.id.chatHeartWaveLayout).visibility =
                            View.GONE
                        self.findViewById<TextView>(R.id.chatHeartWaveText).visibility =
                            View.GONE
                    }
                }
            }
        }
    }
}
