/*
 * Holds the API host, the asset host and the endpoint paths that requests are sent to.
 * setEnvironment picks one of three API hosts, and apiHost reads whichever is current. The asset
 * host is fixed to the online value in this file. Endpoint constants are relative paths without a
 * leading slash, and every host ends in a slash. getApiUserInfo builds the pipe-joined field list
 * that requests such as checkUpdate send as a parameter.
 */
package com.solrorel.vshow.net.http

object Apis {

    /**
     * setEnvironment accepts these codes. Any other integer falls back to the online host.
     */
    const val ENVIRONMENT_ONLINE = 0
    const val ENVIRONMENT_TEST_INTERNAL = 1
    const val ENVIRONMENT_TEST_OVERSEA = 2

    private const val API_HOST_ONLINE = "https://api.app.example/"
    private const val API_HOST_TEST_INTERNAL = "http://test.app.example:93/"
    private const val API_HOST_TEST_OVERSEA = "http://test.app.example:83/"


    /**
     * The getter reads API_HOST on each access, so callers see the latest setEnvironment choice. A
     * string built from an earlier read keeps the old host.
     */
    val apiHost get() = API_HOST
    /**
     * Stays on the online host until setEnvironment is called.
     */
    private var API_HOST = API_HOST_ONLINE

    private const val ASSETS_HOST_ONLINE = "http://asset.app.example/"
    /**
     * Nothing in this object reassigns this var, so it keeps the online value.
     */
    private var ASSETS_HOST = ASSETS_HOST_ONLINE

    /**
     * An empty ASSETS_HOST falls back to the online asset host, so the result is never empty.
     */
    fun getAssetsHost() = if (ASSETS_HOST.isEmpty()) ASSETS_HOST_ONLINE else ASSETS_HOST


    /**
     * For example, setEnvironment(2) selects the oversea test host, and setEnvironment(5) selects
     * the online host.
     */
    fun setEnvironment(environment: Int) {
        API_HOST = when (environment) {
            ENVIRONMENT_TEST_INTERNAL -> API_HOST_TEST_INTERNAL
            ENVIRONMENT_TEST_OVERSEA -> API_HOST_TEST_OVERSEA
            else -> API_HOST_ONLINE
        }
    }

    /**
     * As a const, this is built from ASSETS_HOST_ONLINE at compile time. It always points at the
     * online asset host, whatever getAssetsHost returns.
     */
    const val PUBLICIZE_VIDEO_URL = "${ASSETS_HOST_ONLINE}assets/android/xuanchuan.mp4"
    /**
     * VersionManager.checkUpdate posts to this path with an "infos" field list.
     */
    const val USER_INFO = "user/info"
    const val USER_LOGIN = "user/login"
    const val USER_CHECK_DEVICE = "user/check-device"
    const val USER_NEAR = "user/near"
    const val USER_TRAN = "user/tran"
    const val USER_INIT = "user/init"
    const val USER_LOCATE = "user/locate"
    const val USER_PERFECT = "user/perfect-info"
    const val USER_SMS = "user/sms"
    const val USER_SET_NOTE = "user/set-note"
    /**
     * Same path as USER_SET further down.
     */
    const val USER_TAG = "user/set"
    const val USER_GUEST = "user/guest-info"
    const val USER_REPORT = "user-report/create"
    const val USER_FAV_CREATE = "user-fav/create"
    const val USER_FAV_DELETE = "user-fav/delete"
    const val USER_BLACKLIST_CREATE = "user-blacklist/create"
    const val USER_BLACKLIST_DELETE = "user-blacklist/delete"
    const val USER_LOG_UPLOAD = "user/log-analysis"
    const val USER_NEW_USER_PRIZE = "user/new-user-prize"
    const val USER_AGREEMENT = "user/agreement"
    const val USER_CREATE_SET = "user-setting/create"
    const val USER_INFO_SAFE = "user/info-safe"
    const val USER_FEEDBACK = "feedback/create"
    const val USER_SEND_MESSAGE = "user/send-message"
    const val USER_FATE_SEND = "user/send-fate"
    const val USER_FATE_CLOSE = "user/close-fate"
    const val USER_FATE_LIST = "user/fate-list"
    const val USER_SET = "user/set"
    const val USER_SET_DEVICE_INFO = "user/set-device-info"
    const val CLOSE_USER = "user/close"

    const val AUTH_BANK_NAME = "auth/bank-name"
    const val AUTH_CREATE = "auth/create"
    const val AUTH_DETAIL = "auth/detail"
    const val WITHDRAW_CREATE = "withdraw/create"

    const val PAY_EXCHANGE = "pay/exchange"
    const val PAY_GG_NOTIFY = "pay/gg-notify"

    const val PAY_OTT_BANK_LIST = "pay/ott-bank-list"
    const val PAY_OTT_CURRENCY_LIST = "pay/ott-currency-list"
    const val PAY_CONFIG = "pay/config"


    //礼物
    const val GIFT_LOG_CREATE = "gift-log/create"

    //群动态
    const val LIKE_DYNAMIC = "dynamic/like"
    const val CREATE_COMMENT = "comment/create"
    /**
     * Different path from DELETE_COMMENT, which lives under dynamic/.
     */
    const val COMMENT_DELETE = "comment/delete"
    const val COMMENT_LIST = "comment/list"
    const val CREATE_DYNAMIC = "dynamic/create"
    const val DELETE_DYNAMIC = "dynamic/delete"
    const val DELETE_COMMENT = "dynamic/delete-comment"
    const val VIEW_DYNAMIC = "dynamic/view"
    const val RECOMMEND_DYNAMIC = "dynamic/recommend"

    //获取任务接口
    const val TASK_LOG_CREATE = "task-log/create"

    //获取随机头像接口
    const val AVATAR_CREATE = "avatar/create"

    const val ROOM_JOIN_DATING = "room/join-dating"

    //获取相册
    const val PHOTO_CREATE = "photo/create"
    const val PHOTO_SORT = "photo/set-sort"
    const val PHOTO_DELETE = "photo/delete"
    const val SET_ALBUM_PERMISSION = "photo/set-private"

    //获取邀约数据
    const val RANDOM_NICKNAME = "user/random-data"
    const val DATE_LIST = "date/index"
    const val DATE_MAP = "date/map-list"
    const val DATE_DETAIL = "date/detail"
    const val DATE_APPLY = "date/apply"
    const val DATE_APPLY_LIST = "date/apply-list"
    const val ADD_PARTY = "date/store"
    const val DATE_LIKE = "like/like"
    const val LIKE_LIST = "like/list"
    /**
     * Despite its name, this targets an interactive endpoint under user/, alongside
     * INTERACTIVE_LIST.
     */
    const val SYSTEM_MESSAGE  = "user/interactive-overview"

    //搜索
    const val SEARCH_USER= "search/user"
    const val SEARCH_HISTORY = "search/list"
    const val SEARCH_DEL = "search/del"
    const val SEARCH_CLEAR = "search/clear"
    //邀约互动消息
    const val INTERACTIVE_LIST = "user/interactive-list"
    const val INTERACTIVE_READ = "user/interactive-read"
    const val INTERACTIVE_CLEAR = "user/interactive-clear"

    const val ALI_OSS_SIGN = "file/sign"
    const val ALI_OSS_CHECK = "file/check"


    const val READ_MSG = "chat/read"
    const val TOP_CHAT = "chat/sort"
    const val DEL_CHAT = "chat/del"
    const val DEL_SOME_CHAT_MESSAGE = "chat/del-record"
    const val READ_ALL_MSG = "chat/read-all"
    const val DEL_ALL_CHAT = "chat/del-all"
    const val DEL_USER_ALL_CHAT = "chat/del-all-text"

    //消息提交接口
    const val CHECK_SERVICE = "coin/check-service"
    const val SEND_TEXT = "coin/text"
    const val SEND_GROUP_TEXT = "coin/group"
    const val USE_SERVICE = "coin/use-service"
    const val REVOKE_MESSAGE = "coin/revoke"

    const val CHAT_UP_LIST = "user-chat-up/index"
    const val DELETE_CHAT_UP_LIST = "user-chat-up/delete"
    const val EDIT_CHAT_UP_LIST = "user-chat-up/store"
    const val REPLY_CHAT_UP_LIST = "user-chat-up/reply-list"

    const val ROOM_END_DATING = "room/end-dating"
    const val STAT_MONEY = "user/stat-money"
    const val ROOM_DATING_IN = "room/dating-in"
    const val COIN_CHAT_START = "coin/chat-start"
    const val COIN_SEND_CHAT_DATA = "coin/send-chat-data"
    const val COIN_CHAT_TO = "coin/chat-to"
    const val COIN_CHAT_IN = "coin/chat-in"
    const val COIN_CHAT_END = "coin/chat-end"
    const val COIN_CHAT_REFUSE = "coin/chat-refuse"
    const val COIN_CHAT_CANCEL = "coin/chat-cancel"
    const val TIPS_OPEN_VIP = "coin/vip-tips"
    const val ROOM_POP_VIDEO_CHAT = "room/pop-video-chat"
    const val INVITE_OPEN_VIP = "coin/invite-open-vip"
    const val COIN_KILL_NOTICE = "coin/kill-notice"
    const val ROOM_POP_CHAT_CANCEL = "coin/pop-chat-cancel"
    const val DATING_SUCCESS_LIST = "coin/dating-match-list"
    const val ROOM_START_DATING = "room/start-dating"
    const val ROOM_CALL_RANDOM_USER = "room/call-random-user"
    const val GET_PRIZE = "withdraw/get-prize"

    //公会
    const val APPLY_GUILD = "trade-union/apply"
    const val APPLY_LIST = "trade-union/apply-list"
    const val HANDLE_APPLY = "trade-union/handle-apply"
    const val GUILD_INFO = "trade-union/union-info"
    const val EDIT_GUILD = "trade-union/save-union-info"
    const val GUILD_MEMBER = "trade-union/member-list"
    const val GUILD_QUIT_LIST = "trade-union/quit-list"
    const val GUILD_QUIT_HANDLE = "trade-union/handle-quit"
    const val GUILD_FLOW_DAY = "trade-union/stat-union-day"
    const val GUILD_FLOW_ANCHOR = "trade-union/stat-union-live"
    const val GUILD_OWNER_OVERVIEW = "trade-union/stat-union-overview"
    const val GUILD_FLOW_MEMBER = "trade-union/stat-union-member"
    const val GUILD_QUIT = "trade-union/quit"
    const val GUILD_PERSON_DETAIL = "trade-union/stat-person-detail"
    const val GUILD_PERSON_DAY = "trade-union/stat-person-day"
    const val GUILD_PERSON_OVERVIEW = "trade-union/stat-person-overview"
    const val GUILD_BASE_INFO = "trade-union/base-info"
    const val GUILD_CHECK = "trade-union/check-create"
    const val GUILD_LIST = "trade-union/union-list"
    const val CANCEL_GUILD = "trade-union/cancel"


    /**
     * Appends each name followed by '|' and then drops the final character. For example,
     * ("soft_version", "nickname") gives "soft_version|nickname", and a single name comes back
     * unchanged. With no arguments the string is empty, and substring(0, -1) throws
     * StringIndexOutOfBoundsException, so pass at least one name.
     */
    fun getApiUserInfo(vararg infos: String): String {
        var info = ""
        for (i in infos) info += "$i|"
        info = info.substring(0, info.length - 1)
        return info
    }

    /**
     * Plain concatenation with no separator added. The url should not start with '/', because the
     * host already ends in one.
     */
    fun getAssetsFullUrl(url: String) = getAssetsHost() + url
}
