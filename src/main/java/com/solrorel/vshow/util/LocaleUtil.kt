package com.solrorel.vshow.util

import android.icu.text.Transliterator
import android.os.Build
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.solrorel.vshow.model.CountryCodeList.CountryCode
import java.text.Normalizer
import java.util.Locale

/**
 * The device's language and region, and the table of countries with their calling codes and
 * their names in the app's languages (English, simplified and traditional Chinese, Thai,
 * Vietnamese, Malay, Indonesian). The table holds every region the phone-number library knows,
 * named from the platform's locale data.
 */
object LocaleUtil {

    /**
     * The system locale as text, e.g. "zh_CN_#Hans", "en_US" or "in_ID": language, region and
     * script joined by "_".
     */
    @get:JvmName("systemLanguage")
    val systemLanguage: String
        get() = Locale.getDefault().toString()

    fun getSystemLanguage(): String = systemLanguage

    private val countryCodes: Map<String, CountryCode> by lazy { buildCountryCodes() }

    /**
     * The entry for an ISO country code such as "CN" (any case). A code outside the table still
     * gets an entry, named by the code itself, with calling code 0.
     */
    fun getCountryCode(code: String?): CountryCode {
        val shortName = (code ?: "").uppercase(Locale.ROOT)
        return countryCodes[shortName]
            ?: CountryCode(shortName, 0, shortName, shortName, shortName, shortName, shortName, shortName, shortName, shortName)
    }

    /**
     * The entry for the region the device is set to.
     */
    fun getSystemCountryCode(): CountryCode = getCountryCode(Locale.getDefault().country)

    /**
     * The country's name in the system language (English for languages the app doesn't have).
     */
    fun getCountryCodeDisplayName(countryCode: CountryCode?): String {
        if (countryCode == null) {
            return ""
        }
        val locale = Locale.getDefault()
        return when (locale.language) {
            "zh" -> if (isTraditionalChinese(locale)) countryCode.nameZhHant else countryCode.nameZhHans
            "th" -> countryCode.nameTh
            "vi" -> countryCode.nameVi
            "ms" -> countryCode.nameMs
            "in", "id" -> countryCode.nameId
            else -> countryCode.name
        }
    }

    /**
     * All countries for the picker, each with its display name in the system language and its
     * index letter ("#" when the name doesn't start with A-Z), sorted and grouped by letter.
     * Chinese names are indexed by their pinyin, Thai ones by their English name.
     */
    fun getCountryCodeList(): List<CountryCode> {
        val language = Locale.getDefault().language
        return countryCodes.values.map { country ->
            val displayName = getCountryCodeDisplayName(country)
            val sortKey = when {
                language == "zh" && country.pinyin.isNotEmpty() -> country.pinyin
                language == "th" -> country.name
                else -> displayName
            }.let { Normalizer.normalize(it, Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "") }
            val first = sortKey.firstOrNull()?.uppercaseChar()
            val indicator = if (first != null && first in 'A'..'Z') first.toString() else "#"
            Pair(sortKey, country.copy(indicator = indicator, displayName = displayName))
        }.sortedWith(compareBy<Pair<String, CountryCode>>({ it.second.indicator == "#" }, { it.second.indicator }, { it.first.lowercase(Locale.ROOT) }))
            .map { it.second }
    }

    private fun isTraditionalChinese(locale: Locale): Boolean {
        if (locale.script.isNotEmpty()) {
            return locale.script == "Hant"
        }
        return locale.country == "TW" || locale.country == "HK" || locale.country == "MO"
    }

    private fun buildCountryCodes(): Map<String, CountryCode> {
        val phoneNumberUtil = PhoneNumberUtil.getInstance()
        val pinyin = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            runCatching { Transliterator.getInstance("Han-Latin; Latin-ASCII") }.getOrNull()
        } else {
            null
        }
        val thai = Locale("th")
        val vietnamese = Locale("vi")
        val malay = Locale("ms")
        val indonesian = Locale("id")
        val countries = LinkedHashMap<String, CountryCode>()
        for (region in phoneNumberUtil.supportedRegions.sorted()) {
            val locale = Locale("", region)
            val nameZhHans = locale.getDisplayCountry(Locale.SIMPLIFIED_CHINESE)
            countries[region] = CountryCode(
                shortName = region,
                code = phoneNumberUtil.getCountryCodeForRegion(region),
                name = locale.getDisplayCountry(Locale.ENGLISH),
                nameZhHans = nameZhHans,
                nameZhHant = locale.getDisplayCountry(Locale.TRADITIONAL_CHINESE),
                nameTh = locale.getDisplayCountry(thai),
                nameVi = locale.getDisplayCountry(vietnamese),
                nameMs = locale.getDisplayCountry(malay),
                nameId = locale.getDisplayCountry(indonesian),
                pinyin = pinyin?.transliterate(nameZhHans)?.trim() ?: ""
            )
        }
        return countries
    }
}
