/*
 * The endpoints of the API stand-in (see ApiServer), in groups, each answering from what it was
 * sent and what the state holds. "user/info" answers each key of its infos from the group that
 * serves the key. An unknown path or key is a business error, so a missing one shows at once.
 */
package standin

typealias Route = (Call) -> Map<String, Any?>

typealias Info = (Call, User) -> Any?

/** An info answer whose entries go to the top level of the response instead of under the key. */
class TopLevel(val values: Map<String, Any?>)

/**
 * The paths and user/info keys of one part of the API.
 */
abstract class EndpointGroup(val state: State) {
    open val routes: Map<String, Route> = emptyMap()
    open val infos: Map<String, Info> = emptyMap()
    /** Keys that a caller without a login may ask for. */
    open val publicInfos: Set<String> = emptySet()
}

class Endpoints(state: State, broker: Broker? = null) {

    private val push = Push(state, broker)

    private val groups = listOf(
        UserEndpoints(state, push), SocialEndpoints(state, push), ConfigEndpoints(state), ChatEndpoints(state, push),
        GiftEndpoints(state, push), CallEndpoints(state, push), DynamicEndpoints(state, push), DateEndpoints(state, push),
        PayEndpoints(state, push), GuildEndpoints(state), TaskEndpoints(state), SearchEndpoints(state),
        TranslateEndpoints(state), FileEndpoints(state),
    )

    private val routes = groups.flatMap { it.routes.entries }.associate { it.key to it.value }

    private val infos = groups.flatMap { it.infos.entries }.associate { it.key to it.value }

    private val publicInfos = groups.flatMap { it.publicInfos }.toSet()

    private val users = state.users

    fun handle(call: Call): Map<String, Any?> =
        if (call.path == "user/info") userInfo(call)
        else routes[call.path]?.invoke(call) ?: throw ApiError("not_found", "No endpoint ${call.path}")

    /**
     * One top-level key for each key of infos ("k1|k2"), about uid or else the caller.
     */
    private fun userInfo(call: Call): Map<String, Any?> {
        val keys = call.param("infos").split('|').filter { it.isNotEmpty() }
        val me = if (call.user == null && keys.isNotEmpty() && publicInfos.containsAll(keys)) null else call.me()
        val user = call.params["uid"]?.toIntOrNull()?.takeIf { it > 0 }
            ?.let { users[it]?.takeIf { u -> !u.closed } ?: throw ApiError("no_user", "No such user") } ?: me
        val answer = LinkedHashMap<String, Any?>()
        for (key in keys) {
            when (val value = (infos[key] ?: throw ApiError("param_error", "Unknown info $key"))(call, user ?: User(0, ""))) {
                is TopLevel -> answer.putAll(value.values)
                else -> answer[key] = value
            }
        }
        return answer
    }
}
