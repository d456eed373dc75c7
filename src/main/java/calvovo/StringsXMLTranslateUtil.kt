/*
 * Fills gaps in an Android project's strings.xml files by sending each missing string in
 * values-zh/strings.xml to an HTTP translation service and appending the results to the
 * strings.xml of every other values directory. main finds the candidate directories under
 * app/src/main/res, picks the source directory and calls translate once per target. translate
 * selects the source lines whose opening tag is absent from the target and wraps placeholders in
 * parentheses with getTranslateContent. It then translates the text with translateFromServer,
 * restores the placeholders and the original tag with assembleTranslatedString, and rewrites the
 * whole target file. languageMap and charset are shared by these steps.
 */
package calvovo

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.Charset
import java.util.HashMap
import java.util.regex.Pattern

import kotlin.jvm.JvmStatic
import kotlin.jvm.Throws

object StringsXMLTranslateUtil {
    /**
     * 以values-zh这个目录中的strings.xml为准，来翻译所有其它的strings.xml文件
     */
    private const val SOURCE_STRINGS_DIR = "values-zh"

    /**
     * 资源目录名到翻译语言代码的映射
     */
    private val languageMap = HashMap<String, String>().apply {
        // Besides naming the default directory, "values" is also the fallback key that translate
        // uses for any directory name missing from this map.
        this["values"] = "en"
        this["values-en"] = "en"
        this["values-zh"] = "zh-CHS"
        this["values-zh-rCN"] = "zh-CHS"
        this["values-zh-rSG"] = "zh-CHS"
        // All Traditional Chinese regions share one code, so their files get the same translation.
        this["values-zh-rTW"] = "zh-CHT"
        this["values-zh-rHK"] = "zh-CHT"
        this["values-zh-rMO"] = "zh-CHT"
        this["values-in-rID"] = "id"
        this["values-ms"] = "ms"
        this["values-th"] = "th"
        this["values-vi"] = "vi"
    }

    /**
     * Lazy initialisation reads CHARSET_STRING on first use, so it does not matter that the
     * constant is declared below.
     */
    private val charset: Charset by lazy { Charset.forName(CHARSET_STRING) }
    private const val CHARSET_STRING = "UTF-8"

    @JvmStatic
    @Throws(IOException::class)
    fun main(args: Array<String>) {
        // 以src/main/res目录为基础目录
        val resDir = File(File("."), "app/src/main/res")
        if (!resDir.exists()) {
            println("错误: 路径不存在")
            return
        }
        // Keeps only directories that directly contain a strings.xml file, so a values-night
        // folder holding just colors.xml is dropped. A null listing yields a null list, which the
        // check below treats as empty.
        val valuesList = resDir.listFiles()?.filter {
            it.name.startsWith("values") && it.isDirectory && (it.listFiles()?.any { sit -> sit.isFile && sit.name == "strings.xml" } == true)
        }
        if (valuesList.isNullOrEmpty()) {
            println("错误: 没有找到语言资源文件目录")
            return
        }

        if (valuesList.size == 1) {
            println("错误: 只发现一种语言，无需翻译")
            return
        }

        // 输出找到的语言资源文件目录
        println("\n\n共找到${valuesList.size}种语言:")
        for (i in valuesList.indices) {
            println("\t${i + 1}. ${valuesList[i].name}")
        }

        // 以values-zh中的strings.xml为准，来翻译所有其它的strings.xml文件
        val sourceDir = valuesList.find { it.name == SOURCE_STRINGS_DIR } ?: run {
            println("错误: 没有找到${SOURCE_STRINGS_DIR}目录")
            return
        }

        // 开始翻译
        println("\n翻译中，请稍候...\n")
        println("-------------------------------------------------------------------------------\n")
        // A failure does not stop the loop, so the remaining directories are still translated and
        // only the final message changes.
        var result = true
        // 过滤掉源目录本身
        for (targetDir in valuesList.filter { it != sourceDir }) {
            if (!translate(sourceDir, targetDir)) {
                // 只要有一个翻译失败，那么就算失败
                result = false
            }
        }
        if (!result) {
            println("翻译完成，部分文件翻译失败，请检查输出日志\n")
        } else {
            println("翻译完成\n")
        }
        println("-------------------------------------------------------------------------------\n")
    }

    /**
     * 翻译操作
     */
    @Throws(IOException::class)
    private fun translate(sourceDirFile: File, targetDirFile: File): Boolean {
        // Both files are known to exist because main only passes directories that passed the
        // strings.xml check.
        var fromStringsXMLFile = File(sourceDirFile, "strings.xml")
        var toStringsXMLFile = File(targetDirFile, "strings.xml")

        println("正在翻译:${targetDirFile.name}${File.separator}strings.xml，请不要在Android Studio中编辑这个文件！！！")

        // Blank lines, the XML declaration and the resources tags are dropped because the writer
        // below emits a fresh wrapper. Any other line, such as a comment, is kept.
        var fromLines = fromStringsXMLFile.readLines(charset).filter {
            it.trim().isNotEmpty() && !it.trim().endsWith("resources>") && !it.trim().startsWith("<resources") && !it.trim().startsWith("<?xml")
        }
        var toLines = toStringsXMLFile.readLines(charset).filter {
            it.trim().isNotEmpty() && !it.trim().endsWith("resources>") && !it.trim().startsWith("<resources") && !it.trim().startsWith("<?xml")
        }

        // The target's current lines are copied first, so new translations are appended after
        // them.
        var toContentList = ArrayList<String>(toLines)

        // A line counts as already translated when any target line contains its prefix up to and
        // including `">`, e.g. `<string name="ok">`. If a source line has no `">`, the prefix is
        // just "<", so it matches almost any target line. Only a line that closes its string on
        // the same line can be translated, so plurals, arrays and multi-line strings are left out.
        var untranslatedList = fromLines.filter { fromLine ->
            fromLine.contains("</string>") && !toContentList.any { it.contains(fromLine.substring(0, fromLine.indexOf("\">") + 2)) }
        }

        // Returning true here leaves the target file untouched.
        if (untranslatedList.isEmpty()) {
            println("没有发现需要翻译的字符串")
            return true
        }

        println("发现${untranslatedList.size}条需要翻译的字符串，内容如下: ")
        for (item in untranslatedList) {
            println(item)
        }

            // For example, values-zh gives zh-CHS and values-zh-rTW gives zh-CHT. An unlisted
            // target such as values-fr falls back to en.
            val from = languageMap[sourceDirFile.name] ?: languageMap["values"]!!
        val to = languageMap[targetDirFile.name] ?: languageMap["values"]!!
        // A target like values-zh-rCN maps to the same code as the source, so it is reported and
        // counted as a failure.
        if (from == to) {
            println("源语言和目标语言一致，无需翻译，请检查语言是否被支持")
            return false
        }

        val translatedList = ArrayList<String>()

        // The first failed request returns before anything is written, so none of that file's
        // translations are kept.
        for (untranslated in untranslatedList) {
            val translatedContent: String? =
                    translateFromServer(getTranslateContent(untranslated), from, to)
            if (translatedContent != null) {
                translatedList.add(assembleTranslatedString(untranslated, translatedContent))
            } else {
                println("翻译失败")
                return false
            }
        }

        toContentList.addAll(translatedList)

        // The whole file is replaced: a fixed declaration and wrapper surround the kept lines, and
        // the blank lines filtered out above are not restored.
        val writer = OutputStreamWriter(FileOutputStream(toStringsXMLFile), Charset.forName("UTF-8"))
        writer.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n")
        writer.write("<resources>\n")
        toContentList.forEach {
            writer.write("${it}\n")
        }
        writer.write("</resources>\n")
        writer.flush()
        writer.close()

        println("${targetDirFile.name}${File.separator}strings.xml翻译完成\n")
        return true
    }

    /**
     * Returns the text between the first ">" and "</string>", with entities and placeholders
     * wrapped in parentheses. For example, `<string name="a">共%1$s项</string>` becomes `共(%1$s)项`.
     */
    private fun getTranslateContent(from: String): String {
        var ret = ""
        var charPos = 0
        // The first ">" is taken as the end of the opening tag.
        charPos = from.indexOf(">") + 1
        val stringEndFlag = "</string>"
        var stringEnd = from.indexOf(stringEndFlag)
        ret = from.substring(charPos, stringEnd)

        // 处理&#8217;这样的一类转义字符，把其放到"("和")"之中，翻译后再还原
        // 如: (&#8217;) (&#8216;)
        val patternNotTranslate = Pattern.compile("&#[\\d]+;")
        val patMatcherNotTranslate = patternNotTranslate.matcher(ret)
        while (patMatcherNotTranslate.find()) {
            val matchedString = patMatcherNotTranslate.group()
            ret = ret.replace(matchedString, "($matchedString)")
        }
        // 处理特殊的%2$s这种不用翻译的字符串
        val patternNotTranslateSpecial = Pattern.compile("%[\\d]+\\$[sd]")
        val patMatcherNotTranslateSpecial = patternNotTranslateSpecial.matcher(ret)
        while (patMatcherNotTranslateSpecial.find()) {
            val matchedString = patMatcherNotTranslateSpecial.group()
            ret = ret.replace(matchedString, "($matchedString)")
        }
        return ret
    }

    /**
     * 把翻译后的内容放入string格式中
     *
     * @param orgContent      原始的strings.xml中的一行
     * @param translatedValue 翻译后的内容，不带&lt;string name="xxx"字段
     * @return 将translatedValue添加了的&lt;string name="xxx"字段后形成新的行字符串
     */
    private fun assembleTranslatedString(orgContent: String, translatedValue: String): String {
        var stringWithAndChar = translatedValue
        // 还原括号中的转义字符，翻译结果中缺少的&字符需要补上
        val patternAndChar = Pattern.compile("\\([&]?#[\\d]+;\\)")
        val patMatcherAndChar = patternAndChar.matcher(translatedValue)
        while (patMatcherAndChar.find()) {
            val matchedString = patMatcherAndChar.group()

            var rpcString = matchedString
            if (!matchedString.startsWith("(&")) {
                rpcString = "&" + matchedString.substring(1, matchedString.length - 1)
            } else {
                rpcString = rpcString.substring(1, rpcString.length - 1)
            }
            stringWithAndChar = stringWithAndChar.replace(matchedString, rpcString)
        }

        // 处理特殊的%1$s这种不用翻译的字符串
        val patternSpecial = Pattern.compile("\\([\\s]?%[\\s]?[\\d]+[\\s]?\\$[\\s]?[sd][\\s]?\\)")
        // This matcher runs on the text after entity restoration, not on the raw translation.
        val patMatcherSpecial = patternSpecial.matcher(stringWithAndChar)
        while (patMatcherSpecial.find()) {
            val matchedString = patMatcherSpecial.group()
            val rpcString =
                matchedString.replace(" ", "").substring(1, matchedString.replace(" ", "").length - 1)
            stringWithAndChar = stringWithAndChar.replace(matchedString, rpcString)
        }

        // The source line's opening tag, including its name attribute, is reused as is.
        val posString = orgContent.indexOf(">") + 1
        return orgContent.substring(0, posString) + stringWithAndChar + "</string>"
    }

    @Throws(IOException::class)
    private fun translateFromServer(content: String, from: String, to: String): String? {
        var i: InputStream? = null
        var conn: HttpURLConnection? = null
        // The whole response body is buffered before parsing.
        val baos = ByteArrayOutputStream()
        return try {
            var urlStr = "http://translate.example:93/user/tran?p=android&_lang=CN_zh-Hans&c=default&v=1037&_mtime=1598247454828&_sign=YOUR_SIGN&_uid=YOUR_UID&n=vshow&token=YOUR_TOKEN&text=${
                URLEncoder.encode(
                        content,
                        "UTF-8"
                )
            }&from=${from}&to=${to}"
            conn = URL(urlStr).openConnection() as HttpURLConnection
            i = conn.inputStream // 得到网络返回的输入流
            val buf = ByteArray(81960)
            var len: Int
            while (i.read(buf).also { len = it } != -1) baos.write(buf, 0, len)
            val result = String(baos.toByteArray(), charset)
            // The value is cut by fixed markers: it starts 11 characters after `"result": "` and
            // ends before a quote followed by a newline, four spaces and two closing braces. If
            // the end marker is missing, substring throws and the catch returns null.
            result.substring(result.indexOf("\"result\": \"") + 11, result.indexOf("\"\n    }\n}"))
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        } finally {
            // Errors while closing are ignored so that the result or null computed above is still
            // returned.
            try {
                baos.close()
                i?.close()
            } catch (e1: Throwable) {
            }
            // 关闭连接
            try {
                conn?.disconnect()
            } catch (e1: Throwable) {
            }
        }
    }
}
