/*
 * Represents an audio chat message. It draws a voice bubble into a chat row, plays the recording
 * when the bubble is tapped, and resends the message. Drawing reads the url and duration from the
 * bean and falls back to its json payload. A tap plays a cached copy, or downloads the file first
 * and plays it if the message is still the active playId. Resending uploads a local file to OSS
 * when needed, then posts it and writes the server's ids and data back through ChatMessageManager.
 */
package com.solrorel.vshow.modules.chat.model

import android.app.Activity
import android.graphics.drawable.AnimationDrawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.model.OSSRequest
import com.alibaba.sdk.android.oss.model.OSSResult
import com.google.gson.JsonParser
import com.solrorel.vshow.R
import com.solrorel.vshow.VShowApplication
import com.solrorel.vshow.base.ActivityList
import com.solrorel.vshow.base.launchWithMainDispatcher
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.modules.chat.ChatMessageManager
import com.solrorel.vshow.modules.chat.ChatViewHolder
import com.solrorel.vshow.modules.chat.observer.ChatMessageEvent
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.net.http.Requester
import com.solrorel.vshow.uploadfile.AliOSS
import com.solrorel.vshow.uploadfile.FileDownloadManager
import com.solrorel.vshow.util.FileUtil
import com.solrorel.vshow.util.Log
import com.solrorel.vshow.util.MediaUtil
import com.solrorel.vshow.util.OtherUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.util.ToastUtils
import java.io.File
import kotlin.random.Random
import org.json.JSONObject

class VoiceMessage : Message {

    constructor(chatMessage: ChatMessageBean) {
        super.message = chatMessage
    }

    /**
     * Builds an outgoing bean for the current user with type "audio", state 0, the given url and
     * length, and an id made from the md5 of the current millis plus a random number below 10000.
     */
    constructor(chatUid : Int, chatUserAvatar:String, chatUserNickname:String, voiceUrl:String, voiceLength:Long) : this(ChatMessageBean(
                    chatUid,
                    OtherUtil.md5_code(System.currentTimeMillis().toString() + Random.nextInt(10000).toString()),
                    "",
                    System.currentTimeMillis(),
                    "",
                    "",
                    "",
                    PreferencesManager.uid,
                    chatUid,
                    chatUserAvatar,
                    chatUserNickname,
                    "audio",
                    0,
                    "",
                    voiceUrl,
                    voiceLength)) {

    }

    override fun getSummary(): String =
        VShowApplication.instance.getString(R.string.message_voice)

    override fun showMessage(viewHolder: RecyclerView.ViewHolder, activity: Activity) {
        var holder = viewHolder as ChatViewHolder
        var voiceUrl = message!!.url
        var duration = message!!.duration
        // The json payload is read only when it is non-empty and the url is empty or the duration
        // is zero; any url or duration found there replaces the bean's value.
        if (message!!.json.length > 0 && (voiceUrl.length == 0 || duration == 0L)) {
            val jsonObject = JsonParser.parseString(message!!.json).asJsonObject
            if (jsonObject.has("duration"))
                duration = jsonObject.get("duration").asLong
            if (jsonObject.has("url"))
                voiceUrl = jsonObject.get("url").asString
        }

        // Messages sent by the current user use the right-hand layout and everyone else's use the
        // left, so only one side is filled per row.
        if (message!!.fromUid == PreferencesManager.uid) {
            holder.chatRightVoiceLayout.visibility = View.VISIBLE

            holder.itemChatRightVoiceDuration.text = duration.toString()+"″"
            holder.itemChatRightVoiceImg.setBackgroundResource(R.drawable.left_voice);
            setLayoutParams(duration,holder.chatRightVoiceLayout);
            holder.chatRightVoiceLayout.onClick {
                val frameAnimation = holder.itemChatRightVoiceImg.background as AnimationDrawable
                playVoice(frameAnimation, voiceUrl, message!!.msgID)

            }
        } else {
            holder.chatLeftVoiceLayout.visibility = View.VISIBLE

            holder.itemChatLeftVoiceDuration.text = (duration.toString() + "″")
            holder.itemChatLeftVoiceImg.setBackgroundResource(R.drawable.left_voice);

            // A received message whose json has coin_log.to.money shows that amount as a gift line
            // under the bubble.
            val jsonObject = JsonParser.parseString(message!!.json).asJsonObject
            if (jsonObject.has("coin_log")) {
                holder.itemChatLeftGiftCoin.visibility = View.VISIBLE
                holder.itemChatLeftGiftCoin.text = activity.getString(R.string.chat_receiver_gift,jsonObject.get("coin_log").asJsonObject.get("to").asJsonObject.get("money").asString)
            }
            setLayoutParams(duration,holder.chatLeftVoiceLayout)
            holder.chatLeftVoiceLayout.onClick {
                val frameAnimation = holder.itemChatLeftVoiceImg.background as AnimationDrawable
                playVoice(frameAnimation, voiceUrl, message!!.msgID)
            }
        }
    }
    private fun setLayoutParams(duration: Long,vararg views: View) {
        for (view in views) {
            val lp = view.getLayoutParams()
            // Width grows by 2dp per second on top of a 72dp base; a 10 second clip gives 32 + 40
            // + 20 = 92dp.
            lp.width = ScreenUtil.dp2px(32) + ScreenUtil.dp2px(40) + ScreenUtil.dp2px(duration.toInt() * 2)
            view.setLayoutParams(lp)
        }
    }
    override fun save() {

    }

    override fun repeat(activity: Activity) {
        // Resets the state to 0 and notifies observers before any network work, so the row shows
        // as sending during the retry.
        message!!.state = 0
        ChatMessageEvent.getInstance().onUpdateMessage(this)
        //判断文件是不是以temp/chat/audio/开头
        if (message!!.url.startsWith("temp/chat/audio/")) {
            //已经是服务器路径，直接发送
            sendVoice(activity)
        } else {

            var url = message!!.url
            //把url转成file对象
            var cacheFile = File(url)
            val name = cacheFile.name

            //生成服务器文件目录
            var s = "temp/chat/audio/" + PreferencesManager.uid + "/" + name
            //上传到OSS
            var aliOSS = AliOSS.getInstance(activity)
            aliOSS.asyncPutObjectFromFile("vshow-file", s, message!!.url, object : OSSCompletedCallback<OSSRequest, OSSResult> {
                override fun onSuccess(request: OSSRequest?, result: OSSResult?) {
                    launchWithMainDispatcher(activity) {
                        // The url is replaced by the server key on the main dispatcher before
                        // sending, so a later retry takes the direct branch above.
                        message!!.url = s
                        sendVoice(activity)
                    }
                }

                override fun onFailure(request: OSSRequest?, clientException: ClientException?, serviceException: ServiceException?) {
                    // A failed upload marks the message failed with the current time and stores it
                    // without calling sendVoice.
                    message!!.state = -1
                    message!!.createTime = System.currentTimeMillis()
                    ChatMessageManager.getInstance().addOrUpdate(this@VoiceMessage)
                }
            })
        }
    }

    fun sendVoice(activity: Activity){

        // The content sent is a JSON object holding type, url and duration; the same url and
        // duration keys are read back by showMessage.
        var jsonObject = JSONObject()
        try {
            jsonObject.put("type", "audio")
            jsonObject.put("url", message!!.url)
            jsonObject.put("duration", message!!.duration)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        Requester.post("coin/text", activity)
            .addParam("to_uid", message!!.uid)
            .addParam("content", jsonObject)
            .start(SendMessageModel::class.java, {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    // Removes the stored entry before msgID is replaced by the server's, and the
                    // addOrUpdate below stores it again with the new values.
                    ChatMessageManager.getInstance().delete(this)
                    message!!.state = 1
                    message!!.createTime = it.serverMsg.created_at_ms.toLong()
                    message!!.msgID = it.serverMsg.msg_id

                    message!!.chat_text_id = it.serverMsg.chat_text_id
                    var jsonObject = JSONObject(it.value)
                    // Keeps only msg.data from the raw response as the json payload, which
                    // showMessage later reads for url, duration and coin_log.
                    message!!.json = jsonObject.getJSONObject("msg").getJSONObject("data").toString()
                } else {
                    // On any error code the message is marked failed and timestamped, so repeat
                    // can retry it.
                    message!!.state = -1
                    message!!.createTime = System.currentTimeMillis()

                }
                ChatMessageManager.getInstance().addOrUpdate(this)
            })
    }
    private fun playVoice(frameAnimation:AnimationDrawable, voice_path:String,playId:String){
        Log.d("VoiceMessage", "voice_path:$voice_path")
        //如果url长度为0，直接返回
        if (voice_path.length == 0) {
            return
        }

        //用/分割URL
        var ss = voice_path.split(Regex("/")).toTypedArray()
        //如果分割后的数组长度小于4，直接返回
        if(ss.size < 4) {
            return
        }
        //取最后一段作为文件名
        var filename = ss[ss.size - 1]
        Log.d("VoiceMessage", "filename:$filename")
        var voiceFilePath = FileUtil.getVoiceFilePath(filename)
        //判断是否已经下载到本地
        var file = File(voiceFilePath)
        if (file.exists()) {
            playLocalVoice(frameAnimation, voiceFilePath,playId)
        }else{
            // Passes an empty path with this playId so the animation starts while the download
            // runs; the callbacks below act only if MediaUtil's playId still equals this one.
            playLocalVoice(frameAnimation,"",playId)
            FileDownloadManager.getInstance().doDownlod("vshow-file",voice_path,voiceFilePath,object :FileDownloadManager.DownloadListener{
                //下载失败
                override fun onDownloadFailed() {
                    //下载失败,显示网络连接失败
                    var activity =  ActivityList.findTopActivity()
                    if(activity != null){
                        launchWithMainDispatcher(activity) {
                            ToastUtils.showToast(R.string.no_network_tips)
                            // The playback and animation are only stopped if the user has not
                            // tapped another message while the download ran.
                            if(playId == MediaUtil.getInstance().playId){
                                MediaUtil.getInstance().stop()
                                frameAnimation.stop()
                                frameAnimation.selectDrawable(0)
                            }
                        }
                    }
                }
                //下载进度
                override fun onDownloadProgress(progress: Int) {

                }
                //下载成功
                override fun onDownloadSuccess() {
                    //下载成功
                    var activity =  ActivityList.findTopActivity()
                    if(activity != null){
                        launchWithMainDispatcher(activity) {
                            // After the download, playback starts only if this message is still
                            // the one MediaUtil is tracking; the file is then found at the cache
                            // path.
                            if(playId == MediaUtil.getInstance().playId){
                                playLocalVoice(frameAnimation, voiceFilePath,playId)
                            }
                        }
                    }
                }
            })
        }
    }
 fun playLocalVoice(frameAnimation:AnimationDrawable, filePath:String,playId:String){
     try {
         // Tapping the message that is already playing stops it and resets the animation to its
         // first frame, so a tap toggles playback.
         if (MediaUtil.getInstance().getPlayer().isPlaying() && playId == MediaUtil.getInstance().playId) {
             MediaUtil.getInstance().stop();
             frameAnimation.stop();
             frameAnimation.selectDrawable(0);
         } else {
             MediaUtil.getInstance().play(filePath,playId);
             frameAnimation.start();
             // The listener is replaced on every play, so when playback ends only the most
             // recently started bubble's animation is reset.
             MediaUtil.getInstance().setEventListener(object :MediaUtil.EventListener{
                 override fun onStop() {
                     frameAnimation.stop()
                     frameAnimation.selectDrawable(0)
                 }
             })

         }
     } catch (e: Exception) {
         // Any exception from the player is printed and not rethrown, which leaves the animation
         // in whatever state it had reached.
         e.printStackTrace()
     }
 }
}
