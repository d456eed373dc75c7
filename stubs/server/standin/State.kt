/*
 * The API stand-in's in-memory state (see ApiServer): users, their tokens, devices and SMS codes,
 * follows, visits and blocks, posts (moments and dates) with their comments, likes and sign-ups,
 * interaction notices, chat messages and conversations, coin logs, orders, calls and speed-dating
 * rooms, guilds, tasks and search history. Plain data; every read and change of it happens while
 * holding the State's lock (`synchronized(state)`), which the API server and the broker take.
 */
package standin

import java.util.concurrent.atomic.AtomicInteger

class User(val uid: Int, var token: String) {
    var nickname = ""
    var avatar = ""
    var gender = 0
    var birthday = ""
    var country = "CN"
    var sign = ""
    var phone = ""
    var password = ""
    var guest = false
    var closed = false
    var anchorLevel = 0
    /** The device of the latest login (multi_login_status). */
    var deviceId = ""
    /** province, city, job, height, weight, love, mate_require, constellation */
    val detail = LinkedHashMap<String, String>()
    val tagIds = ArrayList<String>()
    /** location, location_name, photo_private */
    val settings = LinkedHashMap<String, String>()
    var coins = 0
    var money = 0
    /** VIP until, ms; 0 = never VIP. */
    var vipUntil = 0L
    var vipLevel = 0
    var unionId = 0
    var latitude = 0.0
    var longitude = 0.0
    var videoChatPrice = 60
    var magiskOpen = 0
    var datingCover = ""
    var inviter = ""
    val notes = HashMap<Int, String>()
    val photos = ArrayList<Photo>()
    val avatars = ArrayList<Photo>()
    val chatUps = ArrayList<ChatUp>()
    var lastSeen = 0L
    val createdAt = System.currentTimeMillis()
    var newCoins = 0
    var newPrizeClaimed = false
    var fateClosed = false
    val claimedTasks = HashSet<String>()
    val searches = ArrayList<String>()
    /** Photos this user paid to see. */
    val seenPhotos = HashSet<Int>()
    var bankCard: Map<String, String>? = null
    var authRestTimes = 3
    /** A prize (money) to claim with withdraw/get-prize. */
    var pendingPrize = 0

    val isVip get() = vipUntil > System.currentTimeMillis()
    /** SVIP (vipLevel 2) unlocks the paid services too. */
    val isSvip get() = isVip && vipLevel >= 2
    val isOnline get() = System.currentTimeMillis() - lastSeen < 5 * 60_000
}

data class Photo(val id: Int, val filename: String, val time: Long, var sort: Int, var likes: Int = 0)

data class ChatUp(val id: Int, var content: String, var checked: Int = 0)

/** A moment (data_type 1 / 3 = love story) or a date (data_type "date"). */
class Post(val id: Int, val uid: Int, val isDate: Boolean) {
    var content = ""
    var photos = ArrayList<String>()
    var video: Map<String, String>? = null
    var width = 0
    var height = 0
    var rotation = 0
    var audioUrl = ""
    var audioDuration = 0
    var topicId = ""
    var dataType = "1"
    val createdAt = System.currentTimeMillis()
    val likes = LinkedHashMap<Int, Long>()
    var views = 0
    var commentPermission = "0"
    /** Date fields: type, province, city, address, addr_name, longitude, latitude, expect_tags, expect_num. */
    val date = LinkedHashMap<String, String>()
    var dateAt = 0L
    var dateState = "1"
}

data class Comment(val id: Int, val postId: Int, val uid: Int, val toUid: Int, val parentId: Int, val content: String,
                   val createdAt: Long = System.currentTimeMillis())

data class DateApply(val id: Int, val dateId: Int, val uid: Int, val photos: String, val createdAt: Long = System.currentTimeMillis())

/** An interaction notice: type "interactive" (comment, like) or "apply_msg" (date sign-up). */
data class Notice(val id: Int, val toUid: Int, val fromUid: Int, val type: String, val operType: String,
                  val content: String, val postId: Int, val createdAt: Long = System.currentTimeMillis(), var readAt: Long = 0)

/** A chat message; data is what the receiver's app shows (MsgData). */
class ChatText(val id: Int, val msgId: String, val from: Int, val to: Int, val data: Map<String, Any?>,
               val createdAtMs: Long = System.currentTimeMillis()) {
    val deletedFor = HashSet<Int>()
}

/** One side's view of a conversation with peer. */
class Conversation(val uid: Int, val peer: Int) {
    var unread = 0
    var sort = 0
    var clearedAt = 0L
    var updatedAt = System.currentTimeMillis()
}

data class CoinLog(val uid: Int, val toUid: Int, val type: String, val coins: Int, val hasCoins: Int,
                   val money: Int, val hasMoney: Int, val text: String, val createdAt: Long = System.currentTimeMillis())

/** An order of a pay channel (wx, alipay) for a product, paid once a payment is recorded. */
data class Order(val id: String, val uid: Int, val gid: String, val channel: String, var paid: Boolean = false)

/** A video call between caller and callee in room roomId. */
class VideoCall(val roomId: Int, val caller: Int, val callee: Int, val isDating: Int) {
    val startedAt = System.currentTimeMillis()
    var answeredAt = 0L
    var endedAt = 0L
    var hdMode = 0
    var billedMinutes = 0
    /** Sides whose app went to the background during the call. */
    val away = HashSet<Int>()
}

/** A speed-dating room an anchor opened; its topic carries the viewer list. */
class DatingRoom(val id: Int, val anchor: Int) {
    val topic = "room/$id"
    val viewers = LinkedHashSet<Int>()
}

class Guild(val id: Int, var chairman: Int) {
    var name = ""
    var avatar = ""
    var intro = ""
    var notice = ""
    var material = ArrayList<String>()
    val members = LinkedHashMap<Int, Int>()
    /** Join ("apply") and quit requests by id. */
    val requests = LinkedHashMap<Int, GuildRequest>()
}

data class GuildRequest(val id: Int, val uid: Int, val kind: String, var state: Int = 0)

/** A release of the app (user/info soft_version) and the APK the asset host serves for it, if any. */
class Release(val number: Int, val name: String, val apk: ByteArray? = null) {
    /** Where the asset host serves the APK. */
    val filename get() = "http://asset.app.example/assets/android/vshow-$name.apk"
}

class State {
    private val nextUid = AtomicInteger(1001)
    private val nextId = AtomicInteger(1)
    val users = java.util.concurrent.ConcurrentHashMap<Int, User>()
    val devices: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()
    /** Sign-in identities (type:id) to uids. */
    val identities = HashMap<String, Int>()
    /** The last SMS code sent to a phone. */
    val smsCodes = HashMap<String, String>()
    /** follower to followed */
    val follows = LinkedHashSet<Pair<Int, Int>>()
    val blocks = LinkedHashSet<Pair<Int, Int>>()
    /** visitor, visited, time */
    val visits = ArrayList<Triple<Int, Int, Long>>()
    val posts = LinkedHashMap<Int, Post>()
    val comments = LinkedHashMap<Int, Comment>()
    val applies = LinkedHashMap<Int, DateApply>()
    val notices = LinkedHashMap<Int, Notice>()
    val texts = LinkedHashMap<Int, ChatText>()
    val conversations = HashMap<Pair<Int, Int>, Conversation>()
    val coinLogs = ArrayList<CoinLog>()
    val orders = HashMap<String, Order>()
    val purchaseTokens = HashSet<String>()
    val calls = HashMap<Int, VideoCall>()
    val rooms = HashMap<Int, DatingRoom>()
    val guilds = LinkedHashMap<Int, Guild>()
    val feedback = ArrayList<Map<String, String>>()
    val reports = ArrayList<Map<String, String>>()
    /** The latest release: by default the app's own version, so no update is offered; a test may set a newer one. */
    var release = Release(1037, "1.0.37")

    fun newId(): Int = nextId.getAndIncrement()

    fun newUser(): User = synchronized(this) {
        nextUid.getAndIncrement().let { uid ->
            User(uid, "t$uid-${System.nanoTime()}").also { users[uid] = it }
        }
    }

    /**
     * The user whose uid and token the request carries, else null.
     */
    fun userOf(params: Map<String, String>): User? =
        params["_uid"]?.toIntOrNull()?.let { users[it] }?.takeIf { it.token == params["token"] && !it.closed }

    fun user(uid: Int): User = users[uid]?.takeIf { !it.closed } ?: throw ApiError("no_user", "No such user")

    /** Real members: not guests, not closed. */
    fun people(): List<User> = users.values.filter { !it.guest && !it.closed }.sortedByDescending { it.createdAt }

    fun follows(from: Int, to: Int) = Pair(from, to) in follows

    fun blocked(by: Int, uid: Int) = Pair(by, uid) in blocks

    fun conversation(uid: Int, peer: Int): Conversation = conversations.getOrPut(Pair(uid, peer)) { Conversation(uid, peer) }

    /** Changes coins and money of a user and logs it under type (e.g. "pay", "gift", "chat", "withdraw"). */
    fun book(user: User, type: String, coins: Int, money: Int, text: String, toUid: Int = 0) {
        user.coins += coins
        user.money += money
        coinLogs += CoinLog(user.uid, toUid, type, coins, user.coins, money, user.money, text)
    }
}
