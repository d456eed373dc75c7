/*
 * API stand-in (see ApiServer): guilds (trade unions) — creating and editing one, searching,
 * applying to join and asking to quit (the chairman accepts or rejects), members, and the income
 * statistics of the guild and of a member, made from the members' money logs and calls. A guild's
 * level grows by GUILD_LEVEL_MONEY of its members' income.
 */
package standin

import java.util.Calendar

class GuildEndpoints(state: State) : EndpointGroup(state) {

    override val routes = mapOf<String, Route>(
        "trade-union/check-create" to ::checkCreate,
        "trade-union/base-info" to ::baseInfo,
        "trade-union/save-union-info" to ::save,
        "trade-union/union-list" to ::list,
        "trade-union/union-info" to ::info,
        "trade-union/member-list" to ::members,
        "trade-union/apply" to ::apply,
        "trade-union/apply-list" to { call -> requests(call, "apply") },
        "trade-union/handle-apply" to { call -> handle(call, "apply") },
        "trade-union/quit" to ::quit,
        "trade-union/quit-list" to { call -> requests(call, "quit") },
        "trade-union/handle-quit" to { call -> handle(call, "quit") },
        "trade-union/stat-union-day" to ::statUnionDay,
        "trade-union/stat-union-live" to ::statUnionLive,
        "trade-union/stat-union-member" to ::statUnionMember,
        "trade-union/stat-person-day" to ::statPersonDay,
        "trade-union/stat-person-detail" to ::statPersonDetail,
    )

    override val infos = mapOf<String, Info>(
        "is_chairman" to { _, user -> state.guilds[user.unionId]?.chairman == user.uid },
        "invite_link" to { _, user -> "https://www.app.example/invite?union_id=${user.unionId}&inviter=${user.uid}" },
    )

    private fun myGuild(me: User) = state.guilds[me.unionId] ?: throw ApiError("no_guild", "You are not in a guild")

    private fun chaired(me: User) = myGuild(me).takeIf { it.chairman == me.uid } ?: throw ApiError("not_chairman", "Only the chairman can do this")

    private fun income(g: Guild) = state.coinLogs.filter { it.uid in g.members.keys && it.money > 0 }.sumOf { it.money }

    private fun level(g: Guild): Map<String, Any?> {
        val income = income(g)
        val level = income / GUILD_LEVEL_MONEY + 1
        return mapOf("level" to level.toString(), "next_level_coins" to (level * GUILD_LEVEL_MONEY).toString(), "cu_coins" to income.toString())
    }

    private fun chairman(g: Guild) = state.users[g.chairman].let {
        mapOf("uid" to g.chairman.toString(), "nickname" to (it?.nickname ?: ""), "avatar" to (it?.avatar ?: ""))
    }

    private fun member(u: User) = linkedMapOf("uid" to u.uid.toString(), "nickname" to u.nickname, "avatar" to u.avatar,
        "sign" to u.sign, "gender" to u.gender, "age" to age(u.birthday))

    private fun memberList(g: Guild) = mapOf("total_num" to g.members.size.toString(), "list" to g.members.mapNotNull { (uid, role) ->
        state.users[uid]?.let { mapOf("id" to uid.toString(), "role" to role.toString(), "user_info" to member(it)) }
    })

    private fun checkCreate(call: Call): Map<String, Any?> {
        val me = call.me()
        if (me.unionId != 0) throw ApiError("in_guild", "You are already in a guild")
        if (me.gender != 2) throw ApiError("not_anchor", "Only anchors can create a guild")
        return emptyMap()
    }

    private fun baseInfo(call: Call): Map<String, Any?> {
        call.me()
        return mapOf("data" to mapOf("attention_text" to "A guild needs a name, an avatar and an introduction. Its chairman accepts members and sees their income."))
    }

    /** Creates a guild (no union_id) with the caller as chairman, or edits the caller's guild. */
    private fun save(call: Call): Map<String, Any?> {
        val me = call.me()
        val guild = if (call.intParam("union_id") == 0) {
            checkCreate(call)
            Guild(state.newId(), me.uid).also {
                it.members[me.uid] = 1
                state.guilds[it.id] = it
                me.unionId = it.id
            }
        } else chaired(me).takeIf { it.id == call.intParam("union_id") } ?: throw ApiError("not_chairman", "Only the chairman can edit the guild")
        call.params["name"]?.let { guild.name = it.trim() }
        call.params["avatar"]?.let { guild.avatar = it }
        call.params["intro"]?.let { guild.intro = it }
        call.params["notice"]?.let { guild.notice = it }
        call.params["material"]?.let { m -> guild.material = ArrayList(m.split('|', ',').map { it.trim('[', ']', '"', ' ') }.filter { it.isNotEmpty() }) }
        if (guild.name.isEmpty()) throw ApiError("param_error", "The guild needs a name")
        return emptyMap()
    }

    private fun list(call: Call): Map<String, Any?> {
        val me = call.me()
        val search = call.param("search").trim()
        val guilds = state.guilds.values.filter { search.isEmpty() || it.name.contains(search, true) || it.id.toString() == search }
        return mapOf("data" to guilds.page(call.page).map { g ->
            linkedMapOf("union_id" to g.id.toString(), "name" to g.name, "avatar" to g.avatar, "member_no" to g.members.size.toString(),
                "apply_status" to when {
                    me.uid in g.members -> 2
                    g.requests.values.any { it.uid == me.uid && it.kind == "apply" && it.state == 0 } -> 1
                    else -> 0
                }, "level" to level(g), "chairman_info" to chairman(g))
        })
    }

    private fun info(call: Call): Map<String, Any?> {
        val me = call.me()
        val guild = state.guilds[call.intParam("union_id").takeIf { it != 0 } ?: me.unionId] ?: return mapOf("data" to null)
        return mapOf("data" to linkedMapOf("union_id" to guild.id.toString(), "name" to guild.name, "avatar" to guild.avatar,
            "material" to guild.material, "intro" to guild.intro, "notice" to guild.notice, "member_no" to guild.members.size.toString(),
            "is_edit" to if (guild.chairman == me.uid) "1" else "0", "union_status" to "1", "level" to level(guild),
            "chairman_info" to chairman(guild), "member" to memberList(guild)))
    }

    private fun members(call: Call): Map<String, Any?> {
        val me = call.me()
        val guild = state.guilds[call.intParam("union_id").takeIf { it != 0 } ?: me.unionId] ?: throw ApiError("not_found", "No such guild")
        return mapOf("data" to memberList(guild))
    }

    private fun apply(call: Call): Map<String, Any?> {
        val me = call.me()
        val guild = state.guilds[call.intParam("union_id")] ?: throw ApiError("not_found", "No such guild")
        if (me.unionId != 0) throw ApiError("in_guild", "You are already in a guild")
        if (guild.requests.values.any { it.uid == me.uid && it.kind == "apply" && it.state == 0 }) throw ApiError("applied", "You have already applied")
        val request = GuildRequest(state.newId(), me.uid, "apply")
        guild.requests[request.id] = request
        return emptyMap()
    }

    private fun quit(call: Call): Map<String, Any?> {
        val me = call.me()
        val guild = myGuild(me)
        if (guild.chairman == me.uid) throw ApiError("is_chairman", "The chairman can't quit the guild")
        if (guild.requests.values.any { it.uid == me.uid && it.kind == "quit" && it.state == 0 }) throw ApiError("applied", "You have already asked to quit")
        val request = GuildRequest(state.newId(), me.uid, "quit")
        guild.requests[request.id] = request
        return emptyMap()
    }

    private fun requests(call: Call, kind: String): Map<String, Any?> {
        val guild = chaired(call.me())
        return mapOf("data" to guild.requests.values.filter { it.kind == kind && it.state == 0 }.page(call.page).mapNotNull { r ->
            state.users[r.uid]?.let { mapOf("id" to r.id.toString(), "user_info" to member(it)) }
        })
    }

    /** Accepts (pass 1) or rejects a join or quit request. */
    private fun handle(call: Call, kind: String): Map<String, Any?> {
        val guild = chaired(call.me())
        val request = guild.requests[call.intParam("id")]?.takeIf { it.kind == kind && it.state == 0 } ?: throw ApiError("not_found", "No such request")
        val user = state.users[request.uid] ?: throw ApiError("no_user", "No such user")
        val pass = call.param("pass") == "1"
        request.state = if (pass) 1 else 2
        if (pass && kind == "apply") {
            if (user.unionId != 0) throw ApiError("in_guild", "${user.nickname} is already in a guild")
            guild.members[user.uid] = 2
            user.unionId = guild.id
            guild.requests.values.filter { it.uid == user.uid && it.state == 0 }.forEach { it.state = 2 }
        } else if (pass) {
            guild.members.remove(user.uid)
            user.unionId = 0
        }
        return emptyMap()
    }

    private fun monthPrefix(call: Call) = dayText(Calendar.getInstance().apply { if (call.param("is_current") != "1") add(Calendar.MONTH, -1) }.timeInMillis).take(7)

    private fun incomeLogs(uids: Collection<Int>, prefix: String) =
        state.coinLogs.filter { it.uid in uids && it.money > 0 && dayText(it.createdAt).startsWith(prefix) }

    private fun days(uid: Int, unionId: Int, logs: List<CoinLog>) = logs.groupBy { dayText(it.createdAt) }.toSortedMap().map { (day, list) ->
        linkedMapOf("id" to day.replace("-", "").toInt(), "uid" to uid, "union_id" to unionId, "date" to day, "coins" to list.sumOf { it.money })
    }

    private fun statUnionDay(call: Call): Map<String, Any?> {
        val guild = chaired(call.me())
        return mapOf("data" to days(guild.chairman, guild.id, incomeLogs(guild.members.keys, monthPrefix(call))))
    }

    private fun statUnionMember(call: Call): Map<String, Any?> {
        val guild = chaired(call.me())
        val logs = incomeLogs(guild.members.keys, monthPrefix(call))
        return mapOf("data" to guild.members.keys.mapNotNull { state.users[it] }.map { u ->
            linkedMapOf("uid" to u.uid.toString(), "nickname" to u.nickname, "avatar" to u.avatar, "coins" to logs.filter { it.uid == u.uid }.sumOf { it.money }.toString())
        })
    }

    /** Per member: the days with an answered call and the minutes of calls in the month. */
    private fun statUnionLive(call: Call): Map<String, Any?> {
        val guild = chaired(call.me())
        val prefix = monthPrefix(call)
        return mapOf("data" to guild.members.keys.mapNotNull { state.users[it] }.map { u ->
            val calls = state.calls.values.filter { it.answeredAt > 0 && (it.caller == u.uid || it.callee == u.uid) && dayText(it.answeredAt).startsWith(prefix) }
            val seconds = calls.sumOf { ((if (it.endedAt > 0) it.endedAt else System.currentTimeMillis()) - it.answeredAt) / 1000 }
            linkedMapOf("uid" to u.uid.toString(), "nickname" to u.nickname, "avatar" to u.avatar,
                "valid_days" to calls.map { dayText(it.answeredAt) }.distinct().size, "live_length" to "${seconds / 60} min")
        })
    }

    private fun statPersonDay(call: Call): Map<String, Any?> {
        val me = call.me()
        return mapOf("data" to days(me.uid, me.unionId, incomeLogs(listOf(me.uid), monthPrefix(call))))
    }

    private fun statPersonDetail(call: Call): Map<String, Any?> {
        val me = call.me()
        return mapOf("data" to incomeLogs(listOf(me.uid), monthPrefix(call)).reversed().page(call.page).map {
            linkedMapOf("uid" to it.uid.toString(), "to_uid" to it.toUid.toString(), "type" to it.type, "created_at_text" to dateText(it.createdAt),
                "expend_coins" to it.money.toString(), "custom_text" to mapOf("text" to it.text, "custom" to emptyList<Any>()))
        })
    }

    companion object {
        const val GUILD_LEVEL_MONEY = 1000
    }
}
