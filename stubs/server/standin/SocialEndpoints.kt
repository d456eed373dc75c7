/*
 * API stand-in (see ApiServer): people and the ties between them — follows and fans, visitors,
 * the blacklist, lists of people to meet (new, all, nearby, recommended, today's recommendation),
 * and the interaction notices (comments, likes, date sign-ups) on one's posts.
 */
package standin

class SocialEndpoints(state: State, private val push: Push) : EndpointGroup(state) {

    override val routes = mapOf<String, Route>(
        "user-fav/create" to ::follow,
        "user-fav/delete" to ::unfollow,
        "user-blacklist/create" to ::block,
        "user-blacklist/delete" to ::unblock,
        "user/near" to ::near,
        "dynamic/recommend" to ::recommend,
        "user/fate-list" to ::fateList,
        "user/send-fate" to ::sendFate,
        "user/close-fate" to ::closeFate,
        "user/interactive-list" to ::interactiveList,
        "user/interactive-read" to ::interactiveRead,
        "user/interactive-clear" to ::interactiveClear,
        "user/interactive-overview" to ::interactiveOverview,
    )

    override val infos = mapOf<String, Info>(
        "fav_list" to { call, user -> people(call, state.follows.filter { it.first == user.uid }.map { it.second }.reversed()) },
        "follow_list" to { call, user -> people(call, state.follows.filter { it.second == user.uid }.map { it.first }.reversed()) },
        "view_list" to { call, user ->
            people(call, state.visits.filter { it.second == user.uid && it.first != user.uid }.sortedByDescending { it.third }.map { it.first }.distinct())
        },
        "black_list" to { call, user -> people(call, state.blocks.filter { it.first == user.uid }.map { it.second }.reversed()) },
        "new_user_list" to { call, user -> others(user).page(call.page).map { userItem(state, user, it) } },
        "all_user_list" to { call, user -> others(user).page(call.page).map { userItem(state, user, it) } },
        "square_card" to { _, user ->
            linkedMapOf("title" to "Online now", "intro" to "Say hello to someone online",
                "list" to others(user).filter { it.isOnline }.take(5).map { mapOf("uid" to it.uid.toString(), "avatar" to it.avatar) })
        },
    )

    /** Everyone else the user may meet: not blocked either way, the other gender first. */
    private fun others(me: User) = state.people().filter { it.uid != me.uid && !state.blocked(me.uid, it.uid) && !state.blocked(it.uid, me.uid) }
        .sortedBy { if (me.gender != 0 && it.gender == me.gender) 1 else 0 }

    private fun people(call: Call, uids: List<Int>) =
        uids.mapNotNull { state.users[it]?.takeIf { u -> !u.closed } }.page(call.page).map { userModel(state, call.user, it) }

    private fun target(call: Call): User {
        val uid = call.params["fuid"]?.toIntOrNull() ?: call.intParam("uid")
        if (uid == call.me().uid) throw ApiError("param_error", "That is you")
        return state.user(uid)
    }

    private fun follow(call: Call): Map<String, Any?> {
        val other = target(call)
        if (state.blocked(other.uid, call.me().uid)) throw ApiError("blocked", "You can't follow this user")
        state.follows += Pair(call.me().uid, other.uid)
        return emptyMap()
    }

    private fun unfollow(call: Call): Map<String, Any?> {
        state.follows -= Pair(call.me().uid, target(call).uid)
        return emptyMap()
    }

    private fun block(call: Call): Map<String, Any?> {
        val other = target(call)
        state.blocks += Pair(call.me().uid, other.uid)
        state.follows -= Pair(call.me().uid, other.uid)
        state.follows -= Pair(other.uid, call.me().uid)
        return emptyMap()
    }

    private fun unblock(call: Call): Map<String, Any?> {
        state.blocks -= Pair(call.me().uid, target(call).uid)
        return emptyMap()
    }

    /** People who reported a position, nearest first; the caller's position is taken from the request. */
    private fun near(call: Call): Map<String, Any?> {
        val me = call.me()
        call.params["latitude"]?.toDoubleOrNull()?.let { me.latitude = it }
        call.params["longitude"]?.toDoubleOrNull()?.let { me.longitude = it }
        val near = others(me).filter { it.settings["location"] != "hide" }.mapNotNull { u -> distanceKm(me, u)?.let { u to it } }
            .sortedBy { it.second }.map { it.first }
        return mapOf("data" to near.page(call.page, call.intParam("page_size", 20)).map { userItem(state, me, it) })
    }

    private fun recommend(call: Call): Map<String, Any?> {
        val me = call.me()
        val list = others(me).filter { call.param("need_photo") != "1" || it.photos.isNotEmpty() || it.avatar.isNotEmpty() }
            .shuffled().take(call.intParam("limit", 10))
        return mapOf("data" to list.map { userModel(state, me, it) + userItem(state, me, it) })
    }

    /** Today's recommendation: people of the other gender the user has not written to. */
    private fun fate(me: User) = if (me.fateClosed) emptyList()
        else others(me).filter { it.gender != me.gender && state.texts.values.none { t -> t.from == me.uid && t.to == it.uid } }.take(6)

    private fun fateList(call: Call): Map<String, Any?> =
        mapOf("data" to mapOf("list" to fate(call.me()).map { mapOf("uid" to it.uid.toString(), "nickname" to it.nickname, "avatar" to it.avatar) }))

    private fun sendFate(call: Call): Map<String, Any?> {
        val me = call.me()
        val list = fate(me)
        if (list.isEmpty()) throw ApiError("no_fate", "Nobody to greet today")
        list.forEach { push.text(me.uid, it.uid, mapOf("data_type" to "text", "content" to "Hi, nice to meet you!")) }
        me.fateClosed = true
        return emptyMap()
    }

    private fun closeFate(call: Call): Map<String, Any?> {
        call.me().fateClosed = true
        return emptyMap()
    }

    private fun interact(n: Notice): Map<String, Any?> {
        val post = state.posts[n.postId]
        val from = state.users[n.fromUid]
        val file = post?.photos?.firstOrNull() ?: post?.video?.get("cover") ?: ""
        return linkedMapOf(
            "id" to n.id.toString(), "read_at" to if (n.readAt == 0L) "" else (n.readAt / 1000).toString(), "file" to file,
            "oper_type" to n.operType, "created_time" to dateText(n.createdAt), "content" to n.content,
            "data" to linkedMapOf("res_type" to if (post?.video != null) "video" else "image", "res_file" to file,
                "data_type" to if (post?.isDate == true) "date" else (post?.dataType ?: ""), "data_type_id" to n.postId.toString()),
            "user_info" to from?.let { userModel(state, state.users[n.toUid], it) },
            // as a date sign-up (SignUpList)
            "photos" to (state.applies.values.firstOrNull { it.dateId == n.postId && it.uid == n.fromUid }?.photos ?: ""),
        )
    }

    private fun interactiveList(call: Call): Map<String, Any?> {
        val me = call.me()
        val type = call.param("type").ifEmpty { "interactive" }
        val list = state.notices.values.filter { it.toUid == me.uid && it.type == type }.sortedByDescending { it.id }
        return mapOf("data" to list.page(call.page).map(::interact))
    }

    private fun interactiveRead(call: Call): Map<String, Any?> {
        val notice = state.notices[call.intParam("id")]?.takeIf { it.toUid == call.me().uid } ?: throw ApiError("not_found", "No such notice")
        if (notice.readAt == 0L) notice.readAt = System.currentTimeMillis()
        return emptyMap()
    }

    private fun interactiveClear(call: Call): Map<String, Any?> {
        val me = call.me()
        val type = call.param("type")
        state.notices.values.removeIf { it.toUid == me.uid && (type.isEmpty() || it.type == type) }
        return emptyMap()
    }

    private fun interactiveOverview(call: Call): Map<String, Any?> {
        val me = call.me()
        return mapOf("data" to listOf("interactive", "apply_msg").map { type ->
            val list = state.notices.values.filter { it.toUid == me.uid && it.type == type }
            val last = list.maxByOrNull { it.id }
            linkedMapOf("type" to type, "unread_count" to list.count { it.readAt == 0L }, "content" to (last?.content ?: ""),
                "created_time" to (last?.let { dateText(it.createdAt) } ?: ""))
        })
    }
}
