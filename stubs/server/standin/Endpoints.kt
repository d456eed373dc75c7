/*
 * The endpoints of the API stand-in (see ApiServer), in groups, each answering from what it was
 * sent and what the state holds. "user/info" answers each key of its infos from the group that
 * serves the key. An unknown path or key is a business error, so a missing one shows at once.
 */
package standin

typealias Route = (Call) -> Map<String, Any?>

typealias Info = (Call, User) -> Any?

/**
 * The paths and user/info keys of one part of the API.
 */
abstract class EndpointGroup(val state: State) {
    open val routes: Map<String, Route> = emptyMap()
    open val infos: Map<String, Info> = emptyMap()
}

class Endpoints(state: State) {

    private val groups = listOf(UserEndpoints(state))

    private val routes = groups.flatMap { it.routes.entries }.associate { it.key to it.value }

    private val infos = groups.flatMap { it.infos.entries }.associate { it.key to it.value }

    private val users = state.users

    fun handle(call: Call): Map<String, Any?> =
        if (call.path == "user/info") userInfo(call)
        else routes[call.path]?.invoke(call) ?: throw ApiError("not_found", "No endpoint ${call.path}")

    /**
     * One top-level key for each key of infos ("k1|k2"), about uid or else the caller.
     */
    private fun userInfo(call: Call): Map<String, Any?> {
        val me = call.me()
        val user = call.params["uid"]?.toIntOrNull()?.let { users[it] ?: throw ApiError("no_user", "No such user") } ?: me
        return call.param("infos").split('|').filter { it.isNotEmpty() }.associateWith { key ->
            (infos[key] ?: throw ApiError("param_error", "Unknown info $key"))(call, user)
        }
    }
}
