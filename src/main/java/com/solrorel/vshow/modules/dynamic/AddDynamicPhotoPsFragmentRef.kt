/*
 * Lets code read and replace the activity's psFragment; set requires a non-null value, throwing
 * otherwise.
 */
package com.solrorel.vshow.modules.dynamic

import com.luck.picture.lib.PictureSelectorFragment

internal class AddDynamicPhotoPsFragmentRef(private val activity:AddDynamicActivity) {
    fun get(): PictureSelectorFragment? = activity.psFragment
    fun set(value: PictureSelectorFragment?) {
        activity.psFragment = value!!
    }
}
