/*
 * API stand-in (see ApiServer): searching people by nickname or uid, and each user's search
 * history (newest first, a keyword once, at most HISTORY_SIZE).
 */
package standin

class SearchEndpoints(state: State) : EndpointGroup(state) {

    override val routes = mapOf<String, Route>(
        "search/user" to ::user,
        "search/list" to ::list,
        "search/del" to ::del,
        "search/clear" to ::clear,
    )

    private fun user(call: Call): Map<String, Any?> {
        val me = call.me()
        val keyword = call.need("keyword").trim()
        me.searches.remove(keyword)
        me.searches.add(0, keyword)
        while (me.searches.size > HISTORY_SIZE) me.searches.removeAt(me.searches.lastIndex)
        val found = state.people().filter {
            it.uid != me.uid && !state.blocked(it.uid, me.uid) && (it.uid.toString() == keyword || it.nickname.contains(keyword, ignoreCase = true))
        }
        return mapOf("data" to found.page(call.page).map { userItem(state, me, it) })
    }

    private fun list(call: Call): Map<String, Any?> = mapOf("data" to mapOf("list" to call.me().searches.toList()))

    private fun del(call: Call): Map<String, Any?> {
        if (!call.me().searches.remove(call.need("keyword"))) throw ApiError("not_found", "No such keyword")
        return emptyMap()
    }

    private fun clear(call: Call): Map<String, Any?> {
        call.me().searches.clear()
        return emptyMap()
    }

    companion object {
        const val HISTORY_SIZE = 20
    }
}
