/*
 * Request codes are const val, so each use site gets the number inlined at compile time and a when
 * branch on requestCode can match them directly. Nothing checks that two names hold different
 * values; uniqueness rests on choosing each number by hand, and every value declared here is
 * currently distinct. The small codes sit between 1 and 44, the two login codes are written in
 * hex, and the animation code is 65535. Every value fits in 16 bits, the range androidx
 * FragmentActivity accepts for a requestCode.
 */
package com.solrorel.vshow.constants

/**
 * 这个文件的作用是记录类似于 startActivityForResult 的RequestCode
 * 防止不同的页面中出现重复的 RequestCode ,导致的 onActivityResult 异常
 */

object ActivityRequestCode {

    /**
     * 和语言选择的 Activity 有关
     */
    const val TO_LOCALE_SELECTOR_ACTIVITY_REQUEST_CODE = 1

    /**
     * 选择国家的跳转页面
     */
    const val COUNTRY_SELECTOR_REQUEST_CODE = 2

    /**
     * 从从图库中选择图片
     */
    const val REQUEST_SELECT_IMAGES_CODE = 3

    /**
     * 跳转到另一个页面做相应的事情
     */
    const val TO_JUMP_PAGE_REQUEST_CODE = 4

    /**
     * 跳转到该页面的权限页面
     */
    const val TO_PERMISSION_SETTINGS_REQUEST_CODE = 6

    /**
     * 关于忽略电池优化的权限页面
     */
    const val IGNORE_BATTERY_OPTIMIZATIONS_REQUEST_CODE = 7

    /**
     * 开启通知权限
     */
    const val ENABLE_NOTIFICATIONS_REQUEST_CODE = 8

    /**
     * 添加或编辑个性签名
     */
    const val EDIT_SIGN_REQUEST_CODE = 9

    /**
     * 从相册选择图片
     */
    const val REQUEST_SELECT_ALBUM_CODE = 10

    /**
     * 安装apk的许可请求
     */
    const val PACKAGE_INSTALL_PERMISSION_REQUEST_CODE = 11

    /**
     * 编辑页面占位图片请求
     */
    const val EDIT_REQUEST_SELECT_IMAGES_CODE = 12

    /**
     * Kept apart from TO_LOCALE_SELECTOR_ACTIVITY_REQUEST_CODE (1) so that a page starting the
     * same selector can tell which request a result belongs to by its value alone.
     */
    const val EDIT_TO_LOCALE_SELECTOR_ACTIVITY_REQUEST_CODE = 13

    /**
     * 聊天页面选择照片
     */
    const val CHAT_REQUEST_SELECT_IMAGES_CODE = 14

    /**
     * 创建工会页面中选择图片
     */
    const val CREATE_GUILD_REQUEST_SELECT_IMAGES_CODE = 15

    /**
     * 创建工会页面中选择相册
     */
    const val CREATE_GUILD_REQUEST_SELECT_ALBUM_CODE = 16

    /**
     * 完善信息是的页面完善图片
     */
    const val PERFECT_INFO_REQUEST_SELECT_IMAGES_CODE = 17

    /**
     * 编辑举报中用户上传的图片
     */
    const val REPORT_REQUEST_SELECT_IMAGES_CODE = 18

    /**
     * 添加动态选择图片
     */
    const val REQUEST_ADD_DYNAMIC_SELECT_PICTURE_CODE = 19

    /**
     * 添加动态选择视频
     */
    const val REQUEST_ADD_DYNAMIC_VIDEO_CODE = 20

    /**
     * 添加银行卡时选择国家
     */
    const val ADD_BANK_CARD_SELECT_COUNTRY_REQUEST_CODE = 21

    /**
     * Qtt 编辑用户信息
     */
    const val EDIT_USER_INFO_REQUEST_CODE = 22

    /**
     * Qtt 新增或编辑银行卡
     */
    const val ADD_OR_EDIT_BANK_CARD_REQUEST_CODE = 23

    /**
     * Qtt 选择货币
     */
    const val SELECT_QTT_CURRENCY_REQUEST_CODE = 24

    /**
     * Qtt 选择银行
     */
    const val SELECT_QTT_BANK_NAME_REQUEST_CODE = 25

    /**
     * 动态列表页面传递给主页面请求
     */
    const val DYNAMIC_LIST_TO_HOMEPAGE_REQUEST_CODE = 26

    /**
     * 聊天页面选择更新图片
     */
    const val CHAT_UP_REQUEST_SELECT_IMAGES_CODE = 27

    /**
     * 开通VIP
     */
    const val OPEN_VIP_REQUEST_CODE = 28

    /**
     * 查看相册
     */
    const val VIEW_ALBUM_REQUEST_CODE = 29

    /**
     * 意见反馈页面选择图片
     */
    const val FEEDBACK_REQUEST_SELECT_IMAGES_CODE = 30

    /**
     * 首页"我的"页面选择图片
     */
    const val INDEX_ME_REQUEST_SELECT_IMAGES_CODE = 31

    /**
     * 查看积分
     */
    const val INDEX_FEMALE_NEWER_INTEGRAL_CODE = 32

    /**
     * 编辑个人详情页面选择照片code
     */
    const val EDIT_AVATAR_SELECT_IMAGES_CODE = 33

    /**
     * EditInformationActivity页面中
     * itemEditInformationLable中点击跳转到LocationActivity页面
     */
    const val EDIT_INFORMATION_ITEM_LOCATION = 34

    /**
     * 添加派对选择封面
     */
    const val REQUEST_ADD_PARTY_SELECT_PICTURE_CODE = 35

    /**
     * 添加派对跳转到选择Location页面
     */
    const val REQUEST_ADD_PARTY_SELECT_LOCALE_CODE = 36

    /**
     * 跳转到选择位置页面
     */
    const val REQUEST_POI_SELECT_LOCALE_CODE = 37

    /**
     * 跳转到地图上选择位置
     */
    const val REQUEST_POI_SELECT_LOCALE_MAP = 38

    /**
     * 注册 选择出生年月日页面跳转
     */
    const val SIGN_UP_DATE_SELECT_PHOTO = 39

    /**
     * 当从位置选择页面跳转到地图选择位置页面时 搜索到了数据并选择返回
     */
    const val REQUEST_SEARCH_SELECT_LOCALE_CODE = 40

    /**
     * EditInformationActivity页面中跳转到添加位置页面
     */
    const val EDIT_INFORMATION_SELECT_LOCALE_CODE = 41

    /**
     * 编辑标签选择
     */
    const val EDIT_TAG_SELECT_CODE = 42

  /**
   * 0x1001 is 4097 and 0x1000 below is 4096. Both sit well above the small codes, so they cannot
   * clash with them unless that list grows past 4095.
   */
  const val GOOGLE_LOGIN_REQUEST_CODE = 0x1001

  const val LINE_LOGIN_REQUEST_CODE = 0x1000

  /**
     * 默认的场景切换动画启动请求码
     */
    const val DEFAULT_START_SCENE_TRANSITION_ANIMATION_REQUEST_CODE = 65535
   /**
    * 43 and 44 continue the small sequence after EDIT_TAG_SELECT_CODE (42), even though they are
    * declared after the hex and 65535 codes. A new small code should therefore start from 45.
    */
   const val REQUEST_ADD_MOMENT_SELECT_PICTURE_CODE = 43
   const val REQUEST_TO_MOMENT_DETAIL_CODE = 44
}
