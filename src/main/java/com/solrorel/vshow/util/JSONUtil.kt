/*
 * Converts JSON text or a JSONObject into objects of a given class, and objects into JSON text,
 * through one shared Gson.
 */
package com.solrorel.vshow.util

import com.google.gson.Gson
import org.json.JSONObject

object JSONUtil {

    private val gson = Gson()

    /**
     * Null json gives null.
     */
    fun <T> fromJSON(json: String?, clazz: Class<T>): T = gson.fromJson(json, clazz)

    /**
     * Serialises the JSONObject back to text so it parses exactly as a string would.
     */
    fun <T> fromJSON(json: JSONObject, clazz: Class<T>): T = fromJSON(json.toString(), clazz)

    fun toJSON(any: Any?): String = gson.toJson(any)
}
