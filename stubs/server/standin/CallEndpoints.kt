/*
 * API stand-in (see ApiServer): video calls and speed dating. A call rings for RING_MS (chat_to to
 * the callee on each coin/chat-to), is answered (chat_start to the caller), refused (chat_refuse)
 * or cancelled (chat_cancel), and ends (chat_end to both). While it runs, each coin/chat-in bills
 * the paying side (the man) the other's video_chat_price for every minute begun, which the other
 * earns as money; a payer who can't pay the next minute ends the call. An anchor's speed-dating
 * room has a topic room/<id> that carries its viewer list. The media itself is the TRTC stand-in's.
 */
package standin

class CallEndpoints(state: State, private val push: Push) : EndpointGroup(state) {

    override val routes = mapOf<String, Route>(
        "coin/chat-to" to ::chatTo,
        "coin/chat-cancel" to ::chatCancel,
        "coin/chat-start" to ::chatStart,
        "coin/chat-refuse" to ::chatRefuse,
        "coin/chat-end" to ::chatEnd,
        "coin/chat-in" to ::chatIn,
        "coin/send-chat-data" to ::sendChatData,
        "coin/kill-notice" to ::killNotice,
        "coin/pop-chat-cancel" to ::popChatCancel,
        "coin/dating-match-list" to ::datingMatchList,
        "room/call-random-user" to ::callRandomUser,
        "room/dating-in" to ::datingIn,
        "room/start-dating" to ::startDating,
        "room/end-dating" to ::endDating,
        "room/join-dating" to ::joinDating,
        "room/pop-video-chat" to ::popVideoChat,
    )

    override val infos = mapOf<String, Info>(
        "tls_sign" to { _, user -> UserEndpoints.tlsSign(user) },
        "stream_id" to { _, user -> "vshow_${user.uid}" },
        "live_push_prefix" to { _, _ -> "rtmp://push.live.app.example/live/" },
        "live_push_suffix" to { _, _ -> "" },
        "dating_cover" to { _, user -> user.datingCover },
        "dating_status" to { call, _ ->
            val me = call.me()
            val c = activeCall(me.uid)?.takeIf { it.answeredAt > 0 }
            linkedMapOf("room_id" to (c?.roomId ?: 0), "to_user_id" to (c?.let { peer(it, me.uid) } ?: 0),
                "answer" to if (c != null && c.callee == me.uid) 1 else 0)
        },
        "magisk_change" to ::magiskChange,
        "magisk_state" to { _, user -> user.magiskOpen },
        "video_chat_price" to { call, user ->
            call.params["value"]?.toIntOrNull()?.let {
                if (user.uid != call.me().uid) throw ApiError("param_error", "Not your price")
                if (it < PRICE_MIN || it > PRICE_MAX || it % PRICE_STEP != 0) throw ApiError("param_error", "The price must be $PRICE_MIN to $PRICE_MAX")
                user.videoChatPrice = it
            }
            user.videoChatPrice
        },
        "video_price_range" to { _, _ -> mapOf("min" to PRICE_MIN, "max" to PRICE_MAX, "step" to PRICE_STEP) },
        "index_dating" to { _, _ ->
            linkedMapOf("next_time" to 30, "title" to "Speed dating", "intro" to "Meet someone face to face in 30 seconds",
                "list" to state.rooms.values.map { mapOf("uid" to it.anchor.toString(), "room_enter_cover" to (state.users[it.anchor]?.datingCover ?: ""), "home_play_url" to "") })
        },
        "soul_num" to { call, _ -> state.people().count { it.isOnline && it.uid != call.me().uid } },
    )

    private fun activeCall(uid: Int) = state.calls.values.firstOrNull { it.endedAt == 0L && (it.caller == uid || it.callee == uid) }

    private fun peer(c: VideoCall, uid: Int) = if (c.caller == uid) c.callee else c.caller

    /** The side that pays: the man, else the caller. */
    private fun payer(c: VideoCall): Int {
        val caller = state.users[c.caller]
        return if (caller?.gender == 2 && state.users[c.callee]?.gender == 1) c.callee else c.caller
    }

    private fun priceOf(c: VideoCall) = state.users[peer(c, payer(c))]?.videoChatPrice ?: 0

    private fun callOf(call: Call, me: User): VideoCall {
        val roomId = call.intParam("room_id")
        val peer = call.intParam("to_uid")
        return state.calls.values.lastOrNull {
            it.endedAt == 0L && (it.caller == me.uid || it.callee == me.uid) && (roomId == 0 || it.roomId == roomId) && (peer == 0 || peer(it, me.uid) == peer)
        } ?: throw ApiError("call_ended", "The call has ended")
    }

    private fun end(c: VideoCall, text: String) {
        c.endedAt = System.currentTimeMillis()
        val data = mapOf("text" to text, "room_id" to c.roomId)
        push.toUser(c.caller, "chat_end", c.callee, data)
        push.toUser(c.callee, "chat_end", c.caller, data)
        if (c.answeredAt > 0) {
            val length = (c.endedAt - c.answeredAt) / 1000
            val tips = linkedMapOf<String, Any?>("data_type" to "video_chat_tips", "direct" to "left", "desc" to "Video call ${length / 60}:${"%02d".format(length % 60)}")
            push.text(c.caller, c.callee, tips)
        }
    }

    private fun chatTo(call: Call): Map<String, Any?> {
        val me = call.me()
        val to = state.user(call.intParam("to_uid"))
        if (to.uid == me.uid) throw ApiError("param_error", "That is you")
        if (state.blocked(to.uid, me.uid)) throw ApiError("blocked", "You have been blocked by this user")
        val c = if (call.param("new") != "0") {
            activeCall(me.uid)?.let { end(it, "The call was replaced") }
            if (activeCall(to.uid) != null) throw ApiError("busy", "${to.nickname} is in another call")
            VideoCall(state.newId(), me.uid, to.uid, call.intParam("is_dating")).also { state.calls[it.roomId] = it }
        } else {
            state.calls.values.lastOrNull { it.caller == me.uid && it.callee == to.uid && it.endedAt == 0L }
                ?: throw ApiError("call_ended", "The call has ended")
        }
        // A ring that crosses the answer (chat_start is on its way): nothing more to ring.
        if (c.answeredAt > 0) return mapOf("room_id" to c.roomId, "retry_mtime" to RETRY_MS)
        if (payer(c) == me.uid && me.coins < to.videoChatPrice) {
            c.endedAt = System.currentTimeMillis()
            throw ApiError("no_coin", "Not enough coins for a video call")
        }
        val left = RING_MS - (System.currentTimeMillis() - c.startedAt)
        if (left <= 0) {
            c.endedAt = System.currentTimeMillis()
            push.toUser(to.uid, "chat_cancel", me.uid, mapOf("room_id" to c.roomId))
            push.text(me.uid, to.uid, linkedMapOf("data_type" to "video_chat_tips", "direct" to "left", "desc" to "Missed video call"))
            throw ApiError("no_answer", "No answer")
        }
        push.toUser(to.uid, "chat_to", me.uid, linkedMapOf(
            "mtime" to left, "new" to if (call.param("new") != "0") 1 else 0, "room_id" to c.roomId, "nickname" to me.nickname,
            "avatar" to me.avatar, "age" to age(me.birthday), "gender" to me.gender, "country" to me.country,
            "dating_cover" to me.datingCover, "magisk_state" to me.magiskOpen,
            "multi_login_status" to to.deviceId.takeIf { it.isNotEmpty() }?.let { mapOf("device_id" to it) }))
        return mapOf("room_id" to c.roomId, "retry_mtime" to RETRY_MS)
    }

    private fun chatCancel(call: Call): Map<String, Any?> {
        val me = call.me()
        val c = callOf(call, me)
        c.endedAt = System.currentTimeMillis()
        push.toUser(peer(c, me.uid), "chat_cancel", me.uid, mapOf("room_id" to c.roomId))
        push.text(me.uid, peer(c, me.uid), linkedMapOf("data_type" to "video_chat_tips", "direct" to "left", "desc" to "Cancelled video call"))
        return emptyMap()
    }

    /** The callee answered: the first minute is billed at once. */
    private fun chatStart(call: Call): Map<String, Any?> {
        val me = call.me()
        val c = callOf(call, me)
        if (c.callee != me.uid) throw ApiError("param_error", "Only the callee answers")
        if (c.answeredAt == 0L) {
            c.answeredAt = System.currentTimeMillis()
            if (!bill(c)) {
                end(c, "The call ended: not enough coins")
                throw ApiError("no_coin", "Not enough coins")
            }
        }
        push.toUser(c.caller, "chat_start", me.uid, mapOf("room_id" to c.roomId))
        return emptyMap()
    }

    private fun chatRefuse(call: Call): Map<String, Any?> {
        val me = call.me()
        val c = callOf(call, me)
        c.endedAt = System.currentTimeMillis()
        push.toUser(peer(c, me.uid), "chat_refuse", me.uid, mapOf("text" to "${me.nickname} is busy now", "room_id" to c.roomId))
        return emptyMap()
    }

    private fun chatEnd(call: Call): Map<String, Any?> {
        val me = call.me()
        end(callOf(call, me), "${me.nickname} hung up")
        return emptyMap()
    }

    /**
     * Bills every minute begun; false when the payer couldn't pay one (the call is then over).
     */
    private fun bill(c: VideoCall): Boolean {
        val payer = state.users[payer(c)] ?: return false
        val earner = state.users[peer(c, payer.uid)] ?: return false
        val minutes = ((System.currentTimeMillis() - c.answeredAt) / 60_000 + 1).toInt()
        val price = priceOf(c)
        while (c.billedMinutes < minutes) {
            if (payer.coins < price) return false
            state.book(payer, "video", -price, 0, "Video call with ${earner.nickname}", earner.uid)
            state.book(earner, "video", 0, price, "Video call with ${payer.nickname}", payer.uid)
            c.billedMinutes++
        }
        return true
    }

    private fun chatIn(call: Call): Map<String, Any?> {
        val me = call.me()
        val c = callOf(call, me)
        c.away -= me.uid
        if (c.answeredAt == 0L) throw ApiError("not_answered", "The call was not answered")
        if (!bill(c)) {
            end(c, "The call ended: not enough coins")
            throw ApiError("no_coin", "Not enough coins")
        }
        val other = state.users[peer(c, me.uid)]!!
        val payer = state.users[payer(c)]!!
        val offline = other.uid in c.away
        return linkedMapOf("coins_shortage" to if (payer.coins < priceOf(c)) 1 else 0, "country" to me.country,
            "is_hd" to c.hdMode, "is_tran_sound" to 0, "length" to ((System.currentTimeMillis() - c.answeredAt) / 1000).toInt(),
            "magisk_open" to other.magiskOpen, "pay_uid" to payer.uid, "to_country" to other.country,
            "to_offline" to if (offline) 1 else 0, "stop_timing" to if (offline) 1 else 0,
            "is_first_video" to if (state.calls.values.count { it.answeredAt > 0 && (it.caller == me.uid || it.callee == me.uid) } == 1) 1 else 0)
    }

    /** Relays an in-call setting (hd_mode) to the peer uid. */
    private fun sendChatData(call: Call): Map<String, Any?> {
        val me = call.me()
        val key = call.need("key")
        if (key != "hd_mode") throw ApiError("param_error", "Unknown key $key")
        val c = activeCall(me.uid) ?: throw ApiError("call_ended", "The call has ended")
        val value = call.intParam("value")
        if (value == 1 && c.hdMode == 0 && payer(c) == me.uid) {
            val price = ChatEndpoints.SERVICE_PRICES.getValue("hd_mode")
            if (!me.isSvip) {
                if (me.coins < price) throw ApiError("no_coin", "Not enough coins")
                state.book(me, "service", -price, 0, "HD video")
            }
        }
        c.hdMode = value
        push.toUser(peer(c, me.uid), "chat_data", me.uid, mapOf("key" to key, "value" to value))
        return emptyMap()
    }

    private fun killNotice(call: Call): Map<String, Any?> {
        val me = call.me()
        activeCall(me.uid)?.away?.add(me.uid)
        return emptyMap()
    }

    private fun popChatCancel(call: Call): Map<String, Any?> {
        call.me()
        state.user(call.intParam("to_uid"))
        return emptyMap()
    }

    private fun datingMatchList(call: Call): Map<String, Any?> {
        call.me()
        return mapOf("data" to state.calls.values.filter { it.answeredAt > 0 }.sortedByDescending { it.answeredAt }.take(10).map {
            mapOf("text" to "${state.users[it.caller]?.nickname} and ${state.users[it.callee]?.nickname} met by video")
        })
    }

    /** For a woman: a man online and free to call, at random. */
    private fun callRandomUser(call: Call): Map<String, Any?> {
        val me = call.me()
        val man = state.people().filter { it.uid != me.uid && it.gender == 1 && it.isOnline && activeCall(it.uid) == null && !state.blocked(it.uid, me.uid) }
            .randomOrNull() ?: return emptyMap()
        return mapOf("data" to linkedMapOf("uid" to man.uid, "nickname" to man.nickname, "avatar" to man.avatar))
    }

    private fun roomDatingIn(roomId: Int, host: User, topic: String) = linkedMapOf(
        "id" to roomId, "token" to "", "nickname" to host.nickname, "avatar" to host.avatar, "gender" to host.gender,
        "age" to age(host.birthday), "birthday" to host.birthday, "country" to host.country, "dating_cover" to host.datingCover,
        "dating_ann" to "Be kind and respectful", "dating_server_topic" to listOf(topic),
    )

    /** Enters the room of a call (the peer is the host shown). */
    private fun datingIn(call: Call): Map<String, Any?> {
        val me = call.me()
        val roomId = call.intParam("id")
        val c = state.calls[roomId]?.takeIf { it.caller == me.uid || it.callee == me.uid }
        val room = state.rooms[roomId]
        val host = c?.let { state.users[peer(it, me.uid)] } ?: room?.let { state.users[it.anchor] } ?: throw ApiError("not_found", "No such room")
        return roomDatingIn(roomId, host, "room/$roomId")
    }

    private fun startDating(call: Call): Map<String, Any?> {
        val me = call.me()
        if (me.gender != 2) throw ApiError("not_anchor", "Only women open a speed-dating room")
        val room = state.rooms.getOrPut(me.uid) { DatingRoom(me.uid, me.uid) }
        return roomDatingIn(room.id, me, room.topic)
    }

    private fun endDating(call: Call): Map<String, Any?> {
        val me = call.me()
        val room = state.rooms.remove(me.uid) ?: throw ApiError("not_found", "No room open")
        push.broker?.publish(room.topic, "end_dating", me.uid, null)
        return emptyMap()
    }

    /** The next anchor's card for a man: an open room he is not in, nearest country first; id 0 when nobody is dating. */
    private fun joinDating(call: Call): Map<String, Any?> {
        val me = call.me()
        state.rooms.values.forEach { if (it.viewers.remove(me.uid)) roomUsers(it) }
        val country = call.param("country")
        val room = state.rooms.values.filter { it.anchor != me.uid && activeCall(it.anchor) == null && !state.blocked(it.anchor, me.uid) }
            .sortedBy { if (state.users[it.anchor]?.country == country) 0 else 1 }.firstOrNull()
            ?: return mapOf("id" to 0, "home_id" to 0)
        val anchor = state.users[room.anchor]!!
        room.viewers += me.uid
        roomUsers(room)
        push.toUser(anchor.uid, "new_user_card", me.uid, userModel(state, anchor, me))
        return linkedMapOf("id" to room.id, "home_id" to anchor.uid, "nickname" to anchor.nickname, "avatar" to anchor.avatar,
            "sign" to anchor.sign, "gender" to anchor.gender, "age" to age(anchor.birthday), "country" to anchor.country,
            "dating_cover" to anchor.datingCover, "dating_next_time" to 30, "dating_play_url" to "rtmp://play.live.app.example/live/vshow_${anchor.uid}",
            "dating_ann" to "Be kind and respectful", "video_chat_price" to anchor.videoChatPrice, "dating_server_topic_user" to listOf(room.topic))
    }

    private fun roomUsers(room: DatingRoom) {
        val viewers = room.viewers.mapNotNull { state.users[it] }
        val today = dayText(System.currentTimeMillis())
        val logs = state.coinLogs.filter { it.uid == room.anchor && dayText(it.createdAt) == today }
        push.broker?.publish(room.topic, "room_user_list", room.anchor, viewers.map {
            linkedMapOf("uid" to it.uid, "nickname" to it.nickname, "avatar" to it.avatar, "age" to age(it.birthday), "gender" to it.gender.toString(),
                "country" to it.country, "is_auth" to 0, "live_level" to "0", "wealth_level" to "0")
        }, mapOf("count" to viewers.size, "id" to room.id.toString(), "room_id" to room.id.toString(),
            "today_chat_count" to state.calls.values.count { it.callee == room.anchor && dayText(it.startedAt) == today }.toString(),
            "today_money" to logs.sumOf { it.money }.toString(), "today_view_count" to viewers.size.toString()))
    }

    /** An open room of someone else to pop up as a preview; state 0 stops the polling. */
    private fun popVideoChat(call: Call): Map<String, Any?> {
        val me = call.me()
        val room = state.rooms.values.firstOrNull { it.anchor != me.uid && activeCall(it.anchor) == null && state.users[it.anchor]?.gender != me.gender }
        val anchor = room?.let { state.users[it.anchor] }
        return linkedMapOf("pop_param" to mapOf("display_time" to 10, "interval" to 60, "state" to if (anchor != null) 1 else 0),
            "user_data" to anchor?.let {
                linkedMapOf("room_id" to room.id, "nickname" to it.nickname, "avatar" to it.avatar, "age" to age(it.birthday), "gender" to it.gender,
                    "country" to it.country, "dating_cover" to it.datingCover, "magisk_state" to it.magiskOpen,
                    "live_play_prefix" to "rtmp://play.live.app.example/live/", "stream_id" to "vshow_${it.uid}", "live_play_suffix" to "")
            })
    }

    /** Mask on or off (open_magisk) in a call; the peer gets info {key open_magisk}. */
    private fun magiskChange(call: Call, user: User): Any? {
        val me = call.me()
        me.magiskOpen = call.intParam("open_magisk")
        val c = state.calls[call.intParam("room_id")]?.takeIf { it.endedAt == 0L } ?: activeCall(me.uid)
        c?.let { push.toUser(peer(it, me.uid), "info", me.uid, mapOf("uid" to me.uid, "key" to "open_magisk", "value" to me.magiskOpen)) }
        return me.magiskOpen
    }

    companion object {
        const val RING_MS = 30_000L
        const val RETRY_MS = 3000L
        const val PRICE_MIN = 20
        const val PRICE_MAX = 200
        const val PRICE_STEP = 10
    }
}
