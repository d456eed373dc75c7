/*
 * Gives read and write access to the psFragment property of one AddDynamicActivity, so callers can
 * read or replace its picture selector fragment.
 */
package com.solrorel.vshow.modules.dynamic

import com.luck.picture.lib.PictureSelectorFragment
import kotlin.jvm.internal.MutablePropertyReference0Impl

class PhotoPsFragmentRef(receiver: AddDynamicActivity) : MutablePropertyReference0Impl(receiver, AddDynamicActivity::class.java, "psFragment", "getPsFragment()Lcom/luck/picture/lib/PictureSelectorFragment;", 0) {
    override fun get() = (receiver as AddDynamicActivity).psFragment

    /**
     * Accepts only a PictureSelectorFragment. The cast throws on null or on any other type.
     */
    override fun set(value: Any?) {
        (receiver as AddDynamicActivity).psFragment = value as PictureSelectorFragment
    }
}
