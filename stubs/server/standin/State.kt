/*
 * The API stand-in's in-memory state (see ApiServer): users, their tokens and the devices seen.
 */
package standin

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class User(val uid: Int, val token: String)

class State {
    private val nextUid = AtomicInteger(1001)
    val users = ConcurrentHashMap<Int, User>()
    val devices: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun newUser(): User = nextUid.getAndIncrement().let { uid ->
        User(uid, "t$uid-${System.nanoTime()}").also { users[uid] = it }
    }

    /**
     * The user whose uid and token the request carries, else null.
     */
    fun userOf(params: Map<String, String>): User? =
        params["_uid"]?.toIntOrNull()?.let { users[it] }?.takeIf { it.token == params["token"] }
}
