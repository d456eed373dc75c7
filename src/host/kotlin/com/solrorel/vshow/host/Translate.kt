package com.solrorel.vshow.host

import calvovo.StringsXMLTranslateUtil
import standin.StandIns

/**
 * Runs the strings.xml translation tool, calvovo.StringsXMLTranslateUtil, in the current folder
 * (which must hold app/src/main/res, where the tool looks) against the translation stand-in: the
 * stand-in servers start on this machine and the JVM's http proxy properties point the tool's host
 * at them.
 */
object Translate {

    @JvmStatic
    fun main(args: Array<String>) {
        StandIns().use { StringsXMLTranslateUtil.main(args) }
    }
}
