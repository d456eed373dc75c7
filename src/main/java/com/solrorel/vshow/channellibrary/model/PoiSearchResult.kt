/*
 * One place found by a search: its name, address and coordinates.
 */
package com.solrorel.vshow.channellibrary.model

data class PoiSearchResult(val name: String, val address: String, val latitude: Double, val longitude: Double)
