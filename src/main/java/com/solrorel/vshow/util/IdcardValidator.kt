package com.solrorel.vshow.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Checks mainland China resident identity card numbers.
 */
object IdcardValidator {

    /** The first two digits: the province-level region codes. */
    private val provinceCodes = setOf(
        "11", "12", "13", "14", "15", "21", "22", "23", "31", "32", "33", "34", "35", "36", "37",
        "41", "42", "43", "44", "45", "46", "50", "51", "52", "53", "54", "61", "62", "63", "64",
        "65", "71", "81", "82", "91"
    )

    /** Weights of the first 17 digits for the check character. */
    private val weights = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)

    /** The check character for each weighted sum modulo 11. */
    private const val CHECK_CODES = "10X98765432"

    /**
     * Whether [idcard] is a valid card number of either generation: 18 characters (17 digits
     * and a check digit or X) or the old 15 digits, with a known region and a real birth date
     * not in the future.
     */
    fun isValidatedAllIdcard(idcard: String): Boolean {
        val id = idcard.trim().uppercase(Locale.ROOT)
        return when (id.length) {
            15 -> id.all { it.isDigit() } && isValidPrefix(id) && isValidBirthday("19" + id.substring(6, 12))
            18 -> isValid18(id)
            else -> false
        }
    }

    private fun isValid18(id: String): Boolean {
        if (!id.substring(0, 17).all { it.isDigit() } || !(id[17].isDigit() || id[17] == 'X')) {
            return false
        }
        if (!isValidPrefix(id) || !isValidBirthday(id.substring(6, 14))) {
            return false
        }
        var sum = 0
        for (i in 0 until 17) {
            sum += (id[i] - '0') * weights[i]
        }
        return CHECK_CODES[sum % 11] == id[17]
    }

    private fun isValidPrefix(id: String): Boolean = id.substring(0, 2) in provinceCodes

    /** [date] as yyyyMMdd. */
    private fun isValidBirthday(date: String): Boolean {
        val format = SimpleDateFormat("yyyyMMdd", Locale.ROOT)
        format.isLenient = false
        return try {
            val birthday = format.parse(date) ?: return false
            !birthday.after(Date()) && date.substring(0, 4).toInt() >= 1900
        } catch (e: ParseException) {
            false
        }
    }
}
