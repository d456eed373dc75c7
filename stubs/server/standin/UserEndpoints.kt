/*
 * API stand-in (see ApiServer): users, devices and the session — device check, guest and
 * sign-in logins (a sign-in token from the sign-in stand-ins, an SMS code that user/sms sent, or the
 * password set with it), profile completion and fields, settings, photos and avatars, newcomer
 * prizes, feedback and reports — and the user/info keys of a user's profile.
 */
package standin

import com.google.gson.JsonParser
import kotlin.random.Random

class UserEndpoints(state: State, private val push: Push) : EndpointGroup(state) {

    override val routes = mapOf<String, Route>(
        "user/check-device" to ::checkDevice,
        "user/guest-info" to ::guestInfo,
        "user/login" to ::login,
        "user/sms" to ::sms,
        "user/perfect-info" to ::perfectInfo,
        "user/random-data" to ::randomData,
        "user/set" to ::set,
        "user/set-note" to ::setNote,
        "user/set-device-info" to ::setDeviceInfo,
        "user/locate" to ::locate,
        "user/close" to ::close,
        "user/init" to ::init,
        "user/info-safe" to ::infoSafe,
        "user/new-user-prize" to ::newUserPrize,
        "user-setting/create" to ::setting,
        "feedback/create" to ::feedback,
        "user-report/create" to ::report,
        "avatar/create" to ::avatarCreate,
        "photo/create" to ::photoCreate,
        "photo/delete" to ::photoDelete,
        "photo/set-private" to ::photoPrivate,
        "photo/set-sort" to ::photoSort,
    )

    /** Keys answered with the field of the User model of the same name. */
    private val modelKeys = listOf(
        "nickname", "origin_nickname", "avatar", "gender", "age", "birthday", "country", "sign", "anchor_level",
        "detail_data", "user_setting", "is_online", "state", "is_black", "is_fav", "is_first_chat", "is_dating",
        "distance_text", "vip_data", "union_id", "photo_count", "dynamic_photo_list", "chat_icon", "chat_level",
        "chat_love_rate", "fav_count", "follow_count", "visitor_count", "dynamic_count", "dynamic_join_count",
        "date_image_list", "date_publish_count", "date_join_count", "date_apply_count",
    )

    override val infos: Map<String, Info> = modelKeys.associateWith { key -> { call: Call, user: User -> userModel(state, call.user, user)[key] } } +
        mapOf<String, Info>(
            "uid" to { _, user -> user.uid },
            "need_perfect_info" to { _, user -> if (needPerfectInfo(user)) "1" else "0" },
            "state_at" to { _, user -> (user.lastSeen / 1000).toString() },
            "is_friend" to { call, user -> if (state.follows(call.me().uid, user.uid) && state.follows(user.uid, call.me().uid)) 1 else 0 },
            "is_police" to { _, _ -> 0 },
            "is_vip" to { _, user -> if (user.isVip) 1 else 0 },
            "coins" to { call, user -> if (user.uid == call.me().uid) user.coins.toString() else "0" },
            "tag_list" to { _, user -> user.tagIds.mapNotNull { Catalog.tag(it) ?: mapOf("id" to it, "name" to it, "category" to "custom") } },
            "photo_list" to ::photoList,
            "avatar_list" to { _, user -> user.avatars.map(::photo) },
            "multi_login_status" to { _, user -> user.deviceId.takeIf { it.isNotEmpty() }?.let { mapOf("device_id" to it) } },
            // Asked by the viewer of another's album about themself: 1 shows the VIP hint with see_photo_text.
            "is_see_photo" to { _, user -> if (user.isVip) 0 else 1 },
            "see_photo_text" to { _, user -> if (user.isVip) "" else "Open VIP to see every private photo" },
        )

    /**
     * first_check is 1 the first time a device id is reported.
     */
    private fun checkDevice(call: Call): Map<String, Any?> {
        if (call.param("device_id").isEmpty()) throw ApiError("param_error", "device_id is empty")
        val first = state.devices.add(call.param("device_id"))
        return mapOf("data" to mapOf("first_check" to if (first) 1 else 0))
    }

    /**
     * The visitor account: the caller's own guest account if a guest is signed in, else a new one.
     */
    private fun guestInfo(call: Call): Map<String, Any?> {
        val guest = call.user?.takeIf { it.guest } ?: state.newUser().apply {
            guest = true
            nickname = "Guest$uid"
            gender = 1
            birthday = "20000101"
        }
        return mapOf("data" to linkedMapOf("uid" to guest.uid, "token" to guest.token, "nickname" to guest.nickname,
            "avatar" to guest.avatar, "open_guest" to 1, "tls_uid" to guest.uid, "tls_sign" to tlsSign(guest)))
    }

    private fun login(call: Call): Map<String, Any?> {
        val type = call.need("type")
        val token = call.param("ext_token")
        val deviceId = call.headers["x-device-info"]?.let {
            runCatching { JsonParser.parseString(it).asJsonObject.get("device_id")?.asString }.getOrNull()
        } ?: ""
        var isNew = false
        val user = when (type) {
            "phone" -> {
                val phone = call.need("phone")
                if (token.isEmpty() || state.smsCodes[phone] != token) throw ApiError("code_error", "The verification code is wrong")
                state.smsCodes.remove(phone)
                (state.users.values.firstOrNull { it.phone == phone && !it.closed } ?: state.newUser().apply {
                    this.phone = phone
                    isNew = true
                }).apply { call.params["login_pwd"]?.takeIf { it.isNotEmpty() }?.let { password = it } }
            }
            "pwd" -> state.users.values.firstOrNull {
                !it.closed && it.phone == call.need("phone") && it.password.isNotEmpty() && it.password == token
            } ?: throw ApiError("pwd_error", "Wrong phone number or password")
            else -> {
                val prefix = SIGN_IN_PREFIXES[type] ?: throw ApiError("param_error", "Unknown login type $type")
                if (!Regex("^${Regex.escape(prefix)}-.+-\\d+$").matches(token)) throw ApiError("auth_error", "The sign-in could not be verified")
                // The provider's account: the one the app names, else the one signed in on this device.
                val identity = "$type:" + call.param("ext_user_id").ifEmpty { deviceId.ifEmpty { token.substringBeforeLast('-') } }
                state.identities[identity]?.let { state.users[it] }?.takeIf { !it.closed } ?: state.newUser().also {
                    state.identities[identity] = it.uid
                    isNew = true
                }
            }
        }
        if (isNew) user.newCoins = NEW_COINS
        if (deviceId.isNotEmpty()) {
            if (user.deviceId.isNotEmpty() && user.deviceId != deviceId) push.toUser(user.uid, "multi_login", user.uid, mapOf("device_id" to deviceId))
            user.deviceId = deviceId
        }
        return loginModel(user, isNew)
    }

    private fun loginModel(user: User, isNew: Boolean) = linkedMapOf<String, Any?>(
        "uid" to user.uid, "token" to user.token, "nickname" to user.nickname, "avatar" to user.avatar, "gender" to user.gender,
        "birthday" to user.birthday, "country" to user.country, "need_perfect_info" to if (needPerfectInfo(user)) 1 else 0,
        "is_new" to if (isNew) 1 else 0, "new_coins" to if (isNew) user.newCoins else 0, "domain" to "", "file_domain" to "",
    )

    private fun needPerfectInfo(user: User) = user.nickname.isEmpty() || user.gender == 0 || user.birthday.isEmpty()

    /**
     * Sends a 6-digit code to the phone (kept in the state, where a test reads it); is_register 1
     * when the phone belongs to an account with a password.
     */
    private fun sms(call: Call): Map<String, Any?> {
        val phone = call.need("phone")
        if (call.param("type") !in setOf("common", "auth")) throw ApiError("param_error", "Unknown type")
        if (phone.count { it.isDigit() } < 6) throw ApiError("param_error", "Invalid phone number")
        state.smsCodes[phone] = Random.nextInt(100000, 1000000).toString()
        val registered = state.users.values.any { it.phone == phone && it.password.isNotEmpty() && !it.closed }
        return mapOf("data" to mapOf("is_register" to if (registered) 1 else 0))
    }

    private fun perfectInfo(call: Call): Map<String, Any?> {
        val me = call.me()
        call.params["gender"]?.toIntOrNull()?.takeIf { it in 1..2 }?.let { me.gender = it }
        call.params["nickname"]?.trim()?.takeIf { it.isNotEmpty() }?.let { me.nickname = it }
        call.params["birthday"]?.takeIf { it.isNotEmpty() }?.let { me.birthday = it }
        call.params["avatar"]?.takeIf { it.isNotEmpty() }?.let { setAvatar(me, it) }
        if (needPerfectInfo(me)) throw ApiError("param_error", "Gender, nickname and birthday are needed")
        return loginModel(me, false)
    }

    private fun randomData(call: Call): Map<String, Any?> {
        call.me()
        if (call.param("type") != "nickname") throw ApiError("param_error", "Unknown type")
        val names = listOf("Sunny", "Breeze", "Maple", "River", "Comet", "Willow", "Pebble", "Lark")
        return mapOf("data" to mapOf("nickname" to names.random() + Random.nextInt(10, 100)))
    }

    private fun set(call: Call): Map<String, Any?> {
        val me = call.me()
        val value = call.param("value")
        when (val key = call.need("key")) {
            "nickname" -> me.nickname = value.trim().ifEmpty { throw ApiError("param_error", "The nickname is empty") }
            "birthday" -> me.birthday = value
            "country" -> me.country = value
            "sign" -> me.sign = value
            "job", "mate_require", "love", "province", "city", "weight", "height" -> me.detail[key] = value
            "tag" -> me.tagIds.apply { clear(); addAll(value.split(',').filter { it.isNotEmpty() }) }
            "dating_cover" -> me.datingCover = value
            "inviter" -> if (me.inviter.isEmpty()) me.inviter = value
            else -> throw ApiError("param_error", "Unknown key $key")
        }
        return emptyMap()
    }

    private fun setNote(call: Call): Map<String, Any?> {
        val me = call.me()
        val uid = state.user(call.intParam("uid")).uid
        me.notes[uid] = call.param("note_name")
        return emptyMap()
    }

    private fun setDeviceInfo(call: Call): Map<String, Any?> {
        val me = call.me()
        call.headers["x-device-info"]?.let { runCatching { JsonParser.parseString(it).asJsonObject.get("device_id")?.asString }.getOrNull() }
            ?.takeIf { it.isNotEmpty() }?.let { state.devices.add(it) }
            ?: throw ApiError("param_error", "No device info")
        me.lastSeen = System.currentTimeMillis()
        return emptyMap()
    }

    private fun locate(call: Call): Map<String, Any?> {
        val me = call.me()
        me.latitude = call.need("latitude").toDoubleOrNull() ?: throw ApiError("param_error", "Bad latitude")
        me.longitude = call.need("longitude").toDoubleOrNull() ?: throw ApiError("param_error", "Bad longitude")
        return emptyMap()
    }

    private fun close(call: Call): Map<String, Any?> {
        val me = call.me()
        if (call.params["uid"]?.let { it != me.uid.toString() } == true) throw ApiError("param_error", "Not your account")
        me.closed = true
        state.identities.values.removeIf { it == me.uid }
        return emptyMap()
    }

    /**
     * Newcomer rewards still to claim: coins for a man, a money prize for a woman; the VIP offer
     * for a man who is not VIP.
     */
    private fun init(call: Call): Map<String, Any?> {
        val me = call.me()
        val data = linkedMapOf<String, Any?>()
        if (!me.newPrizeClaimed && me.gender == 2) {
            data["new_money"] = NEW_MONEY
            data["new_prize"] = linkedMapOf("type" to "money", "title" to "Welcome gift", "prize" to NEW_MONEY.toString(),
                "unit" to "points", "tips1" to "Claim it now and withdraw it later")
        } else if (!me.newPrizeClaimed && me.newCoins > 0) {
            data["new_coins"] = me.newCoins
        } else if (me.gender == 1 && !me.isVip) {
            val offer = Catalog.vipProducts.first()
            data["vip_modal"] = linkedMapOf("icon" to "assets/vip/vip1.png", "bg" to "assets/vip/modal_bg.png", "title" to "Become VIP",
                "intro" to "See every photo and chat for free", "cu_price_title" to "Now", "cu_price_amount" to offer.amount.toString(),
                "or_price_title" to "Before", "or_price_amount" to (offer.amount * 2).toString(), "ttl" to 3_600_000L,
                "btn_text" to "Open VIP", "btn_color" to "#FF5A7E")
        }
        return mapOf("data" to data)
    }

    private fun infoSafe(call: Call): Map<String, Any?> {
        call.me()
        return mapOf("data" to mapOf("title" to "Your privacy and safety",
            "content" to "<p>We keep your data to run the service and never sell it.</p><p>Be careful with strangers who ask for money.</p>"))
    }

    private fun newUserPrize(call: Call): Map<String, Any?> {
        val me = call.me()
        if (me.newPrizeClaimed) throw ApiError("claimed", "The prize was already claimed")
        val data = if (me.gender == 2) {
            state.book(me, "prize", 0, NEW_MONEY, "Newcomer prize")
            linkedMapOf("type" to "money", "title" to "Welcome gift", "prize" to NEW_MONEY.toString(), "unit" to "points",
                "tips1" to "Added to your income", "tips2" to "")
        } else {
            if (me.newCoins <= 0) throw ApiError("no_prize", "No prize to claim")
            state.book(me, "prize", me.newCoins, 0, "Newcomer coins")
            linkedMapOf("type" to "coins", "title" to "Welcome gift", "prize" to me.newCoins.toString(), "unit" to "coins",
                "tips1" to "Added to your coins", "tips2" to "")
        }
        me.newPrizeClaimed = true
        return mapOf("data" to data)
    }

    private fun setting(call: Call): Map<String, Any?> {
        val me = call.me()
        val key = call.need("key")
        if (key !in setOf("location", "location_name")) throw ApiError("param_error", "Unknown key $key")
        me.settings[key] = call.param("value")
        return emptyMap()
    }

    private fun feedback(call: Call): Map<String, Any?> {
        val me = call.me()
        state.feedback += mapOf("uid" to me.uid.toString(), "content" to call.need("content"), "images" to call.param("images"))
        return emptyMap()
    }

    private fun report(call: Call): Map<String, Any?> {
        val me = call.me()
        state.user(call.intParam("to_uid"))
        state.reports += mapOf("uid" to me.uid.toString(), "to_uid" to call.param("to_uid"), "type_id" to call.param("type_id"),
            "type" to call.param("type"), "content" to call.param("content"), "pics" to call.param("pics"))
        return emptyMap()
    }

    private fun setAvatar(user: User, name: String) {
        user.avatar = name
        user.avatars.removeIf { it.filename == name }
        user.avatars.add(0, Photo(state.newId(), name, System.currentTimeMillis(), 0))
        user.avatars.forEachIndexed { i, p -> p.sort = i }
    }

    private fun avatarCreate(call: Call): Map<String, Any?> {
        setAvatar(call.me(), call.need("avatars").split('|').first { it.isNotEmpty() })
        return emptyMap()
    }

    /** Adds the photos "a|b|" to the album; data holds the new ones. */
    private fun photoCreate(call: Call): Map<String, Any?> {
        val me = call.me()
        val added = call.need("photos").split('|').filter { it.isNotEmpty() }.map {
            Photo(state.newId(), it, System.currentTimeMillis(), me.photos.size).also { p -> me.photos += p }
        }
        if (added.isEmpty()) throw ApiError("param_error", "photos is empty")
        val photos = added.map(::photo)
        return mapOf("data" to photos, "photo_list" to photos)
    }

    /** Deletes an album photo, or with photo_type 2 an avatar (the next one becomes the avatar). */
    private fun photoDelete(call: Call): Map<String, Any?> {
        val me = call.me()
        val id = call.intParam("id")
        if (call.param("photo_type") == "2") {
            if (!me.avatars.removeIf { it.id == id }) throw ApiError("not_found", "No such photo")
            me.avatar = me.avatars.firstOrNull()?.filename ?: ""
        } else if (!me.photos.removeIf { it.id == id }) throw ApiError("not_found", "No such photo")
        return emptyMap()
    }

    private fun photoPrivate(call: Call): Map<String, Any?> {
        call.me().settings["photo_private"] = if (call.param("private") == "1") "1" else "0"
        return emptyMap()
    }

    /** Orders the avatars as photo_list gives them (ids, or names, joined by , or |); the first is the avatar. */
    private fun photoSort(call: Call): Map<String, Any?> {
        val me = call.me()
        val order = call.need("photo_list").split(',', '|').map { it.trim('[', ']', '"', ' ') }.filter { it.isNotEmpty() }
        val sorted = order.mapNotNull { key -> me.avatars.firstOrNull { it.id.toString() == key || it.filename == key } }
        me.avatars.removeAll(sorted.toSet())
        me.avatars.addAll(0, sorted)
        me.avatars.forEachIndexed { i, p -> p.sort = i }
        me.avatars.firstOrNull()?.let { me.avatar = it.filename }
        return emptyMap()
    }

    private fun photoList(call: Call, user: User): Any? {
        val me = call.me()
        if (user.uid != me.uid) state.visits += Triple(me.uid, user.uid, System.currentTimeMillis())
        val photos = user.photos.map(::photo)
        return when {
            call.params.containsKey("page") -> photos.page(call.page, call.intParam("page_size", 20))
            call.params.containsKey("photo_limit") -> photos.take(call.intParam("photo_limit"))
            else -> photos
        }
    }

    companion object {
        /** Login type to the prefix of the token its sign-in stand-in hands back. */
        val SIGN_IN_PREFIXES = mapOf("wx" to "wx-code", "qq" to "qq-token", "facebook" to "fb-token", "google" to "google-token",
            "line" to "line-token", "twitter" to "tw-token")
        const val NEW_COINS = 20
        const val NEW_MONEY = 10

        fun tlsSign(user: User) = "standin-tls-${user.uid}"
    }
}
