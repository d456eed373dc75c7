/*
 * Keeps one set of beauty settings per tag in a private SharedPreferences file named after that
 * tag. The settings are integer levels for each face adjustment, plus a chosen filter and motion
 * template with their list positions. loadConfig reads every stored value, pushes each one to
 * txBeautySDKManager and copies the levels into the first tab of the given BeautyInfo.
 * updateConfig changes the in-memory fields as items are edited, and saveAllConfigs writes them
 * all back under the keys loadConfig reads. Instances come only from get, which caches them by
 * tag, so all callers using one tag share one object.
 */
package com.tencent.liteav.demo.beauty

import android.content.Context
import android.content.SharedPreferences

import com.tencent.liteav.demo.beauty.model.BeautyInfo
import com.tencent.liteav.demo.beauty.model.ItemInfo
import com.tencent.liteav.demo.beauty.model.TabInfo

import java.util.HashMap

/**
 * 美颜配置信息
 *
 */
class TXBeautyConfig private constructor(
    context: Context,
    private val txBeautySDKManager: TXBeautySDKManager, tag: String
) {

    /**
     * The cache lasts for the whole process and is never cleared, so a tag keeps the first
     * instance built for it.
     */
    companion object {
        private val cacheConfigs = HashMap<String, TXBeautyConfig>()

        /**
         * Returns the cached instance for tag, or builds and caches a new one. On a cache hit the
         * context and txBeautySDKManager arguments are ignored, so the instance keeps using the
         * manager it was built with. For example, get(ctx, m1, "a") followed by get(ctx, m2, "a")
         * returns an object still bound to m1.
         */
        fun get(context: Context, txBeautySDKManager: TXBeautySDKManager, tag: String): TXBeautyConfig {
            return if (cacheConfigs.containsKey(tag)) {
                cacheConfigs[tag]!!
            } else TXBeautyConfig(context, txBeautySDKManager, tag).also {
                cacheConfigs[tag] = it
            }
        }
    }


    /**
     * Index of the selected style, readable from outside. Only loadConfig and updateConfig change
     * it; updateConfig sets only 0, 1 or 2.
     */
    var beautyStyle = 0
        private set
    /**
     * One level is shared by all three styles, so choosing another style overwrites it with the
     * new level instead of keeping a level per style.
     */
    private var beautyStyleLevel: Int = 0
    private var meiBaiLevel: Int = 0
    private var hongRunLevel: Int = 0
    private var daYanLevel: Int = 0
    private var shouLianLevel: Int = 0
    private var vLianLevel: Int = 0
    private var xiaBaLevel: Int = 0
    private var duanLianLevel: Int = 0
    private var shouBiLevel: Int = 0
    private var liangYanLevel: Int = 0
    private var baiYaLevel: Int = 0
    private var quZhouLevel: Int = 0
    private var quYanDaiLevel: Int = 0
    private var faLingWenLevel: Int = 0
    private var faJiXianLevel: Int = 0
    private var yanJuLevel: Int = 0
    private var yanJiaoLevel: Int = 0
    private var zuiXingLevel: Int = 0
    private var biYiLevel: Int = 0
    private var biWeiZhiLevel: Int = 0
    private var chunHouDuLevel: Int = 0
    private var lianXingLevel: Int = 0
    /**
     * Drawable id from decodeFilterResource, or 0 when the item type has no match. It is saved as
     * lv_jing_id and passed to setFilter on the next load.
     */
    private var lvJingResId: Int = 0
    /**
     * List position of the chosen filter. It is only stored, restored and exposed here; no manager
     * call uses it.
     */
    var lvJingPosition: Int = 0
        private set

    //动效的位置， 路径
    var dongXiaoPosition = 0
        private set
    /**
     * Material path of the chosen motion template. It pairs with dongXiaoPosition the way
     * lvJingResId pairs with lvJingPosition.
     */
    private var dongXiaoPath: String = ""

    private val preferences: SharedPreferences
    init {
        // Each tag gets its own file, so tag "live" reads and writes "live_tx_beauty" and settings
        // for different tags never mix. The context is used only here and is not kept as a field.
        preferences = context.getSharedPreferences(tag + "_tx_beauty", Context.MODE_PRIVATE)
    }

    /**
     * Requires beautyTabList[0] to be a TabInfo with at least 24 items, because levels go to fixed
     * indices 0 to 23; otherwise the cast or the indexing throws. Each setting is read with a
     * default, applied to the manager, then mirrored into the item at its fixed index. Filter and
     * motion values reach the manager but are not written into beautyInfo; callers read
     * lvJingPosition and dongXiaoPosition instead. Returns the same object it was given.
     */
    fun loadConfig(beautyInfo: BeautyInfo): BeautyInfo {

        // The style is sent before its level, the same order updateConfig uses.
        beautyStyle = preferences.getInt("beauty_style", 0)
        txBeautySDKManager.setBeautyStyle(beautyStyle)

        // With no stored keys, the defaults are style 0 at level 4, meiBai at 1 and every other
        // level at 0.
        beautyStyleLevel = preferences.getInt("beauty_style_level", 4)
        txBeautySDKManager.setBeautyStyleLevel(beautyStyleLevel)
        // Items 0 to 2 are the three styles, so only the selected style's item shows the shared
        // level. A stored style outside 0..2 skips this UI step but has already been sent to the
        // manager.
        if (beautyStyle in 0..2) {
            (beautyInfo.beautyTabList[0] as TabInfo).tabItemList[beautyStyle].itemLevel = beautyStyleLevel
        }

        //美白
        meiBaiLevel = preferences.getInt("mei_bai_level", 1)
        txBeautySDKManager.setWhitenessLevel(meiBaiLevel)
        (beautyInfo.beautyTabList[0] as TabInfo).tabItemList[3].itemLevel = meiBaiLevel

        //红润
        hongRunLevel = preferences.getInt("hong_run_level", 0)
        txBeautySDKManager.setRuddyLevel(hongRunLevel)
        (beautyInfo.beautyTabList[0] as TabInfo).tabItemList[4].itemLevel = hongRunLevel

        //大眼
        daYanLevel = preferences.getInt("da_yan_level", 0)
        txBeautySDKManager.setEyeScaleLevel(daYanLevel)
        (beautyInfo.beautyTabList[0] as TabInfo).tabItemList[5].itemLevel = daYanLevel

        //瘦脸
        shouLianLevel = preferences.getInt("shou_lian_level", 0)
        txBeautySDKManager.setFaceSlimLevel(shouLianLevel)
        (beautyInfo.beautyTabList[0] as TabInfo).tabItemList[6].itemLevel = shouLianLevel

        //V脸
        vLianLevel = preferences.getInt("v_lian_level", 0)
        txBeautySDKManager.setFaceVLevel(vLianLevel)
        (beautyInfo.beautyTabList[0] as TabInfo).tabItemList[7].itemLevel = vLianLevel

        //下巴
        xiaBaLevel = preferences.getInt("xia_ba_level", 0)
        txBeautySDKManager.setChinLevel(xiaBaLevel)
        (beautyInfo.beautyTabList[0] as TabInfo).tabItemList[8].itemLevel = xiaBaLevel

        //短脸
        duanLianLevel = preferences.getInt("duan_lian_level", 0)
        txBeautySDKManager.setFaceShortLevel(duanLianLevel)
        (beautyInfo.beautyTabList[0] as TabInfo).tabItemList[9].itemLevel = duanLianLevel

        //瘦鼻
        shouBiLevel = preferences.getInt("shou_bi_level", 0)
        txBeautySDKManager.setNoseSlimLevel(shouBiLevel)
        (beautyInfo.beautyTabList[0] as TabInfo).tabItemList[10].itemLevel = shouBiLevel

        //亮眼
        liangYanLevel = preferences.getInt("liang_yan_level", 0)
        txBeautySDKManager.setEyeLightenLevel(liangYanLevel)
        (beautyInfo.beautyTabList[0] as TabInfo).tabItemList[11].itemLevel = liangYanLevel

        //白牙
        baiYaLevel = preferences.getInt("bai_ya_level", 0)
        txBeautySDKManager.setToothWhitenLevel(baiYaLevel)
        (beautyInfo.beautyTabList[0] as TabInfo).tabItemList[12].itemLevel = baiYaLevel

        //去皱
        quZhouLevel = preferences.getInt("qu_zhou_level", 0)
        txBeautySDKManager.setWrinkleRemoveLevel(quZhouLevel)
        (beautyInfo.beautyTabList[0] as TabInfo).tabItemList[13].itemLevel = quZhouLevel

        //去眼袋
        quYanDaiLevel = preferences.getInt("qu_yan_dai_level", 0)
        txBeautySDKManager.setPounchRemoveLevel(quYanDaiLevel)
        (beautyInfo.beautyTabList[0] as TabInfo).tabItemList[14].itemLevel = quYanDaiLevel

        //法令纹
        faLingWenLevel = preferences.getInt("fa_ling_level", 0)
        txBeautySDKManager.setSmileLinesRemoveLevel(faLingWenLevel)
        (beautyInfo.beautyTabList[0] as TabInfo).tabItemList[15].itemLevel = faLingWenLevel

        //发际线
        faJiXianLevel = preferences.getInt("fa_ji_level", 0)
        txBeautySDKManager.setForeheadLevel(faJiXianLevel)
        (beautyInfo.beautyTabList[0] as TabInfo).tabItemList[16].itemLevel = faJiXianLevel

        //眼距
        yanJuLevel = preferences.getInt("yan_ju_level", 0)
        txBeautySDKManager.setEyeDistanceLevel(yanJuLevel)
        (beautyInfo.beautyTabList[0] as TabInfo).tabItemList[17].itemLevel = yanJuLevel

        //眼角
        yanJiaoLevel = preferences.getInt("yan_jiao_level", 0)
        txBeautySDKManager.setEyeAngleLevel(yanJiaoLevel)
        (beautyInfo.beautyTabList[0] as TabInfo).tabItemList[18].itemLevel = yanJiaoLevel

        //嘴型
        zuiXingLevel = preferences.getInt("zui_xing_level", 0)
        txBeautySDKManager.setMouthShapeLevel(zuiXingLevel)
        (beautyInfo.beautyTabList[0] as TabInfo).tabItemList[19].itemLevel = zuiXingLevel

        //鼻翼
        biYiLevel = preferences.getInt("bi_yi_level", 0)
        txBeautySDKManager.setNoseWingLevel(biYiLevel)
        (beautyInfo.beautyTabList[0] as TabInfo).tabItemList[20].itemLevel = biYiLevel

        //鼻子位置
        biWeiZhiLevel = preferences.getInt("bi_wei_zhi_level", 0)
        txBeautySDKManager.setNosePositionLevel(biWeiZhiLevel)
        (beautyInfo.beautyTabList[0] as TabInfo).tabItemList[21].itemLevel = biWeiZhiLevel

        //嘴唇厚度
        chunHouDuLevel = preferences.getInt("hou_chun_level", 0)
        txBeautySDKManager.setLipsThicknessLevel(chunHouDuLevel)
        (beautyInfo.beautyTabList[0] as TabInfo).tabItemList[22].itemLevel = chunHouDuLevel

        //脸型
        lianXingLevel = preferences.getInt("lian_xing_level", 0)
        txBeautySDKManager.setFaceBeautyLevel(lianXingLevel)
        (beautyInfo.beautyTabList[0] as TabInfo).tabItemList[23].itemLevel = lianXingLevel

        // 0 is the default when nothing was saved, and also what decodeFilterResource returns for
        // an unmatched filter.
        lvJingResId = preferences.getInt("lv_jing_id", 0)
        txBeautySDKManager.setFilter(lvJingResId)

        lvJingPosition = preferences.getInt("lv_jing_pos", 0)

        // getString can return null if null was stored, so the elvis keeps dongXiaoPath non-null.
        dongXiaoPath = preferences.getString("dong_xiao_path", "") ?: ""
        txBeautySDKManager.setMotionTmpl(dongXiaoPath)


        dongXiaoPosition = preferences.getInt("dong_xiao_pos", 0)

        return beautyInfo
    }

    //更新当前美颜配置
    fun updateConfig(tabInfo: TabInfo, itemInfo: ItemInfo, itemPosition: Int, beautyLevel: Int) {
        //美颜 滤镜 动效 单独处理
        when (tabInfo.tabType) {
            // A tab type or item type that matches no branch leaves every field and the manager
            // unchanged. All changes here stay in memory until saveAllConfigs runs.
            10001 -> //美颜具体类型
                when (itemInfo.itemType) {
                    // Each style branch takes beautyStyle from the item type, not from
                    // itemPosition, which this tab ignores. For example, item type 20102 with
                    // beautyLevel 6 sets style 1 and level 6 and sends both to the manager.
                    20101 -> {// 美颜风格 0
                        beautyStyle = 0
                        txBeautySDKManager.setBeautyStyle(beautyStyle)
                        beautyStyleLevel = beautyLevel
                        txBeautySDKManager.setBeautyStyleLevel(beautyStyleLevel)
                    }
                    20102 -> {// 美颜风格 1
                        beautyStyle = 1
                        txBeautySDKManager.setBeautyStyle(beautyStyle)
                        beautyStyleLevel = beautyLevel
                        txBeautySDKManager.setBeautyStyleLevel(beautyStyleLevel)
                    }
                    20103 -> {// 美颜风格 2
                        beautyStyle = 2
                        txBeautySDKManager.setBeautyStyle(beautyStyle)
                        beautyStyleLevel = beautyLevel
                        txBeautySDKManager.setBeautyStyleLevel(beautyStyleLevel)
                    }
                    // From here on, each item type writes one field and forwards the same value to
                    // its manager setter, matching the order used in loadConfig.
                    20104 -> {//美白
                        meiBaiLevel = beautyLevel
                        txBeautySDKManager.setWhitenessLevel(meiBaiLevel)
                    }
                    20105 -> {//红润
                        hongRunLevel = beautyLevel
                        txBeautySDKManager.setRuddyLevel(hongRunLevel)
                    }
                    20106 -> {//大眼
                        daYanLevel = beautyLevel
                        txBeautySDKManager.setEyeScaleLevel(daYanLevel)
                    }
                    20107 -> {//瘦脸
                        shouLianLevel = beautyLevel
                        txBeautySDKManager.setFaceSlimLevel(shouLianLevel)
                    }
                    20108 -> {//V脸
                        vLianLevel = beautyLevel
                        txBeautySDKManager.setFaceVLevel(vLianLevel)
                    }
                    20109 -> {//下巴
                        xiaBaLevel = beautyLevel
                        txBeautySDKManager.setChinLevel(xiaBaLevel)
                    }
                    20110 -> {//短脸
                        duanLianLevel = beautyLevel
                        txBeautySDKManager.setFaceShortLevel(duanLianLevel)
                    }
                    20111 -> {//瘦鼻
                        shouBiLevel = beautyLevel
                        txBeautySDKManager.setNoseSlimLevel(shouBiLevel)
                    }
                    20112 -> {//亮眼
                        liangYanLevel = beautyLevel
                        txBeautySDKManager.setEyeLightenLevel(liangYanLevel)
                    }
                    20113 -> {//白牙
                        baiYaLevel = beautyLevel
                        txBeautySDKManager.setToothWhitenLevel(baiYaLevel)
                    }
                    20114 -> {//去皱
                        quZhouLevel = beautyLevel
                        txBeautySDKManager.setWrinkleRemoveLevel(quZhouLevel)
                    }
                    20115 -> {//去眼袋
                        quYanDaiLevel = beautyLevel
                        txBeautySDKManager.setPounchRemoveLevel(quYanDaiLevel)
                    }
                    20116 -> {//法令纹
                        faLingWenLevel = beautyLevel
                        txBeautySDKManager.setSmileLinesRemoveLevel(faLingWenLevel)
                    }
                    20117 -> {//发际线
                        faJiXianLevel = beautyLevel
                        txBeautySDKManager.setForeheadLevel(faJiXianLevel)
                    }
                    20118 -> {//眼距
                        yanJuLevel = beautyLevel
                        txBeautySDKManager.setEyeDistanceLevel(yanJuLevel)
                    }
                    20119 -> {//眼睛角度
                        yanJiaoLevel = beautyLevel
                        txBeautySDKManager.setEyeAngleLevel(yanJiaoLevel)
                    }
                    20120 -> {//嘴巴大小
                        zuiXingLevel = beautyLevel
                        txBeautySDKManager.setMouthShapeLevel(zuiXingLevel)
                    }
                    20121 -> {//鼻翼
                        biYiLevel = beautyLevel
                        txBeautySDKManager.setNoseWingLevel(biYiLevel)
                    }
                    20122 -> {//鼻子位置
                        biWeiZhiLevel = beautyLevel
                        txBeautySDKManager.setNosePositionLevel(biWeiZhiLevel)
                    }
                    20123 -> {//嘴唇厚度
                        chunHouDuLevel = beautyLevel
                        txBeautySDKManager.setLipsThicknessLevel(chunHouDuLevel)
                    }
                    20124 -> {//脸型
                        lianXingLevel = beautyLevel
                        txBeautySDKManager.setFaceBeautyLevel(lianXingLevel)
                    }
                }
            // The filter and motion branches only record the choice; unlike loadConfig, they call
            // nothing on txBeautySDKManager.
            10002 -> {//滤镜
                lvJingPosition = itemPosition
                // The resource id comes from the item type, and an unmatched type stores 0.
                lvJingResId = decodeFilterResource(itemInfo)
            }
            10003 -> {//动效
                dongXiaoPosition = itemPosition
                // The path is copied from the item unchanged. It is saved by saveAllConfigs and
                // reaches setMotionTmpl only on a later loadConfig.
                dongXiaoPath = itemInfo.itemMaterialPath
            }
        }
    }

    //保存全部配置
    fun saveAllConfigs() {
        // Writes every field in one editor. apply updates the in-memory preferences at once and
        // writes to disk in the background, so this returns without waiting. Keys must match
        // loadConfig exactly, including fa_ling_level for faLingWenLevel and hou_chun_level for
        // chunHouDuLevel, which do not follow the field names.
        preferences.edit().putInt("beauty_style", beautyStyle)
            .putInt("beauty_style_level", beautyStyleLevel)
            .putInt("mei_bai_level", meiBaiLevel).putInt("hong_run_level", hongRunLevel)
            .putInt("da_yan_level", daYanLevel).putInt("shou_lian_level", shouLianLevel)
            .putInt("v_lian_level", vLianLevel).putInt("xia_ba_level", xiaBaLevel)
            .putInt("duan_lian_level", duanLianLevel).putInt("shou_bi_level", shouBiLevel)
            .putInt("liang_yan_level", liangYanLevel).putInt("bai_ya_level", baiYaLevel)
            .putInt("qu_zhou_level", quZhouLevel).putInt("qu_yan_dai_level", quYanDaiLevel)
            .putInt("fa_ling_level", faLingWenLevel).putInt("fa_ji_level", faJiXianLevel)
            .putInt("yan_ju_level", yanJuLevel).putInt("yan_jiao_level", yanJiaoLevel)
            .putInt("zui_xing_level", zuiXingLevel).putInt("bi_yi_level", biYiLevel)
            .putInt("bi_wei_zhi_level", biWeiZhiLevel).putInt("hou_chun_level", chunHouDuLevel)
            .putInt("lian_xing_level", lianXingLevel).putInt("lv_jing_id", lvJingResId)
            .putInt("lv_jing_pos", lvJingPosition).putString("dong_xiao_path", dongXiaoPath)
            .putInt("dong_xiao_pos", dongXiaoPosition)
            .apply()
    }

    /**
     * 获取对应滤镜对应的滤镜素材图片
     */
    private fun decodeFilterResource(itemInfo: ItemInfo): Int {
        // Maps a filter item type to its drawable. Each type appears once, so the order of cases
        // does not matter. Any type not listed, including one from another tab, gives 0.
        return when (itemInfo.itemType) {
            20216 -> R.drawable.beauty_filter_landiao
            20204 -> R.drawable.beauty_filter_yunshang
            20212 -> R.drawable.beauty_filter_qingxin
            20213 -> R.drawable.beauty_filter_weimei
            20214 -> R.drawable.beauty_filter_fennen
            20215 -> R.drawable.beauty_filter_huaijiu
            20202 -> R.drawable.beauty_filter_biaozhun
            20205 -> R.drawable.beauty_filter_chunzhen
            20206 -> R.drawable.beauty_filter_bailan
            20207 -> R.drawable.beauty_filter_yuanqi
            20208 -> R.drawable.beauty_filter_chaotuo
            20209 -> R.drawable.beauty_filter_xiangfen
            20210 -> R.drawable.beauty_filter_white
            20211 -> R.drawable.beauty_filter_langman
            20217 -> R.drawable.beauty_filter_qingliang
            20218 -> R.drawable.beauty_filter_rixi
            20203 -> R.drawable.beauty_filter_yinghong
            else -> 0
        }
    }
}
