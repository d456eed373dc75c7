/*
 * A bottom-anchored dialog for choosing beauty effects, built from the entries in the asset file
 * beauty.json plus optional extra modules. Each entry becomes one tab. Clicking a tab loads its
 * components into datas, sets focusBeauty and calls onItemClick to preselect the item that matches
 * the stored config. Item clicks and user drags of the seek bar write into WTBeautyConfig, and
 * dismiss persists every config. show and dismiss must be paired, because the locale receiver is
 * registered in show and unregistered in dismiss.
 */
package com.solrorel.vshow.beautylibrary

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.brivivo.wutasdk.FaceType
import com.solrorel.vshow.R
import com.solrorel.vshow.util.JSONUtil
import com.solrorel.vshow.util.PressEffectUtil

import java.io.File
import java.io.InputStreamReader
import java.nio.charset.Charset
import java.util.Locale

/**
 * extraModule entries are appended only when extraModulePath is non-empty and exists on disk.
 * Their tab indices then follow the asset entries.
 */
class WTBeautySettingsDialog(context: Context, private val config: WTBeautyConfig, private val imageLoader: IImageLoader, private val extraModulePath : String = "", extraModule : List<WTBeautyBean.Beauty> = arrayListOf()): AppCompatDialog(context) {
    /**
     * Divider size in pixels is 1dp by 12dp, rounded. For example, density 2.75 gives
     * 1*2.75+0.5=3.25, so 3, and 12*2.75+0.5=33.5, so 33.
     */
    private val tabLineWidth : Int
    private val tabLineHeight : Int
    private val wtBeautyBean: WTBeautyBean
    /**
     * Holds the components of the selected tab. It is replaced on every tab click, and the adapter
     * reads it directly.
     */
    private val datas = arrayListOf<WTBeautyBean.Beauty.Component>()
    private var focusBeauty : WTBeautyBean.Beauty? = null
    /**
     * Index into datas of the selected item. A negative value means nothing is selected, and
     * Int.MIN_VALUE is a sentinel that forces the next onItemClick to run.
     */
    private var currentItemPosition = 0
    /**
     * Every list item shares this listener and reads its position from the view tag set in
     * onBindViewHolder.
     */
    private val onItemClickListener = View.OnClickListener {
        onItemClick(it.tag as Int)
    }
    /**
     * Locale string used to pick labels. It is refreshed on every show so a reopened dialog
     * follows the current language.
     */
    private var systemLanguage: String

    init {
        tabLineWidth = (context.resources.displayMetrics.density * 1F + 0.5F).toInt()
        tabLineHeight = (context.resources.displayMetrics.density * 12F + 0.5F).toInt()
        systemLanguage = getSystemLanguage()

        // The window is transparent, full width and wrap height, anchored to the bottom, with no
        // dimming behind it.
        window!!.apply {
            setBackgroundDrawable(ColorDrawable(0))
            decorView.setPadding(0, 0, 0, 0)
            attributes = attributes.apply {
                width = WindowManager.LayoutParams.MATCH_PARENT
                height = WindowManager.LayoutParams.WRAP_CONTENT
            }

            setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
            setWindowAnimations(R.style.BSheetDialog)
            setDimAmount(0F)
        }

        setContentView(R.layout.dialog_wt_beauty_settings)
        (findViewById<ConstraintLayout>(R.id.contentLayout)).setOnClickListener{dismiss()}


        // beauty.json is parsed again for every dialog instance, and the reader is closed once its
        // text has been read.
        val beautyJsonReader = InputStreamReader(context.assets.open("beauty.json"))

        wtBeautyBean = JSONUtil.fromJSON(beautyJsonReader.readText(), WTBeautyBean::class.java)

        beautyJsonReader.close()

        if(extraModulePath.isNotEmpty() && File(extraModulePath).exists()) {
            wtBeautyBean.beauty.addAll(extraModule)
        }

        // initTabBar needs wtBeautyBean fully populated, including extra modules, since it creates
        // one tab per entry.
        initTabBar()

        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = Adapter()

        (findViewById<SeekBar>(R.id.seekBar)).setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only user drags write to config. Progress set in code by onItemClick arrives
                // with fromUser false, so restoring a value never writes it back. focusBeauty is
                // non-null here because the seek bar is hidden until a tab click sets it.
                if(fromUser) {
                    when(focusBeauty!!.type) {
                        "Filter" -> {
                            // The current filter keeps its name and path; only its alpha takes the
                            // new progress before being stored again.
                            config.setFilter(config.getFilter().apply {
                                alpha = progress
                            })
                        }
                        "Face" -> {
                            // The selected face component is mapped to a FaceType and given the
                            // progress as its value.
                            config.setFaceArg(getFaceType(datas[currentItemPosition].name), progress)
                        }
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }
        })

    }

    /**
     * The seek bar starts hidden and only becomes visible through the tab listener, for tabs with
     * a nonzero adjustment.
     */
    override fun show() {
        findViewById<SeekBar>(R.id.seekBar).visibility = View.GONE

        systemLanguage = getSystemLanguage()

        // Tabs are relabelled for the current locale, then the first tab is clicked in code so
        // datas, focusBeauty and the selection are rebuilt from config each time the dialog opens.
        updateTabBarLanguage()

        (findViewById<LinearLayout>(R.id.tabBar)).getChildAt(0).performClick()

        // Only TextView children get the press effect, which skips the divider views between tabs.
        for(i in 0 until (findViewById<LinearLayout>(R.id.tabBar)).childCount) {
            val view = (findViewById<LinearLayout>(R.id.tabBar)).getChildAt(i)
            if(view is TextView) {
                PressEffectUtil.addPressEffect(view)
            }
        }

        // dismiss unregisters this receiver, and Android throws if it was never registered, so
        // dismiss relies on show having run first.
        context.registerReceiver(localeChangedReceiver, IntentFilter(Intent.ACTION_LOCALE_CHANGED))

        super.show()
    }

    override fun dismiss() {
        super.dismiss()
        context.unregisterReceiver(localeChangedReceiver)
        // Config is persisted only after the dialog is gone, so every change made while it was
        // open is saved together.
        config.persistenceAllConfigs()
    }

    private inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val iconView = itemView.findViewById<ImageView>(R.id.icon)!!
        val nameView = itemView.findViewById<TextView>(R.id.name)!!
        init {
            itemView.isFocusable = true
            // Item views stay selected-capable; the visual selection itself comes from the icon
            // and name views in onBindViewHolder.
            itemView.isSelected = true
            itemView.setOnClickListener(onItemClickListener)
        }
    }

    private inner class Adapter : RecyclerView.Adapter<ViewHolder>() {
        private val inflater = LayoutInflater.from(context)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(inflater.inflate(R.layout.wt_beauty_list_item, parent, false))
        }

        override fun getItemCount(): Int {
            return datas.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = datas[position]
            holder.nameView.text = getComponentDisplayName(item)
            val selected: Boolean = position == currentItemPosition

            if(selected) {
                if(item.iconHover.isNotEmpty()) {
                    val iconPath = if(focusBeauty!!.extra == 0) "file:///android_asset/icons/${item.iconHover}" else "${extraModulePath}/icons/${item.iconHover}"
                    imageLoader.displayImage(iconPath, holder.iconView)
                    holder.iconView.setBackgroundColor(0)
                } else {
                    val iconPath = if(focusBeauty!!.extra == 0) "file:///android_asset/icons/${item.icon}" else "${extraModulePath}/icons/${item.icon}"
                    imageLoader.displayImage(iconPath, holder.iconView)
                    holder.iconView.setBackgroundResource(R.drawable.wt_beauty_item_icon_bg)
                }
            } else{
                val iconPath = if(focusBeauty!!.extra == 0) "file:///android_asset/icons/${item.icon}" else "${extraModulePath}/icons/${item.icon}"
                imageLoader.displayImage(iconPath, holder.iconView)
            }

            holder.iconView.isSelected = selected
            holder.nameView.isSelected = selected
            // This tag is the position that onItemClickListener passes to onItemClick.
            holder.itemView.tag = position
        }

        /**
         * The press effect is attached and removed with the window, so recycled holders do not
         * carry it while off screen.
         */
        override fun onViewAttachedToWindow(holder: ViewHolder) {
            PressEffectUtil.addPressEffect(holder.itemView)
        }

        override fun onViewDetachedFromWindow(holder: ViewHolder) {
            PressEffectUtil.removePressEffect(holder.itemView)
        }

    }

    /**
     * Each tab is tagged with its index in wtBeautyBean.beauty, and a divider goes between
     * neighbouring tabs, so tabBar children alternate tab, divider, tab.
     */
    private fun initTabBar() {
        val tabListener = View.OnClickListener {
            for(i in 0 until (findViewById<LinearLayout>(R.id.tabBar)).childCount) {
                (findViewById<LinearLayout>(R.id.tabBar)).getChildAt(i).isSelected = false
            }
            it.isSelected = true
            datas.clear()
            val pos = it.tag as Int
            val beauty = wtBeautyBean.beauty[pos]
            datas.addAll(beauty.components)
            focusBeauty = beauty
            // The seek bar is shown only for entries whose adjustment is nonzero.
            findViewById<SeekBar>(R.id.seekBar).visibility = if(beauty.adjustment != 0) View.VISIBLE else View.GONE
            (findViewById<RecyclerView>(R.id.recyclerView)).adapter!!.notifyDataSetChanged()
            (findViewById<RecyclerView>(R.id.recyclerView)).post(object: Runnable {
                // This runs after the listener returns, so it reads currentItemPosition after
                // onItemClick below has updated it. It scrolls to the new selection, or to 0 when
                // that is negative.
                override fun run() {
                    (findViewById<RecyclerView>(R.id.recyclerView)).smoothScrollToPosition(if (currentItemPosition > 0) currentItemPosition else 0)
                }
            })

            // This guarantees the onItemClick below is not skipped when the new index equals the
            // one from the previous tab.
            currentItemPosition = Int.MIN_VALUE

            // Select the item matching the currently applied config for this tab
            val filterIndex = when(beauty.type) {
                "Filter" -> {
                    val currentFilter = config.getFilter()
                    // indexOfFirst gives -1 when no component matches the stored name, which
                    // leaves the tab with nothing selected.
                    beauty.components.indexOfFirst { it.name == currentFilter.name }
                }
                "Sticker" -> {
                    val currentSticker = config.getSticker()
                    beauty.components.indexOfFirst { it.name == currentSticker.name }
                }
                "Face" -> {
                    // Among Face tabs only a_style restores its item from config, using the stored
                    // style position or -1. Other face tabs start at item 0.
                    when(beauty.name) {
                        "a_style" -> {
                            val currentStyle = config.getStyle()
                            currentStyle?.position ?: -1
                        }
                        else -> 0
                    }
                }
                else -> 0
            }

            onItemClick(filterIndex)
        }
        for(i in 0 until wtBeautyBean.beauty.size) {
            val tabView = createTabView()
            val beauty = wtBeautyBean.beauty[i]


            tabView.text = getTabDisplayName(beauty)
            tabView.tag = i

            (findViewById<LinearLayout>(R.id.tabBar)).addView(tabView)
            tabView.setOnClickListener(tabListener)

            if(i != wtBeautyBean.beauty.size - 1) {
                val tabLine = createTabLine()
                (findViewById<LinearLayout>(R.id.tabBar)).addView(tabLine)
            }
        }
    }

    /**
     * Width 0 with weight 1 makes all tabs share the bar equally. The colour state list follows
     * isSelected, which the tab listener toggles.
     */
    private fun createTabView(): TextView {
        val textView = TextView(context)
        textView.setTextColor(ContextCompat.getColorStateList(context, R.color.wt_beauty_tab_text_color))
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12F)
        textView.gravity = Gravity.CENTER
        textView.isFocusable = true
        textView.isClickable = true
        textView.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT).apply{
            weight = 1F
        }

        return textView
    }

    private fun createTabLine(): View {
        val line = View(context)
        line.setBackgroundColor(0xFF444444.toInt())
        line.layoutParams = LinearLayout.LayoutParams(tabLineWidth, tabLineHeight)

        return line
    }

    /**
     * Repeated clicks on the current item return at once. Otherwise the selection is applied to
     * config according to focusBeauty's type, and the list is redrawn to move the highlight.
     */
    private fun onItemClick(itemPosition: Int) {
        if(itemPosition == currentItemPosition) {
            return
        }
        currentItemPosition = itemPosition
        when(focusBeauty?.type) {
            "Face" -> {
                when(focusBeauty?.name) {
                    "a_beauty" -> {
                        // This only moves the seek bar to the stored value for this face type; the
                        // !! requires config to hold one.
                        findViewById<SeekBar>(R.id.seekBar).progress = config.getFaceArg(getFaceType(datas[currentItemPosition].name))!!
                    }
                    "a_style" -> {
                        // A negative position, from a missing stored style, selects nothing and
                        // leaves the style unchanged.
                        if(currentItemPosition >= 0){
                            config.setStyle(datas[currentItemPosition].style)
                        }
                    }
                }
            }
            "Sticker" -> if(currentItemPosition >= 0) {
                val stickerName = datas[currentItemPosition].name
                val path = "${extraModulePath}/sticker/${stickerName}"
                var json = ""
                // An empty sticker name skips the file read, so the sticker is stored with empty
                // json.
                if(stickerName.isNotEmpty()){
                    val jsonFile = File(path, "${stickerName}.json")
                    if(jsonFile.exists()) {
                        // Each line gets a newline back, so lines "a" and "b" become "a\nb\n". A
                        // missing file leaves json empty.
                        json = jsonFile.readLines(Charset.forName("UTF-8")).map { "$it\n" }.joinToString("")
                    }
                }
                config.setSticker(WTBeautyConfig.Sticker(stickerName, json, path))
            }
            "Filter" -> if(currentItemPosition >= 0) {
                val filter = config.getFilter()
                val filterComponent = datas[currentItemPosition]
                // Reselecting the active filter only restores its alpha on the seek bar, without
                // changing config.
                if(filter.name == filterComponent.name) {
                    findViewById<SeekBar>(R.id.seekBar).progress = filter.alpha
                } else {
                    // A newly chosen filter starts at alpha 64, which is also shown on the seek
                    // bar.
                    val newTmpFilter = WTBeautyConfig.Filter(filterComponent.name, "$extraModulePath/filter/${filterComponent.name}", 64)
                    findViewById<SeekBar>(R.id.seekBar).progress = newTmpFilter.alpha
                    config.setFilter(newTmpFilter)
                }
            }
        }

        (findViewById<RecyclerView>(R.id.recyclerView)).adapter!!.notifyDataSetChanged()

    }

    /**
     * Names not listed here fall back to DA_YAN, so a seek bar drag on an unknown component
     * changes that type.
     */
    private fun getFaceType(type: String): FaceType {
        return when(type) {
            "a_dayan" -> {
                FaceType.DA_YAN
            }
            "a_shoulian" -> {
                FaceType.SHOU_LIAN
            }
            "a_xiaolian" -> {
                FaceType.XIAO_LIAN
            }
            "a_mopi" -> {
                FaceType.MO_PI
            }
            "a_xiaba" -> {
                FaceType.XIA_BA
            }
            "a_zuixing" -> {
                FaceType.ZUI_XING
            }
            "a_shoubi" -> {
                FaceType.SHOU_BI
            }
            else -> { FaceType.DA_YAN }
        }
    }

    private val localeChangedReceiver = object : BroadcastReceiver() {
        // The dialog closes rather than relabelling while open; the next show picks up the new
        // language.
        override fun onReceive(context: Context?, intent: Intent) {
            dismiss()
        }
    }

    private fun getComponentDisplayName(component: WTBeautyBean.Beauty.Component): String {
        // The part of the locale before the first underscore picks the label. Chinese then splits
        // on "Hant", and "in" is Java's code for Indonesian, mapped to labelId. For example,
        // "zh_TW_#Hant" gives labelZhHant.
        return when(systemLanguage.split("_")[0]) {
            "zh" -> if (systemLanguage.contains("Hant")) component.labelZhHant else component.labelZhHans
            "ms" -> component.labelMs
            "th" -> component.labelTh
            "vi" -> component.labelVi
            "in" -> component.labelId
            else -> component.label
        }
    }

    private fun getTabDisplayName(tab: WTBeautyBean.Beauty): String {
        // Tab labels follow the same language rules as component labels.
        return when(systemLanguage.split("_")[0]) {
            "zh" -> if (systemLanguage.contains("Hant")) tab.labelZhHant else tab.labelZhHans
            "ms" -> tab.labelMs
            "th" -> tab.labelTh
            "vi" -> tab.labelVi
            "in" -> tab.labelId
            else -> tab.label
        }
    }

    // Chinese locales without a script tag get one derived from the country
    private fun getSystemLanguage(): String {
        // API 24 and later expose a locale list, whose first entry is used; older versions use the
        // single locale field.
        val locale: Locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.resources.configuration.locales[0]
        } else {
            context.resources.configuration.locale
        }

        var lang = locale.toString()
        // The "_#Han" test matches both Hans and Hant. For example, zh_TW becomes "zh_TW_#Hant"
        // and zh_CN becomes "zh_CN_#Hans", while "zh_CN_#Hans" is kept as is.
        if ("zh" == locale.language && !lang.contains("_#Han")) {
            lang = if ("TW" == locale.country || "HK" == locale.country || "MO" == locale.country) {
                "zh_" + locale.country + "_#Hant"
            } else {
                "zh_" + locale.country + "_#Hans"
            }
        }

        return lang
    }

    private fun updateTabBarLanguage() {
        for(i in 0 until (findViewById<LinearLayout>(R.id.tabBar)).childCount) {
            val view = (findViewById<LinearLayout>(R.id.tabBar)).getChildAt(i)
            // Dividers are skipped. Each tab's tag is its index in wtBeautyBean.beauty.
            if(view is TextView) {
                view.text = getTabDisplayName(wtBeautyBean.beauty[view.tag as Int])
            }
        }
    }
}
