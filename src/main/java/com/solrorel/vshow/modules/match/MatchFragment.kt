/*
 * Drives a matchmaking screen: a rotating 3D cloud of recommended users, a looping background
 * video, a rolling ticker of recent match results, and a "match" button that runs an animation,
 * asks the server for a partner, shows the result and then places a call. initView wires the views
 * and starts three independent fetches (recommendations, soul count, success list), whose
 * callbacks fill the cloud, the hint text and the ticker. Pressing the button moves through
 * startMatch, a video or local effect, getMatchDataFromServer, and then either matchSuccess or
 * matchFailed, each of which ends in revertEffectAndStatus. The ticker runs on message 200 of
 * `handle`, and the lifecycle and match methods cancel and reschedule that message. The field
 * `resume` and the loaded `videoEffect` are shared by the lifecycle methods and both effect
 * players.
 */
package com.solrorel.vshow.modules.match

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.moxun.tagcloudlib.view.TagCloudView
import com.moxun.tagcloudlib.view.TagsAdapter
import com.solrorel.vshow.R
import com.solrorel.vshow.base.BaseFragment
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.base.withMainDispatcher
import com.solrorel.vshow.constants.FileDirs
import com.solrorel.vshow.model.DatingSuccessList
import com.solrorel.vshow.model.RecommendList
import com.solrorel.vshow.model.SpeedDatingInfo
import com.solrorel.vshow.model.User
import com.solrorel.vshow.modules.avchat.AVChatManager
import com.solrorel.vshow.modules.other.AssetsPreLoader
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.AsyncTaskUtil
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.OtherUtil
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.RoundImageView
import com.solrorel.vshow.widgets.VideoEffectView

import java.io.File

import kotlin.random.Random

import org.json.JSONObject

class MatchFragment : BaseFragment() {
    /**
     * Set to true only between onResume and onPause; playBgEffect reads it to suspend a background
     * video that starts while the fragment is paused.
     */
    private var resume: Boolean = false
    private var soulNum: Int = 0
    private lateinit var tagsAdapter: TagsAdapter
    /**
     * Stays null until the "match_effect" asset has been unzipped into effectDir, and startMatch
     * uses this to choose between the video effect and the local cloud effect.
     */
    private var videoEffect: AssetsPreLoader.Asset? = null
    val effectDir: File = FileDirs.matchEffectPath
    /**
     * Pool of pre-inflated cloud items. getView takes items from the front, and onViewDetached
     * puts them back on the end.
     */
    private val recycledViews = ArrayList<View>()
    /**
     * Recommended users shown in the cloud. getRecommendList only ever appends to this list.
     */
    val datas =  ArrayList<User>()
    private val successList = ArrayList<DatingSuccessList.TextData>()
    /**
     * One player for match sound effects, reused by each match attempt. It is reset before each
     * use and released in onDestroy.
     */
    val mediaPlayer = MediaPlayer()
    /**
     * Any tap first nudges the cloud's scroll. A call starts only for an item bound to a User
     * whose alpha is above 0.72. Given the mapping in onThemeColorChanged, that means a library
     * alpha above 0.448 (0.448 / 0.8 + 0.16 = 0.72), so only items near the front respond.
     */
    private val onItemClickListener = View.OnClickListener{
        requireView().findViewById<TagCloudView>(R.id.tagCloudView).forceScroll()
        if (it.tag!= null && it.alpha > 0.72f) {
            val activity = requireActivity()
            AVChatManager.call(activity, (it.tag as User).uid)
            if (activity is MatchActivity) {
                activity.finishAfterTransition()
            }
        }
    }

    /**
     * Number of cloud items, and also the size of the view pool. It drops to 48 on screens
     * narrower than 1080 px.
     */
    private var itemCount = 96

    override fun initView() {
        // Sized before the pool is inflated, so the pool holds exactly getCount() views.
        if (resources.displayMetrics.widthPixels < 1080) {
            itemCount = 48
        }
        val topLine = requireView().findViewById<View>(R.id.topLine)
        val topLineLP = topLine.layoutParams as ConstraintLayout.LayoutParams
        // Pushes the top guide line below the status bar.
        topLineLP.topMargin = ScreenUtil.statusBarHeight
        val flag = requireView().findViewById<ImageView>(R.id.matchingFlag)
        ImageLoader.displayAnimatedWebp(this@MatchFragment, R.drawable.matching, flag)
        val inflater = LayoutInflater.from(context)
        for (index in 0.until(itemCount)) {
            val itemView = inflater.inflate(R.layout.tag_cloud_item, null, false)
            // The tag holds the ViewHolder until getView first binds the item, and then holds the
            // bound User, or null for the placeholder.
            itemView.tag = ViewHolder(itemView)
            recycledViews.add(itemView)
        }
        tagsAdapter = object: TagsAdapter() {
            override fun getPopularity(position: Int): Int {
                // Gives popularity values 0–4 in turn, for example position 7 gives 2.
                return position % 5
            }

            override fun onThemeColorChanged(view: View, themeColor: Int, alpha: Float) {
                view.apply {
                    // Stretches the library's alpha so that back items remain faintly visible. An
                    // input of 0 gives 0.16, 0.4 gives 0.66, and 0.8 or more is capped at 1.0.
                    this.alpha = (alpha / 0.8f + 0.16f).coerceAtMost(1.0f)
                }
            }

            override fun getView(ctx: Context?, position: Int, parent: ViewGroup?): View {
                // Always takes the front view of the pool, which recycles detached items in
                // first-in, first-out order.
                val tagView = recycledViews.removeAt(0)
                val avatarView = ((tagView.tag as ViewHolder).avatarView)
                val nicknameView = ((tagView.tag as ViewHolder).nicknameView)
                if (datas.isEmpty()) {
                    avatarView.setImageResource(R.mipmap.ic_launcher_round)
                    nicknameView.setText(R.string.app_name)
                    tagView.tag = null
                } else {
                    // Users repeat around the sphere. With 20 users and 96 items, position 45
                    // shows user 45 % 20 = 5.
                    val user = datas[position % datas.size]
                    ImageLoader.displayImage(requireActivity(),
                        user.avatar,
                        avatarView,
                        168,
                        168)
                    nicknameView.text = user.nickname
                    tagView.tag = user
                }
                return tagView
            }

            override fun getItem(position: Int) = position

            // Reports zero items until at least one recommendation has arrived, so the cloud stays
            // empty rather than filling with placeholders.
            override fun getCount() = if (datas.isEmpty()) 0 else itemCount

            override fun onViewDetached(v: View) {
                recycledViews.add(v)
            }
        }
        val tagCloudView = requireView().findViewById<TagCloudView>(R.id.tagCloudView)
        tagCloudView.setAdapter(tagsAdapter)
        val matchBallView = requireView().findViewById<VideoEffectView>(R.id.matchBallView)
        // The ball video and the success panel are both made square, with sides equal to the
        // screen width.
        val lp = matchBallView.layoutParams
        lp.width = resources.displayMetrics.widthPixels
        lp.height = lp.width
        requireView().findViewById<VideoEffectView>(R.id.matchBallView).apply {
            layoutParams = lp
        }

        val lp2 = requireView().findViewById<ConstraintLayout>(R.id.matchSuccessLayout).layoutParams
        lp2.width = resources.displayMetrics.widthPixels
        lp2.height = lp2.width
        requireView().findViewById<ConstraintLayout>(R.id.matchSuccessLayout).apply {
            layoutParams = lp2
        }
        AssetsPreLoader.getAsset("match_effect") {
            if (it != null) {
                // Unzipping runs off the main thread. Only after it finishes does the main thread
                // set videoEffect and start the 1080p background, so playback never reads a
                // half-extracted directory.
                AsyncTaskUtil.executeIOIntensiveTask {
                    OtherUtil.unzipFile(File(it.localPath), effectDir.absolutePath)
                    withMainDispatcher {
                        videoEffect = it
                        playBgEffect(false)
                    }
                }
            }
        }
        requireView().findViewById<TextView>(R.id.matchButton).apply {
            onClick(this) {
                // Stops the ticker while matching. revertEffectAndStatus schedules it again.
                handle.removeMessages(200)
                // Users with gender value 2 go to the speed-dating flow. All others use the local
                // match animation.
                if (PreferencesManager.userGender == 2) {
                    AVChatManager.startSpeedDating(requireActivity())
                } else {
                    startMatch()
                }
            }
        }
        PressEffectUtil.addPressEffect(requireView().findViewById<TextView>(R.id.matchButton))
        getRecommendList()
        getSoulNum()
        getDatingSuccess()
    }

    override val layoutId get() = R.layout.fargment_match

    override fun onDestroy() {
        super.onDestroy()
        // The player is released before the view lookups inside the same try block. A lookup that
        // throws therefore cannot skip the release, and any exception is swallowed.
        handle.removeMessages(200)
        try {
            mediaPlayer.release()
            requireView().findViewById<VideoEffectView>(R.id.matchBallView).stop()
            PressEffectUtil.removePressEffect(requireView().findViewById<TextView>(R.id.matchButton))
        } catch (e: Exception) {
            // ignore
        }
    }

    override fun onResume() {
        super.onResume()
        resume = true
        // The background is only resumed once the effect asset has loaded, because before that
        // nothing is playing.
        videoEffect?.apply {
            requireView().findViewById<VideoEffectView>(R.id.bgEffectView).apply {
                resume()
            }
        }
        // Restarts the ticker 2 s after the fragment becomes visible. Removing the message first
        // avoids running two cycles at once.
        handle.apply {
            removeMessages(200)
            sendEmptyMessageDelayed(200, 2000)
        }
    }

    override fun onPause() {
        super.onPause()
        resume = false
        requireView().findViewById<VideoEffectView>(R.id.bgEffectView).apply {
            suspend()
        }
        handle.removeMessages(200)
    }

    private fun getRecommendList() {
        // Asks for up to 20 recommended users without photos, adds them, rebuilds the cloud and
        // then grows it to full opacity and scale over 800 ms.
        post(this@MatchFragment, "dynamic/recommend")
                .addParam("need_photo", 0)
                .addParam("limit", 20)
                .start<RecommendList> {
                    when (it.requestErrorCode) {
                        ErrorCode.NO_ERROR -> {
                            datas.addAll(it.list)
                            tagsAdapter.notifyDataSetChanged()
                            // Posted so that the animation starts after the adapter change has
                            // been laid out.
                            requireView().findViewById<TagCloudView>(R.id.tagCloudView).post {
                                requireView().findViewById<TagCloudView>(R.id.tagCloudView).animate()
                                    .alpha(1f)
                                    .scaleX(1.0f)
                                    .scaleY(1.0f)
                                    .setStartDelay(0)
                                    .setDuration(800)
                                    .setInterpolator(DecelerateInterpolator())
                                    .start()
                            }
                        }
                        else -> {}
                    }
                }
    }

    private fun getSoulNum() {
        post(this@MatchFragment, "user/info")
                .addParam("infos", Apis.getApiUserInfo("soul_num"))
                .start {
                    when (it.requestErrorCode) {
                        ErrorCode.NO_ERROR -> {
                            // A missing key yields 0.
                            soulNum = JSONObject(it.value).optInt("soul_num", 0)
                            // While a match is running the button is hidden and the hint shows the
                            // matching text, so the count is stored and only drawn later by
                            // revertEffectAndStatus.
                            if (requireView().findViewById<TextView>(R.id.matchButton).visibility == VISIBLE) {
                                updateSoulNumText()
                            }
                        }
                        else -> {}
                    }
                }
    }

    private fun getDatingSuccess() {
        post(this@MatchFragment, "coin/dating-match-list")
                .start<DatingSuccessList> {
                    when (it.requestErrorCode) {
                        ErrorCode.NO_ERROR -> {
                            // Replaces any entries left over rather than appending, then starts a
                            // ticker pass at once.
                            successList.run {
                                clear()
                                addAll(it.data)
                            }
                            handleList()
                        }
                        else -> {}
                    }
                }
    }

    /**
     * Each pass starts at most one entry, in the first of the two lanes that is not currently
     * animating, and successOne is preferred. If both lanes are busy, nothing is consumed. Either
     * way the pass reschedules itself 4 s later. Once the queue is empty, the pass fetches a new
     * list instead, and that fetch's callback continues the cycle.
     */
    private fun handleList() {
        if (successList.isNotEmpty()) {
            if (requireView().findViewById<TextView>(R.id.successOne).visibility != VISIBLE) {
                val data = successList.removeAt(0)
                requireView().findViewById<TextView>(R.id.successOne).text = data.text
                requireView().findViewById<TextView>(R.id.successOne).run {
                    startRight2Left(this)
                }
            } else if (requireView().findViewById<TextView>(R.id.successTwo).visibility != VISIBLE) {
                val data = successList.removeAt(0)
                requireView().findViewById<TextView>(R.id.successTwo).text = data.text
                requireView().findViewById<TextView>(R.id.successTwo).run {
                    startRight2Left(this)
                }
            }
            handle.apply {
                removeMessages(200)
                sendEmptyMessageDelayed(200, 4000)
            }
        } else {
            getDatingSuccess()
        }
    }

    /**
     * Created on the thread that constructs the fragment. Every message runs one ticker pass, and
     * only message 200 is used.
     */
    private val handle = Handler(Handler.Callback {
        handleList()
        true
    })

    private fun updateSoulNumText() {
        val soulNumStr = soulNum.toString()
        val soulNumText = getString(R.string._soul_num_hint, soulNumStr)
        val style = SpannableString(soulNumText)
        // Highlights the first place where the digits appear in the formatted hint. For soulNum
        // 12, the first "12" in the text becomes colored.
        val numStart = soulNumText.indexOf(soulNumStr)
        val numEnd = numStart + soulNumStr.length
        style.setSpan(ForegroundColorSpan(0xff60e0de.toInt()), numStart, numEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        requireView().findViewById<TextView>(R.id.hintView).text = style
    }

    /**
     * Picks a random clip from bg_1080p or bg_540p. If no clip is found, nothing plays.
     */
    fun playBgEffect(lowResolution: Boolean) {
        val videoDir = File(effectDir, if (lowResolution) "bg_540p" else "bg_1080p")
        val files = videoDir.listFiles()
        if (files != null && files.isNotEmpty() && requireView().findViewById<VideoEffectView>(R.id.bgEffectView) != null) {
            val file = files[Random.nextInt(files.size)]
            val effectPath = file.absolutePath
            requireView().findViewById<VideoEffectView>(R.id.bgEffectView).apply {
                playVideoEffect(effectPath, true) {
                    // 尝试用低分辨率
                    if (!lowResolution && (it == VideoEffectView.PlayState.PLAY_ERROR_OVER_SIZED || it == VideoEffectView.PlayState.PLAY_ERROR_UNKNOWN)) {
                        playBgEffect(true)
                    }
                    if (it == VideoEffectView.PlayState.PLAYING) {
                        // Playback can start while the fragment is paused, for example when
                        // unzipping finishes in the background, so it is suspended at once and
                        // resumed by onResume.
                        if (!resume) {
                            requireView().findViewById<VideoEffectView>(R.id.bgEffectView).suspend()
                        }
                    }
                }
            }
        }
    }

    private fun startMatch() {
        val activity = requireActivity()
        if (activity is MatchActivity) {
            // Tells the host activity that a match is in progress. Every end path calls
            // match(true).
            activity.match(false)
        }
        requireView().findViewById<TextView>(R.id.matchButton).apply {
            isEnabled = false
        }
        // INVISIBLE keeps the button's space in the layout while the matching flag replaces it.
        requireView().findViewById<TextView>(R.id.matchButton).visibility = INVISIBLE
        requireView().findViewById<ImageView>(R.id.matchingFlag).visibility = VISIBLE
        requireView().findViewById<TextView>(R.id.hintView).setText(R.string.matching)
        if (videoEffect != null) {
            playMatchVideoEffect(false)
        } else {
            playMatchLocalEffect()
        }
    }

    /**
     * Plays a random match clip with an optional random sound. Once playback starts it hides the
     * cloud and schedules the server request. If there are no clips, it falls back to the local
     * effect.
     */
    fun playMatchVideoEffect(lowResolution: Boolean) {
        val audioDir = File(effectDir, "audio")
        val videoDir = File(effectDir, if (lowResolution) "video_540p" else "video_1080p")
        val videoFiles = videoDir.listFiles()
        // Empty or unreadable directories drop straight to the cloud-only effect.
        if (videoFiles == null || videoFiles.isEmpty()) {
            playMatchLocalEffect()
            return
        }
        val videoPath = videoFiles[Random.nextInt(videoFiles.size)].absolutePath
        var audioFile: File? = null
        var audioPath: String? = null
        val audioFiles = audioDir.listFiles()
        // Sound is optional. Without audio files the video plays silently.
        if (audioFiles != null && audioFiles.isNotEmpty()) {
            audioFile = audioFiles[Random.nextInt(audioFiles.size)]
            audioPath = audioFile.absolutePath
        }
        requireView().findViewById<VideoEffectView>(R.id.matchBallView).apply {
            visibility = VISIBLE
        }
        // PLAYING may be reported more than once for the same clip, so this flag makes the set-up
        // below run only on the first report.
        var looping = false
        requireView().findViewById<VideoEffectView>(R.id.matchBallView).playVideoEffect(videoPath, true) {
            if (it == VideoEffectView.PlayState.PLAYING) {
                // 只在首次开始播放时执行
                if (!looping) {
                    looping = true
                    requireView().findViewById<VideoEffectView>(R.id.matchBallView).animate()
                        .alpha(1.0f)
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .setDuration(800)
                        .setInterpolator(DecelerateInterpolator())
                        .start()
                    requireView().findViewById<TagCloudView>(R.id.tagCloudView).animate()
                        .alpha(0f)
                        .scaleX(2.4f)
                        .setStartDelay(200)
                        .scaleY(2.4f)
                        .setDuration(400)
                        .setInterpolator(AccelerateInterpolator())
                        .start()
                    // 随机延迟 2200 - 6200 ms
                    requireView().findViewById<VideoEffectView>(R.id.matchBallView).postDelayed({
                        if (activity != null && !requireActivity().isDestroyed)
                            getMatchDataFromServer(false)
                    }, 2200 + ((Random.nextLong(5)) * 1000))
                    // The cloud fades out from 200 ms to 600 ms, so setting it to GONE at 800 ms
                    // comes after the fade has finished.
                    requireView().findViewById<VideoEffectView>(R.id.matchBallView).postDelayed({
                        if (activity != null && !requireActivity().isDestroyed) {
                            requireView().findViewById<TagCloudView>(R.id.tagCloudView).visibility = GONE
                        }
                    }, 800)
                    // 播放音效
                    mediaPlayer.reset()
                    if (audioPath != null) {
                        mediaPlayer.setDataSource(audioPath)
                        mediaPlayer.setOnPreparedListener {
                            mediaPlayer.start()
                        }
                        mediaPlayer.prepareAsync()
                    }
                }
            } else if (it == VideoEffectView.PlayState.PLAY_ERROR_OVER_SIZED || it == VideoEffectView.PlayState.PLAY_ERROR_UNKNOWN) {
                // A video error falls back to 540p first and then to the local cloud effect, so
                // the request for a match is still made.
                if (!lowResolution) {
                    playMatchVideoEffect(true)
                } else {
                    playMatchLocalEffect()
                }
            }
        }
    }

    fun playMatchLocalEffect() {
        // Spins the cloud fast (normal speed is 0.2 in revertEffectAndStatus) while waiting the
        // same random 2.2–6.2 s as the video path.
        requireView().findViewById<TagCloudView>(R.id.tagCloudView).setScrollSpeed(32f)
        // 随机延迟 2200 - 6200 ms
        requireView().findViewById<TagCloudView>(R.id.tagCloudView).postDelayed({
            if (activity != null && !requireActivity().isDestroyed)
                getMatchDataFromServer(true)
        }, 2200 + ((Random.nextLong(5)) * 1000))
    }

    /**
     * localEffect is passed through to matchSuccess, which uses it to choose whether the cloud or
     * the ball is blown away.
     */
    fun getMatchDataFromServer(localEffect: Boolean) {
        if (activity == null || requireActivity().isDestroyed) {
            return
        }
        // The two user groups use different endpoints. Request errors end the attempt without a
        // toast. An empty answer shows a toast first.
        if (PreferencesManager.userGender == 2) {
            post(this@MatchFragment, "room/call-random-user")
                    .start {
                        when (it.requestErrorCode) {
                            ErrorCode.NO_ERROR -> {
                                // On this branch a match is any non-null "data" object. Missing
                                // fields become uid 0 and empty strings.
                                val json = JSONObject(it.value)
                                val data = json.optJSONObject("data")
                                if (data != null) {
                                    matchSuccess(
                                        uid = data.optInt("uid"),
                                        avatar = data.optString("avatar", ""),
                                        nickname = data.optString("nickname", ""),
                                        localEffect
                                    )
                                } else {
                                    ToastUtils.showToast(R.string.match_failed_hint)
                                    matchFailed()
                                }
                            }
                            else -> matchFailed()
                        }
                    }
        } else {
            post(this@MatchFragment, "room/join-dating")
                    .addParam("country", PreferencesManager.userCountry)
                    .start<SpeedDatingInfo> {
                        when (it.requestErrorCode) {
                            ErrorCode.NO_ERROR -> {
                                // A uid of 0 means no partner was found.
                                if (it.uid != 0)
                                    matchSuccess(
                                        uid = it.uid,
                                        avatar = it.avatar,
                                        nickname = it.nickname,
                                        localEffect
                                    )
                                else {
                                    ToastUtils.showToast(R.string.match_failed_hint)
                                    matchFailed()
                                }
                            }
                            else -> matchFailed()
                        }
                    }
        }
    }

    /**
     * Shows both avatars and the partner's name, grows the success panel from scale 0 over 400 ms,
     * and blows the active effect away. After 400 ms it stops the sound and ball, and after a
     * further 800 ms (1.2 s in total) it places a "dating" call. When the call finishes, it resets
     * the screen and closes the host.
     */
    private fun matchSuccess(uid: Int, avatar: String, nickname: String, localEffect: Boolean) {
        val activity = requireActivity()
        if (activity is MatchActivity) {
            activity.match(true)
        }
        val userAvatar = PreferencesManager.userAvatar
        requireView().findViewById<RoundImageView>(R.id.myAvatar).apply {
            ImageLoader.displayImage(this@MatchFragment, userAvatar, this, 300, 300)
        }
        requireView().findViewById<RoundImageView>(R.id.taAvatar).apply {
            ImageLoader.displayImage(this@MatchFragment, avatar, this, 300, 300)
        }
        val numStr = nickname.toString()
        val numText = getString(R.string._match_success_hint, numStr)
        val style = SpannableString(numText)
        // Colors the first occurrence of the nickname inside the formatted hint.
        val numStart = numText.indexOf(numStr)
        val numEnd = numStart + numStr.length
        style.setSpan(ForegroundColorSpan(0xff60e0de.toInt()), numStart, numEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        requireView().findViewById<TextView>(R.id.matchedHint).text = style
        // Starts from invisible at zero scale so that the following animation grows the panel into
        // view.
        requireView().findViewById<ConstraintLayout>(R.id.matchSuccessLayout).alpha = 0f
        requireView().findViewById<ConstraintLayout>(R.id.matchSuccessLayout).scaleX = 0f
        requireView().findViewById<ConstraintLayout>(R.id.matchSuccessLayout).scaleY = 0f
        requireView().findViewById<ConstraintLayout>(R.id.matchSuccessLayout).visibility = VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.matchSuccessLayout).animate()
            .alpha(1.0f)
            .scaleX(1.0f)
            .scaleY(1.0f)
            .setDuration(400)
            .setInterpolator(DecelerateInterpolator())
            .start()
        // Scales away whichever view carried the effect that was used: the cloud for the local
        // path, the ball for the video path.
        if (localEffect) {
            requireView().findViewById<TagCloudView>(R.id.tagCloudView).animate()
                .alpha(0f)
                .scaleX(3.2f)
                .scaleY(3.2f)
                .setStartDelay(100)
                .setDuration(200)
                .setInterpolator(AccelerateInterpolator())
                .start()
        } else {
            requireView().findViewById<VideoEffectView>(R.id.matchBallView).animate()
                .alpha(0f)
                .scaleX(3.2f)
                .scaleY(3.2f)
                .setStartDelay(100)
                .setDuration(200)
                .setInterpolator(AccelerateInterpolator())
                .start()
        }
        requireView().findViewById<ConstraintLayout>(R.id.matchSuccessLayout).postDelayed({
            // Each delayed step checks the activity again, because the screen may have closed
            // during the wait.
            if (this@MatchFragment.activity == null || requireActivity().isDestroyed)
                return@postDelayed
            requireView().findViewById<TextView>(R.id.hintView).setText(R.string.incoming_hint)
            mediaPlayer.stop()
            requireView().findViewById<VideoEffectView>(R.id.matchBallView).stop()
            requireView().findViewById<ConstraintLayout>(R.id.matchSuccessLayout).postDelayed({
                if (this@MatchFragment.activity == null || requireActivity().isDestroyed)
                    return@postDelayed
                val context = requireActivity()
                AVChatManager.call(context, uid, true, "dating") {
                    revertEffectAndStatus()
                    val ac = this@MatchFragment.activity
                    if (ac is MatchActivity) {
                        ac.finishAfterTransition()
                    }
                }
            }, 800)
        }, 400)
    }

    private fun matchFailed() {
        revertEffectAndStatus()
    }

    /**
     * Returns the screen to idle after either outcome. It shows the button and the soul count
     * again, hides the flag and the panel, slows the cloud, silences the sound and ball, and fades
     * the cloud back in while the ball shrinks.
     */
    fun revertEffectAndStatus() {
        val activity = requireActivity()
        if (activity is MatchActivity) {
            activity.match(true)
        }
        requireView().findViewById<TextView>(R.id.matchButton).apply {
            isEnabled = true
        }
        requireView().findViewById<TextView>(R.id.matchButton).visibility = VISIBLE
        requireView().findViewById<ImageView>(R.id.matchingFlag).visibility = GONE
        requireView().findViewById<ConstraintLayout>(R.id.matchSuccessLayout).visibility = GONE
        updateSoulNumText()
        requireView().findViewById<TagCloudView>(R.id.tagCloudView).setScrollSpeed(0.2f)
        // The listener is cleared before stopping, so that a prepareAsync still in progress cannot
        // start the sound after the reset.
        mediaPlayer.setOnPreparedListener(null)
        mediaPlayer.stop()
        requireView().findViewById<VideoEffectView>(R.id.matchBallView).stop()
        requireView().findViewById<TagCloudView>(R.id.tagCloudView).visibility = VISIBLE
        requireView().findViewById<VideoEffectView>(R.id.matchBallView).animate()
            .alpha(0f)
            .scaleX(0f)
            .scaleY(0f)
            .setDuration(800)
            .setInterpolator(AccelerateInterpolator())
            .start()
        requireView().findViewById<TagCloudView>(R.id.tagCloudView).animate()
            .alpha(1f)
            .scaleX(1f)
            .setStartDelay(200)
            .scaleY(1f)
            .setDuration(400)
            .setInterpolator(DecelerateInterpolator())
            .start()
        // The ball's shrink takes 800 ms, so it is set to GONE only once that animation has
        // finished.
        requireView().findViewById<TagCloudView>(R.id.tagCloudView).postDelayed({
            if (this@MatchFragment.activity != null && !requireActivity().isDestroyed) {
                requireView().findViewById<VideoEffectView>(R.id.matchBallView).visibility = GONE
            }
        }, 800)
        // Restarts the ticker that the match button stopped.
        handle.apply {
            removeMessages(200)
            sendEmptyMessageDelayed(200, 2000)
        }
    }

    /**
     * Keeps the lane visible during the slide so handleList treats it as busy. The end listener
     * sets it to INVISIBLE, which frees the lane for the next entry.
     */
    private fun startRight2Left(view: View) {
        view.visibility = VISIBLE
        val animation = AnimationUtils.loadAnimation(context, R.anim.anim_speed_dating_success)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {}
            override fun onAnimationEnd(animation: Animation?) {
                view.visibility = View.INVISIBLE
            }
            override fun onAnimationStart(animation: Animation?) {}
        })
        view.startAnimation(animation)
    }

    /**
     * Looks up a cloud item's avatar and name views once, and makes the item respond to taps with
     * the shared listener. The !! fails at inflation time if tag_cloud_item lacks either id.
     */
    private inner class ViewHolder(itemView: View) {
        val avatarView = itemView.findViewById<ImageView>(R.id.avatarView)!!
        val nicknameView = itemView.findViewById<TextView>(R.id.nicknameView)!!
        init {
            itemView.isClickable = true
            itemView.setOnClickListener(onItemClickListener)
        }
    }
}
