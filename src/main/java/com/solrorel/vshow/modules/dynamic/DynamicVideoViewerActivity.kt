/*
 * Shows a full-screen video with a shared-element transition from a thumbnail, reusing a player
 * view taken from DynamicVideoViewManager. The companion `to` packs the transition name, cover,
 * thumbnail size and video URL into the intent, and `onCreate` postpones the enter transition
 * until `initView` has moved the player into this layout. `initView` starts playback only when a
 * video URL arrived. The two listeners are registered with the manager in `initView` and removed
 * both on back press and in `onDestroy`; a player error routes through the same back path.
 */
package com.solrorel.vshow.modules.dynamic

import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import com.pili.pldroid.player.PLOnErrorListener
import com.pili.pldroid.player.PLOnInfoListener
import com.pili.pldroid.player.widget.PLVideoTextureView
import com.solrorel.vshow.R
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.modules.other.PLMediaPlayerInstaller
import com.solrorel.vshow.util.FileUtil
import com.solrorel.vshow.util.ImageLoader

class DynamicVideoViewerActivity : RootActivity() {

    private var videoUrl: String? = null

    private lateinit var videoPlayer: PLVideoTextureView

    private val errorListener = object : PLOnErrorListener {
        override fun onError(p0: Int): Boolean {
            // Any player error closes the screen through the same path as a user back press, so
            // playback stops and the listeners are removed.
            onBackPressed()
            return false
        }
    }

    private val infoListener = object : PLOnInfoListener {
        override fun onInfo(p0: Int, p1: Int) {
            // Once the player reports info 10004, hide the loading animation and the cover
            if (p0 == 10004) {
                // Checking visibility first means repeated info events after the first one do
                // nothing.
                if (findViewById<ImageView>(R.id.loading).visibility == View.VISIBLE) {
                    findViewById<ImageView>(R.id.loading).setImageBitmap(null)
                    findViewById<ImageView>(R.id.loading).visibility = View.GONE
                    findViewById<ImageView>(R.id.cover).visibility = View.GONE
                }
            }
        }
    }

    companion object {

        fun to(
            activity: RootActivity,
            transitionView: View,
            playing: Boolean,
            videoUrl: String,
            coverUrl: String,
            thumbWidth: Int,
            thumbHeight: Int,
            reenterCallback: (
                result: RootActivity, resultCode: Int, data: Intent?, timeToClear: Boolean
            ) -> Unit = { _, _, _, _ -> }
        ) {
            // The shared element is matched by the view's own transitionName, which is also passed
            // as an extra so the target view can take the same name.
            val bundle = ActivityOptions.makeSceneTransitionAnimation(
                activity,
                transitionView,
                transitionView.transitionName
            ).toBundle()
            // When `playing` is true the URL extra is null, so the viewer neither starts playback
            // nor stops it on back.
            val intent = Intent(activity,
                DynamicVideoViewerActivity::class.java)
                .putExtra("transitionName", transitionView.transitionName)
                .putExtra("videoUrl",
                    if (playing) null
                    else videoUrl)
                .putExtra("coverUrl", coverUrl)
                .putExtra("thumbWidth", thumbWidth)
                .putExtra("thumbHeight", thumbHeight)
            activity.sceneTransitionAnimationStartActivity(intent, bundle, reenterCallback)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        postponeEnterTransition()
        setContentView(R.layout.activity_dynamic_video_viewer)
        initView()
    }

    override fun onBackPressed() {
        // Playback is only stopped when this screen started it, that is when a URL arrived.
        videoUrl?.run {
            if (videoPlayer.isPlaying) {
                videoPlayer.stopPlayback()
            }
        }

        // The result code is set before `super.onBackPressed()` so it is delivered to the caller's
        // reenter callback.
        setResult(-2)
        DynamicVideoViewManager.removeOnErrorListener(errorListener)
        DynamicVideoViewManager.removeOnInfoListener(infoListener)
        super.onBackPressed()
    }

    override fun onDestroy() {
        DynamicVideoViewManager.removeOnErrorListener(errorListener)
        DynamicVideoViewManager.removeOnInfoListener(infoListener)
        super.onDestroy()
    }

    private fun initView() {
        findViewById<FrameLayout>(R.id.contentLayout)
            .transitionName = intent.getStringExtra("transitionName")
        videoUrl = intent.getStringExtra("videoUrl")
        // Missing thumbnail sizes fall back to 0.
        ImageLoader.displayImage(this,
            intent.getStringExtra("coverUrl").orEmpty(),
            findViewById(R.id.cover),
            intent.getIntExtra("thumbWidth", 0),
            intent.getIntExtra("thumbHeight", 0))
        ImageLoader.displayAnimatedWebp(this,
            R.drawable.sp_loading,
            findViewById(R.id.loading))
        // The player view is detached from whatever parent it has, because a view can have only
        // one parent, then added at index 0 so the cover and loading views draw above it.
        videoPlayer = DynamicVideoViewManager.getVideoView(this)
        (videoPlayer.parent as? ViewGroup)?.run {
            removeView(videoPlayer)
        }
        findViewById<FrameLayout>(R.id.contentLayout).addView(videoPlayer, 0)
        findViewById<FrameLayout>(R.id.contentLayout).onClick { onBackPressed() }
        DynamicVideoViewManager.addOnErrorListener(errorListener)
        DynamicVideoViewManager.addOnInfoListener(infoListener)
        videoPlayer.setVolume(1f, 1f)
        // Inside `apply`, `this` is the URL string, so `getFileUrl(this)` receives the URL; the
        // activity must be named explicitly as `this@DynamicVideoViewerActivity`.
        videoUrl?.apply {
            val innerPlay = {
                videoPlayer.setDisplayAspectRatio(PLVideoTextureView.ASPECT_RATIO_PAVED_PARENT)
                videoPlayer.isLooping = true
                videoPlayer.setVideoPath(FileUtil.getFileUrl(this))
                videoPlayer.start()
            }
            if (PLMediaPlayerInstaller.isInstalled()) {
                innerPlay()
            } else {
                PLMediaPlayerInstaller.install(this@DynamicVideoViewerActivity) {
                    // Playback starts only if the install succeeded and the activity has not been
                    // destroyed while waiting.
                    if (it && !isDestroyed) {
                        innerPlay()
                    }
                }
            }

        }
        // Resumes the transition postponed in `onCreate` once the player is in place, without
        // waiting for the cover image or the install to finish.
        startPostponedEnterTransition()
    }

}
