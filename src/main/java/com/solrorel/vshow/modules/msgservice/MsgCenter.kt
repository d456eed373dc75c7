/*
 * Keeps one link per process from the app to MsgService over a bound binder, and sends subscribed
 * topics, queued intents and incoming messages across it. init binds the service and starts a
 * heartbeat, unless it runs in the process named packageName plus ":msgService".
 * onServiceConnected replays the topics and queued intents, then registers a receiver stub that
 * routes each message to handlers keyed by its "type" field. Binder death, a failed connect and a
 * failed heartbeat each post rebindService to the main looper. serviceLock guards the binder
 * state, and the object monitor guards the handler and callback sets.
 */
package com.solrorel.vshow.modules.msgservice

import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.DeadObjectException
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import com.solrorel.vshow.IMsgServiceInterface
import com.solrorel.vshow.IMsgServiceMsgReceiver
import com.solrorel.vshow.base.ActivityList
import com.solrorel.vshow.modules.avchat.AVChatActivity
import com.solrorel.vshow.modules.avchat.AVChatStatusManager
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.util.AsyncTaskUtil
import com.solrorel.vshow.util.Log

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

import org.json.JSONObject

object MsgCenter {
    /**
     * Guards service, msgService, subscribedTopics and tempIntent; the handler map and callback
     * set use the object monitor instead, so the two groups of state never share a lock.
     */
    internal val serviceLock = Any()

    /**
     * Set by init; because it is lateinit, any binding or process-name lookup before init throws.
     */
    internal lateinit var context: Context

    /**
     * Kept across reconnects so that each new binding resubscribes the whole list.
     */
    private val subscribedTopics = ArrayList<String>()
    /**
     * Maps a message type to its handlers; a handler returning true stops dispatch to the rest of
     * that type's set.
     */
    private val typeOfMsgReceiverListMap =
        HashMap<String, HashSet<(type: String, topic: String, msg: JSONObject) -> Boolean>>()
    private val msgProviderConnectionStatusChangedCallbacks = HashSet<((Boolean) -> Unit)>()

    internal var msgService: IMsgServiceInterface? = null
    private var service: IBinder? = null

    /**
     * Holds intents sent while no service is bound, or that failed with DeadObjectException; the
     * next connect flushes them in list order.
     */
    private val tempIntent = ArrayList<Intent>()

    /**
     * Rebinds are posted here so they run on the main thread, whichever thread noticed the
     * failure.
     */
    private val mainLooperHandler = Handler(Looper.getMainLooper())

    private val deathRecipient =
        IBinder.DeathRecipient {
            Log.d("MsgCenter", "消息服务已停止，准备重新绑定2")
            mainLooperHandler.post {
                rebindService()
            }
        }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
        }

        // The order matters: link to death, subscribe and register the receiver, flush queued
        // intents, then publish login, background and speed-dating state so the service starts
        // current. Any throw drops into a rebind.
        override fun onServiceConnected(name: ComponentName?, service: IBinder) {
            Log.d("MsgCenter", "消息服务已绑定")
            try {
                synchronized(serviceLock) {
                    MsgCenter.service = service
                    service.linkToDeath(deathRecipient, 0)
                    msgService = IMsgServiceInterface.Stub.asInterface(service)
                    msgService!!.subscribe(subscribedTopics.toTypedArray())
                    msgService!!.regsiterMsgReceiver(object : IMsgServiceMsgReceiver.Stub() {
                        override fun onReceived(topic: String, msg: String): Boolean {
                            // Returns whether some handler consumed the message; a msg that is not
                            // a JSON object string makes JSONObject throw inside this binder call.
                            return distributeMsg(topic, JSONObject(msg))
                        }

                        override fun onMsgProviderConnected() {
                            distributeMsgProviderConnectionStatusChanged(true)
                        }

                        override fun onMsgProviderDisconnected() {
                            distributeMsgProviderConnectionStatusChanged(false)
                        }
                    })
                    for (intent in tempIntent) {
                        msgService!!.sendIntent(intent)
                    }
                    // sendIntent calls from other threads wait on serviceLock until the flush and
                    // clear finish, so nothing is added between them.
                    tempIntent.clear()

                    // 发布登陆、登出通知
                    sendIntent(Intent("userLoginLogout")
                        .putExtra("uid", PreferencesManager.uid)
                        .putExtra("token", PreferencesManager.userToken)
                        .putExtra("deviceId", PreferencesManager.userLoginDeviceId))

                    // 发布App是否在后台的通知
                    sendIntent(Intent("appBackgroundStatusChanged")
                        .putExtra("background", ActivityList.appIsBackground()))

                    // 正在速配时发布速配变化通知
                    if (AVChatStatusManager.isSpeedDating) {
                        // msgService is already set in this block, so these sendIntent calls
                        // normally go straight to the service rather than to the queue.
                        sendIntent(Intent("speedDatingChanged")
                            .putExtra("datingRoomId", PreferencesManager.uid))
                    }
                }
            } catch (e: Throwable) {
                // The rebind is posted so it runs after this connection callback returns.
                Log.d("MsgCenter", "消息服务已停止，准备重新绑定1")
                mainLooperHandler.post {
                    rebindService()
                }
            }
        }
    }

    /**
     * Only the main process starts MsgService explicitly before binding.
     */
    private var isMainProcess = true

    /**
     * 初始化
     */
    fun init(context: Context, isMainProcess: Boolean) {
        this.context = context
        this.isMainProcess = isMainProcess

        ChatMsgCenter.init(context)

        // 判断是否在msgService进程中
        if (context.packageName + ":msgService" != getMyProcessName()) {
            bindMsgService()
            startMsgServiceHeartBeat()
        }
    }

    /**
     * 订阅主题
     */
    fun subscribe(vararg topics: String) {
        synchronized(serviceLock) {
            // Filters only against the stored list, so duplicates within one call both pass:
            // subscribe("x", "x") stores x twice.
            val toSubscribe = ArrayList<String>(topics.size)
            for (topic in topics) {
                if (!subscribedTopics.contains(topic)) {
                    toSubscribe.add(topic)
                }
            }
            subscribedTopics.addAll(toSubscribe)
            // With no bound service the topics are only stored; onServiceConnected sends the whole
            // list later.
            msgService?.let {
                tryCatchRun {
                    it.subscribe(toSubscribe.toTypedArray())
                }
            }
        }
    }

    /**
     * 取消订阅主题
     */
    @Suppress("unused")
    fun unSubscribe(vararg topics: String): IMsgServiceInterface? {
        synchronized(serviceLock) {
            // Returns the current service, or null when unbound, so callers can tell whether the
            // remote side was told.
            subscribedTopics.removeAll(topics)
            msgService?.let {
                tryCatchRun {
                    it.unSubscribe(topics)
                }
            }
            return msgService
        }
    }

    /**
     * 注册消息监听
     */
    fun registerMsgReceiver(
        msgReceiver: (type: String, topic: String, msg: JSONObject) -> Boolean,
        vararg types: String
    ) {
        // The same lambda is stored once per type; registering it under several types makes it
        // receive messages of each type.
        synchronized(this) {
            for (type in types) {
                if (!typeOfMsgReceiverListMap.containsKey(type)) {
                    typeOfMsgReceiverListMap[type] = HashSet()
                }
                typeOfMsgReceiverListMap[type]!!.add(msgReceiver)
            }
        }
    }

    /**
     * 取消注册消息监听
     */
    @Suppress("unused")
    fun unRegisterMsgReceiver(msgReceiver: (type: String, topic: String, msg: JSONObject) -> Boolean) {
        synchronized(this) {
            for (msgReceiverMap in typeOfMsgReceiverListMap.values) {
                // Removes by equality, so the caller must pass the same lambda instance it
                // registered; emptied type sets stay in the map.
                msgReceiverMap.removeAll { p -> p == msgReceiver }
            }
        }
    }

    /**
     * 发送Intent
     */
    fun sendIntent(intent: Intent): Any? {
        // Returns msgService when bound and the Boolean from tempIntent.add when not, so the
        // result shows which path ran.
        synchronized(serviceLock) {
            msgService?.let {
                tryCatchRun {
                    // DeadObjectException is caught here before tryCatchRun sees it, so only that
                    // case queues the intent; any other failure drops it.
                    try {
                        it.sendIntent(intent)
                    } catch (e: DeadObjectException) {
                        // Kept for the next connect, which sends it again.
                        tempIntent.add(intent)
                    }
                }
                return msgService
            } ?: run {
                return tempIntent.add(intent)
            }
        }
    }

    /**
     * Reports false both when unbound and when the remote call throws.
     */
    @Suppress("unused")
    fun isMsgProviderConnected(): Boolean {
        synchronized(serviceLock) {
            msgService?.let {
                return try {
                    it.isMsgProviderConnected()
                } catch (_: Throwable) {
                    false
                }
            } ?: return false
        }
    }

    @Suppress("unused")
    fun registerMsgProviderConnectionStatusChangedCallback(callback: ((Boolean) -> Unit)): Boolean {
        // Set semantics: add returns false if the callback is already present, and remove returns
        // false if it is absent.
        synchronized(this) {
            return msgProviderConnectionStatusChangedCallbacks.add(callback)
        }
    }

    @Suppress("unused")
    fun unRegisterMsgProviderConnectionStatusChangedCallback(callback: ((Boolean) -> Unit)): Boolean {
        synchronized(this) {
            return msgProviderConnectionStatusChangedCallbacks.remove(callback)
        }
    }

    /**
     * 绑定消息服务
     */
    private fun bindMsgService() {
        // Only the null check is locked; when called from init, startService and bindService run
        // outside the lock.
        synchronized(serviceLock) {
            if (msgService != null) {
                Log.d("MsgCenter", "不能重复绑定消息服务")
                return
            }
        }
        // If the stored context cannot start the service, this tries an AVChatActivity, then the
        // visible activity; a final failure is only logged and the bind still proceeds.
        if (isMainProcess) {
            val intent = Intent(context, MsgService::class.java)
            try {
                context.startService(intent)
            } catch (t: Throwable) {
                try {
                    (ActivityList.findActivity(AVChatActivity::class.java.name)[0] as Activity).startService(
                        intent
                    )
                } catch (t: Throwable) {
                    try {
                        ActivityList.currentShowingActivity!!.startService(intent)
                    } catch (t: Throwable) {
                        Log.printStackTrace(t)
                    }
                }
            }
        }

        // BIND_AUTO_CREATE creates the service if needed, so non-main processes can bind without
        // starting it first.
        context.bindService(Intent(context, MsgService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * 获取当前进程名
     */
    private fun getMyProcessName(): String {
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).runningAppProcesses.let {
            // Matches by pid; if the process is not listed the result is empty, which init treats
            // as not being the service process.
            for (appProcess in it) {
                if (appProcess.pid == android.os.Process.myPid()) {
                    return appProcess.processName ?: ""
                }
            }
        }
        return ""
    }

    /**
     * 发布消息给各个订阅者
     */
    internal fun distributeMsg(topic: String, msg: JSONObject): Boolean {
        // Messages without a type are never dispatched and report false; {"type":"chat"} reaches
        // only handlers registered for chat.
        val type = msg.optString("type", "")
        if (type != "") {
            synchronized(this) {
                typeOfMsgReceiverListMap[type]?.let {
                    for (msgReceiver in it) {
                        // HashSet iteration order is unspecified, so which handler gets the first
                        // chance to consume a message is not fixed.
                        if (msgReceiver(type, topic, msg)) {
                            return true
                        }
                    }
                }
            }
        }
        return false
    }

    /**
     * 发布消息提供方连接状态变化
     */
    internal fun distributeMsgProviderConnectionStatusChanged(connected: Boolean) {
        synchronized(this) {
            for (callback in msgProviderConnectionStatusChangedCallbacks) {
                callback(connected)
            }
        }
    }

    /**
     * Pings the service every 3 s after an initial 3 s wait. A null msgService also lands in catch
     * through the non-null assertion, but a rebind is requested only when msgService is non-null,
     * so a pending connection is left alone.
     */
    private fun startMsgServiceHeartBeat(): Job = AsyncTaskUtil.executeComputeIntensiveTask {
        delay(3000)
        while (true) {
            try {
                msgService!!.heartBeat()
                Log.d("MsgCenter", "消息服务运行正常")
            } catch (e: Throwable) {
                synchronized(serviceLock) {
                    if (msgService != null) {
                        Log.d("MsgCenter", "消息服务已停止，准备重新绑定3")
                        mainLooperHandler.post {
                            rebindService()
                        }
                    }
                }
            }
            delay(3000)
        }
    }

    /**
     * Unlink and unbind errors are ignored, because the binder may already be dead; clearing
     * msgService first lets bindMsgService's duplicate check pass.
     */
    internal fun rebindService() {
        synchronized(serviceLock) {
            service?.let {
                tryCatchRun {
                    it.unlinkToDeath(deathRecipient, 0)
                }
            }
            service = null
            tryCatchRun {
                context.unbindService(serviceConnection)
            }
            msgService = null
            bindMsgService()
        }
    }

    /**
     * Swallows every Throwable so that a failed remote or unbind call cannot stop the step around
     * it.
     */
    private fun tryCatchRun(runnable: () -> Unit) {
        try {
            runnable()
        } catch (e: Throwable) {

        }
    }

}
