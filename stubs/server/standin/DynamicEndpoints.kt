/*
 * API stand-in (see ApiServer): moments (data_type 1, love stories 3) and the parts they share with
 * dates (data_type 2) — the post lists of user/info dynamic_list, a post's detail with its comments
 * and likes, liking, commenting (an interaction notice to the owner and the one replied to),
 * deleting, topics and the love-story page.
 */
package standin

/** A post (moment or date) as the Dynamic model reads it, as viewer sees it. */
fun postView(state: State, p: Post, viewer: User?, commentPage: Int = 1, likePage: Int = 1): LinkedHashMap<String, Any?> {
    val owner = state.users[p.uid]
    val comments = state.comments.values.filter { it.postId == p.id }
    val likes = p.likes.entries.sortedByDescending { it.value }.mapNotNull { state.users[it.key] }
        .map { mapOf("uid" to it.uid.toString(), "avatar" to it.avatar) }
    val applied = viewer != null && state.applies.values.any { it.dateId == p.id && it.uid == viewer.uid }
    val open = p.dateAt == 0L || p.dateAt > System.currentTimeMillis()
    val applyCount = state.applies.values.count { it.dateId == p.id }
    val type = p.date["type"] ?: ""
    return linkedMapOf(
        "id" to p.id.toString(), "photos" to p.photos.joinToString("|"), "width" to p.width, "height" to p.height,
        "rotation" to p.rotation, "content" to p.content, "is_unfold" to false, "time" to dateText(p.createdAt),
        "like_count" to p.likes.size.toString(), "comment_count" to comments.size.toString(), "comment_permission" to p.commentPermission,
        "comment_list" to comments.filter { it.parentId == 0 }.sortedByDescending { it.id }.page(commentPage).map { commentView(state, it, viewer) },
        "created_at_text" to dateText(p.createdAt), "type" to type, "data_type" to if (p.isDate) "2" else p.dataType,
        "created_by_user" to owner?.let { userModel(state, viewer, it) }, "created_by" to p.uid.toString(),
        "province" to (p.date["province"] ?: ""), "city" to (p.date["city"] ?: ""), "address" to (p.date["address"] ?: ""),
        "addr_name" to (p.date["addr_name"] ?: ""), "longitude" to (p.date["longitude"] ?: ""), "latitude" to (p.date["latitude"] ?: ""),
        "text" to p.content, "expect_tags" to (p.date["expect_tags"] ?: ""), "expect_num" to (p.date["expect_num"] ?: ""),
        "apply_state" to if (p.isDate && open) "1" else "0", "apply_count" to applyCount.toString(), "check_at" to "",
        "created_time" to dateText(p.createdAt), "date_state" to p.dateState, "date_time" to if (p.dateAt > 0) dateText(p.dateAt) else "",
        "like_at" to (viewer?.let { p.likes[it.uid] }?.div(1000) ?: 0L).toString(), "apply_at" to if (applied) "1" else "0",
        "type_name" to (Catalog.dateTypes.firstOrNull { it["key"] == type }?.get("name") ?: type),
        "like_list_short" to likes.take(5), "like_list" to likes.page(likePage), "photo_list" to p.photos,
        "video_list" to listOfNotNull(p.video), "topic_list" to Catalog.topics.filter { it["topic_id"] == p.topicId },
        "is_translate" to false, "is_comment" to if (viewer != null && comments.any { it.uid == viewer.uid }) "1" else "0",
        "view_count" to p.views.toString(), "checked_at" to "", "audio_url" to p.audioUrl.ifEmpty { null }, "audio_duration" to p.audioDuration,
    )
}

fun commentView(state: State, c: Comment, viewer: User?): LinkedHashMap<String, Any?> = linkedMapOf(
    "id" to c.id.toString(), "to_uid" to c.toUid.toString(), "content" to c.content, "created_at" to (c.createdAt / 1000).toString(),
    "time" to dateText(c.createdAt), "created_at_text" to dateText(c.createdAt), "created_by" to c.uid.toString(),
    "public_at" to dateText(c.createdAt), "created_by_user" to state.users[c.uid]?.let { userModel(state, viewer, it) },
    "to_user" to state.users[c.toUid]?.let { userModel(state, viewer, it) },
    "child_list" to state.comments.values.filter { it.parentId == c.id }.map { commentView(state, it, viewer) }, "is_translate" to false,
)

class DynamicEndpoints(state: State, private val push: Push) : EndpointGroup(state) {

    override val routes = mapOf<String, Route>(
        "dynamic/create" to ::create,
        "dynamic/delete" to ::delete,
        "dynamic/delete-comment" to ::deleteComment,
        "dynamic/like" to ::like,
        "dynamic/view" to ::view,
        "comment/create" to ::comment,
    )

    override val infos = mapOf<String, Info>(
        "dynamic_list" to ::list,
        "dynamic_topic" to { _, _ -> Catalog.topics },
        "topic_data" to { call, _ -> Catalog.topics.filter { it["topic_id"] == call.param("topic_id") } },
        "love_story_carousel" to { call, _ ->
            stories().filter { it.photos.isNotEmpty() }.take(call.intParam("limit", 5)).map { mapOf("id" to it.id.toString(), "cover" to it.photos.first()) }
        },
        "love_story_intro" to { _, _ ->
            linkedMapOf("title" to "Love stories", "content" to "How couples who met here found each other",
                "bg" to "assets/love_story/bg.png", "view_count" to stories().sumOf { it.views }.toString())
        },
        "love_story_letter" to { _, user -> "Dear ${user.nickname.ifEmpty { "friend" }}, tell us how you met. Your story may help others find theirs." },
        "love_story_view_count" to { _, user -> stories().filter { it.uid == user.uid }.sumOf { it.views }.toString() },
    )

    private fun stories() = state.posts.values.filter { !it.isDate && it.dataType == "3" }.sortedByDescending { it.id }

    /**
     * Posts by data_type (0 all, 1 moments, 2 dates, 3 love stories): by uid if given, those uid
     * commented on (publish_type join) or signed up to (apply), of a topic, and for dates by type,
     * time, gender and city; "fav" of those the viewer follows; "hot" by likes and comments, else
     * newest first.
     */
    private fun list(call: Call, user: User): Any? {
        val viewer = call.me()
        val dataType = call.param("data_type").ifEmpty { "0" }
        val byUser = call.params.containsKey("uid")
        val now = System.currentTimeMillis()
        var posts = state.posts.values.filter {
            when (dataType) {
                "1" -> !it.isDate && it.dataType != "3"
                "2" -> it.isDate
                "3" -> !it.isDate && it.dataType == "3"
                else -> true
            }
        }.filter { !state.blocked(viewer.uid, it.uid) }
        posts = when (call.param("publish_type")) {
            "join" -> posts.filter { p -> state.comments.values.any { it.postId == p.id && it.uid == user.uid } }
            "apply" -> posts.filter { p -> state.applies.values.any { it.dateId == p.id && it.uid == user.uid } }
            else -> if (byUser) posts.filter { it.uid == user.uid } else posts
        }
        call.param("topic_id").takeIf { it.isNotEmpty() }?.let { t -> posts = posts.filter { it.topicId == t } }
        call.param("date_type").takeIf { it.isNotEmpty() && it != "all" }?.let { t -> posts = posts.filter { it.date["type"] == t } }
        call.param("city").takeIf { it.isNotEmpty() }?.let { c -> posts = posts.filter { it.date["city"] == c } }
        call.param("gender").toIntOrNull()?.takeIf { it > 0 }?.let { g -> posts = posts.filter { state.users[it.uid]?.gender == g } }
        if (call.param("type") == "fav") posts = posts.filter { state.follows(viewer.uid, it.uid) }
        when (call.param("time")) {
            "today" -> posts = posts.filter { dayText(it.dateAt) == dayText(now) }
            "week" -> posts = posts.filter { it.dateAt in now..now + 7 * 86_400_000L }
        }
        posts = if (call.param("type") == "hot") posts.sortedByDescending { p -> p.likes.size + state.comments.values.count { it.postId == p.id } }
            else posts.sortedByDescending { it.id }
        return posts.page(call.page).map { postView(state, it, viewer) }
    }

    private fun create(call: Call): Map<String, Any?> {
        val me = call.me()
        val post = Post(state.newId(), me.uid, false).apply {
            content = call.param("content")
            // the post screen joins the names with "|", the love-story screen with ","
            photos = ArrayList(call.param("photos").split('|', ',').filter { it.isNotEmpty() })
            call.param("video_url").takeIf { it.isNotEmpty() }?.let {
                video = mapOf("url" to it, "cover" to call.param("video_cover"), "length" to call.param("video_length"))
            }
            width = call.intParam("width")
            height = call.intParam("height")
            rotation = call.intParam("rotation")
            audioUrl = call.param("audio_url")
            audioDuration = call.intParam("audio_duration")
            topicId = call.param("topic_id")
            dataType = call.param("data_type").takeIf { it == "3" } ?: "1"
        }
        if (post.content.isBlank() && post.photos.isEmpty() && post.video == null && post.audioUrl.isEmpty()) {
            throw ApiError("param_error", "Nothing to publish")
        }
        state.posts[post.id] = post
        return mapOf("data" to mapOf("id" to post.id.toString()))
    }

    private fun delete(call: Call): Map<String, Any?> {
        val me = call.me()
        val post = state.posts[call.intParam("id")]?.takeIf { it.uid == me.uid } ?: throw ApiError("not_found", "No such post")
        state.posts.remove(post.id)
        state.comments.values.removeIf { it.postId == post.id }
        state.applies.values.removeIf { it.dateId == post.id }
        state.notices.values.removeIf { it.postId == post.id }
        return emptyMap()
    }

    private fun deleteComment(call: Call): Map<String, Any?> {
        val me = call.me()
        val comment = state.comments[call.intParam("comment_id")] ?: throw ApiError("not_found", "No such comment")
        val post = state.posts[comment.postId]
        if (comment.uid != me.uid && post?.uid != me.uid) throw ApiError("not_yours", "You can't delete this comment")
        state.comments.values.removeIf { it.id == comment.id || it.parentId == comment.id }
        return emptyMap()
    }

    /** Likes or unlikes (value 0/1; without it, toggles); the owner gets a notice of a like. */
    private fun like(call: Call): Map<String, Any?> {
        val me = call.me()
        val post = state.posts[call.intParam("id")] ?: throw ApiError("not_found", "No such post")
        val like = call.params["value"]?.let { it == "1" } ?: (me.uid !in post.likes)
        if (like && me.uid !in post.likes) {
            post.likes[me.uid] = System.currentTimeMillis()
            push.notice(post.uid, me.uid, "interactive", "like", "${me.nickname} liked your post", post.id)
        } else if (!like) post.likes.remove(me.uid)
        return mapOf("data" to postView(state, post, me))
    }

    private fun view(call: Call): Map<String, Any?> {
        val me = call.me()
        val post = state.posts[call.intParam("id")] ?: throw ApiError("not_found", "The post was deleted")
        if (post.uid != me.uid) post.views++
        return mapOf("data" to postView(state, post, me, call.page, call.intParam("like-page", 1).coerceAtLeast(1)))
    }

    private fun comment(call: Call): Map<String, Any?> {
        val me = call.me()
        val post = state.posts[call.intParam("created_in_id")] ?: throw ApiError("not_found", "The post was deleted")
        if (post.commentPermission == "1" && post.uid != me.uid) throw ApiError("comment_closed", "Comments are closed")
        val parent = call.intParam("parent_id").takeIf { it > 0 }?.let { state.comments[it] ?: throw ApiError("not_found", "No such comment") }
        val toUid = call.intParam("to_uid").takeIf { it > 0 } ?: parent?.uid ?: 0
        val comment = Comment(state.newId(), post.id, me.uid, toUid, parent?.parentId?.takeIf { it > 0 } ?: parent?.id ?: 0, call.need("content"))
        state.comments[comment.id] = comment
        push.notice(post.uid, me.uid, "interactive", "comment", comment.content, post.id)
        if (toUid != 0 && toUid != post.uid) push.notice(toUid, me.uid, "interactive", "reply", comment.content, post.id)
        return mapOf("data" to commentView(state, comment, me))
    }
}
