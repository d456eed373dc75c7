/*
 * Finishes a voice-message upload to Alibaba OSS. On success it moves to the main dispatcher and
 * sends the message through the activity. On failure it stores the message with state -1 and the
 * current time.
 */
package com.solrorel.vshow.modules.chat

import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.model.OSSRequest
import com.alibaba.sdk.android.oss.model.OSSResult
import com.solrorel.vshow.base.launchWithMainDispatcher
import com.solrorel.vshow.modules.chat.model.VoiceMessage

class SendVoiceCallback(
    private val activity: ChatActivity,
    private val message: VoiceMessage, private val localFilePath: String
) : OSSCompletedCallback<OSSRequest, OSSResult> {
    override fun onSuccess(request: OSSRequest?, result: OSSResult?) {
        launchWithMainDispatcher(activity) {
            // The url set here is the constructor's local file path, not anything read from the
            // OSS result.
            message.message!!.url = localFilePath
            activity.sendVoice(message)
        }
    }

    override fun onFailure(request: OSSRequest?, clientException: ClientException?, serviceException: ServiceException?) {
        message.message!!.state = -1
        message.message!!.createTime = System.currentTimeMillis()
        activity.chatMessageManager.addOrUpdate(message)
    }
}
