package com.solrorel.vshow.net.http

/**
 * Turns a JSON string into an instance of the given class.
 */
interface DataParser {

    fun <T> parseData(json: String, clazz: Class<T>): T
}
