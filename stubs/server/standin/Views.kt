/*
 * API stand-in (see ApiServer): the JSON shapes the app's models read, made from the state (a
 * user as the User / UserInfo models, a photo, a chat message as ServerMsgBean), and Push, which
 * records what the endpoints send to users (chat messages, notices) and publishes it on the broker.
 */
package standin

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID

fun dateText(ms: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(ms))

fun dayText(ms: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(ms))

/** Page page (from 1) of size items. */
fun <T> List<T>.page(page: Int, size: Int = 20): List<T> = drop((page - 1) * size).take(size)

/** Age in years from a birthday like 19900101 or 1990-01-01; 0 when unknown. */
fun age(birthday: String): Int {
    val digits = birthday.filter { it.isDigit() }
    if (digits.length < 8) return 0
    val now = Calendar.getInstance()
    val year = digits.substring(0, 4).toInt()
    val monthDay = digits.substring(4, 8).toInt()
    val today = (now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DAY_OF_MONTH)
    return (now.get(Calendar.YEAR) - year - if (today < monthDay) 1 else 0).coerceAtLeast(0)
}

fun photo(p: Photo) = linkedMapOf<String, Any?>(
    "id" to p.id.toString(), "sort" to p.sort.toString(), "filename" to p.filename, "time" to "",
    "public_at" to (p.time / 1000).toString(), "cover" to "", "dislike_count" to "0", "like" to 0,
    "like_count" to p.likes.toString(), "online" to 1, "pay" to "0", "type" to "1",
)

/** Distance in km between two users who reported a position, else null. */
fun distanceKm(a: User?, b: User): Double? {
    if (a == null || a.latitude == 0.0 && a.longitude == 0.0 || b.latitude == 0.0 && b.longitude == 0.0) return null
    val r = Math.PI / 180
    val h = Math.pow(Math.sin((b.latitude - a.latitude) * r / 2), 2.0) +
        Math.cos(a.latitude * r) * Math.cos(b.latitude * r) * Math.pow(Math.sin((b.longitude - a.longitude) * r / 2), 2.0)
    return 2 * 6371 * Math.asin(Math.sqrt(h))
}

fun distanceText(viewer: User?, u: User): String =
    if (u.settings["location"] == "hide") "" else distanceKm(viewer, u)?.let { String.format(Locale.US, "%.1fkm", it) } ?: ""

fun vipData(u: User) = linkedMapOf<String, Any?>(
    "avatar" to u.avatar, "nickname" to u.nickname, "name" to if (u.isVip) "VIP" else "",
    "icon" to if (u.isVip) "assets/vip/vip${u.vipLevel}.png" else "", "level" to if (u.isVip) u.vipLevel.toString() else "0",
    "end_time" to if (u.isVip) dayText(u.vipUntil) else "", "end_at" to if (u.isVip) (u.vipUntil / 1000).toString() else "0",
    "badge" to if (u.isVip) "assets/vip/badge${u.vipLevel}.png" else "",
)

fun detailData(u: User) = linkedMapOf<String, Any?>().apply {
    for (key in listOf("province", "city", "job", "constellation", "height", "weight", "love", "mate_require")) put(key, u.detail[key] ?: "")
}

fun userSetting(u: User) = linkedMapOf<String, Any?>(
    "location" to u.settings["location"], "location_name" to u.settings["location_name"],
    "photo_private" to (u.settings["photo_private"] ?: "0"),
)

/** The name viewer sees for u: the note viewer gave, else the nickname. */
fun shownName(viewer: User?, u: User) = viewer?.notes?.get(u.uid)?.takeIf { it.isNotEmpty() } ?: u.nickname

/** 2 in a call, 1 online, 0 offline. */
fun onlineState(state: State, u: User) =
    if (state.calls.values.any { it.endedAt == 0L && it.answeredAt > 0 && (it.caller == u.uid || it.callee == u.uid) }) 2
    else if (u.isOnline) 1 else 0

/** A user as the short list models read it (NewUserList / SearchUserList / NearUserList.UserInfo). */
fun userItem(state: State, viewer: User?, u: User) = linkedMapOf<String, Any?>(
    "uid" to u.uid, "nickname" to shownName(viewer, u), "origin_nickname" to u.nickname, "avatar" to u.avatar,
    "sign" to u.sign, "dating_cover" to u.datingCover, "country" to u.country, "gender" to u.gender, "age" to age(u.birthday),
    "is_dating" to if (state.rooms.containsKey(u.uid)) 1 else 0, "is_online" to if (u.isOnline) 1 else 0,
    "dating_play_url" to if (state.rooms.containsKey(u.uid)) "rtmp://play.live.app.example/live/vshow_${u.uid}" else "",
    "live_push_prefix" to "", "live_push_suffix" to "",
    "video_chat_price" to u.videoChatPrice, "video_chat_jia" to 0, "voice_chat_jia" to 0,
    "photo_list" to u.photos.map(::photo), "distance_km" to (distanceKm(viewer, u) ?: 0.0).toFloat(),
    "distance_text" to (viewer?.let { distanceText(it, u) } ?: ""),
    "is_fav" to if (viewer != null && state.follows(viewer.uid, u.uid)) 1 else 0,
    "is_first_chat" to if (viewer != null && state.texts.values.any { it.from == viewer.uid && it.to == u.uid }) 1 else 0,
    "detail_data" to detailData(u),
)

/** A user as the User model reads it, as viewer sees them. */
fun userModel(state: State, viewer: User?, u: User): LinkedHashMap<String, Any?> {
    val posts = state.posts.values.filter { it.uid == u.uid }
    val joined = state.posts.values.filter { p -> !p.isDate && state.comments.values.any { it.postId == p.id && it.uid == u.uid } }
    val self = viewer?.uid == u.uid
    return linkedMapOf(
        "uid" to u.uid, "token" to if (self) u.token else "", "nickname" to shownName(viewer, u), "origin_nickname" to u.nickname,
        "avatar" to u.avatar, "gender" to u.gender, "age" to age(u.birthday), "anchor_level" to u.anchorLevel,
        "birthday" to u.birthday, "country" to u.country, "country_name" to Catalog.countryName(u.country),
        "coins" to if (self) u.coins.toString() else "0", "sign" to u.sign,
        "distance_text" to distanceText(viewer, u), "is_online" to if (u.isOnline) 1 else 0, "union_id" to u.unionId,
        "photo_list" to u.photos.map(::photo),
        "dynamic_photo_list" to posts.filter { !it.isDate }.flatMap { p -> p.photos.map { Photo(p.id, it, p.createdAt, 0) } }.map(::photo),
        "dynamic_count" to posts.count { !it.isDate }, "dynamic_join_count" to joined.size,
        "visitor_count" to state.visits.filter { it.second == u.uid }.map { it.first }.distinct().size,
        "interactive_count" to state.notices.values.count { it.toUid == u.uid && it.readAt == 0L },
        "date_image_list" to posts.filter { it.isDate }.flatMap { it.photos },
        "date_publish_count" to posts.count { it.isDate },
        "date_join_count" to state.applies.values.count { it.uid == u.uid },
        "date_apply_count" to state.applies.values.count { a -> state.posts[a.dateId]?.uid == u.uid },
        "fav_count" to state.follows.count { it.first == u.uid }, "follow_count" to state.follows.count { it.second == u.uid },
        "photo_count" to u.photos.size,
        "is_fav" to if (viewer != null && state.follows(viewer.uid, u.uid)) 1 else 0,
        "is_follow" to if (viewer != null && state.follows(u.uid, viewer.uid)) 1 else 0,
        "state" to onlineState(state, u), "is_black" to if (viewer != null && state.blocked(viewer.uid, u.uid)) 1 else 0,
        "is_dating" to if (state.rooms.containsKey(u.uid)) 1 else 0,
        "is_first_chat" to if (viewer != null && state.texts.values.any { it.from == viewer.uid && it.to == u.uid }) 1 else 0,
        "is_chairman" to (state.guilds[u.unionId]?.chairman == u.uid),
        "chat_icon" to "", "chat_level" to chatLevel(state, viewer, u), "chat_love_rate" to chatLoveRate(state, viewer, u),
        "vip_data" to vipData(u), "detail_data" to detailData(u), "user_setting" to userSetting(u),
    )
}

/** Messages exchanged between viewer and u. */
fun exchanged(state: State, viewer: User?, u: User) =
    if (viewer == null || viewer.uid == u.uid) 0
    else state.texts.values.count { it.from == viewer.uid && it.to == u.uid || it.from == u.uid && it.to == viewer.uid }

/** 0 to 5: one level for each ten messages exchanged. */
fun chatLevel(state: State, viewer: User?, u: User) = (exchanged(state, viewer, u) / 10).coerceAtMost(5)

fun chatLoveRate(state: State, viewer: User?, u: User) = (exchanged(state, viewer, u) * 2).coerceAtMost(100)

/** A chat message as ServerMsgBean, the shape of an MQTT text and of the chat history. */
fun msgBean(state: State, t: ChatText): LinkedHashMap<String, Any?> {
    val from = state.users[t.from]
    val to = state.users[t.to]
    return linkedMapOf(
        "chat_list_id" to "${minOf(t.from, t.to)}_${maxOf(t.from, t.to)}", "uid" to t.from,
        "nickname" to (from?.nickname ?: ""), "avatar" to (from?.avatar ?: ""), "last_time" to t.createdAtMs,
        "updated_at" to t.createdAtMs, "type" to "text", "msg_id" to t.msgId, "chat_text_id" to t.id.toString(),
        "recieve_at" to "", "created_at_ms" to t.createdAtMs.toString(), "_created_at" to dateText(t.createdAtMs),
        "to_uid" to t.to.toString(), "to_avatar" to (to?.avatar ?: ""), "to_nickname" to (to?.nickname ?: ""), "data" to t.data,
    )
}

/**
 * What the endpoints send: chat messages and notices, kept in the state and published to the
 * users' topics when a broker runs.
 */
class Push(private val state: State, val broker: Broker?) {

    /** A chat message from from to to: stored, counted unread for to, published to to and echoed to from. */
    fun text(from: Int, to: Int, data: Map<String, Any?>): ChatText {
        val text = ChatText(state.newId(), UUID.randomUUID().toString(), from, to, data)
        state.texts[text.id] = text
        state.conversation(from, to).updatedAt = text.createdAtMs
        state.conversation(to, from).apply { unread++; updatedAt = text.createdAtMs }
        val bean = msgBean(state, text)
        if (from != 0) broker?.toUser(from, "text", from, text.data, bean)
        broker?.toUser(to, "text", from, text.data, bean)
        return text
    }

    /** A system notice (from uid 0) to a user. */
    fun system(to: Int, data: Map<String, Any?>): ChatText = text(0, to, data)

    /** An interaction notice for to (not for one's own doings). */
    fun notice(to: Int, from: Int, type: String, operType: String, content: String, postId: Int) {
        if (to == from) return
        val notice = Notice(state.newId(), to, from, type, operType, content, postId)
        state.notices[notice.id] = notice
        broker?.toUser(to, "interactive_notice", from, null)
    }

    fun toUser(uid: Int, type: String, peer: Int, data: Any?) {
        broker?.toUser(uid, type, peer, data)
    }

    fun lastMessageAt(uid: Int) = broker?.lastMessageAt(uid) ?: 0L
}
