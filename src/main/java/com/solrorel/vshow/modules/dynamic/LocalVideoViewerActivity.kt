/*
 * Shows one local video full screen, opened from a thumbnail through a shared-element scene
 * transition. The companion's to() puts the transition name, video and cover URLs and the
 * thumbnail size into the intent. onCreate postpones the enter transition until initView has
 * loaded the cover, added a new texture view to contentLayout and given contentLayout the
 * transition name. Playback starts only when a video URL was passed, and it may first wait for the
 * player library to install. Closing by tap or back sets result code -2 before finishing.
 */
package com.solrorel.vshow.modules.dynamic

import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import com.pili.pldroid.player.AVOptions
import com.pili.pldroid.player.PLOnErrorListener
import com.pili.pldroid.player.PLOnInfoListener
import com.pili.pldroid.player.widget.PLVideoTextureView
import com.solrorel.vshow.R
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.modules.other.PLMediaPlayerInstaller
import com.solrorel.vshow.util.FileUtil
import com.solrorel.vshow.util.ImageLoader

class LocalVideoViewerActivity : RootActivity() {
    companion object {
        /**
         * The scene transition is keyed on transitionView's transitionName, and initView gives
         * contentLayout that same name so the two views pair up. reenterCallback goes to
         * sceneTransitionAnimationStartActivity and defaults to a no-op.
         */
        fun to(
            activity: RootActivity, transitionView: View, videoUrl: String, coverUrl: String,
            thumbWidth: Int, thumbHeight: Int, reenterCallback: (RootActivity, Int, Intent?, Boolean) -> Unit = { _, _, _, _ ->},
        ) {
            ActivityOptions.makeSceneTransitionAnimation(activity, transitionView, transitionView.transitionName)
                .toBundle()
                .let { sceneTransition ->
                    Intent(activity, LocalVideoViewerActivity::class.java)
                        .putExtra("transitionName", transitionView.transitionName)
                        .putExtra("videoUrl", videoUrl)
                        .putExtra("coverUrl", coverUrl)
                        .putExtra("thumbWidth", thumbWidth)
                        .putExtra("thumbHeight", thumbHeight)
                        .let { intent ->
                            activity.sceneTransitionAnimationStartActivity(intent, sceneTransition, reenterCallback)
                        }
                }
        }
    }

    /**
     * Null until initView runs. onDestroy uses a safe call, but onBackPressed and play use !!, so
     * they rely on initView having finished.
     */
    private var videoView: PLVideoTextureView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Held back so the shared-element animation waits for the transition name set in initView.
        // startPostponedEnterTransition at the end of initView releases it.
        postponeEnterTransition()
        setContentView(R.layout.activity_local_video_viewer)
        initView()
    }

    override fun onDestroy() {
        videoView?.stopPlayback()
        super.onDestroy()
    }

    override fun onBackPressed() {
        videoView!!.let { if (it.isPlaying) it.stopPlayback() }
        // The launching activity receives the same -2 result code as on the tap-to-close path.
        setResult(-2)
        super.onBackPressed()
    }

    private fun initView() {
        val videoUrl = intent.getStringExtra("videoUrl")
        // A missing cover URL becomes an empty string, and missing thumbnail sizes become 0.
        ImageLoader.displayImage(this, intent.getStringExtra("coverUrl") ?: "", findViewById(R.id.cover),
            intent.getIntExtra("thumbWidth", 0), intent.getIntExtra("thumbHeight", 0)
        )

        createVideoView().apply  {
            (parent as? ViewGroup)?.removeView(this)
            videoView = this
            // Index 0 puts the video first in contentLayout's child order, so later children draw
            // above it.
            this@LocalVideoViewerActivity.findViewById<FrameLayout>(R.id.contentLayout).addView(this, 0)
        }

        findViewById<FrameLayout>(R.id.contentLayout).let {
            it.transitionName = intent.getStringExtra("transitionName")
        }

        findViewById<FrameLayout>(R.id.contentLayout).onClick {
            if (videoUrl != null) {
                videoView!!.stopPlayback()
            }
            setResult(-2)
            finishAfterTransition()
        }
        startPostponedEnterTransition()

        if (videoUrl != null) {
            play(videoUrl)
        }
    }

    private fun play(url: String) {
        // The url is stored in tag by innerPlay, so the same URL that is already playing is not
        // restarted. A stopped player or a different URL starts playback again.
        if (!videoView!!.isPlaying || url != videoView!!.tag) {
            val innerPlay: () -> Unit = fun() {
                try {
                    videoView!!.apply {
                        stopPlayback()
                        setDisplayAspectRatio(2)
                        setLooping(true)
                        // The listener detaches itself the first time an info event with code
                        // 10004 arrives, so it acts at most once.
                        setOnInfoListener(PLOnInfoListener { what, _ ->
                            if (what == 10004) {
                                videoView!!.setOnInfoListener(null)
                            }
                        })
                        // Returning true marks the error as handled after the player is stopped.
                        setOnErrorListener(PLOnErrorListener {
                            videoView!!.stopPlayback()
                            return@PLOnErrorListener true
                        })
                        setVideoPath(FileUtil.getFileUrl(url))
                        setVolume(1f, 1f)
                        tag = url
                        start()
                        // The cover is hidden right after start is called, without waiting for a
                        // first frame.
                        this@LocalVideoViewerActivity.findViewById<ImageView>(R.id.cover).visibility = View.GONE
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // When the library is missing, install runs first and playback starts only if its
            // callback reports true. On false, nothing plays and the cover remains.
            if (!PLMediaPlayerInstaller.isInstalled()) {
                PLMediaPlayerInstaller.install(this) {
                    if (it) {
                        innerPlay.invoke()
                    }
                }
            } else {
                innerPlay.invoke()
            }
        }
    }

    private fun createVideoView(): PLVideoTextureView {
        return PLVideoTextureView(this).apply {
            setDisplayAspectRatio(2)

            setLooping(true)

            AVOptions().apply {
                // The prepare timeout is 2 * 1000, which is 2000.
                setInteger(AVOptions.KEY_PREPARE_TIMEOUT, 2 * 1000)
                setInteger(AVOptions.KEY_LIVE_STREAMING, 0) // 视频类型，点播
                setInteger(AVOptions.KEY_MEDIACODEC, 0)     // 解码方式，软解
                setInteger(AVOptions.KEY_PREFER_FORMAT, 2)

                setInteger(AVOptions.KEY_LOG_LEVEL, 5)
                setInteger(AVOptions.KEY_FAST_OPEN, 1)
                setInteger(AVOptions.KEY_CACHE_BUFFER_DURATION, 80)
                setInteger(AVOptions.KEY_MAX_CACHE_BUFFER_DURATION, 1000)
            }.let {
                setAVOptions(it)
            }
        }
    }
}
