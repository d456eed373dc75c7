/*
 * Orders provinces by their char field. Each element is cast to Province, so any other type throws
 * ClassCastException.
 */
package com.solrorel.vshow.modules.party

import com.solrorel.vshow.model.ProvinceCodeList
import java.util.Comparator

class ProvinceCharComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o1 as ProvinceCodeList.Province).char, (o2 as ProvinceCodeList.Province).char)
    }
}
