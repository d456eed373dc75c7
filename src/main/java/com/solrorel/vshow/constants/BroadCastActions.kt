package com.solrorel.vshow.constants

/**
 * 记录发送广播时的 Broadcast Action
 */

object BroadCastActions {

    /**
     * 用户退出登录
     */
    const val ACTION_USER_LOGOUT = "com.solrorel.vshow.action.userLogout"

    /**
     * 用户登录成功
     */
    const val ACTION_USER_LOGIN = "com.solrorel.vshow.action.userLogin"

    /**
     * 微信登录返回 code
     */
    const val ACTION_WX_LOGIN_CODE = "com.solrorel.vshow.action.wxLoginCode"

    /**
     * 权限请求结果
     */
    const val ACTION_REQUEST_PERMISSIONS_RESULT = "com.solrorel.vshow.action.requestPermissionsResult"

    /**
     * 多端登录发生变化
     */
    const val ACTION_MULTI_LOGIN_STATUS_CHANGED = "com.solrorel.vshow.action.multiLoginStatusChanged"

    /**
     * 更新用户的金币显示
     */
    const val ACTION_REFRESH_COINS = "com.solrorel.vshow.action.refreshCoins"

    /**
     * 刷新评论用语
     */
    const val ACTION_REFRESH_COMMENT_WORDS = "com.solrorel.vshow.action.refreshCommentWords"

    /**
     * 广播更新动态动态列表界面
     */
    const val ACTION_UPDATE_DYNAMIC = "com.solrorel.vshow.action.updateDynamic"

    /**
     * 用户即将被退出登录
     */
    const val ACTION_USER_SOON_LOGOUT = "com.solrorel.vshow.action.userSoonLogout"

    /**
     * 动态列表界面传给首页界面Action
     */
    const val ACTION_DYNAMIC_LIST_TO_HOMEPAGE_RESULT = "com.solrorel.vshow.action.dynamicListToHomepageResult"

    /**
     * 刷新约会列表
     */
    const val ACTION_UPDATE_DATE = "com.solrorel.vshow.action.updateDate"

    /**
     * 停止语音速配
     */
    const val ACTION_STOP_SPEED_DATING = "com.solrorel.vshow.action.stopSpeedDating"

    /**
     * 刷新快照列表
     */
    const val ACTION_UPDATE_MOMENT = "com.solrorel.vshow.action.updateMoment"
}
