/*
 * Detects the language of text and translates lists or single strings through a server endpoint.
 * translate does nothing useful until init's config callback reports true; before that, and for
 * empty input, callers get null. A batch is joined into one newline-separated request, and the
 * server's single result string is split back on newlines. So the output list lines up with the
 * input only when the returned text keeps the same number of line breaks. convertLanguageCode
 * normalises locale codes before LanguageUtils maps them to the codes that are sent.
 */
package com.solrorel.vshow.util

import com.cybozu.labs.langdetect.DetectorFactory
import com.cybozu.labs.langdetect.LangDetectException
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.net.http.Requester
import org.json.JSONObject
import java.util.Locale

object TranslateUtil {
    private const val FROM_LANGUAGE_AUTO = "auto"

    private const val SPLIT_BOL = "\n"
    /**
     * Set from the config manager's callback; false until that callback delivers true.
     */
    private var init = false

    fun init() {
        LanguageDetectorConfigManager.getConfigConfig { result ->
            init = result
        }
    }

    /**
     * Text whose language can't be detected never needs translation.
     */
    fun isNeedTranslate(content: String): Boolean {
        if (detector(content).isEmpty()) {
            return false
        }
        // Only the primary subtags are compared: the detected 'zh-cn' is split on '-' and the
        // system 'zh_CN' on '_', so 'zh' matches 'zh' and the result is false.
        val contentLanguage = detector(content).split("-")
        val systemLanguage = LocaleUtil.getSystemLanguage().split("_")
        return !contentLanguage[0].equals(systemLanguage[0], ignoreCase = true)
    }

    fun translate(input: List<String>, from: String, to: String, resultCallback: (List<String>?) -> Unit) {
        if (!init) {
            resultCallback(null)
            return
        }
        if (input.isEmpty()) {
            resultCallback(null)
            return
        }
        Requester.post("user/tran", "translate")
            .addParam("text", mergeInput(input))
            .addParam("from", LanguageUtils.getLangByCode(convertLanguageCode(from)).code)
            .addParam("to", LanguageUtils.getLangByCode(convertLanguageCode(to)).code)
            .start {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    val jsonObject = JSONObject(it.value).optJSONObject("data")
                    val result = jsonObject?.optString("result") ?: ""
                    // A single input skips splitting, so line breaks in its translation stay in
                    // one item. Missing data or a missing result gives an empty string.
                    resultCallback(if (input.size == 1) arrayListOf(result) else splitResult(result))
                } else {
                    resultCallback(null)
                }
            }
    }

    fun translate(input: List<String>, resultCallback: (List<String>?) -> Unit) {
        translate(input, FROM_LANGUAGE_AUTO, LocaleUtil.getSystemLanguage(), resultCallback)
    }

    fun translate(
        input: String, from: String, to: String, resultCallback: (String?) -> Unit
    ) {
        val inputList = listOf(input)
        translate(inputList, from, to, object : (List<String>?) -> Unit {
            override fun invoke(result: List<String>?) {
                // Takes the first item; a null or empty list gives null.
                val outputList = if (result.isNullOrEmpty()) null else result[0]
                resultCallback(outputList)
            }
        })
    }

    fun translate(input: String, resultCallback: (String?) -> Unit) {
        translate(input, FROM_LANGUAGE_AUTO, LocaleUtil.getSystemLanguage(), resultCallback)
    }

    /**
     * Keeps the part before the first '_'. For example, 'zh_Hant_TW' becomes 'zh-CHT', other
     * Chinese codes become 'zh-CHS', 'in' becomes 'id', and 'EN_us' becomes 'en'.
     */
    private fun convertLanguageCode(language: String): String {
        return when (val code = language.split("_")[0]) {
            "zh" -> {
                if (language.contains("Hant")) {
                    return "zh-CHT"
                }
                "zh-CHS"
            }
            "in" -> "id"
            else -> code.lowercase(Locale.getDefault())
        }
    }

    /**
     * Joins items with newlines and drops the trailing separator, so ["a", "b"] gives "a\nb".
     * splitResult relies on this separator, so a line break inside an item becomes a space.
     */
    private fun mergeInput(input: List<String>): String {
        return when (input.size) {
            0 -> ""
            1 -> input[0]
            else -> {
                val sb = StringBuilder()
                for (item in input) {
                    sb.append("${item.replace(SPLIT_BOL, " ")}$SPLIT_BOL")
                }
                sb.let {
                    sb.substring(0, sb.length - SPLIT_BOL.length)
                }
            }
        }
    }

    /**
     * Splits on every newline, so an empty result gives a one-item list holding an empty string.
     */
    private fun splitResult(result: String): List<String> {
        return result.split(SPLIT_BOL).toList()
    }

    /**
     * Builds a fresh detector on each call. A LangDetectException gives an empty string, which
     * isNeedTranslate reads as undetected.
     */
    private fun detector(content: String): String {
        try {
            val detector = DetectorFactory.create()
            detector.append(content)
            return detector.detect()
        } catch (e: LangDetectException) {
        }
        return ""
    }
}
