/*
 * Exposes the activity's psFragment as a mutable property reference bound to that activity. get
 * reads the field each time it is called.
 */
package com.solrorel.vshow.modules.dynamic

import com.luck.picture.lib.PictureSelectorFragment
import kotlin.jvm.internal.MutablePropertyReference0Impl

class PsFragmentBackPressedRef(activity: AddDynamicActivity) :
    MutablePropertyReference0Impl(
        activity,
        AddDynamicActivity::class.java,
        "psFragment",
        "getPsFragment()Lcom/luck/picture/lib/PictureSelectorFragment;",
        0
    ) {

    override fun get(): Any? = (receiver as AddDynamicActivity).psFragment

    /**
     * The cast throws on null or on any value that is not a PictureSelectorFragment.
     */
    override fun set(value: Any?) {
        (receiver as AddDynamicActivity).psFragment = value as PictureSelectorFragment
    }
}
