/*
 * API stand-in (see ApiServer): gifts. The sender pays price × number coins (no_coin when short),
 * the receiver earns the same as money, and the gift goes to both as a chat message (data_type
 * gift, or gift_text for a text gift, which the receiver claims by reading it).
 */
package standin

class GiftEndpoints(state: State, private val push: Push) : EndpointGroup(state) {

    override val routes = mapOf<String, Route>(
        "gift-log/create" to ::create,
    )

    override val infos = mapOf<String, Info>(
        "gift_list" to { call, _ ->
            Catalog.gifts.filter { (call.param("is_gift_text") == "1") == (it.type == "text") }.map(Catalog::gift)
        },
    )

    private fun create(call: Call): Map<String, Any?> {
        val me = call.me()
        val to = state.user(call.intParam("to_uid"))
        if (to.uid == me.uid) throw ApiError("param_error", "That is you")
        if (state.blocked(to.uid, me.uid)) throw ApiError("blocked", "You have been blocked by this user")
        val gift = Catalog.gifts.firstOrNull { it.id == call.param("gift_id") } ?: throw ApiError("not_found", "No such gift")
        val number = call.intParam("number", 1).coerceAtLeast(1)
        val cost = gift.price * number
        if (me.coins < cost) throw ApiError("no_coin", "Not enough coins")
        state.book(me, "gift", -cost, 0, "${gift.name} × $number to ${to.nickname}", to.uid)
        state.book(to, "gift", 0, cost, "${gift.name} × $number from ${me.nickname}", me.uid)
        // The same gift again within the combo time counts on.
        val last = state.texts.values.lastOrNull { it.from == me.uid && it.to == to.uid && it.data["data_type"] == "gift" && it.data["id"] == gift.id }
        val comboNumber = if (last != null && System.currentTimeMillis() - last.createdAtMs < COMBO_TTL) (last.data["combo_number"] as Int) + number else number
        val giftText = call.param("gift_text")
        val data = if (giftText.isNotEmpty()) linkedMapOf<String, Any?>("data_type" to "gift_text", "id" to gift.id, "name" to gift.name,
            "number" to number, "price" to gift.price.toString(), "filename" to Catalog.gift(gift)["filename"], "is_gift_text" to 1,
            "gift_text" to linkedMapOf<String, Any?>("text" to giftText, "status" to 0, "tips" to "Read it to get the gift",
                "expired_at" to System.currentTimeMillis() / 1000 + 86_400, "filename" to Catalog.gift(gift)["filename"]),
            "coin_log" to mapOf("to" to mapOf("money" to cost.toString())))
        else linkedMapOf<String, Any?>("data_type" to "gift", "id" to gift.id, "name" to gift.name, "number" to number,
            "price" to gift.price.toString(), "filename" to Catalog.gift(gift)["filename"], "effect_pic" to Catalog.gift(gift)["icon"], "effect_540p" to "", "effect_1080p" to "",
            "combo" to Catalog.gift(gift)["combo"], "combo_number" to comboNumber, "combo_ttl" to COMBO_TTL, "loop_count" to 1,
            "is_gift_text" to 0, "coin_log" to mapOf("to" to mapOf("money" to cost.toString())))
        val text = push.text(me.uid, to.uid, data)
        return linkedMapOf("msg" to msgBean(state, text) + mapOf("push" to 1),
            "coin_log" to mapOf("from" to mapOf("has_coins" to me.coins.toString()), "to" to mapOf("money" to cost.toString())))
    }

    companion object {
        const val COMBO_TTL = 3000L
    }
}
