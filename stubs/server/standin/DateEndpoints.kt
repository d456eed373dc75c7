/*
 * API stand-in (see ApiServer): dates — creating and updating one (comments open or closed, the
 * date open or closed), signing up (an apply_msg notice to its owner), the owner's list of sign-ups,
 * and the date types and filters. Dates are posts (see DynamicEndpoints), listed and viewed there.
 */
package standin

class DateEndpoints(state: State, private val push: Push) : EndpointGroup(state) {

    override val routes = mapOf<String, Route>(
        "date/store" to ::store,
        "date/apply" to ::apply,
        "date/apply-list" to ::applyList,
        "date/map-list" to ::mapList,
    )

    override val infos = mapOf<String, Info>(
        "date_type_list" to { _, _ -> Catalog.dateTypes },
    )

    private fun store(call: Call): Map<String, Any?> {
        val me = call.me()
        val id = call.intParam("id")
        if (id != 0) {
            val date = state.posts[id]?.takeIf { it.isDate && it.uid == me.uid } ?: throw ApiError("not_found", "No such date")
            call.params["comment_permission"]?.let { date.commentPermission = if (it == "1") "1" else "0" }
            call.params["date_state"]?.let { date.dateState = if (it == "1") "1" else "0" }
            return mapOf("data" to mapOf("id" to date.id.toString()))
        }
        val type = call.need("type")
        if (Catalog.dateTypes.none { it["key"] == type }) throw ApiError("param_error", "Unknown date type")
        val date = Post(state.newId(), me.uid, true).apply {
            content = call.param("text")
            photos = ArrayList(call.param("photos").split('|', ',').filter { it.isNotEmpty() })
            dataType = "2"
            for (key in listOf("type", "province", "city", "address", "addr_name", "longitude", "latitude", "expect_tags", "expect_num")) {
                this.date[key] = call.param(key)
            }
            dateAt = (call.params["date_at"]?.toLongOrNull() ?: throw ApiError("param_error", "date_at is empty")) * 1000
            commentPermission = if (call.param("comment_permission") == "1") "1" else "0"
            dateState = "0"
        }
        if (date.dateAt < System.currentTimeMillis()) throw ApiError("param_error", "The date must be in the future")
        state.posts[date.id] = date
        return mapOf("data" to mapOf("id" to date.id.toString()))
    }

    private fun apply(call: Call): Map<String, Any?> {
        val me = call.me()
        val date = state.posts[call.intParam("id")]?.takeIf { it.isDate } ?: throw ApiError("not_found", "The date was deleted")
        if (date.uid == me.uid) throw ApiError("param_error", "This is your own date")
        if (date.dateState != "0" || date.dateAt < System.currentTimeMillis()) throw ApiError("date_closed", "Sign-ups for this date are closed")
        if (state.applies.values.any { it.dateId == date.id && it.uid == me.uid }) throw ApiError("applied", "You have already signed up")
        if (state.blocked(date.uid, me.uid)) throw ApiError("blocked", "You can't sign up to this date")
        val apply = DateApply(state.newId(), date.id, me.uid, call.param("photos"))
        state.applies[apply.id] = apply
        push.notice(date.uid, me.uid, "apply_msg", "apply", "${me.nickname} signed up to your date", date.id)
        return emptyMap()
    }

    private fun applyList(call: Call): Map<String, Any?> {
        val me = call.me()
        val date = state.posts[call.intParam("date_id")]?.takeIf { it.isDate && it.uid == me.uid } ?: throw ApiError("not_found", "No such date")
        val notices = state.notices.values.filter { it.postId == date.id && it.type == "apply_msg" }
        return mapOf("data" to state.applies.values.filter { it.dateId == date.id }.sortedByDescending { it.id }.page(call.page).map { a ->
            val photo = a.photos.split('|').firstOrNull { it.isNotEmpty() } ?: ""
            val read = notices.firstOrNull { it.fromUid == a.uid }?.readAt ?: 0L
            linkedMapOf("id" to a.id.toString(), "photos" to a.photos, "created_time" to dateText(a.createdAt), "data_type" to "2",
                "data_type_id" to date.id.toString(), "content" to date.content, "oper_type" to "apply",
                "read_at" to if (read == 0L) "" else (read / 1000).toString(),
                "data" to mapOf("type" to if (photo.isEmpty()) "" else "image", "file" to photo),
                "user_info" to state.users[a.uid]?.let { userModel(state, me, it) })
        })
    }

    private fun mapList(call: Call): Map<String, Any?> {
        call.me()
        return mapOf("data" to Catalog.dateMaps.mapValues { (_, list) -> list.map { mapOf("key" to it.first, "value" to it.second) } })
    }
}
