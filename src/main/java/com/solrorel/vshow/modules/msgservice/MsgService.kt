/*
 * Keeps a message connection open for remote clients that bind over AIDL, and runs a
 * login-dependent heartbeat on its own thread. Data path: the provider listener passes each topic
 * and payload to distributeMsg, which first lets handleMsg act on call-related types and then
 * hands the message to registered receivers in turn. Clients steer the service through sendIntent,
 * whose actions are replayed on the main looper to update login, device and dating-room state and
 * to reschedule the heartbeat. The heartbeat thread reads isLogin and datingRoomId, which the main
 * thread writes. msgProvider and both handlers are lateinit, so they are usable only after
 * onCreate has run.
 */
package com.solrorel.vshow.modules.msgservice

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import android.os.RemoteCallbackList
import android.os.SystemClock

import com.solrorel.vshow.IMsgServiceInterface
import com.solrorel.vshow.IMsgServiceMsgReceiver
import com.solrorel.vshow.VShowApplication
import com.solrorel.vshow.model.ChatTo
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.BaseResponseEntity
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.net.http.Requester
import com.solrorel.vshow.util.JSONUtil
import com.solrorel.vshow.util.OtherUtil

import java.util.UUID

import org.json.JSONObject

class MsgService : Service() {
    companion object {
        /**
         * 环境变化
         * value: "env" - int
         */
        const val ACTION_ENV_CHANGED = "envChanged"

        /**
         * app在背景or前景状态变化
         * value: "background" - boolean
         */
        const val ACTION_APP_BACKGROUND_STATUS_CHANGED = "appBackgroundStatusChanged"
        const val ACTION_USER_LOGIN_LOGOUT = "userLoginLogout"

        /**
         * 主动挂断 or 已接通
         * data : "uid" - int
         */
        const val ACTION_CHAT_HANG_UP = "chatHangUp"

        /**
         * 不接听
         * data : "uid" - int
         */
        const val ACTION_REJECT_INCOMING_TELEGRAM = "rejectIncomingTelegram"

        /**
         * 接听
         * data : "uid" - int
         */
        const val ACTION_ANSWER_INCOMING_TELEGRAM = "answerIncomingTelegram"

        /**
         * 处理收到的AutoVideoCall的消息
         * data : "msg" - byte[]  (zip)
         */
        const val ACTION_AUTO_VIDEO_CALL_MSG = "autoVideoCall"

        /**
         * 杀死进程
         */
        const val ACTION_KILL_PROCESS = "killProcess"

        /**
         * 速配房状态改变
         */
        const val ACTION_SPEED_DATING_CHANGED = "speedDatingChanged"

        /**
         * 手机收到了来电
         * data: "uid" - int
         *       "speedDatingMode" - boolean
         */
        const val ACTION_INCOMING_TELEGRAM_RECEIVED_CALLBACK = "incomingTelegramReceived"

        /**
         * 返回接听电话失败
         * data: "uid" - int
         */
        const val ACTION_ANSWER_CALL_FAILED = "answerCallFailed"

        /**
         * Heartbeat interval outside a dating room: 10000 ms. Tripled, it becomes the 30000 ms
         * passed to updateHeartBeatMillis.
         */
        private const val DEFAULT_HEART_BEAT_INTERVAL = 1000 * 10L // 一次心跳的间隔
        /**
         * Interval used while datingRoomId > 0: 3000 ms, which gives 9000 ms when tripled.
         */
        private const val DATING_HEART_BEAT_INTERVAL = 1000 * 3L
    }

    /**
     * Broadcasts over this list must sit between beginBroadcast and finishBroadcast, and the list
     * cannot start a second broadcast inside an open one.
     */
    private val receivers = RemoteCallbackList<IMsgServiceMsgReceiver>()
    /**
     * Binder methods run on binder threads: sendIntent re-posts its work to the main looper, while
     * subscribe and unSubscribe call msgProvider straight from the calling thread.
     */
    private val binder = object : IMsgServiceInterface.Stub() {
        override fun unregisterMsgReceiver(receiver: IMsgServiceMsgReceiver) = receivers.unregister(receiver)

        override fun regsiterMsgReceiver(receiver: IMsgServiceMsgReceiver) = receivers.register(receiver)

        override fun unSubscribe(topics: Array<out String>) {
            msgProvider.unSubscribe(*topics)
        }

        override fun subscribe(topics: Array<out String>) {
            msgProvider.subscribe(*topics)
        }

        override fun sendIntent(intent: Intent) {
            handleIntent(intent)
        }

        override fun isMsgProviderConnected() = msgProviderConnected

        // Returns the service's elapsed-realtime clock; it does not touch the heartbeat loop
        // below.
        override fun heartBeat() = SystemClock.elapsedRealtime()
    }

    /**
     * Written on the main thread by updateUserInfo and read on the heartbeat thread without
     * synchronization.
     */
    private var isLogin = false
    private lateinit var mainLooperHandler: Handler // main looper handler
    private lateinit var heartBeatHandler: Handler // for heart beat
    private var msgProviderConnected = false
    private lateinit var msgProvider: IMsgProvider

    private var loginDeviceId = ""
    /**
     * Also forced back to 0 whenever the login state flips.
     */
    private var datingRoomId = 0 // >0 表示在速配房

    override fun onBind(intent: Intent?): IMsgServiceInterface.Stub = binder

    override fun onCreate() {
        super.onCreate()

        IncomingTelegramHandler.init(this)

        mainLooperHandler = Handler(Looper.getMainLooper())

        initHeartBeat()

        // onError clears the connected flag and tells receivers, but onDisconnected only clears
        // the flag and sends no broadcast.
        msgProvider = MQTTMsgProvider(this)
        msgProvider.setListener(object : IMsgProvider.Listener {
            override fun onConnected() {
                msgProviderConnected = true
                distributeMsgProviderConnected()
            }

            override fun onDisconnected() {
                msgProviderConnected = false
            }

            override fun onMsgAvailable(topic: String, msg: String) {
                distributeMsg(topic, msg)
            }

            override fun onError(tr: Throwable?) {
                msgProviderConnected = false
                distributeMsgProviderDisconnected()
            }
        })
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        return START_STICKY
    }

    override fun onDestroy() {
        // 200 is the only message code the heartbeat loop uses. Quitting the looper ends the
        // HandlerThread made in initHeartBeat.
        heartBeatHandler.removeMessages(200)
        heartBeatHandler.looper.quit()
        Requester.cancelAll("heart_beat")
        super.onDestroy()
    }

    private fun handleIntent(intent: Intent) {
        // Posting keeps intents in arrival order and confines state changes to the main thread.
        // Unknown actions are ignored, and missing int or boolean extras read as 0 or false.
        mainLooperHandler.post {
            when ((intent.action)) {
                ACTION_ENV_CHANGED -> {
                    val env = intent.getIntExtra("env", 0)
                    VShowApplication.getInstance().setEnvironment(env)
                }

                ACTION_CHAT_HANG_UP -> {
                    IncomingTelegramHandler.onHangUp(intent.getIntExtra("uid", 0))
                }

                ACTION_APP_BACKGROUND_STATUS_CHANGED -> {
                    val background = intent.getBooleanExtra("background", false)
                    msgProvider.onAppBackgroundStatusChanged(background)
                    IncomingTelegramHandler.setAppBackgroundStatus(background)
                }

                ACTION_USER_LOGIN_LOGOUT -> {
                    updateUserInfo(intent)
                }

                ACTION_REJECT_INCOMING_TELEGRAM -> {
                    IncomingTelegramHandler.notAnswer(intent.getIntExtra("uid", 0))
                }

                ACTION_ANSWER_INCOMING_TELEGRAM -> {
                    IncomingTelegramHandler.answer(intent.getIntExtra("uid", 0))
                }

                ACTION_AUTO_VIDEO_CALL_MSG -> {
                    // The "msg" extra must be present. It is decompressed to JSON and run through
                    // handleMsg with an empty topic, so the message itself is not broadcast.
                    val msg = OtherUtil.uncompressString(intent.getByteArrayExtra("msg")!!)
                    handleMsg(msg)
                }

                ACTION_KILL_PROCESS -> {
                    Process.killProcess(Process.myPid())
                }

                ACTION_SPEED_DATING_CHANGED -> {
                    // 0 means outside a room. Refreshing at once switches the heartbeat between 10
                    // s and 3 s without waiting for the current interval.
                    datingRoomId = intent.getIntExtra("datingRoomId", 0)
                    refreshHeartBeat()
                }

                ACTION_INCOMING_TELEGRAM_RECEIVED_CALLBACK -> {
                    IncomingTelegramHandler.targetReceivedIncomingTelegram(intent.getIntExtra("uid", 0), intent.getBooleanExtra("speedDatingMode", false))
                }

                ACTION_ANSWER_CALL_FAILED -> {
                    IncomingTelegramHandler.answerCallFailed(intent.getIntExtra("uid", 0))
                }
            }
        }
    }

    private fun distributeMsg(topic: String, msg: String) {
        // Every path through handleMsg that completes returns false, so each message that parses
        // is also broadcast.
        if (handleMsg(msg, topic)) return

        val broadcastItemCount = receivers.beginBroadcast()
        for (index in 0 until broadcastItemCount) {
            try {
                // The first receiver that returns true stops delivery, and later receivers in the
                // list never see the message.
                val consume = receivers.getBroadcastItem(index).onReceived(topic, msg)
                if (consume) break
            } catch (e: Throwable) {
                // receiver已经死亡
            }
        }
        // Runs even when a receiver throws, because each call is wrapped in its own try.
        receivers.finishBroadcast()
    }

    private fun distributeMsgProviderConnected() {
        val broadcastItemCount = receivers.beginBroadcast()
        for (index in 0 until broadcastItemCount) {
            try {
                receivers.getBroadcastItem(index).onMsgProviderConnected()
            } catch (e: Throwable) {
                // receiver可能已经死亡,可能消息也失败了
            }
        }
        receivers.finishBroadcast()
    }

    private fun distributeMsgProviderDisconnected() {
        val broadcastItemCount = receivers.beginBroadcast()
        for (index in 0 until broadcastItemCount) {
            try {
                receivers.getBroadcastItem(index).onMsgProviderDisconnected()
            } catch (e: Throwable) {
                // receiver可能已经死亡,可能消息也失败了
            }
        }
        receivers.finishBroadcast()
    }

    /**
     * 处理收到的消息
     */
    private fun handleMsg(msg: String, topic: String = ""): Boolean {
        // A payload that is not a JSON object throws out of handleMsg, and so out of
        // distributeMsg.
        val jObj = JSONObject(msg)
        when (jObj.optString("type", "")) {
            "chat_to" -> {
                val chatTo = JSONUtil.fromJSON(msg, ChatTo::class.java)
                // A null status is treated as an ordinary incoming call. A non-null status is
                // handled only when its deviceId matches loginDeviceId, and it always produces a
                // synthetic multi_login message.
                val condition = chatTo.data.multiLoginStatus
                if (condition == null) {
                    mainLooperHandler.post {
                        IncomingTelegramHandler.handleIncomingTelegram("chat_to", msg)
                    }
                } else {
                    if (loginDeviceId == condition.deviceId) {
                        // 如果登录id相同，才是有效的timeout消息
                        mainLooperHandler.post {
                            IncomingTelegramHandler.handleIncomingTelegram("chat_to", msg)
                        }
                    }

                    // timeout消息有条件地发送了multi_login消息
                    // distributeMsg 方法将进入 handleMsg 方法，但是不会再走到 case "chat_to" ，所以不用担心重发消息的问题
                    val data = JSONObject()
                    data.put("device_id", condition.deviceId)

                    val json = JSONObject()
                    json.put("msg_id", UUID.randomUUID().toString()) // 瞎写了一个
                    json.put("type", "multi_login")
                    // Tag 1 makes the multi_login branch below skip this message, since that
                    // branch acts only on tag 0. Receivers still get it.
                    json.put("tag", 1)
                    json.put("data", data)

                    // For example, with loginDeviceId "A" and condition.deviceId "B", the call is
                    // not handled, and receivers get
                    // {"type":"multi_login","tag":1,"data":{"device_id":"B"}}. The outer chat_to
                    // message is broadcast after this call returns.
                    distributeMsg(topic, json.toString())
                }
            }
            "chat_cancel" -> {
                mainLooperHandler.post {
                    IncomingTelegramHandler.handleIncomingTelegram("chat_cancel", msg)
                }
            }
            "multi_login" -> {
                // 多点登录
                if (jObj.optInt("tag", 0) == 0) {
                    // A missing data object or device_id becomes "". Example: logged in as "A", a
                    // tag-0 message from "B" makes the handler ignore the incoming call.
                    val deviceId = jObj.optJSONObject("data")?.optString("device_id") ?: ""
                    if (deviceId != loginDeviceId) {
                        mainLooperHandler.post {
                            IncomingTelegramHandler.ignoreIncoming()
                        }
                    }
                }
            }
        }

        return false
    }

    private fun updateUserInfo(intent: Intent) {
        val uid = intent.getIntExtra("uid", 0)
        val token = intent.getStringExtra("token") ?: ""

        val preLogin = isLogin
        // Both conditions are needed: uid 0 with a token, or uid 5 with an empty token, counts as
        // logged out.
        isLogin = uid > 0 && token.isNotEmpty()
        loginDeviceId = intent.getStringExtra("deviceId") ?: ""

        VShowApplication.getInstance().updateRequesterGlobalParam("_uid", uid.toString())
        VShowApplication.getInstance().updateRequesterGlobalParam("token", token)

        // Both run on every login/logout intent, even when the login state is unchanged.
        refreshHeartBeat()
        refreshSystemConfig()

        if (preLogin != isLogin) {
            datingRoomId = 0
            msgProvider.onUserLoginStatusChanged(isLogin)
        }
    }

    private fun refreshHeartBeat() {
        heartBeatHandler.removeMessages(200)
        // Removing first keeps a single pending tick, and 32 ms makes it fire almost at once.
        heartBeatHandler.sendEmptyMessageDelayed(200, 32)
    }

    private fun initHeartBeat() {
        val handlerThread = HandlerThread("HeartBeatThread", Process.THREAD_PRIORITY_BACKGROUND)
        handlerThread.start()
        // Runs on the heartbeat thread. When logged in it posts user/info under tag "heart_beat";
        // otherwise it cancels pending heart_beat requests. Either way it reschedules itself, so
        // the loop lasts until onDestroy.
        heartBeatHandler = Handler(handlerThread.looper, Handler.Callback { msg ->
            var nextHeartBeat = DEFAULT_HEART_BEAT_INTERVAL
            if (isLogin) {
                val req = Requester.post("user/info", "heart_beat").addParam("infos", Apis.getApiUserInfo("heart_beat"))
                if (datingRoomId > 0) {
                    nextHeartBeat = DATING_HEART_BEAT_INTERVAL
                    req.addParam("created_in", "room")
                            .addParam("created_in_action", "dating")
                            .addParam("created_in_id", datingRoomId + 1000000000)
                }
                req.start({ response: BaseResponseEntity ->
                    if (response.requestErrorCode != ErrorCode.NO_ERROR) return@start
                    val json = JSONObject(response.value)
                    // 把服务器返回的最后一条MQTT消息时间和心跳间隔的3倍交给msgProvider
                    msgProvider.updateHeartBeatMillis(json.optLong("mqtt_last_msg_at_ms"), nextHeartBeat * 3)
                })
            } else Requester.cancelAll("heart_beat")

            // Clearing before rescheduling leaves at most one tick queued on this handler.
            msg.target.removeMessages(200)
            msg.target.sendEmptyMessageDelayed(200, nextHeartBeat) // 下次心跳一定会在取消队列之后
            true
        })
        heartBeatHandler.sendEmptyMessageDelayed(200, 32)
    }

    private fun refreshSystemConfig() {
        // Missing sys_config or app_config ends quietly. Absent flags reach updateParams as 0
        // through optInt's default.
        Requester.post("user/info", "refresh_sys_config").addParam("infos", "sys_config").start { response ->
            if (response.requestErrorCode == ErrorCode.NO_ERROR) {
                val sysConfig = JSONObject(response.value).optJSONObject("sys_config") ?: return@start
                val appConfig = sysConfig.optJSONObject("app_config") ?: return@start

                IncomingTelegramHandler.updateParams(appConfig.optInt("fg_mute_ring"), appConfig.optInt("fg_mute_vibrate"))
            }
        }
    }
}
