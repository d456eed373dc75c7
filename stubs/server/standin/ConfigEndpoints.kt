/*
 * API stand-in (see ApiServer): the app's configuration and fixed lists — sys_config (the keys of
 * the sign-in SDKs, given to the sign-in stand-ins, and the app's UI switches), the latest release,
 * provinces and cities of a country, profile choices and tags.
 */
package standin

class ConfigEndpoints(state: State) : EndpointGroup(state) {

    override val publicInfos = setOf("sys_config", "soft_version", "province_list", "city_list")

    override val infos = mapOf<String, Info>(
        "sys_config" to { _, _ -> sysConfig() },
        "soft_version" to { _, _ ->
            linkedMapOf("number" to state.release.number, "name" to state.release.name, "intro" to "Fixes and improvements",
                "filename" to state.release.filename, "support_number" to 1000)
        },
        "province_list" to { call, user -> (Catalog.provinces[country(call, user)] ?: emptyList()).map(Catalog::place) },
        "city_list" to { call, user ->
            (Catalog.provinces[country(call, user)] ?: emptyList()).associate { p -> p.code.toString() to (Catalog.cities[p.code] ?: emptyList()).map(Catalog::place) }
        },
        "info_list" to { _, _ -> Catalog.infoList },
        "tag_system_data" to { _, _ ->
            Catalog.tags.map { (category, list) -> mapOf("category" to category, "list" to list.map { mapOf("id" to it.first, "name" to it.second, "category" to category) }) }
        },
    )

    private fun country(call: Call, user: User) = call.param("country").ifEmpty { user.country.ifEmpty { "CN" } }

    private fun sysConfig() = linkedMapOf(
        "facebook" to mapOf("facebook_app_id" to "100000000000001", "fb_login_protocol_scheme" to "fb100000000000001"),
        "google_and" to mapOf("server_client_id" to "standin-google-client"),
        "bugly" to mapOf("appid" to ""),
        "weixin" to mapOf("appid" to PayEndpoints.WX_APP_ID),
        "line" to mapOf("channel_id" to "1600000001"),
        "youdao" to mapOf("app_key" to ""),
        "twitter" to mapOf("key" to "standin-twitter-key", "secret" to "standin-twitter-secret"),
        "not_analysis" to emptyList<String>(),
        "app_config" to mapOf("login_ui" to 0, "home_list_click" to 0, "fg_mute_ring" to 0, "fg_mute_vibrate" to 0),
    )
}
