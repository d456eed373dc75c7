/*
 * Binds one feed post to a RecyclerView row and runs its media. The row shows the author header,
 * expandable and translatable text, then one media block (photo grid, video or voice clip), a
 * topic and the like and comment rows. setData decides what is visible. The video path borrows a
 * player view from DynamicVideoViewManager and moves it into this row. PlayingViewHolderRecorder
 * records which row is playing, and autoPlayViewHolder hands playback to whichever row
 * AutoPlayTool picks. Voice clips play through the MediaUtil singleton, keyed by post id, and are
 * downloaded first when not cached. Every click and playback method reads the lateinit dynamic, so
 * setData must run first.
 */
package com.solrorel.vshow.modules.dynamic

import android.app.ActivityOptions
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.pili.pldroid.player.PLOnErrorListener
import com.pili.pldroid.player.PLOnInfoListener
import com.pili.pldroid.player.widget.PLVideoTextureView
import com.solrorel.vshow.R
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.model.Dynamic
import com.solrorel.vshow.modules.avchat.AVChatManager
import com.solrorel.vshow.modules.other.PLMediaPlayerInstaller
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.modules.user.HomePageActivity
import com.solrorel.vshow.modules.user.MyDynamicActivity
import com.solrorel.vshow.uploadfile.FileDownloadManager
import com.solrorel.vshow.util.FileUtil
import com.solrorel.vshow.util.FontsUtil
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.JSONUtil
import com.solrorel.vshow.util.LocaleUtil
import com.solrorel.vshow.util.Log
import com.solrorel.vshow.util.MediaUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.util.TranslateUtil
import com.solrorel.vshow.widgets.BSheetDialog
import com.solrorel.vshow.widgets.ExpandableTextView
import com.solrorel.vshow.widgets.GenderView
import com.solrorel.vshow.widgets.RoundImageView
import java.io.File

/**
 * The host activity's type changes both layout and behaviour: HomePageActivity,
 * DynamicDetailActivity, LabelDynamicActivity and MyDynamicActivity each take their own branches.
 * The parent RecyclerView is only passed to AutoPlayTool to find the row that should play.
 */
class DynamicViewHolder(val activity: RootActivity, private val parent: RecyclerView, itemView: View) : RecyclerView.ViewHolder(itemView) {
    val avatar = itemView.findViewById<RoundImageView>(R.id.itemDynamicAvatar)
    private val nickname = itemView.findViewById<TextView>(R.id.itemDynamicNickname)
    private val itemDynamicGender = itemView.findViewById<GenderView>(R.id.itemDynamicGender)
    private val info = itemView.findViewById<TextView>(R.id.itemDynamicInfo)
    val itemDynamicFollow = itemView.findViewById<TextView>(R.id.itemDynamicFollow)
    val itemDynamicVideo = itemView.findViewById<TextView>(R.id.itemDynamicVideo)
    val itemDynamicMore = itemView.findViewById<ImageView>(R.id.itemDynamicMore)
    val itemDynamicLikeText = itemView.findViewById<TextView>(R.id.itemDynamicLikeText)
    val itemDynamicCommentText = itemView.findViewById<TextView>(R.id.itemDynamicCommentText)
    val itemDynamicPhoto = itemView.findViewById<GridLayout>(R.id.itemDynamicPhoto)
    val itemDynamicVideoLayout = itemView.findViewById<ConstraintLayout>(R.id.itemDynamicVideoLayout)
    val itemDynamicLine = itemView.findViewById<View>(R.id.itemDynamicLine)
    private val itemDynamicVideoStatus = itemView.findViewById<ImageView>(R.id.itemDynamicVideoStatus)
    private val itemDynamicVoiceLayout = itemView.findViewById<ConstraintLayout>(R.id.itemDynamicVoiceLayout)
    private val itemDynamicVoiceImg = itemView.findViewById<ImageView>(R.id.itemDynamicVoiceImg)
    private val itemDynamicVoiceLength = itemView.findViewById<TextView>(R.id.itemDynamicVoiceLength)
    private val videoPlayerLayout = itemView.findViewById<FrameLayout>(R.id.videoPlayerLayout)
    private val itemDynamicVideoCover = itemView.findViewById<RoundImageView>(R.id.itemDynamicVideoCover)
    val itemDynamicTranslate = itemView.findViewById<TextView>(R.id.itemDynamicTranslate)
    private val itemDynamicTime = itemView.findViewById<TextView>(R.id.itemDynamicTime)
    private val itemDynamicTopic = itemView.findViewById<TextView>(R.id.itemDynamicTopic)
    internal val content = itemView.findViewById<ExpandableTextView>(R.id.itemDynamicContent)
    private val likesLayout = itemView.findViewById<LinearLayout>(R.id.itemDynamicLikes)
    private val likeOne = itemView.findViewById<RoundImageView>(R.id.itemDynamicLikeOne)
    private val likeTwo = itemView.findViewById<RoundImageView>(R.id.itemDynamicLikeTwo)
    private val likeThree = itemView.findViewById<RoundImageView>(R.id.itemDynamicLikeThree)
    /**
     * This looks up the same id as itemDynamicLikeText, so both fields refer to one TextView. A
     * change to one is a change to the other.
     */
    private val likesCount = itemView.findViewById<TextView>(R.id.itemDynamicLikeText)

    /**
     * These drawables are later used with setCompoundDrawables, which draws them at their current
     * bounds. That is why init gives each one its intrinsic size.
     */
    private val likeDrawable = activity.resources.getDrawable(R.drawable.dt_yizan_press)
    private val unLikeDrawable = activity.resources.getDrawable(R.drawable.dt_yizan_noraml)
    private val commentDrawable = activity.resources.getDrawable(R.drawable.dt_pl_sel)
    private val unCommentDrawable = activity.resources.getDrawable(R.drawable.dt_pl)
    private val addressDrawable = activity.resources.getDrawable(R.drawable.icon_dingwei_s)

    /**
     * The player view while this row owns playback. startPlayVideo sets it from
     * DynamicVideoViewManager, and stopPlayVideo sets it back to null. play and setData's detail
     * branch dereference it with !!, so they must only run after startPlayVideo has assigned it.
     */
    internal var videoView: PLVideoTextureView? = null
    /**
     * The ratio of the content width (screen width minus 80dp) to a 280 design unit converted by
     * dp2pxByScale. loadImage and addImage multiply grid heights, cell sizes and margins by it so
     * the photo grid fits the row width.
     */
    private var scale: Float = 0f
    private var hasVideo: Boolean = false
    /**
     * Set only by setData. Any click handler, listener or playback call that fires before the
     * first bind would throw, because the property is still uninitialized.
     */
    internal lateinit var dynamic: Dynamic
    private var preVideoFrameTime = 0
    internal var delCallback: (() -> Unit)? = null

    init {
        itemDynamicVoiceLength.typeface = FontsUtil.centuryGothicBold
        scale = (ScreenUtil.screenWidth - ScreenUtil.dp2px(80)).toFloat() / ScreenUtil.dp2pxByScale(280f)
        // Without explicit bounds, setCompoundDrawables would draw these icons with empty bounds.
        // Each icon is therefore sized once here, because the same instances are reused on every
        // bind.
        likeDrawable.setBounds(0, 0, likeDrawable.intrinsicWidth, likeDrawable.intrinsicHeight)
        unLikeDrawable.setBounds(0, 0, unLikeDrawable.intrinsicWidth, unLikeDrawable.intrinsicHeight)
        commentDrawable.setBounds(0, 0, commentDrawable.intrinsicWidth, commentDrawable.intrinsicHeight)
        unCommentDrawable.setBounds(0, 0, unCommentDrawable.intrinsicWidth, unCommentDrawable.intrinsicHeight)
        addressDrawable.setBounds(0, 0, addressDrawable.intrinsicWidth, addressDrawable.intrinsicHeight)

        // Tapping the row opens the detail screen, but not when the row is already shown inside
        // DynamicDetailActivity. The post's audio is stopped first so it does not keep playing
        // behind the new screen.
        itemView.onClick {
            if (activity !is DynamicDetailActivity) {
                stopPlayAudio()
                toDynamicDetail(null)
            }
        }
        avatar.onClick(HomePageClick(this))

        itemDynamicFollow.onClick(FollowClick(this))
        // Before the call starts, this post's audio and any list video are stopped. The video
        // stopped is whichever row the recorder holds, not necessarily this one.
        itemDynamicVideo.onClick {
            stopPlayAudio()
            PlayingViewHolderRecorder.dynamicListPlayingViewHolder?.stopPlayVideo()
            AVChatManager.call(activity, dynamic.created_by_user.uid)
        }
        itemDynamicCommentText.onClick(CommentClick(this))
        itemDynamicLikeText.onClick(LikeClick(this))
        itemDynamicTranslate.onClick(TranslateClick(this))
        itemDynamicMore.onClick {
            more()
        }
        // Opens the full-screen video viewer with the tapped layout as the shared element.
        itemDynamicVideoLayout.onClick {
            previewDynamicVideo(it)
        }

        // Topic taps are ignored inside LabelDynamicActivity and DynamicDetailActivity. Elsewhere
        // they open LabelDynamicActivity for the first topic, or with an empty topicId when
        // topic_list is empty.
        itemDynamicTopic.onClick {
            if (activity !is LabelDynamicActivity && activity !is DynamicDetailActivity) {
                stopPlayAudio()
                PlayingViewHolderRecorder.dynamicListPlayingViewHolder?.stopPlayVideo()
                activity.startActivity(Intent(activity, LabelDynamicActivity::class.java)
                        .putExtra("topicId", if (dynamic.topic_list.isEmpty()) "" else dynamic.topic_list[0].topic_id))
            }
        }

        // A null audio_url becomes an empty string, which playVoice treats as nothing to play.
        itemDynamicVoiceLayout.onClick {
            playVoice(itemDynamicVoiceImg, dynamic.audio_url ?: "", dynamic.id)
        }
    }

    /**
     * Registered with DynamicVideoViewManager only while this row shows the video. Once frames
     * start rendering, it removes the cover image and the loading or play icon so the live video
     * shows through.
     */
    internal val infoListener = object : PLOnInfoListener {
        override fun onInfo(what: Int, extra: Int) {
            when (what) {
                // Either of these two info codes counts as the start of rendering. The visibility
                // checks mean repeated events change nothing after the first one.
                PLOnInfoListener.MEDIA_INFO_VIDEO_RENDERING_START, 10004 -> {
                    if (itemDynamicVideoCover.visibility == View.VISIBLE) {
                        itemDynamicVideoCover.visibility = View.GONE
                    }
                    if (itemDynamicVideoStatus.visibility == View.VISIBLE) {
                        itemDynamicVideoStatus.setImageBitmap(null)
                        itemDynamicVideoStatus.visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * Any player error puts this row back into its stopped state: cover shown, play icon shown,
     * view released.
     */
    internal val errorListener = object : PLOnErrorListener {
        override fun onError(errorCode: Int): Boolean {
            stopPlayVideo()
            return false
        }
    }

    fun hasVideo(): Boolean {
        return hasVideo
    }

    /**
     * Requires a post with at least one video; only the first video's URL is played. The status
     * icon shows the animated loading image until infoListener hides it.
     */
    fun startPlayVideo() {
        val videoPath = dynamic.video_list[0].url
        videoView = DynamicVideoViewManager.getVideoView(activity)
        ImageLoader.displayAnimatedWebp(activity, R.drawable.sp_loading, itemDynamicVideoStatus)
        itemDynamicVideoStatus.visibility = View.VISIBLE
        play(videoPath)

        // Recorded after play() so that other rows and the auto-play logic can find and stop this
        // one.
        PlayingViewHolderRecorder.dynamicListPlayingViewHolder = this
    }

    /**
     * Puts the row back into its idle state: listeners detached, cover and play icon shown, player
     * stopped and released. It also clears the recorder, whichever row it held.
     */
    fun stopPlayVideo() {
        preVideoFrameTime = 0
        DynamicVideoViewManager.removeOnErrorListener(errorListener)
        DynamicVideoViewManager.removeOnInfoListener(infoListener)
        // Reloading the cover can fail, for example when video_list is empty and index 0 throws.
        // Any such failure is swallowed so the rest of the reset still runs.
        try {
            ImageLoader.displayImage(activity, dynamic.video_list[0].cover, itemDynamicVideoCover, itemDynamicVideoLayout.layoutParams.width, itemDynamicVideoLayout.layoutParams.height)
        } catch (e: Throwable) {
        }
        itemDynamicVideoCover.visibility = View.VISIBLE
        itemDynamicVideoStatus.setImageResource(R.drawable.dt_sp_play)
        itemDynamicVideoStatus.visibility = View.VISIBLE
        // Clearing the tag matters because play() only treats the view as already playing when its
        // tag equals the URL. After this, a later play always starts fresh.
        videoView?.let { videoView ->
            videoView.stopPlayback()
            videoView.tag = null
        }
        videoView = null
        PlayingViewHolderRecorder.dynamicListPlayingViewHolder = null
    }

    /**
     * Only acts when MediaUtil is currently on this post's id, so a clip belonging to another post
     * keeps playing.
     */
    fun stopPlayAudio() {
        if (dynamic.id == MediaUtil.getInstance().playId) {
            ImageLoader.displayImage(this, R.drawable.ic_dt_yy_sy, itemDynamicVoiceImg)
            MediaUtil.getInstance().stop()
        }
    }

    /**
     * Hands playback to the row AutoPlayTool picks. If another row is chosen, this one stops and
     * that one starts. If this row is chosen, it starts unless it already holds a player view. If
     * none is chosen, this row stops.
     */
    fun autoPlayViewHolder() {
        AutoPlayTool.findAutoPlayViewHolder(parent)?.let { autoPlayViewHolder ->
            if (autoPlayViewHolder != this) {
                stopPlayVideo()
                autoPlayViewHolder.startPlayVideo()
            } else {
                if (videoView == null) {
                    startPlayVideo()
                } else {
                    // The player is already attached here, so only the recorder is restored. This
                    // avoids restarting the video, for example after returning from a transition.
                    PlayingViewHolderRecorder.dynamicListPlayingViewHolder = this
                }
            }
        } ?: apply {
            // Reached only when no row qualifies, because the let block always returns Unit rather
            // than null.
            stopPlayVideo()
        }
    }

    /**
     * Rebinds every view on each call, since the row is recycled between posts. Every visibility
     * is set explicitly in both branches so nothing left over from the previous post shows.
     */
    fun setData(dynamic: Dynamic) {
        this.dynamic = dynamic

        // Computed before the media branches below. The play icon therefore appears for any post
        // with video, even when photos win the media slot.
        hasVideo = !dynamic.video_list.isEmpty()
        if (hasVideo) {
            itemDynamicVideoStatus.setImageResource(R.drawable.dt_sp_play)
            itemDynamicVideoStatus.visibility = View.VISIBLE
        } else {
            itemDynamicVideoStatus.setImageBitmap(null)
            itemDynamicVideoStatus.visibility = View.GONE
        }
        ImageLoader.displayImage(activity, dynamic.created_by_user.avatar, avatar, 168, 168)
        nickname.text = dynamic.created_by_user.nickname
        // On a user's home page the author header is reduced. Gender, country, follow and
        // video-call controls are hidden, and only the more menu is shown.
        if (activity is HomePageActivity) {
            itemDynamicMore.visibility = View.VISIBLE
            itemDynamicFollow.visibility = View.GONE
            itemDynamicVideo.visibility = View.GONE
            info.visibility = View.GONE
            itemDynamicGender.visibility = View.GONE
        } else {
            info.visibility = View.VISIBLE
            itemDynamicGender.visibility = View.VISIBLE
            itemDynamicGender.setGenderAngAge(dynamic.created_by_user.gender, dynamic.created_by_user.age)
            info.setCompoundDrawables(addressDrawable, null, null, null)
            info.text = LocaleUtil.getCountryCodeDisplayName(LocaleUtil.getCountryCode(dynamic.created_by_user.country))
            itemDynamicMore.visibility = View.GONE
            // Your own posts never show follow or video call. The video-call button is also hidden
            // for other users in the branch below.
            if (dynamic.created_by_user.uid == PreferencesManager.uid) {
                itemDynamicFollow.visibility = View.GONE
                itemDynamicVideo.visibility = View.GONE
            } else {
                // Follow is offered only when isFav is 0. Any other value hides it.
                itemDynamicFollow.visibility = if (dynamic.created_by_user.isFav == 0) View.VISIBLE else View.GONE
                itemDynamicVideo.visibility = View.GONE
            }
        }
        // Only one media block shows. Photos take precedence over video, and video over audio; a
        // post with none hides all three.
        if (!dynamic.photo_list.isNullOrEmpty()) {
            itemDynamicPhoto.visibility = View.VISIBLE
            itemDynamicVideoLayout.visibility = View.GONE
            itemDynamicVoiceLayout.visibility = View.GONE
            loadImage(dynamic, itemDynamicPhoto)
        } else if (!dynamic.video_list.isNullOrEmpty()) {
            val video = dynamic.video_list[0]
            itemDynamicPhoto.visibility = View.GONE
            itemDynamicVoiceLayout.visibility = View.GONE
            itemDynamicVideoLayout.visibility = View.VISIBLE
            itemDynamicVideoCover.visibility = View.VISIBLE
            // The height starts at 200dp and the width follows the aspect ratio. Example: a
            // 1920x1080 upright video gives 200×1920/1080 ≈ 355dp, which is above 280dp. So the
            // width becomes 280dp and the height 1080×280/1920 = 157.5dp.
            val params = itemDynamicVideoLayout.layoutParams as ConstraintLayout.LayoutParams
            params.height = ScreenUtil.dp2px(200)
            if (dynamic.rotation == 0 || dynamic.rotation == 180) {
                params.width = ((params.height * dynamic.width).toFloat() / dynamic.height).toInt()
                if (params.width > ScreenUtil.dp2px(280)) {
                    params.width = ScreenUtil.dp2px(280)
                    params.height = ((dynamic.height * params.width).toFloat() / dynamic.width).toInt()
                }
            } else {
                // For rotation 90 or 270 the stored width and height are swapped in the ratio.
                // Example: a 1920x1080 source gives 200×1080/1920 = 112.5dp wide at 200dp tall,
                // with no 280dp limit.
                params.width = ((params.height * dynamic.height).toFloat() / dynamic.width).toInt()
            }
            itemDynamicVideoLayout.layoutParams = params
            ImageLoader.displayImage(activity, video.cover, itemDynamicVideoCover, itemDynamicVideoLayout.layoutParams.width, itemDynamicVideoLayout.layoutParams.height)

            // The detail screen starts playback at once. If the player is already playing this
            // same URL, the cover is hidden immediately instead of waiting for the rendering
            // event.
            if (activity is DynamicDetailActivity) {
                startPlayVideo()
                if (videoView!!.isPlaying && dynamic.video_list[0].url == videoView!!.tag) {
                    itemDynamicVideoCover.visibility = View.GONE
                }
            }
        } else if (!dynamic.audio_url.isNullOrEmpty()) {
            itemDynamicPhoto.visibility = View.GONE
            itemDynamicVideoLayout.visibility = View.GONE
            itemDynamicVoiceLayout.visibility = View.VISIBLE
            // The value is zero-padded to two digits after "00:". For example, 7 shows "00:07" and
            // 42 shows "00:42".
            itemDynamicVoiceLength.text = if (dynamic.audio_duration < 10) {
                "00:0" + dynamic.audio_duration
            } else {
                "00:" + dynamic.audio_duration
            }
        } else {
            itemDynamicPhoto.visibility = View.GONE
            itemDynamicVideoLayout.visibility = View.GONE
            itemDynamicVoiceLayout.visibility = View.GONE
        }

        // The text collapses to two lines with unfold and retract labels. DynamicUnfoldCallback
        // receives the post, so the open state can be kept on the post across rebinds.
        if (dynamic.content.length > 0) {
            content.visibility = View.VISIBLE
            content.initWidth(ScreenUtil.screenWidth - ScreenUtil.dp2px(80))
            content.setMaxLines(2)
            content.setOpenSuffix(activity.resources.getString(R.string.unfold))
            content.setOpenSuffixColor(Color.parseColor("#777777"))
            content.setCloseInNewLine(false)
            content.setCloseSuffix(activity.resources.getString(R.string.retract))
            content.setCloseSuffixColor(Color.parseColor("#777777"))
            content.setOpenAndCloseCallback(DynamicUnfoldCallback(dynamic))
            // The original text is shown at once and replaced when the translation arrives.
            if (dynamic.is_translate) {
                content.setOriginalText(dynamic.content)
                TranslateUtil.translate(dynamic.content) {
                    // The identity check drops a late translation if this row has since been
                    // rebound to a different post. Without it, recycled rows could show another
                    // post's text.
                    if (!it.isNullOrEmpty() && this@DynamicViewHolder.dynamic === dynamic) {
                        content.setOriginalText(it)
                    }
                }
            } else {
                content.setOriginalText(dynamic.content)
            }
            // The detail screen always shows the text expanded. In lists the post's is_unfold flag
            // decides.
            if (dynamic.is_unfold || activity is DynamicDetailActivity) {
                content.open()
            } else {
                content.close()
            }
            // The translate button is hidden on your own posts, and when TranslateUtil reports no
            // translation is needed. Its label switches between translate and original text
            // according to is_translate.
            itemDynamicTranslate.visibility = if (dynamic.created_by_user.uid == PreferencesManager.uid) View.GONE else (if (TranslateUtil.isNeedTranslate(dynamic.content)) View.VISIBLE else View.GONE)
            itemDynamicTranslate.text = activity.getString(if (dynamic.is_translate) R.string.original_text else R.string.translate)
        } else {
            content.visibility = View.GONE
            itemDynamicTranslate.visibility = View.GONE
        }
        itemDynamicTime.text = dynamic.time
        if (!dynamic.topic_list.isNullOrEmpty()) {
            itemDynamicTopic.visibility = View.VISIBLE
            itemDynamicTopic.text = dynamic.topic_list[0].topic_name
        } else {
            itemDynamicTopic.visibility = View.GONE
        }
        setLikes()
        // The highlighted comment icon and pink text appear only in MyDynamicActivity, and only
        // when is_comment is exactly "1".
        if (activity is MyDynamicActivity && dynamic.is_comment == "1") {
            itemDynamicCommentText.setCompoundDrawables(commentDrawable, null, null, null)
            itemDynamicCommentText.setTextColor(((activity) as MyDynamicActivity).getResources().getColor(R.color.pink_1))
        } else {
            itemDynamicCommentText.setCompoundDrawables(unCommentDrawable, null, null, null)
            itemDynamicCommentText.setTextColor(activity.resources.getColor(R.color.mediumTextColor))
        }
        itemDynamicCommentText.setText(dynamic.comment_count)
    }

    /**
     * Public, so the like row can be refreshed without rebinding the whole post. It reads the
     * current dynamic.
     */
    fun setLikes() {
        // Shows up to three liker avatars. Sizes 1 and 2 show that many; any larger size shows the
        // first three, and the rest are not shown.
        when (dynamic.like_list_short.size) {
            0 -> likesLayout.visibility = View.GONE
            1 -> {
                likesLayout.visibility = View.VISIBLE
                likeOne.visibility = View.VISIBLE
                likeTwo.visibility = View.GONE
                likeThree.visibility = View.GONE
                ImageLoader.displayImage(activity, dynamic.like_list_short[0].avatar, likeOne, 168, 168)
            }
            2 -> {
                likesLayout.visibility = View.VISIBLE
                likeOne.visibility = View.VISIBLE
                likeTwo.visibility = View.VISIBLE
                likeThree.visibility = View.GONE
                ImageLoader.displayImage(activity, dynamic.like_list_short[0].avatar, likeOne, 168, 168)
                ImageLoader.displayImage(activity, dynamic.like_list_short[1].avatar, likeTwo, 168, 168)
            }
            else -> {
                likesLayout.visibility = View.VISIBLE
                likeOne.visibility = View.VISIBLE
                likeTwo.visibility = View.VISIBLE
                likeThree.visibility = View.VISIBLE

                ImageLoader.displayImage(activity, dynamic.like_list_short[0].avatar, likeOne, 168, 168)
                ImageLoader.displayImage(activity, dynamic.like_list_short[1].avatar, likeTwo, 168, 168)
                ImageLoader.displayImage(activity, dynamic.like_list_short[2].avatar, likeThree, 168, 168)
            }
        }

        likesCount.setText(dynamic.like_count)
        // A positive like_at selects the pressed icon and pink text. Zero or less selects the
        // plain icon and the medium text colour.
        if (dynamic.like_at.toLong() > 0L) {
            likesCount.setCompoundDrawables(likeDrawable, null, null, null)
            likesCount.setTextColor(activity.resources.getColor(R.color.pink_1))
        } else {
            likesCount.setCompoundDrawables(unLikeDrawable, null, null, null)
            likesCount.setTextColor(activity.resources.getColor(R.color.mediumTextColor))
        }
    }

    /**
     * Rebuilds the photo grid from scratch on each bind by removing the old cells and adding
     * pooled image views. It uses a 6-row grid in which each photo spans 2 rows and 2 columns, or
     * all 6 for a single photo.
     */
    private fun loadImage(dynamic: Dynamic, itemDynamicPhoto: GridLayout) {
        itemDynamicPhoto.removeAllViews()
        val params = itemDynamicPhoto.layoutParams as ConstraintLayout.LayoutParams
        val images = ArrayList<String>()
        for (media in dynamic.photo_list) {
            // At most the first nine photos are used; the rest are ignored.
            if (images.size < 9) {
                images.add(media)
            }
        }

        // No photos collapses the grid to zero height. One photo spans the whole grid at its own
        // aspect, or at 200x200dp when the post has no positive size. Two to nine photos use the
        // 3-column layout.
        when (images.size) {
            0 -> params.height = 0
            1 -> {
                params.height = ScreenUtil.dp2px(200)
                itemDynamicPhoto.rowCount = 6
                if (dynamic.width > 0 && dynamic.height > 0) {
                    addImage(0, images, GridLayout.spec(0, 6), GridLayout.spec(0, 6), dynamic.width, dynamic.height, itemDynamicPhoto)
                } else {
                    addImage(0, images, GridLayout.spec(0, 6), GridLayout.spec(0, 6), ScreenUtil.dp2px(200), ScreenUtil.dp2px(200), itemDynamicPhoto)
                }
            }
            else -> {
                // This is ceiling division by 3. For example, 4 photos give 4/3+1 = 2 rows, and 9
                // photos give exactly 3.
                val rowCount = (if (images.size % 3 > 0) {
                    images.size / 3 + 1
                } else {
                    images.size / 3
                })
                // Each row is 92 units high with 2-unit gaps, all scaled. For example, 2 rows give
                // 92×2+2×1 = 186, and 3 rows give 92×3+2×2 = 280.
                params.height = ScreenUtil.dp2pxByScale((92 * rowCount + 2 * (rowCount - 1)) * scale)
                itemDynamicPhoto.rowCount = 6
                // Indexes 0–2 fill grid rows 0–1, 3–5 fill rows 2–3 and 6–8 fill rows 4–5. For
                // example, index 4 goes to row 2 and column (4−3)×2 = 2, the middle cell of the
                // second line.
                images.forEachIndexed { index, media ->
                    when {
                        index < 3 -> addImage(index, images, GridLayout.spec(0, 2), GridLayout.spec(index * 2, 2), ScreenUtil.dp2px(92), ScreenUtil.dp2px(92), itemDynamicPhoto)
                        index < 6 -> addImage(index, images, GridLayout.spec(2, 2), GridLayout.spec((index - 3) * 2, 2), ScreenUtil.dp2px(92), ScreenUtil.dp2px(92), itemDynamicPhoto)
                        index < 9 -> addImage(index, images, GridLayout.spec(4, 2), GridLayout.spec((index - 6) * 2, 2), ScreenUtil.dp2px(92), ScreenUtil.dp2px(92), itemDynamicPhoto)
                    }
                }
            }
        }
        // This reassigns the grid's params. For a single photo, addImage has already replaced the
        // height on these same params with the photo height plus 2dp.
        itemDynamicPhoto.layoutParams = params
    }

    /**
     * Places one pooled image view into the grid at the given row and column specs. It sizes the
     * cell, wires a tap to PhotoClick with the photo list and index, and loads the image at the
     * cell's final size.
     */
    private fun addImage(position: Int, images: ArrayList<String>, rawSpec: GridLayout.Spec, columnSpec: GridLayout.Spec, width: Int, height: Int, itemDynamicPhoto: GridLayout) {
        // Pooled views may come from another post, so the drawable, transition name and tag are
        // reset before reuse. The tag becomes this photo's URL.
        val imageView = ImageViewPool.getImageView(activity)
        imageView.setImageDrawable(null)
        imageView.transitionName = null
        imageView.tag = images[position]
        // A recycled view keeps its old params object. The specs and sizes are overwritten below,
        // so nothing from its previous grid position survives.
        if (imageView.layoutParams == null) {
            imageView.layoutParams = GridLayout.LayoutParams(rawSpec, columnSpec)
        }
        val params = imageView.layoutParams as GridLayout.LayoutParams
        params.rowSpec = rawSpec
        params.columnSpec = columnSpec
        // The default cell size for the grid case: the passed width and height scaled by scale360
        // and this row's scale.
        params.width = (width * ScreenUtil.scale360 * scale).toInt()
        params.height = (height * ScreenUtil.scale360 * scale).toInt()
        params.setMargins(ScreenUtil.dp2pxByScale(1f * scale), ScreenUtil.dp2pxByScale(1f * scale), ScreenUtil.dp2pxByScale(1f * scale), ScreenUtil.dp2pxByScale(1f * scale))
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        imageView.isFocusable = true
        imageView.isClickable = true

        imageView.onClick(PhotoClick(this, images, position, itemDynamicPhoto))

        // A single photo is refitted so its longer side is 200dp. The grid height is also set to
        // the photo height plus 2dp, so the container wraps the image instead of staying at 200dp.
        if (images.size == 1) {

            if (width > 0 && height > 0) {
                // Example: an 800x400 photo is wider, so it becomes 200dp wide and 200/800×400 =
                // 100dp high. The grid is then 102dp high.
                if (width > height) {
                    params.width = ScreenUtil.dp2px(200)
                    params.height = (params.width.toFloat() / width * height).toInt()
                } else {
                    params.height = ScreenUtil.dp2px(200)
                    params.width = (params.height.toFloat() / height * width).toInt()
                }
                val layoutParams = itemDynamicPhoto.layoutParams
                layoutParams.height = params.height + ScreenUtil.dp2px(2)
                itemDynamicPhoto.layoutParams = layoutParams
            }
            imageView.setCornerRadius(0)
            ImageLoader.displayImage(activity, images[0], imageView, (imageView.layoutParams as GridLayout.LayoutParams).width, (imageView.layoutParams as GridLayout.LayoutParams).height)
        } else {
            imageView.setCornerRadius(0)
            ImageLoader.displayImage(activity, images[position], imageView, (imageView.layoutParams as GridLayout.LayoutParams).width, (imageView.layoutParams as GridLayout.LayoutParams).height)
        }
        itemDynamicPhoto.addView(imageView)
    }

    /**
     * Attaches the player view to this row, then resumes or starts playback.
     */
    private fun play(url: String) {
        // The player view may still sit in another row or screen. It is detached from its current
        // FrameLayout parent before being added here, since a view can have only one parent.
        if (videoView!!.parent != videoPlayerLayout) {
            (videoView!!.parent as? FrameLayout)?.removeView(videoView)
            videoPlayerLayout.addView(videoView)
        }
        // When the player is already playing this exact URL, only the listeners and visuals are
        // restored. This keeps a video running without restarting it when the view moves between
        // rows or screens.
        if (videoView!!.isPlaying && url == videoView!!.tag) {
            DynamicVideoViewManager.addOnInfoListener(infoListener)
            DynamicVideoViewManager.addOnErrorListener(errorListener)
            itemDynamicVideoCover.visibility = View.GONE
            itemDynamicVideoStatus.setImageBitmap(null)
        } else {
            // Otherwise a fresh playback is prepared through DynamicVideoPlay. If the player
            // library is not yet installed, it runs only after install completes.
            val playAction = DynamicVideoPlay(this, url)
            // The player library may need to be installed before the first playback
            if (PLMediaPlayerInstaller.isInstalled()) {
                playAction.invoke()
            } else {
                PLMediaPlayerInstaller.install(activity) {
                    playAction.invoke()
                }
            }
        }
    }

    /**
     * The more menu offers delete (item 0) on your own posts and report (item 1) on others'.
     * MoreMenuListener receives the item id.
     */
    private fun more() {
        val builder = BSheetDialog.Builder(activity)
        if (dynamic.created_by_user.uid == PreferencesManager.uid) {
            builder.addItem(0, R.string.delete)
        } else {
            builder.addItem(1, activity.getString(R.string.report))
        }
        builder.setOnItemClickListener(MoreMenuListener(this))
                .build().show()
    }

    /**
     * Other rows' video and this post's audio are stopped before the viewer opens. This row's own
     * player is kept so it can be handed over.
     */
    private fun previewDynamicVideo(view: View) {
        stopPlayAudio()
        if (this != PlayingViewHolderRecorder.dynamicListPlayingViewHolder) {
            PlayingViewHolderRecorder.dynamicListPlayingViewHolder?.stopPlayVideo()
        }
        // The layout becomes the shared element for the transition, and its name is cleared again
        // when the viewer returns.
        view.transitionName = "dynamicVideoViewer"
        // The current frame is copied onto the cover and rendering events are ignored. This way
        // the cover is not hidden again, and the transition shows the frame where the video was.
        videoView?.let {
            DynamicVideoViewManager.removeOnInfoListener(infoListener)
            itemDynamicVideoCover.setImageBitmap(it.textureView.bitmap)
        }
        itemDynamicVideoCover.visibility = View.VISIBLE

        // The viewer is told whether a player is already active, along with the video URL, cover
        // and on-screen size, so it can match the row's video box.
        DynamicVideoViewerActivity.to(activity, view,
                videoView != null, dynamic.video_list[0].url, dynamic.video_list[0].cover,
                itemDynamicVideoLayout.layoutParams.width, itemDynamicVideoLayout.layoutParams.height
        ) { _, _, _, _ ->
            view.transitionName = null
            // On return the last frame is frozen on the cover again before the player view is
            // moved back into this row.
            videoView?.let { videoView ->
                itemDynamicVideoCover.setImageBitmap(videoView.textureView.bitmap)
            }
            // The cover stays visible while the view is being reattached, so no empty box flashes.
            itemDynamicVideoCover.visibility = View.VISIBLE
            (videoView?.parent as? ViewGroup)?.removeView(videoView)

            // When there is a player, it is re-added here and events are listened to again. After
            // 64 ms the cover is hidden and auto-play chooses which row should play. Without a
            // player, auto-play runs at once.
            videoView?.let {
                videoPlayerLayout.addView(videoView)
                DynamicVideoViewManager.addOnInfoListener(infoListener)
                // The delay lets the reattached view be laid out before the cover is removed.
                videoView?.postDelayed({
                    itemDynamicVideoCover.visibility = View.GONE
                    autoPlayViewHolder()
                }, 64L)
            } ?: autoPlayViewHolder()
        }
    }

    /**
     * Opens the detail screen with the whole row as the shared element. The action string is
     * passed on, and it is null for a plain row tap.
     */
    fun toDynamicDetail(action: String?) {
        itemView.transitionName = "dynamicDetail"
        if (hasVideo()) {
            if (this != PlayingViewHolderRecorder.dynamicListPlayingViewHolder) {
                PlayingViewHolderRecorder.dynamicListPlayingViewHolder?.stopPlayVideo()
            }
            videoView?.let { videoView ->
                DynamicVideoViewManager.removeOnInfoListener(infoListener)
                itemDynamicVideoCover.setImageBitmap(videoView.textureView.bitmap)
            }
            itemDynamicVideoCover.visibility = View.VISIBLE
        }
        stopPlayAudio()
        // The transition name must be set before the options are built, because the options and
        // the extra both read it.
        val options = ActivityOptions.makeSceneTransitionAnimation(activity, itemView, itemView.transitionName).toBundle()
        // The post is sent both by id and as JSON. from is "homePage" only when launched from
        // HomePageActivity, otherwise null. The transition name is cleared once the callback
        // fires.
        activity.sceneTransitionAnimationStartActivity(Intent(activity, DynamicDetailActivity::class.java)
                .putExtra("id", dynamic.id)
                .putExtra("dynamic", JSONUtil.toJSON(dynamic))
                .putExtra("action", action)
                .putExtra("from", if (activity is HomePageActivity) "homePage" else null)
                .putExtra("transitionName", itemView.transitionName), options) { _, _, _, _ ->
            itemView.transitionName = null
        }
    }

    /**
     * Restores the row after a shared-element return. It freezes the last frame on the cover,
     * moves the player view back into this row, and hides the cover again after 64 ms. Auto-play
     * then runs, or runs at once when there is no player.
     */
    fun onSharedElementEnd(transitionView: View) {
        videoView?.let { videoView ->
            itemDynamicVideoCover.setImageBitmap(videoView.textureView.bitmap)
        }
        itemDynamicVideoCover.visibility = View.VISIBLE
        (videoView?.parent as? ViewGroup)?.removeView(videoView)
        videoView?.let { videoView ->
            videoPlayerLayout.addView(videoView)
            // Unlike the viewer return, the info listener is re-registered only inside the delayed
            // run, together with hiding the cover.
            videoView.postDelayed(object : Runnable {
                override fun run() {
                    itemDynamicVideoCover.visibility = View.GONE
                    DynamicVideoViewManager.addOnInfoListener(infoListener)
                    autoPlayViewHolder()
                }
            }, 64L)

        } ?: apply {
            autoPlayViewHolder()
        }
        // Clearing the name stops the view from being matched by a later, unrelated transition.
        transitionView.transitionName = null
    }

    /**
     * 语音播放
     */
    private fun playVoice(animationImageView: ImageView, voice_path: String, playId: String) {
        // Plays the voice clip from the local cache, or downloads it first. The file name is the
        // last URL segment, so two URLs ending in the same name share one cache file.
        Log.d("VoiceDynamic", "voice_path:" + voice_path)
        if (voice_path.isEmpty()) {
            return
        }
        val urlSplit = voice_path.split("/")
        if (urlSplit.size < 4) return
        val fileName = urlSplit[urlSplit.size - 1]
        Log.d("VoiceDynamic", "filename:" + fileName)

        // The cached copy is looked up by file name only.
        val path = FileUtil.getVoiceFilePath(fileName)
        val file = File(path)
        if (file.exists()) {
            playLocalVoice(animationImageView, path, playId)
        } else {
            // This call runs before the download. If this post is already playing, it stops it and
            // resets the icon. Otherwise it starts the playing animation and hands MediaUtil an
            // empty path for this id. In both cases the download below still starts.
            playLocalVoice(animationImageView, "", playId)
            // When the download finishes, DynamicVoiceDownloadListener receives this holder, the
            // post id, the icon and the target path.
            FileDownloadManager.getInstance().doDownlod("vshow-file", voice_path, path, DynamicVoiceDownloadListener(this, playId, animationImageView, path))
        }
    }

    /**
     * Toggles playback for one post id on the shared MediaUtil player and updates the voice icon.
     * Any exception is printed, and the icon is left as it was.
     */
    fun playLocalVoice(animationImageView: ImageView, filePath: String, playId: String) {
        try {
            // A second tap on a post that is already playing stops it and restores the static icon
            // instead of restarting.
            if (MediaUtil.getInstance().player.isPlaying && playId == MediaUtil.getInstance().playId) {
                MediaUtil.getInstance().stop()
                ImageLoader.displayImage(this, R.drawable.ic_dt_yy_sy, animationImageView)
                return
            }
            MediaUtil.getInstance().play(filePath, playId)
            ImageLoader.displayAnimatedWebp(activity, R.drawable.voice_play_anim, animationImageView)
            // The stop listener resets this row's icon once playback ends.
            MediaUtil.getInstance().setEventListener(object : MediaUtil.EventListener {
                override fun onStop() {
                    ImageLoader.displayImage(activity, R.drawable.ic_dt_yy_sy, animationImageView)
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
