package com.solrorel.vshow.util

/**
 * The languages of the translation service (user/tran), by the codes it takes.
 */
object LanguageUtils {

    enum class Language(val code: String) {
        AUTO("auto"),
        CHINESE_SIMPLIFIED("zh-CHS"),
        CHINESE_TRADITIONAL("zh-CHT"),
        ENGLISH("en"),
        JAPANESE("ja"),
        KOREAN("ko"),
        FRENCH("fr"),
        SPANISH("es"),
        PORTUGUESE("pt"),
        ITALIAN("it"),
        RUSSIAN("ru"),
        GERMAN("de"),
        ARABIC("ar"),
        HINDI("hi"),
        THAI("th"),
        VIETNAMESE("vi"),
        MALAY("ms"),
        INDONESIAN("id")
    }

    /**
     * The language with [code] (any case); English for a code the service doesn't have.
     */
    fun getLangByCode(code: String): Language =
        Language.values().firstOrNull { it.code.equals(code, ignoreCase = true) } ?: Language.ENGLISH
}
