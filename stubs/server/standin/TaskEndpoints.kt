/*
 * API stand-in (see ApiServer): daily tasks. Each task of Catalog.tasks counts what the user did
 * today (messages sent, moments posted, video calls answered); a finished task's reward (money) is
 * claimed once a day with task-log/create.
 */
package standin

class TaskEndpoints(state: State) : EndpointGroup(state) {

    override val routes = mapOf<String, Route>(
        "task-log/create" to ::claim,
    )

    override val infos = mapOf<String, Info>(
        "task_panel" to { _, user -> panel(user) },
        "task_schedule" to { _, user ->
            mapOf("finish_count" to Catalog.tasks.count { done(user, it) }.toString(), "total_count" to Catalog.tasks.size.toString(),
                "is_show" to if (user.gender == 2) "1" else "0")
        },
    )

    private fun today() = dayText(System.currentTimeMillis())

    private fun count(user: User, task: Catalog.Task): Int {
        val today = today()
        return when (task.id) {
            "1" -> state.texts.values.count { it.from == user.uid && dayText(it.createdAtMs) == today }
            "2" -> state.posts.values.count { it.uid == user.uid && !it.isDate && dayText(it.createdAt) == today }
            else -> state.calls.values.count { it.callee == user.uid && it.answeredAt > 0 && dayText(it.answeredAt) == today }
        }.coerceAtMost(task.total)
    }

    private fun done(user: User, task: Catalog.Task) = count(user, task) >= task.total

    private fun claimed(user: User, task: Catalog.Task) = "${today()}:${task.id}" in user.claimedTasks

    private fun panel(user: User): List<Map<String, Any?>> {
        val finished = Catalog.tasks.count { done(user, it) }
        return listOf(linkedMapOf(
            "title" to "Daily tasks", "intro" to "Finish tasks to earn points", "money_text1" to "Today",
            "money_text2" to "${Catalog.tasks.filter { claimed(user, it) }.sumOf { it.money }} points",
            "percent" to finished * 100 / Catalog.tasks.size, "percent_text" to "$finished/${Catalog.tasks.size}",
            "icon" to "assets/task/daily.png", "color" to "#FF5A7E", "btn_color" to "#FFB74D",
            "list" to Catalog.tasks.map {
                val state = when {
                    claimed(user, it) -> "3"
                    done(user, it) -> "2"
                    else -> "0"
                }
                // The app enables the button of state 2 only, draws 3 as claimed, and counts its
                // points up by total: the reward.
                linkedMapOf("task_id" to it.id, "title" to it.title, "money_text" to "+${it.money}",
                    "button_text" to when (state) { "3" -> "Claimed"; "2" -> "Claim"; else -> "${count(user, it)}/${it.total}" },
                    "state" to state, "total" to it.money)
            },
        ))
    }

    private fun claim(call: Call): Map<String, Any?> {
        val me = call.me()
        val task = Catalog.tasks.firstOrNull { it.id == call.param("task_id") } ?: throw ApiError("not_found", "No such task")
        if (claimed(me, task)) throw ApiError("claimed", "Already claimed today")
        if (!done(me, task)) throw ApiError("not_done", "The task is not finished yet")
        me.claimedTasks += "${today()}:${task.id}"
        state.book(me, "task", 0, task.money, "Task: ${task.title}")
        return emptyMap()
    }
}
