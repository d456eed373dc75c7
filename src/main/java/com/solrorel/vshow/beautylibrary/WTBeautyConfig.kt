/*
 * Keeps one beauty configuration per tag (face arguments, an optional style, a filter and a
 * sticker), mirrors each change into WTBeautySDKManager and stores it in SharedPreferences.
 * Instances come from the companion get, which caches them by tag. The constructor loads saved
 * values and pushes them to the SDK. Setters update memory and the SDK at once, but nothing is
 * written until persistenceAllConfigs runs. A style is a preset of seven face arguments, and any
 * single setFaceArg call clears it.
 */
package com.solrorel.vshow.beautylibrary

import android.content.Context
import com.brivivo.wutasdk.FaceType
import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.util.JSONUtil

class WTBeautyConfig private constructor(
        context: Context,
        private val wtBeautySDKManager: WTBeautySDKManager,
        tag: String) {

    private val faceArgs = HashMap<FaceType, Int>()

    private var style : Style? = null

    private lateinit var filter: Filter

    private lateinit var sticker: Sticker

    private val preferences = context.getSharedPreferences("${tag}_$KEY_SHARED_PREFERENCE_NAME", Context.MODE_PRIVATE)

    /**
     * Built from the SDK defaults before init runs, because setStyle falls back to it while
     * loadConfig executes; placed below init it would still be unset at that point.
     */
    private val defaultStyle = getDefaultStyle()

    init {
        loadConfig()
    }

    fun loadConfig() {

        // Starts from the SDK defaults so types with no saved entry keep a value.
        wtBeautySDKManager.getFaceArgDefaultValues(faceArgs)

        // 读取已保存的脸部参数，格式为 "序号-值"
        val savedFaceArgs = preferences.getStringSet(KEY_FACE_ARGS, HashSet<String>())!!
        savedFaceArgs.forEach {
            // Limit 2 keeps a negative value intact: "3--20" splits into "3" and "-20", giving
            // ordinal 3 and value -20.
            val split = it.split("-", limit = 2)
            // Entries store enum ordinals, so reordering FaceType changes which type a saved entry
            // maps to; an out-of-range ordinal or non-numeric part throws.
            val type = FaceType.values()[split[0].toInt()]
            val value = split[1].toInt()
            faceArgs[type] = value
        }

        // 加载风格
        val style = preferences.getString(KEY_STYLE, null)
        if (style != null) {
            setStyle(style = JSONUtil.fromJSON(style, Style::class.java))
        }
        else {
            // Without a saved style, each argument is re-sent through setFaceArg so the SDK
            // matches the loaded values; this also leaves style null.
            faceArgs.keys.forEach { setFaceArg(it, faceArgs[it]!!) }
        }

        // 加载滤镜
        val filterName = preferences.getString(KEY_FILTER_NAME, "")!!
        val filterPath = preferences.getString(KEY_FILTER_PATH, "")!!
        val filterAlpha = preferences.getInt(KEY_FILTER_ALPHA, DEFAULT_FILTER_ALPHA)
        setFilter(Filter(filterName, filterPath, filterAlpha))

        // 加载贴纸
        val name = preferences.getString(KEY_STICKER_NAME, "")!!
        val sticker = if (name.isNotEmpty()) {
            val config = preferences.getString(KEY_STICKER_CONFIG, "")!!
            val path = preferences.getString(KEY_STICKER_PATH, "")!!
            Sticker(name, config, path)
        }
        else {
            // No saved name means no sticker: all fields are empty and any stored config or path
            // is ignored.
            Sticker("", "", "")
        }
        setSticker(sticker)
    }

    /**
     * Null when the type has neither a default nor a saved value.
     */
    fun getFaceArg(type: FaceType) = faceArgs[type]

    fun setFaceArg(type: FaceType, value: Int) {

        faceArgs[type] = value
        // These two arguments are remapped before reaching the SDK: 0 becomes 50, 100 stays 100
        // and -100 becomes 0, while faceArgs keeps the unmapped value.
        if (type == FaceType.XIA_BA || type == FaceType.ZUI_XING) {
            wtBeautySDKManager.setFaceArg(type, value / 2 + 50)
        }
        else {
            wtBeautySDKManager.setFaceArg(type, value)
        }

        // A manual change detaches the preset, so persistenceAllConfigs then removes the saved
        // style.
        style = null
    }

    fun setFilter(filter: Filter) {
        this.filter = filter
        wtBeautySDKManager.setImageStyle(filter.path)
        wtBeautySDKManager.setImageStyleAlpha(filter.alpha)
    }

    fun getFilter() = filter

    fun setStyle(style: Style?) {

        // Null applies the SDK defaults as a style at position 0.
        val appliedStyle = style ?: defaultStyle

        setFaceArg(FaceType.ZUI_XING, appliedStyle.aZuixing)
        setFaceArg(FaceType.DA_YAN, appliedStyle.aDayan)
        setFaceArg(FaceType.XIA_BA, appliedStyle.aXiaba)
        setFaceArg(FaceType.XIAO_LIAN, appliedStyle.aXiaolian)
        setFaceArg(FaceType.SHOU_BI, appliedStyle.aShoubi)
        setFaceArg(FaceType.MO_PI, appliedStyle.aMopi)
        setFaceArg(FaceType.SHOU_LIAN, appliedStyle.aShoulian)

        // Assigned last because each setFaceArg call above resets style to null.
        this.style = appliedStyle
    }

    fun getStyle() = style

    fun setSticker(sticker: Sticker) {
        wtBeautySDKManager.setSticker(sticker.config, sticker.path)
        this.sticker = sticker
    }

    fun getSticker() = sticker

    fun persistenceAllConfigs() {
        // Each entry is saved as "ordinal-value", the format loadConfig parses back.
        val savedFaceArgs = faceArgs.keys.map { "${it.ordinal}-${faceArgs[it]}" }.toSet()
        val editor = preferences
                .edit()
                .putStringSet(KEY_FACE_ARGS, savedFaceArgs)
                .putString(KEY_FILTER_NAME, filter.name)
                .putString(KEY_FILTER_PATH, filter.path)
                .putInt(KEY_FILTER_ALPHA, filter.alpha)
                .putString(KEY_STICKER_NAME, sticker.name)
                .putString(KEY_STICKER_CONFIG, sticker.config)
                .putString(KEY_STICKER_PATH, sticker.path)
        if (style != null) {
            editor.putString(KEY_STYLE, JSONUtil.toJSON(style as Style).toString())
        }
        else {
            editor.remove(KEY_STYLE)
        }
        // apply writes asynchronously, and the in-memory state is already current.
        editor.apply()
    }

    private fun getDefaultStyle(): Style {
        val defaultFaceArgs = HashMap<FaceType, Int>()
        wtBeautySDKManager.getFaceArgDefaultValues(defaultFaceArgs)
        return Style(
                position = 0,
                aDayan = defaultFaceArgs[FaceType.DA_YAN] ?: 0,
                aMopi = defaultFaceArgs[FaceType.MO_PI] ?: 0,
                aShoubi = defaultFaceArgs[FaceType.SHOU_BI] ?: 0,
                aShoulian = defaultFaceArgs[FaceType.SHOU_LIAN] ?: 0,
                aXiaba = defaultFaceArgs[FaceType.XIA_BA] ?: 0,
                aXiaolian = defaultFaceArgs[FaceType.XIAO_LIAN] ?: 0,
                aZuixing = defaultFaceArgs[FaceType.ZUI_XING] ?: 0
        )
    }

    data class Style(@SerializedName("position")
                     val position: Int,
                     @SerializedName("a_dayan")
                     val aDayan: Int,
                     @SerializedName("a_mopi")
                     val aMopi: Int,
                     @SerializedName("a_shoubi")
                     val aShoubi: Int,
                     @SerializedName("a_shoulian")
                     val aShoulian: Int,
                     @SerializedName("a_xiaba")
                     val aXiaba: Int,
                     @SerializedName("a_xiaolian")
                     val aXiaolian: Int,
                     @SerializedName("a_zuixing")
                     val aZuixing: Int)

    data class Filter(val name: String, val path: String, var alpha: Int)

    data class Sticker(val name: String, val config: String, val path: String)

    companion object {

        private const val KEY_SHARED_PREFERENCE_NAME = "wt_beauty"
        private const val KEY_FACE_ARGS = "face_args"
        private const val KEY_STYLE = "style"
        private const val KEY_FILTER_NAME = "filter_name"
        private const val KEY_FILTER_PATH = "filter_path"
        private const val KEY_FILTER_ALPHA = "filter_alpha"
        private const val KEY_STICKER_NAME = "sticker"
        private const val KEY_STICKER_CONFIG = "sticker_config"
        private const val KEY_STICKER_PATH = "sticker_path"
        /**
         * Used when no filter alpha has been saved.
         */
        private const val DEFAULT_FILTER_ALPHA = 64
        private val cacheConfigs = HashMap<String, WTBeautyConfig>()

        /**
         * Returns the cached instance for a known tag, so the context and manager passed on later
         * calls are not used; a new tag reads its own preferences file named after the tag plus
         * "_wt_beauty".
         */
        fun get(context: Context, wtBeautySDKManager: WTBeautySDKManager, tag: String): WTBeautyConfig {
            if (cacheConfigs.containsKey(tag)) {
                return cacheConfigs[tag]!!
            }
            val config = WTBeautyConfig(context, wtBeautySDKManager, tag)
            cacheConfigs[tag] = config
            return config
        }
    }
}
