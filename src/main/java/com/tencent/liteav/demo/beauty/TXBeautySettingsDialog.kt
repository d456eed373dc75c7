/*
 * Builds a full-width, undimmed dialog anchored to the bottom of the screen, hosting a BeautyPanel
 * that is wired to a TXBeautyConfig. Construction loads saved values into the panel's default
 * beauty info. It restores the selected index of tabs 0, 1 and 2 from the config and installs a
 * listener whose item clicks and slider moves write into the config in memory. Every way of
 * closing (the panel's close button, a click on the linearLayout view, or a touch outside, which
 * cancels and so dismisses) ends in dismiss(), which persists all configs. show() recomputes the
 * language tag before displaying.
 */
package com.tencent.liteav.demo.beauty

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatDialog
import com.tencent.liteav.beauty.TXBeautyManager
import com.tencent.liteav.demo.beauty.model.ItemInfo
import com.tencent.liteav.demo.beauty.model.TabInfo
import com.tencent.liteav.demo.beauty.view.BeautyPanel

/**
 * 设置面板（ 美颜 | 动效 ）
 */
class TXBeautySettingsDialog(
    context: Context,
    beautyManager: TXBeautyManager,
    private val config: TXBeautyConfig,
) : AppCompatDialog(context, 0) {
    /**
     * Normalized locale tag, computed at construction and recomputed on every show().
     */
    private var systemLanguage = getSystemLanguage()
    //-------------------------------------------------- Lifecycle --------------------------------------------------------

    init {
        //设置window背景，默认的背景会有Padding值，不能全屏。当然不一定要是透明，你可以设置其他背景，替换群青色。
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        //一定要设置這行，不然 dialog 高度無法全屏
        window?.decorView?.setPadding(0, 0, 0, 0)
        // The attributes must be assigned back to the window for the MATCH_PARENT width to apply;
        // WRAP_CONTENT height lets the sheet take the panel's own height.
        val lp = window!!.attributes
        lp!!.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        window!!.attributes = lp

        //设置window的Gravity，这里面的效果就是Dialog的显示效果为底部居中。
        window!!.setGravity(Gravity.BOTTOM or Gravity.CENTER)
        //设置window进入和退出的动画
        window!!.setWindowAnimations(R.style.BSheetDialog)
        // A dim amount of zero keeps whatever is behind the dialog fully visible while settings
        // change.
        window!!.setDimAmount(0f)
        // The content view must be set before the findViewById calls below, or they return null
        // and the !! throws.
        setContentView(R.layout.dialog_beauty_setting);
        setCanceledOnTouchOutside(true);

        //设置美颜管理类
        findViewById<BeautyPanel>(R.id.beautyPanel)!!.setBeautyManager(beautyManager)
        //启用动效模板
        findViewById<BeautyPanel>(R.id.beautyPanel)!!.setMotionTmplEnable(true)
        //获取美颜配置
        val beautyInfo = config.loadConfig(findViewById<BeautyPanel>(R.id.beautyPanel)!!.defaultBeautyInfo)
        //设置美颜设置
        findViewById<BeautyPanel>(R.id.beautyPanel)!!.setBeautyInfo(beautyInfo)
        //设置默认index
        findViewById<BeautyPanel>(R.id.beautyPanel)!!.setCurrentDefaultIndex(0, config.beautyStyle)
        // Tab positions 1 and 2 restore their selections from lvJingPosition and dongXiaoPosition
        // as they stand.
        findViewById<BeautyPanel>(R.id.beautyPanel)!!.setCurrentDefaultIndex(1, config.lvJingPosition)
        findViewById<BeautyPanel>(R.id.beautyPanel)!!.setCurrentDefaultIndex(2, config.dongXiaoPosition)
        //点击监听
        findViewById<BeautyPanel>(R.id.beautyPanel)!!.setOnBeautyListener(object : BeautyPanel.OnBeautyListener {
            // Switching tabs changes nothing that needs saving.
            override fun onTabChange(tabInfo: TabInfo, position: Int) {}
            //点击关闭按钮
            override fun onClose(): Boolean {
                dismiss()
                return true
            }

            override fun onClick(tabInfo: TabInfo, tabPosition: Int, itemInfo: ItemInfo, itemPosition: Int): Boolean {
                // A click records the item's current itemLevel together with its position.
                config.updateConfig(tabInfo, itemInfo, itemPosition, itemInfo.itemLevel)
                return false
            }

            // 拖动进度条监听
            override fun onLevelChanged(
                tabInfo: TabInfo,
                tabPosition: Int,
                itemInfo: ItemInfo,
                itemPosition: Int,
                beautyLevel: Int
            ): Boolean {
                config.updateConfig(tabInfo, itemInfo, itemPosition, beautyLevel)
                (beautyInfo.beautyTabList[tabPosition] as TabInfo).tabItemList.set(itemPosition, itemInfo)
                return false
            }


        })
        findViewById<LinearLayout>(R.id.linearLayout)!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }
        })
    }

    //-------------------------------------------------- Override --------------------------------------------------------

    //显示前刷新系统语言
    override fun show() {
        systemLanguage = getSystemLanguage();
        super.show()
    }

    override fun dismiss() {
        super.dismiss()
        // Saving runs after super.dismiss(), so every close path, including an outside-touch
        // cancel, persists the configs.
        config.saveAllConfigs()
    }

    //-------------------------------------------------- 私有方法 --------------------------------------------------------

    private fun getSystemLanguage(): String {
        // API 24 and above expose a locale list whose first entry is the primary locale; older
        // versions have a single locale field.
        val locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.resources.configuration.locales[0]
        } else {
            context.resources.configuration.locale
        }

        val languageTag = locale.toString()
        // Chinese tags without a script get one added, e.g. zh_TW becomes "zh_TW_#Hant" and zh_CN
        // becomes "zh_CN_#Hans"; a tag that already contains "_#Han", or any non-Chinese tag such
        // as "en_US", is returned unchanged.
        return if (locale.language == "zh" && !languageTag.contains("_#Han")) {
            when (locale.country) {
                "TW", "HK", "MO" -> "zh_" + locale.country + "_#Hant"
                else -> "zh_" + locale.country + "_#Hans"
            }
        } else {
            languageTag
        }
    }
}
