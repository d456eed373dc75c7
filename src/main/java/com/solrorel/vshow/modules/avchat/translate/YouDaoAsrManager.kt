/*
 * Declares a three-state status enum and a result record pairing recognized text with its
 * translation, keyed by segment id.
 */
package com.solrorel.vshow.modules.avchat.translate

object YouDaoAsrManager {

    enum class Status {
        STATUS_STARTED,
        STATUS_STOPPED,
        STATUS_ERROR
    }

    data class TranslateResult(var segId : Int,
                               val partial : Boolean,
                               val content : String,
                               val tranContent : String) {
        /**
         * Equality and hashCode use only segId, so partial and final results for one segment count
         * as equal.
         */
        override fun equals(other: Any?): Boolean{
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            val that = other as TranslateResult?
            return this.segId == that!!.segId
        }

        override fun hashCode(): Int {
            return segId
        }
    }

}
