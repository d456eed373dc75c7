/*
 * Each test deletes the app folder, writes strings.xml files under app/src/main/res with values-zh
 * as the folder that has the most entries, then runs StringsXMLTranslateUtil.main with no
 * arguments. It then reads the other files and checks which string entries they hold.
 */
package calvovo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.StandIns
import java.io.File

/**
 * Runs in its own folder (target/translate-tool), where the tool looks for app/src/main/res.
 */
class StringsXMLTranslateUtilTest {

    /**
     * Writes a strings.xml with the given entry lines inside resources, creating the folders, and
     * returns the file. The path is relative, so it resolves against the working directory.
     */
    private fun strings(dir: String, vararg entries: String) = File("app/src/main/res/$dir/strings.xml").apply {
        parentFile.mkdirs()
        writeText("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n${entries.joinToString("\n")}\n</resources>\n")
    }

    @Test
    fun theTargetFilesGetTheTranslatedEntriesTheyLacked() {
        File("app").deleteRecursively()
        // values-zh has hello and ok, values has only ok, and values-in-rID starts with no
        // entries.
        strings("values-zh", "    <string name=\"hello\">你好</string>", "    <string name=\"ok\">确定</string>")
        val en = strings("values", "    <string name=\"ok\">OK</string>")
        val id = strings("values-in-rID")

        StandIns().use { StringsXMLTranslateUtil.main(arrayOf()) }

        val enLines = en.readLines()
        // The existing English entry is kept as it was.
        assertTrue(enLines.contains("    <string name=\"ok\">OK</string>"))
        // The English file gains exactly one hello entry, whose text differs from the values-zh
        // text.
        assertEquals(1, enLines.count { it.startsWith("    <string name=\"hello\">") && !it.contains("你好") })
        // The empty file ends with both string entries.
        assertEquals(2, id.readLines().count { it.trim().startsWith("<string ") })
    }

    @Test
    fun aPluralsEntryInTheSourceIsLeftOutAndTheStringsAreStillTranslated() {
        File("app").deleteRecursively()
        // A plurals block comes before the string entry in the source file.
        strings("values-zh", "    <plurals name=\"days\">", "        <item quantity=\"other\">%d天</item>", "    </plurals>",
            "    <string name=\"ok\">确定</string>")
        val en = strings("values")

        StandIns().use { StringsXMLTranslateUtil.main(arrayOf()) }

        // The target file still gains the ok string exactly once.
        assertEquals(1, en.readLines().count { it.startsWith("    <string name=\"ok\">") })
    }
}
