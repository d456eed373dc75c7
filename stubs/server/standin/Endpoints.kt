/*
 * The endpoints of the API stand-in (see ApiServer), each answering from what it was sent and what
 * the state holds. An unknown path is a business error, so a missing endpoint shows at once.
 */
package standin

class Endpoints(private val state: State) {

    fun handle(call: Call): Map<String, Any?> = when (call.path) {
        "user/check-device" -> checkDevice(call)
        "user/info" -> userInfo(call)
        else -> throw ApiError("not_found", "No endpoint ${call.path}")
    }

    /**
     * first_check is 1 the first time a device id is reported.
     */
    private fun checkDevice(call: Call): Map<String, Any?> {
        if (call.param("device_id").isEmpty()) throw ApiError("param_error", "device_id is empty")
        val first = state.devices.add(call.param("device_id"))
        return mapOf("data" to mapOf("first_check" to if (first) 1 else 0))
    }

    /**
     * One top-level key for each key of infos ("k1|k2"), about uid or else the caller.
     */
    private fun userInfo(call: Call): Map<String, Any?> {
        val me = call.me()
        val user = call.params["uid"]?.toIntOrNull()?.let { state.users[it] ?: throw ApiError("no_user", "No such user") } ?: me
        return call.param("infos").split('|').filter { it.isNotEmpty() }.associateWith { key ->
            when (key) {
                "uid" -> user.uid
                else -> throw ApiError("param_error", "Unknown info $key")
            }
        }
    }
}
