/*
 * API stand-in (see ApiServer): users, devices and the session.
 */
package standin

class UserEndpoints(state: State) : EndpointGroup(state) {

    override val routes = mapOf<String, Route>(
        "user/check-device" to ::checkDevice,
    )

    override val infos = mapOf<String, Info>(
        "uid" to { _, user -> user.uid },
    )

    /**
     * first_check is 1 the first time a device id is reported.
     */
    private fun checkDevice(call: Call): Map<String, Any?> {
        if (call.param("device_id").isEmpty()) throw ApiError("param_error", "device_id is empty")
        val first = state.devices.add(call.param("device_id"))
        return mapOf("data" to mapOf("first_check" to if (first) 1 else 0))
    }
}
