/*
 * Validates and formats phone numbers with libphonenumber, building a PhoneNumber directly from a
 * numeric national number and a country calling code rather than parsing free text. Country codes
 * may be given as an Int or as a string with or without a leading "+". The validity checks return
 * false on unparsable input, while the formatting methods let NumberFormatException escape.
 */
package com.solrorel.vshow.util

import com.google.i18n.phonenumbers.Phonenumber

object PhoneNumberUtil {
    private val phoneNumberUtil =
        com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance()

    /**
     * Empty; calling it only forces the object, and with it the library singleton, to be created
     * ahead of first real use.
     */
    fun init() {

    }

    fun isValidPhoneNumber(phoneNumber: String, countryCode: String): Boolean {
        val countryCodeType = try {
            parseCountryCode(countryCode)
        } catch (e: Throwable) {
            return false
        }
        return isValidPhoneNumber(phoneNumber, countryCodeType)
    }

    /**
     * phoneNumber must be digits only: "13800000000" parses, while "138-0000" fails toLong and
     * yields false. Leading zeros are lost in the Long conversion.
     */
    fun isValidPhoneNumber(phoneNumber: String, countryCode: Int): Boolean {
        val numberType = try {
            phoneNumber.toLong()
        } catch (e: Throwable) {
            return false
        }
        val number: Phonenumber.PhoneNumber =
            createPhoneNumber(numberType, countryCode)
        return phoneNumberUtil.isValidNumber(number)
    }

    /**
     * NATIONAL format leaves out the country code; a non-numeric number or code throws.
     */
    fun formatPhoneNumberWithOutCode(phoneNumber: String, countryCode: String): String {
        val number: Phonenumber.PhoneNumber = createPhoneNumber(
            phoneNumber.toLong(),
            parseCountryCode(countryCode)
        )
        return phoneNumberUtil.format(
            number,
            com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.NATIONAL
        )
    }

    fun formatPhoneNumber(phoneNumber: String, countryCode: String): String {
        return formatPhoneNumber(phoneNumber, parseCountryCode(countryCode))
    }

    /**
     * INTERNATIONAL format puts "+" and the country code before the number.
     */
    fun formatPhoneNumber(phoneNumber: String, countryCode: Int): String {
        val number: Phonenumber.PhoneNumber =
            createPhoneNumber(phoneNumber.toLong(), countryCode)
        return phoneNumberUtil.format(
            number,
            com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL
        )
    }

    private fun createPhoneNumber(
        phoneNumber: Long,
        countryCode: Int
    ): Phonenumber.PhoneNumber {
        val number = Phonenumber.PhoneNumber()
        number.countryCode = countryCode
        number.nationalNumber = phoneNumber
        return number
    }

    /**
     * Example: "+86" and "86" both give 86; "+" alone or letters throw NumberFormatException.
     */
    private fun parseCountryCode(countryCode: String): Int {
        return if (countryCode.startsWith("+")) countryCode.substring(1).toInt() else countryCode.toInt()
    }
}
