/*
 * A grid cell that shows one user's cover, nickname, gender-age-country line and chat price, and
 * can play that user's live stream in place. Only one cell plays at a time:
 * PlayingViewHolderRecorder provides the shared video view and player and records the playing
 * holder in exploreListPlayingViewHolder. startPlayVideo moves the shared view into this cell and
 * starts the stream, stopPlayVideo stops it and fades the cover back in, and autoPlayViewHolder
 * asks GridManagerAutoPlayTool which cell should play. setData must run first, because clicks and
 * playback do nothing while no user is set.
 */
package com.solrorel.vshow.modules.dynamic

import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.tencent.rtmp.ITXLivePlayListener
import com.tencent.rtmp.TXLiveConstants
import com.tencent.rtmp.TXLivePlayer
import com.solrorel.vshow.R
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.model.NewUserList
import com.solrorel.vshow.modules.avchat.AVChatManager
import com.solrorel.vshow.modules.avchat.AVChatStatusManager
import com.solrorel.vshow.modules.pub.SystemConfig
import com.solrorel.vshow.modules.user.HomePageActivity
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.LocaleUtil
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.RCConstraintLayout

/**
 * The item is sized from itemWidth given by the adapter, and the parent RecyclerView is kept so
 * autoPlayViewHolder can search it for the cell that should play.
 */
class ExploreViewHolder(private val activity: RootActivity, private val parent: RecyclerView, itemView: View, val itemWidth: Int) : RecyclerView.ViewHolder(itemView) {

    val itemExploreLayout: RCConstraintLayout
    val itemExploreVideoLayout: FrameLayout
    val itemExploreCover: ImageView = itemView.findViewById(R.id.itemExploreCover)
    private val itemExplorePrice: TextView
    private val itemExploreUserInfo: TextView

    private val itemExploreNickname: TextView

    val itemExploreStatus: ImageView

    /**
     * Stays null until setData is called.
     */
    private var exploreUser : NewUserList.UserInfo? = null

    private val interpolator = AccelerateInterpolator()

    /**
     * Attached to the shared player only by startPlayVideo, so it reacts only while this cell is
     * the one playing.
     */
    private val playListener = object: ITXLivePlayListener{
        override fun onNetStatus(p0: Bundle?) {

        }

        override fun onPlayEvent(event: Int, p1: Bundle?) {
            // The first decoded key frame means video is showing, so the cover fades to
            // transparent to reveal it.
            if(event == TXLiveConstants.PLAY_EVT_RCV_FIRST_I_FRAME) {
                itemExploreCover.animate().cancel()
                itemExploreCover.animate().alpha(0f).setDuration(ANIMATION_DURATION).setInterpolator(interpolator).start()
            } else if(event == TXLiveConstants.PLAY_ERR_NET_DISCONNECT || event == TXLiveConstants.PLAY_EVT_PLAY_END) {
                // Detaching the listener stops later events from the shared player reaching this
                // cell.
                PlayingViewHolderRecorder.getVideoPlayer(activity).setPlayListener(null)
                ToastUtils.showToast(R.string.play_video_failed)
            }
        }
    }

    init {
        this.itemExploreLayout = itemView.findViewById(R.id.itemExploreLayout)
        this.itemExploreVideoLayout = itemView.findViewById(R.id.itemExploreVideoLayout)
        this.itemExplorePrice = itemView.findViewById(R.id.itemExplorePrice)
        this.itemExploreUserInfo = itemView.findViewById(R.id.itemExploreUserInfo)
        this.itemExploreNickname = itemView.findViewById(R.id.itemExploreNickname)
        this.itemExploreStatus = itemView.findViewById(R.id.itemExploreStatus)

        // The cell keeps a 3:4 shape, for example itemWidth 300 gives height 400; setData loads
        // the cover at the same size.
        val itemLp = itemExploreLayout.layoutParams as ConstraintLayout.LayoutParams
        itemLp.width = itemWidth
        itemLp.height = (itemWidth * 4 / 3f).toInt()
        itemExploreLayout.layoutParams = itemLp

        itemView.onClick {
            exploreUser?.let {
                // Any playing cell is stopped before leaving the list, and this cell's cover is
                // made opaque again.
                if(PlayingViewHolderRecorder.exploreListPlayingViewHolder != null) {
                    PlayingViewHolderRecorder.exploreListPlayingViewHolder?.stopPlayVideo()
                    itemExploreCover.animate().cancel()
                    itemExploreCover.animate().alpha(1f).setDuration(ANIMATION_DURATION).setInterpolator(AccelerateInterpolator()).start()
                }

                // When is_dating is non-zero, homeListClick 0 or a missing config starts a call,
                // and any other value opens the profile page.
                if (it.is_dating != 0) {
                    if ((SystemConfig.appConfig?.homeListClick ?: 0) == 0) {
                        // 发起通话
                        AVChatManager.call(activity, exploreUser!!.uid)
                    } else {
                        HomePageActivity.to(activity, exploreUser!!.uid)
                    }
                } else {
                    HomePageActivity.to(activity, exploreUser!!.uid)
                }
            }
        }
        // The status icon always starts a call, whatever homeListClick says.
        itemExploreStatus.onClick {
            exploreUser?.let {
                if (PlayingViewHolderRecorder.exploreListPlayingViewHolder != null) {
                    PlayingViewHolderRecorder.exploreListPlayingViewHolder?.stopPlayVideo()
                    itemExploreCover.animate().cancel()
                    itemExploreCover.animate().alpha(1f).setDuration(ANIMATION_DURATION).setInterpolator(AccelerateInterpolator()).start()
                }
                // 发起通话
                AVChatManager.call(activity, it.uid)
            }
        }


    }

    fun startPlayVideo() {
        // This stops whatever holder is recorded, fading that holder's cover, even if it is this
        // one.
        if(PlayingViewHolderRecorder.exploreListPlayingViewHolder != null) {
            stopPlayVideo()
        }
        // When a call is not idle, the method returns after the stop above, so nothing plays.
        if(!AVChatStatusManager.isIdle) {
            return
        }
        exploreUser?.let {
            // A view can have only one parent, so the shared view is removed from its previous
            // cell before it is added here.
            PlayingViewHolderRecorder.getVideoView(activity).layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            (PlayingViewHolderRecorder.getVideoView(activity).parent as? FrameLayout)?.removeView(PlayingViewHolderRecorder.getVideoView(activity))
            itemExploreVideoLayout.addView(PlayingViewHolderRecorder.getVideoView(activity))
            PlayingViewHolderRecorder.getVideoPlayer(activity).setPlayListener(playListener)
            // The tag holds the URL while playing; autoPlayViewHolder treats a null tag as not
            // playing.
            PlayingViewHolderRecorder.getVideoView(activity).tag = it.dating_play_url
            PlayingViewHolderRecorder.getVideoPlayer(activity).startPlay(it.dating_play_url, if (it.dating_play_url.startsWith("rtmp://", true)) TXLivePlayer.PLAY_TYPE_LIVE_RTMP else TXLivePlayer.PLAY_TYPE_LIVE_FLV)
            // Any pending message 1 is replaced by one due in 10,000 ms.
            GridManagerAutoPlayTool.handle.removeMessages(1)
            GridManagerAutoPlayTool.handle.sendEmptyMessageDelayed(1, 10 * 1000L)

            PlayingViewHolderRecorder.exploreListPlayingViewHolder = this
        }
    }

    fun stopPlayVideo() {
        // The recorded holder's cover is faded in, not this one's, so stopPlayVideo can be called
        // on any cell.
        if(PlayingViewHolderRecorder.exploreListPlayingViewHolder != null) {
            PlayingViewHolderRecorder.exploreListPlayingViewHolder?.let {
                it.itemExploreCover.animate().cancel()
                it.itemExploreCover.animate().alpha(1f).setDuration(ANIMATION_DURATION).setInterpolator(interpolator).start()
            }
        } else {
            itemExploreCover.animate().cancel()
            itemExploreCover.animate().alpha(1f).setDuration(ANIMATION_DURATION).setInterpolator(interpolator).start()
        }

        // The tag is cleared with the stop so a later autoPlayViewHolder restarts playback.
        PlayingViewHolderRecorder.getVideoPlayer(activity).stopPlay(true)
        PlayingViewHolderRecorder.getVideoView(activity).tag = null
        PlayingViewHolderRecorder.getVideoView(activity).stop(true)
        PlayingViewHolderRecorder.exploreListPlayingViewHolder = null
        GridManagerAutoPlayTool.handle.removeMessages(1)
    }

    /**
     * Set by setData and true only when is_dating equals 1.
     */
    private var hasVideo = false

    fun hasVideo(): Boolean = hasVideo

    /**
     * When no cell qualifies, playback stops. Another cell takes over from the current one. This
     * cell starts only if the shared view carries no URL.
     */
    fun autoPlayViewHolder() {
        val viewHolder = GridManagerAutoPlayTool.findAutoPlayViewHolder(parent)
        if (viewHolder == null) {
            // 没找到应该播放的
            stopPlayVideo()
        } else {
            if (viewHolder != this) {
                stopPlayVideo()
                viewHolder.startPlayVideo()
            } else {
                // 视频未在播放时重新开始播放
                if (PlayingViewHolderRecorder.getVideoView(activity).tag == null) {
                    startPlayVideo()
                } else {
                    // The stream is still running, so only the record is updated.
                    PlayingViewHolderRecorder.exploreListPlayingViewHolder = this
                }
            }
        }
    }

    fun setData(exploreUser: NewUserList.UserInfo) {
        this.exploreUser = exploreUser
        // A recycled holder gets new data here, so every field below is reset for the new user.
        hasVideo = this.exploreUser!!.is_dating == 1


        // An empty dating_cover falls back to the avatar.
        val cover = if (this.exploreUser!!.dating_cover.isNotEmpty()) this.exploreUser!!.dating_cover else this.exploreUser!!.avatar
        ImageLoader.displayImage(activity, cover, this.itemExploreCover, itemWidth, (itemWidth * 4 / 3f).toInt())
        itemExploreCover.animate().cancel()
        // A recycled cell may still have a faded cover, so it is made opaque again.
        itemExploreCover.animate().alpha(1f).setDuration(ANIMATION_DURATION).setInterpolator(interpolator).start()
        this.itemExploreNickname.text = this.exploreUser!!.nickname
        this.itemExploreStatus.setImageResource(if (this.exploreUser!!.is_dating == 1) R.drawable.ml_sp_icon else R.drawable.ml_white_sp_icon)

        // Gender 2 shows the female label and any other value the male one. The label, age and
        // country name are joined with dots, for example label.25.country name.
        this.itemExploreUserInfo.text = "${activity.getString(if (this.exploreUser!!.gender == 2) R.string.sex_female else R.string.sex_male)}.${this.exploreUser!!.age}.${
            LocaleUtil.getCountryCodeDisplayName(LocaleUtil.getCountryCode(this.exploreUser!!.country))
        }"

        // The price shows only for gender 2 with video_chat_jia above 0, but its text is set in
        // every case.
        itemExplorePrice.visibility = if (this.exploreUser!!.gender == 2 && this.exploreUser!!.video_chat_jia > 0) View.VISIBLE else View.GONE
        itemExplorePrice.text = activity.getString(R.string._chat_coins, this.exploreUser!!.video_chat_jia.toString())
    }

    companion object {
        /**
         * Length in milliseconds of every cover fade in this cell.
         */
        const val ANIMATION_DURATION = 200L
    }
}
