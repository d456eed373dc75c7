package com.solrorel.vshow.util

import java.util.HashMap

/**
 * Maps a country code to the language tag the app uses for it. Several countries share one tag,
 * for example HK, MO and TW all give "zh-TWN".
 */
object CountryLanguageUtil {
    /**
     * This map is public and mutable, so any entry added or replaced here changes every later
     * lookup. Keys match exactly, so "US" and "us" are different keys.
     */
    val countryLanguage: HashMap<String, String> = HashMap()

    init {
        // Unlike the other keys, this one is lower-case, so only the exact string "en" hits it,
        // and it maps to itself.
        countryLanguage["en"] = "en" // 英语（United States） - en -US
        countryLanguage["JP"] = "ja" // 日本 - ja - JP
        countryLanguage["PL"] = "pl" // 波兰 - pl -PL
        countryLanguage["DE"] = "de" // 德语（德国） - de -DE
        countryLanguage["RU"] = "ru" // 俄罗斯 - ru -RU
        countryLanguage["CN"] = "zh-CHS" // 中国 - zh-CHS - CN
        countryLanguage["TW"] = "zh-TWN" // 台湾 - zh-TWN -TW
        countryLanguage["HK"] = "zh-TWN" // 香港 - zh-TWN
        countryLanguage["MO"] = "zh-TWN" // 澳门 - zh-TWN
        countryLanguage["IL"] = "ar-IL" // 以色列 - ar-IL -IL
        countryLanguage["JO"] = "ar-JO" // 约旦 - ar -JO
        countryLanguage["AE"] = "ar-AE" // 阿拉伯联合酋长国 - ar -AE
        countryLanguage["BH"] = "ar-BH" // 巴林 - ar -BH
        countryLanguage["DZ"] = "ar-DZ" // 阿尔及利亚 - ar -DZ
        countryLanguage["SA"] = "ar-SA" // 沙特阿拉伯 - ar -SA
        countryLanguage["IQ"] = "ar-IQ" // 伊拉克 - ar -IQ
        countryLanguage["KW"] = "ar-KW" // 科威特 - ar -KW
        countryLanguage["MA"] = "ar-MA" // 摩洛哥 - ar -MA
        countryLanguage["TN"] = "ar-TN" // 突尼斯 - ar
        countryLanguage["OM"] = "ar-OM" // 阿曼 - ar -OM
        countryLanguage["PS"] = "ar-PS" // 巴勒斯坦 - ar
        countryLanguage["QA"] = "ar-QA" // 卡塔尔 - ar -QA
        countryLanguage["LB"] = "ar-LB" // 黎巴嫩 - ar -LB
        countryLanguage["EG"] = "ar-EG" // 埃及（Arabic） - ar -EG
        countryLanguage["DK"] = "da" // 丹麦 - da -DK
        countryLanguage["FR"] = "fr" // 法国 -fr - FR
        countryLanguage["FI"] = "fi" // 芬兰 - fi -FI
        countryLanguage["KR"] = "ko" // korea
        countryLanguage["NL"] = "nl" // nederlands
        countryLanguage["CZ"] = "cs" // Czech Rep.
        countryLanguage["LV"] = "lv" // Latvia
        countryLanguage["RO"] = "ro" // Romania
        countryLanguage["MY"] = "ms" // Malaysia
        countryLanguage["BR"] = "pt-BRA" // Brazil
        countryLanguage["PT"] = "pt" // Portugal
        countryLanguage["SE"] = "sv" // Sweden
        countryLanguage["LK"] = "ta-LK" // Sri Lanka
        countryLanguage["TH"] = "th" // Thailand
        countryLanguage["TR"] = "tr" // Turkey
        countryLanguage["ES"] = "es" // Spain
        countryLanguage["AR"] = "es-AR" // Argentina
        countryLanguage["BO"] = "es-BO" // Bolivia
        countryLanguage["CL"] = "es-CL" // Chile
        countryLanguage["CO"] = "es-COL" // Colombia
        countryLanguage["CR"] = "es-CR" // Costa Rica
        countryLanguage["EC"] = "es-EC" // Ecuador
        countryLanguage["SV"] = "es-SV" // El Salvador
        countryLanguage["GT"] = "es-GT" // Guatemala
        countryLanguage["HN"] = "es-HN" // Honduras
        countryLanguage["MX"] = "es-MEX" // Mexico
        countryLanguage["NI"] = "es-NI" // Nicaragua
        countryLanguage["PA"] = "es-PA" // Panama
        countryLanguage["PY"] = "es-PY" // Paraguay
        countryLanguage["PE"] = "es-PE" // Peru
        countryLanguage["PR"] = "es-PR" // Puerto Rico
        countryLanguage["DO"] = "es-DO" // Dominican Rep.
        countryLanguage["UY"] = "es-UY" // Uruguay
        countryLanguage["VE"] = "es-VE" // Venezuela
        countryLanguage["IT"] = "it" // Italy
        countryLanguage["AU"] = "en-AUS" // Australia
        countryLanguage["CA"] = "en-CA" // Canada
        countryLanguage["GH"] = "en-GH" // Ghana
        countryLanguage["GB"] = "en-GBR" // UK
        countryLanguage["IN"] = "en-IND" // India
        countryLanguage["IE"] = "en-IE" // Ireland
        countryLanguage["KE"] = "en-KE" // Kenya
        countryLanguage["NZ"] = "en-NZ" // New Zealand
        countryLanguage["NG"] = "en-NG" // Nigeria
        countryLanguage["SG"] = "en-SG" // Singapore
        countryLanguage["ZA"] = "en-ZAF" // South Africa
        countryLanguage["TZ"] = "en-TZ" // Tanzanie
        countryLanguage["US"] = "en-US" // United States
        countryLanguage["VN"] = "vi" // Vietnam
        countryLanguage["LA"] = "lo" // Laos
        countryLanguage["BD"] = "bn" // Bangladesh
        countryLanguage["PH"] = "tl" // Philippines
    }


    /**
     * Never returns null, because any code without an entry falls back to "en". For example, "JP"
     * gives "ja" but "jp" gives "en", since matching is case-sensitive.
     */
    fun getLanguageFromCountry(country: String): String {
        var language = countryLanguage[country]
        if (language == null) {
            language = "en"
        }
        return language
    }
}
