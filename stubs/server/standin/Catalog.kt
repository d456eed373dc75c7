/*
 * API stand-in (see ApiServer): the fixed lists a real server keeps in its database and the app
 * reads — countries with their provinces and cities, gifts, stickers, topics, profile tags and
 * choices, date types, tasks, coin and VIP products, withdrawal currencies and banks. Small, made
 * up, each entry with the fields the app's models read. Image names are objects of the asset host.
 */
package standin

object Catalog {

    class Place(val code: Int, val name: String, val zh: String)

    private val countries = linkedMapOf(
        "CN" to "China", "US" to "United States", "SG" to "Singapore", "ID" to "Indonesia",
        "TH" to "Thailand", "VN" to "Vietnam", "MY" to "Malaysia", "TW" to "Taiwan",
    )

    fun countryName(code: String) = countries[code] ?: code

    val provinces = mapOf(
        "CN" to listOf(Place(110000, "Beijing", "北京"), Place(310000, "Shanghai", "上海"), Place(440000, "Guangdong", "广东")),
        "US" to listOf(Place(1001, "California", "加利福尼亚"), Place(1002, "New York", "纽约")),
        "SG" to listOf(Place(6501, "Singapore", "新加坡")),
        "ID" to listOf(Place(6201, "Jakarta", "雅加达"), Place(6202, "Bali", "巴厘")),
    )

    val cities = mapOf(
        110000 to listOf(Place(110100, "Beijing", "北京")),
        310000 to listOf(Place(310100, "Shanghai", "上海")),
        440000 to listOf(Place(440100, "Guangzhou", "广州"), Place(440300, "Shenzhen", "深圳"), Place(440600, "Foshan", "佛山")),
        1001 to listOf(Place(100101, "Los Angeles", "洛杉矶"), Place(100102, "San Francisco", "旧金山")),
        1002 to listOf(Place(100201, "New York City", "纽约市"), Place(100202, "Buffalo", "布法罗")),
        6501 to listOf(Place(650101, "Singapore", "新加坡")),
        6201 to listOf(Place(620101, "Jakarta", "雅加达")),
        6202 to listOf(Place(620201, "Denpasar", "登巴萨")),
    )

    fun place(p: Place) = linkedMapOf<String, Any?>(
        "code" to p.code, "name" to p.name, "name_zh_hans" to p.zh, "name_zh_hant" to p.zh, "name_th" to p.name,
        "name_vi" to p.name, "name_ms" to p.name, "name_id" to p.name, "char" to p.name.first().uppercase(),
    )

    class Gift(val id: String, val name: String, val price: Int, val type: String = "normal")

    val gifts = listOf(
        Gift("1", "Rose", 10), Gift("2", "Heart", 50), Gift("3", "Kiss", 100),
        Gift("4", "Crown", 500), Gift("5", "Love letter", 30, "text"),
    )

    fun gift(g: Gift) = linkedMapOf<String, Any?>(
        "active" to "1", "combo" to if (g.price <= 50) 1 else 0, "fans" to 0, "filename" to "assets/gift/${g.id}.png",
        "icon" to "assets/gift/${g.id}.png", "id" to g.id, "intro" to g.name, "luck" to "0", "name" to g.name, "pack" to "",
        "price" to g.price.toString(), "rate" to "0", "send_number" to listOf(1, 10, 66, 99), "star" to "0", "type" to g.type,
        "ward" to 0, "tips" to arrayListOf<String>(), "receive_number" to 0,
    )

    val motions = listOf(
        linkedMapOf("name" to "Faces", "icon" to "assets/motion/faces.png", "list" to (1..4).map { i ->
            linkedMapOf("id" to "f$i", "name" to "face $i", "cover" to "assets/motion/f$i.png", "pic" to "assets/motion/f$i.png",
                "png" to "assets/motion/f$i.png", "webp" to "assets/motion/f$i.webp")
        }),
    )

    val topics = listOf(
        linkedMapOf("topic_id" to "1", "topic_name" to "Daily life", "desc" to "What happened today", "background" to "assets/topic/1.png"),
        linkedMapOf("topic_id" to "2", "topic_name" to "Travel", "desc" to "Places worth a visit", "background" to "assets/topic/2.png"),
        linkedMapOf("topic_id" to "3", "topic_name" to "Love story", "desc" to "How we met", "background" to "assets/topic/3.png"),
    )

    /** The profile tags users pick from, by category. */
    val tags = linkedMapOf(
        "hobby" to listOf("1" to "Music", "2" to "Films", "3" to "Travel", "4" to "Cooking"),
        "character" to listOf("5" to "Calm", "6" to "Cheerful", "7" to "Honest"),
    )

    fun tag(id: String): Map<String, String>? =
        tags.entries.firstNotNullOfOrNull { (category, list) -> list.firstOrNull { it.first == id || it.second == id }?.let { mapOf("id" to it.first, "name" to it.second, "category" to category) } }

    val infoList = linkedMapOf(
        "job" to listOf("Student", "Engineer", "Teacher", "Doctor", "Designer", "Other"),
        "expectation" to listOf("Friendship", "Dating", "Marriage"),
        "emotional_attitude" to listOf("Single", "Secret", "Divorced"),
    )

    val dateTypes = listOf(
        linkedMapOf("name" to "Dinner", "key" to "dinner", "icon" to "assets/date/dinner.png", "icon2" to "assets/date/dinner2.png"),
        linkedMapOf("name" to "Movie", "key" to "movie", "icon" to "assets/date/movie.png", "icon2" to "assets/date/movie2.png"),
        linkedMapOf("name" to "Sports", "key" to "sports", "icon" to "assets/date/sports.png", "icon2" to "assets/date/sports2.png"),
    )

    val dateMaps = linkedMapOf(
        "time_map" to listOf("all" to "Any time", "today" to "Today", "week" to "This week"),
        "gender_map" to listOf("0" to "All", "1" to "Men", "2" to "Women"),
        "date_type_map" to listOf("all" to "All") + dateTypes.map { it["key"]!! to it["name"]!! },
    )

    class Task(val id: String, val title: String, val money: Int, val total: Int)

    /** Daily tasks of women (earn money) — finished by the count of things done today. */
    val tasks = listOf(
        Task("1", "Reply to 5 messages", 20, 5), Task("2", "Post a moment", 30, 1), Task("3", "Answer a video call", 50, 1),
    )

    /** A coin pack, or vipDays of VIP (vipLevel 1) or SVIP (vipLevel 2). */
    class Product(val gid: String, val coins: Int, val amount: Double, val vipDays: Int = 0, val name: String = "", val vipLevel: Int = 0)

    val coinProducts = listOf(
        Product("coins_60", 60, 0.99), Product("coins_300", 300, 4.99), Product("coins_1200", 1200, 19.99),
    )

    val vipProducts = listOf(
        Product("vip_30", 0, 9.99, 30, "1 month", 1), Product("vip_90", 0, 24.99, 90, "3 months", 1),
        Product("vip_365", 0, 79.99, 365, "12 months", 1),
    )

    val svipProducts = listOf(
        Product("svip_30", 0, 19.99, 30, "1 month", 2), Product("svip_90", 0, 49.99, 90, "3 months", 2),
        Product("svip_365", 0, 159.99, 365, "12 months", 2),
    )

    fun product(gid: String) = (coinProducts + vipProducts + svipProducts).firstOrNull { it.gid == gid }

    val currencies = listOf("USD" to "US Dollar", "SGD" to "Singapore Dollar", "IDR" to "Indonesian Rupiah")

    val banks = mapOf("CN" to listOf("Bank of China", "ICBC", "China Merchants Bank"),
        "ID" to listOf("Bank Central Asia", "Bank Mandiri"), "SG" to listOf("DBS", "OCBC"))

    /** Card number prefixes of the banks the CN card lookup knows. */
    val cardPrefixes = listOf("621661" to "Bank of China", "622202" to "ICBC", "621483" to "China Merchants Bank")
}
