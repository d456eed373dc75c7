/*
 * Orders items by their Province char using compareValues; each item is cast to
 * ProvinceCodeList.Province, so other types throw ClassCastException.
 */
package com.solrorel.vshow.modules.main

import com.solrorel.vshow.model.ProvinceCodeList

import kotlin.comparisons.compareValues

/**
 * 比较器，按省份的 char 排序
 */
class ProvinceComparator<T> : Comparator<T> {

    override fun compare(o1: T, o2: T): Int {
        return compareValues(
            (o1 as ProvinceCodeList.Province).char,
            (o2 as ProvinceCodeList.Province).char
        )
    }
}
