/*
 * Stand-in for the translation service behind user/tran (not a real one, which can't be had here):
 * it answers from the text and the target language it is sent, with a small word table of a few
 * languages (en, zh-CHS, zh-CHT, id, ms, th, vi, ja, ko). Each line of text is translated on its
 * own: words (for Chinese, Japanese and Thai the longest known words in a row) found in the table
 * in any language become the target language's word, others stay as they are; a line with a word
 * the table doesn't know is marked by its target, e.g. "[id] halo world". from is not needed
 * ("auto" works like any other). data.result, the last key as the strings.xml tool expects, holds
 * the lines joined by "\n". Like a public translation service it needs no login.
 */
package standin

class TranslateEndpoints(state: State) : EndpointGroup(state) {

    override val routes = mapOf<String, Route>(
        "user/tran" to ::translate,
    )

    private fun translate(call: Call): Map<String, Any?> {
        val text = call.need("text")
        val to = call.need("to")
        if (to !in LANGUAGES) throw ApiError("param_error", "Unsupported language $to")
        return mapOf("data" to mapOf("from" to call.param("from"), "to" to to, "result" to text.split('\n').joinToString("\n") { line(it, to) }))
    }

    private fun line(line: String, to: String): String {
        if (line.isBlank()) return line
        val out = StringBuilder()
        var unknown = false
        var i = 0
        while (i < line.length) {
            val c = line[i]
            if (!c.isLetterOrDigit()) {
                out.append(c)
                i++
                continue
            }
            // the longest known word starting here, else the run of letters up to the next space
            val match = WORDS.flatMap { w -> w.values.map { it to w } }.filter { (word, _) -> line.startsWith(word, i, ignoreCase = true) }
                .filter { (word, _) -> !word.first().isLatin() || i + word.length == line.length || !line[i + word.length].isLetter() }
                .maxByOrNull { it.first.length }
            if (match != null) {
                // words of a spaced language get a space between them when the source had none
                if (to !in UNSPACED && out.isNotEmpty() && out.last().isLetter()) out.append(' ')
                out.append(match.second[to] ?: match.first)
                if (to !in match.second) unknown = true
                i += match.first.length
            } else {
                val end = if (!c.isLatin()) i + 1 else (i until line.length).firstOrNull { !line[it].isLatin() } ?: line.length
                val word = line.substring(i, end)
                if (!word.all { it.isDigit() }) unknown = true
                out.append(word)
                i += word.length
            }
        }
        return if (unknown) "[$to] $out" else out.toString()
    }

    private fun Char.isLatin() = this in 'a'..'z' || this in 'A'..'Z' || this in 'À'..'ɏ'

    companion object {
        val LANGUAGES = setOf("en", "zh-CHS", "zh-CHT", "id", "ms", "th", "vi", "ja", "ko")
        private val UNSPACED = setOf("zh-CHS", "zh-CHT", "ja", "th")

        private fun w(en: String, zh: String, zht: String, id: String, ms: String, th: String, vi: String, ja: String, ko: String) =
            mapOf("en" to en, "zh-CHS" to zh, "zh-CHT" to zht, "id" to id, "ms" to ms, "th" to th, "vi" to vi, "ja" to ja, "ko" to ko)

        /** One entry a word, in each language. */
        val WORDS = listOf(
            w("hello", "你好", "你好", "halo", "helo", "สวัสดี", "xin chào", "こんにちは", "안녕하세요"),
            w("thank you", "谢谢", "謝謝", "terima kasih", "terima kasih", "ขอบคุณ", "cảm ơn", "ありがとう", "감사합니다"),
            w("good night", "晚安", "晚安", "selamat malam", "selamat malam", "ราตรีสวัสดิ์", "chúc ngủ ngon", "おやすみ", "잘 자요"),
            w("love", "爱", "愛", "cinta", "cinta", "รัก", "yêu", "愛", "사랑"),
            w("friend", "朋友", "朋友", "teman", "kawan", "เพื่อน", "bạn", "友達", "친구"),
            w("yes", "是", "是", "ya", "ya", "ใช่", "vâng", "はい", "네"),
            w("no", "不", "不", "tidak", "tidak", "ไม่", "không", "いいえ", "아니요"),
            w("I", "我", "我", "saya", "saya", "ฉัน", "tôi", "私", "나"),
            w("you", "你", "你", "kamu", "awak", "คุณ", "bạn", "あなた", "너"),
            w("beautiful", "美丽", "美麗", "cantik", "cantik", "สวย", "đẹp", "美しい", "아름다운"),
            w("today", "今天", "今天", "hari ini", "hari ini", "วันนี้", "hôm nay", "今日", "오늘"),
            w("call", "打电话", "打電話", "telepon", "telefon", "โทร", "gọi", "電話", "전화"),
        )
    }
}
