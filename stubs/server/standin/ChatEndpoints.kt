/*
 * API stand-in (see ApiServer): paid chat — 1:1 and group texts (a man without VIP pays
 * TEXT_PRICE coins a message, which the receiver earns as money; a woman's first earnings bring the
 * first_money notice), revoking and deleting messages,
 * conversations (read, pinned, removed), chat history, greeting phrases and quick replies, the
 * paid services (seeing and saving photos, visitors, HD calls), and the MQTT connection data.
 */
package standin

import com.google.gson.JsonParser

class ChatEndpoints(state: State, private val push: Push) : EndpointGroup(state) {

    override val routes = mapOf<String, Route>(
        "coin/text" to ::text,
        "coin/group" to ::group,
        "coin/revoke" to ::revoke,
        "chat/del-record" to ::delRecord,
        "chat/del-all-text" to ::delAllText,
        "chat/read" to ::read,
        "chat/read-all" to ::readAll,
        "chat/sort" to ::sort,
        "chat/del" to ::delConversation,
        "coin/vip-tips" to ::vipTips,
        "coin/invite-open-vip" to ::inviteOpenVip,
        "coin/check-service" to ::checkService,
        "coin/use-service" to ::useService,
        "user-chat-up/index" to ::chatUpIndex,
        "user-chat-up/store" to ::chatUpStore,
        "user-chat-up/delete" to ::chatUpDelete,
        "user-chat-up/reply-list" to ::replyList,
        "chat-up-list" to ::chatUpList,
    )

    override val infos = mapOf<String, Info>(
        "msg_list" to { call, _ -> mapOf("list" to history(call)) },
        "chat_list" to { call, _ -> chatList(call) },
        "chat_server_data" to { call, _ -> chatServerData(call.me()) },
        "heart_beat" to { call, _ -> TopLevel(mapOf("heart_beat" to 1, "mqtt_last_msg_at_ms" to push.lastMessageAt(call.me().uid))) },
        "motion_list" to { _, _ -> Catalog.motions },
    )

    /** The message data a content stands for: a JSON object with a type (picture, audio, motion), else plain text. */
    private fun messageData(content: String): Map<String, Any?> {
        val json = content.takeIf { it.trimStart().startsWith("{") }?.let { runCatching { JsonParser.parseString(it).asJsonObject }.getOrNull() }
        val type = json?.get("type")?.takeIf { it.isJsonPrimitive }?.asString
        if (json == null || type !in setOf("picture", "audio", "motion")) return linkedMapOf("data_type" to "text", "content" to content)
        return linkedMapOf<String, Any?>("data_type" to type).apply {
            json.entrySet().filter { it.key != "type" }.forEach { (k, v) -> put(k, if (v.isJsonPrimitive) v.asJsonPrimitive.let { p -> if (p.isNumber) p.asNumber else p.asString } else v.toString()) }
        }
    }

    /** What a message from me to other costs me. */
    private fun price(me: User) = if (me.gender == 2 || me.isVip) 0 else TEXT_PRICE

    /** Sends a paid text; the error no_coin when the sender can't pay. */
    private fun send(me: User, to: User, data: Map<String, Any?>): ChatText {
        if (to.uid == me.uid) throw ApiError("param_error", "That is you")
        if (state.blocked(to.uid, me.uid)) throw ApiError("blocked", "You have been blocked by this user")
        val price = price(me)
        if (me.coins < price) throw ApiError("no_coin", "Not enough coins")
        val text = push.text(me.uid, to.uid, data)
        if (price > 0) {
            val firstMoney = to.gender == 2 && state.coinLogs.none { it.uid == to.uid && it.money > 0 }
            state.book(me, "chat", -price, 0, "Message to ${to.nickname}", to.uid)
            state.book(to, "chat", 0, price, "Message from ${me.nickname}", me.uid)
            // A woman's first earnings: the notice that she has started to earn.
            if (firstMoney) push.system(to.uid, linkedMapOf("data_type" to "text", "content" to "You earned your first income!",
                "special_type" to "first_money", "special_params" to linkedMapOf("title" to "Your first income", "content" to "",
                    "rmb" to price.toString(), "unit" to "points", "tips1" to "Every paid message earns you more", "tips2" to "")))
        }
        return text
    }

    private fun text(call: Call): Map<String, Any?> {
        val me = call.me()
        val to = state.user(call.intParam("to_uid"))
        val content = call.param("content").ifEmpty {
            me.chatUps.firstOrNull { it.id == call.intParam("chat_up_id") }?.content ?: DEFAULT_CHAT_UPS.getOrNull(call.intParam("chat_up_id") - 1)
            ?: throw ApiError("param_error", "content is empty")
        }
        val text = send(me, to, messageData(content))
        return linkedMapOf("msg" to msgBean(state, text), "gift_text_tips" to null, "content" to content,
            "is_friend" to if (state.follows(me.uid, to.uid) && state.follows(to.uid, me.uid)) 1 else 0)
    }

    private fun group(call: Call): Map<String, Any?> {
        val me = call.me()
        val content = call.need("content")
        val targets = call.need("to_uid").split(',').mapNotNull { it.trim().toIntOrNull() }.distinct()
            .mapNotNull { state.users[it]?.takeIf { u -> !u.closed && u.uid != me.uid && !state.blocked(u.uid, me.uid) } }
        if (targets.isEmpty()) throw ApiError("param_error", "Nobody to send to")
        if (me.coins < price(me) * targets.size) throw ApiError("no_coin", "Not enough coins")
        return mapOf("content" to content, "to_uid" to targets.map { it.uid.toString() })
    }

    /** Takes back one's own message within two minutes; both apps delete it (msg_revoke). */
    private fun revoke(call: Call): Map<String, Any?> {
        val me = call.me()
        val text = state.texts[call.intParam("chat_text_id")]?.takeIf { it.from == me.uid } ?: throw ApiError("not_found", "No such message")
        if (System.currentTimeMillis() - text.createdAtMs > 120_000) throw ApiError("too_late", "Messages older than 2 minutes can't be withdrawn")
        state.texts.remove(text.id)
        val notice = ChatText(state.newId(), java.util.UUID.randomUUID().toString(), me.uid, text.to, linkedMapOf(
            "data_type" to "text_tips", "text" to "${me.nickname} withdrew a message", "special_type" to "msg_revoke",
            "special_data" to mapOf("msg_id" to text.msgId, "chat_text_id" to text.id.toString(), "created_at_ms" to text.createdAtMs)))
        push.broker?.toUser(text.to, "text", me.uid, notice.data, msgBean(state, notice))
        // The sender's copy comes from the peer's side (uid = the receiver), as the notices of a conversation do.
        push.broker?.toUser(me.uid, "text", text.to, notice.data, msgBean(state, ChatText(notice.id, notice.msgId, text.to, me.uid, notice.data)))
        return emptyMap()
    }

    private fun delRecord(call: Call): Map<String, Any?> {
        val me = call.me()
        val text = state.texts[call.intParam("chat_text_id")]?.takeIf { it.from == me.uid || it.to == me.uid }
            ?: throw ApiError("not_found", "No such message")
        text.deletedFor += me.uid
        return emptyMap()
    }

    private fun delAllText(call: Call): Map<String, Any?> {
        val me = call.me()
        val peer = call.intParam("to_uid")
        between(me.uid, peer).forEach { it.deletedFor += me.uid }
        state.conversation(me.uid, peer).apply { unread = 0; clearedAt = System.currentTimeMillis() }
        return emptyMap()
    }

    /** Reads the conversation with to_uid; the text gifts from them in it are claimed (gift_text_status to both). */
    private fun read(call: Call): Map<String, Any?> {
        val me = call.me()
        val peer = call.intParam("to_uid")
        state.conversation(me.uid, peer).unread = 0
        val claimed = visible(me, peer).filter { it.from == peer && giftText(it)?.get("status") == 0 }
        claimed.forEach { giftText(it)!!["status"] = 1 }
        if (claimed.isNotEmpty()) {
            val data = mapOf("msg_list" to claimed.map { it.msgId }, "status" to 1)
            push.toUser(peer, "gift_text_status", me.uid, data)
            push.toUser(me.uid, "gift_text_status", me.uid, data)
        }
        return emptyMap()
    }

    @Suppress("UNCHECKED_CAST")
    private fun giftText(t: ChatText) = t.data["gift_text"] as? MutableMap<String, Any?>

    private fun readAll(call: Call): Map<String, Any?> {
        val me = call.me()
        state.conversations.values.filter { it.uid == me.uid }.forEach { it.unread = 0 }
        return emptyMap()
    }

    private fun sort(call: Call): Map<String, Any?> {
        state.conversation(call.me().uid, call.intParam("to_uid")).sort = call.intParam("sort")
        return emptyMap()
    }

    private fun delConversation(call: Call): Map<String, Any?> {
        state.conversation(call.me().uid, call.intParam("to_uid")).apply { unread = 0; clearedAt = System.currentTimeMillis() }
        return emptyMap()
    }

    private fun between(a: Int, b: Int) = state.texts.values.filter { it.from == a && it.to == b || it.from == b && it.to == a }

    /** The messages with peer uid that the caller still has. */
    private fun visible(me: User, peer: Int): List<ChatText> {
        val cleared = state.conversation(me.uid, peer).clearedAt
        return between(me.uid, peer).filter { me.uid !in it.deletedFor && it.createdAtMs > cleared }.sortedBy { it.id }
    }

    /**
     * With operator ">" every message after chat_text_id, oldest first; else the ten before
     * chat_text_id (or the latest ten), newest first.
     */
    private fun history(call: Call): List<Map<String, Any?>> {
        val me = call.me()
        val list = visible(me, call.intParam("uid"))
        val id = call.intParam("chat_text_id", Int.MAX_VALUE)
        val page = if (call.param("operator") == ">") list.filter { it.id > id }
            else list.filter { it.id < id }.takeLast(10).reversed()
        return page.map { msgBean(state, it) }
    }

    /** The conversations changed after last_time, oldest first, twenty at a time. */
    private fun chatList(call: Call): Map<String, Any?> {
        val me = call.me()
        val after = call.params["last_time"]?.toLongOrNull() ?: 0L
        val rows = state.conversations.values.filter { it.uid == me.uid }.mapNotNull { c -> visible(me, c.peer).lastOrNull()?.let { c to it } }
            .filter { it.second.createdAtMs > after }.sortedBy { it.second.createdAtMs }
        val page = rows.take(20)
        return linkedMapOf("list" to page.map { (c, last) ->
            val peer = state.users[c.peer]
            linkedMapOf("chat_list_id" to "${minOf(me.uid, c.peer)}_${maxOf(me.uid, c.peer)}", "uid" to c.peer,
                "nickname" to (peer?.let { shownName(me, it) } ?: "System"), "avatar" to (peer?.avatar ?: ""),
                "last_time" to last.createdAtMs, "chat_icon" to "", "chat_level" to (peer?.let { chatLevel(state, me, it) } ?: 0),
                "updated_at" to c.updatedAt, "created_at" to (between(me.uid, c.peer).minOfOrNull { it.createdAtMs } ?: last.createdAtMs),
                "unreads" to c.unread, "is_fav" to if (state.follows(me.uid, c.peer)) 1 else 0, "sort" to c.sort,
                "can_sort" to (c.peer != 0), "chat_type" to if (c.peer == 0) "system" else "chat", "last_msg" to last.data)
        }, "last_time" to (page.lastOrNull()?.second?.createdAtMs ?: after), "over" to if (rows.size <= 20) "1" else "0")
    }

    private fun chatServerData(me: User): Map<String, Any?> {
        val broker = push.broker ?: throw ApiError("no_chat_server", "The chat server is not running")
        return linkedMapOf("name" to "standin", "server" to broker.uri, "ws_server" to broker.wsUri, "client_id" to "u${me.uid}",
            "username" to me.uid.toString(), "password" to me.token, "topic" to listOf(broker.userTopic(me.uid)))
    }

    /** The open-VIP tip in a woman's chat with a man without VIP, whom she may invite to open it. */
    private fun vipTips(call: Call): Map<String, Any?> {
        call.me()
        val to = state.user(call.intParam("to_uid"))
        return mapOf("data" to if (to.gender == 1 && !to.isVip) linkedMapOf("data_type" to "open_vip", "icon" to "assets/vip/vip1.png",
            "event" to "pay/vip", "text" to "With VIP ${to.nickname} chats for free", "btn_text" to "Invite") else null)
    }

    private fun inviteOpenVip(call: Call): Map<String, Any?> {
        val me = call.me()
        val to = state.user(call.intParam("to_uid"))
        if (to.isVip) throw ApiError("is_vip", "${to.nickname} is already a VIP")
        push.text(me.uid, to.uid, linkedMapOf("data_type" to "open_vip_card", "text" to "${me.nickname} invites you to become a VIP",
            "icon" to "assets/vip/vip1.png", "btn_text" to "Open VIP", "intro" to "Chat for free and see every photo", "sender" to me.uid))
        return emptyMap()
    }

    private fun servicePrice(type: String) = SERVICE_PRICES[type] ?: throw ApiError("param_error", "Unknown service $type")

    /**
     * no_process when the service is free for the caller (SVIP, women, a photo already paid for),
     * tips (with its price) when the caller can pay, modal (open VIP) when not.
     */
    private fun checkService(call: Call): Map<String, Any?> {
        val me = call.me()
        val type = call.need("type")
        val price = servicePrice(type)
        val free = me.isSvip || me.gender == 2 || call.intParam("photo_id") in me.seenPhotos
        val kind = if (free) "no_process" else if (me.coins >= price) "tips" else "modal"
        return mapOf("data" to linkedMapOf("type" to kind, "intro" to if (kind == "tips") "This costs $price coins" else "SVIPs use this for free",
            "button_text" to "Not now", "unlock_text" to "Unlock with SVIP", "open_vip_button" to "Open SVIP",
            "selected_privilege" to SERVICE_PRICES.keys.indexOf(type)))
    }

    private fun useService(call: Call): Map<String, Any?> {
        val me = call.me()
        val type = call.need("type")
        val price = servicePrice(type)
        val photo = call.intParam("photo_id")
        if (me.isSvip || me.gender == 2 || photo != 0 && photo in me.seenPhotos) return emptyMap()
        if (me.coins < price) throw ApiError("no_coin", "Not enough coins")
        state.book(me, "service", -price, 0, "Service $type")
        if (photo != 0) me.seenPhotos += photo
        return emptyMap()
    }

    private fun chatUp(c: ChatUp) = linkedMapOf("id" to c.id.toString(), "content" to c.content, "type" to "text", "checked_state" to c.checked, "gift_id" to 0)

    /** is_setting 1: the caller's own phrases; else those plus the common ones to pick from. */
    private fun chatUpIndex(call: Call): Map<String, Any?> {
        val me = call.me()
        val own = me.chatUps.map(::chatUp)
        return mapOf("data" to if (call.param("is_setting") == "1") own
            else own + DEFAULT_CHAT_UPS.mapIndexed { i, text -> linkedMapOf("id" to (i + 1).toString(), "content" to text, "type" to "system", "checked_state" to 0, "gift_id" to 0) })
    }

    private fun chatUpStore(call: Call): Map<String, Any?> {
        val me = call.me()
        val content = call.need("content")
        val id = call.intParam("id")
        if (id == 0) me.chatUps += ChatUp(state.newId(), content)
        else (me.chatUps.firstOrNull { it.id == id } ?: throw ApiError("not_found", "No such phrase")).content = content
        return emptyMap()
    }

    private fun chatUpDelete(call: Call): Map<String, Any?> {
        if (!call.me().chatUps.removeIf { it.id == call.intParam("id") }) throw ApiError("not_found", "No such phrase")
        return emptyMap()
    }

    private fun replyList(call: Call): Map<String, Any?> {
        call.me()
        return mapOf("data" to QUICK_REPLIES.map { mapOf("text" to it) })
    }

    /** The homepage's chat-up sheet for uid: a greeting and the cheap gifts to send with it. */
    private fun chatUpList(call: Call): Map<String, Any?> {
        val me = call.me()
        val to = state.user(call.intParam("uid"))
        return mapOf("content" to (me.chatUps.firstOrNull()?.content ?: "Hi ${to.nickname}, nice to meet you!"),
            "data" to Catalog.gifts.filter { it.price <= 50 && it.type == "normal" }.map {
                linkedMapOf("id" to it.id, "content" to "${it.name} (${it.price} coins)", "type" to "gift", "checked_state" to 0, "gift_id" to it.id.toInt())
            })
    }

    companion object {
        const val TEXT_PRICE = 2
        val SERVICE_PRICES = linkedMapOf("see_photo" to 5, "save_photo" to 10, "visit" to 10, "hd_mode" to 20)
        val DEFAULT_CHAT_UPS = listOf("Hi, nice to meet you!", "What are you up to today?", "You have a lovely smile.")
        val QUICK_REPLIES = listOf("Hello!", "Nice to meet you too.", "Tell me more about you.", "Good night!")
    }
}
