/*
 * Marks an item that can be sent, tagged by a type string.
 */
package com.solrorel.vshow.modules.gift

interface IGift {
    companion object {
        const val GIFT_TYPE_GIFT = "gift"
    }

    fun getGiftType(): String
}
