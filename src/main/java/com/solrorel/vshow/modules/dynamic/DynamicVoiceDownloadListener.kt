/*
 * Reacts to a voice clip download on the main thread. On success it plays the downloaded file. On
 * failure it shows a no-network toast and resets the play icon.
 */
package com.solrorel.vshow.modules.dynamic

import android.app.Activity
import android.widget.ImageView

import com.solrorel.vshow.R
import com.solrorel.vshow.base.launchWithMainDispatcher
import com.solrorel.vshow.uploadfile.FileDownloadManager
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.MediaUtil
import com.solrorel.vshow.util.ToastUtils

class DynamicVoiceDownloadListener(
    val holder: DynamicViewHolder,
    val playId: String,
    val animationImageView: ImageView,
    val filePath: String
) : FileDownloadManager.DownloadListener {
    /**
     * Progress is ignored.
     */
    override fun onDownloadProgress(progress: Int) {}
    
    override fun onDownloadFailed() {
        (holder.activity as Activity).launchWithMainDispatcher {
            ToastUtils.showToast(R.string.no_network_tips)
            
            // The playId check skips the work if another clip has started in the meantime, so a
            // stale download neither stops nor starts the current clip.
            if (playId == MediaUtil.getInstance().playId) {
                MediaUtil.getInstance().stop()
                ImageLoader.displayImage(holder.activity, R.drawable.ic_dt_yy_sy, animationImageView)
            }
        }
    }
    
    override fun onDownloadSuccess() {
        (holder.activity as Activity).launchWithMainDispatcher {
            if (playId == MediaUtil.getInstance().playId) {
                holder.playLocalVoice(animationImageView, filePath, playId)
            }
        }
    }
}
