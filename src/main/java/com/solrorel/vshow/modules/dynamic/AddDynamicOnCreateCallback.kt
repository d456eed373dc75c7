/*
 * When called with true, it posts a runnable that calls the activity's initFragment ten
 * milliseconds later; false does nothing.
 */
package com.solrorel.vshow.modules.dynamic

import android.os.Handler

class AddDynamicOnCreateCallback(val activity: AddDynamicActivity) : (Boolean) -> Unit {

    override fun invoke(collapsed: Boolean) {
        if (collapsed) {
            val handler = Handler()
            handler.postDelayed(AddDynamicInitFragmentRunnable(this), 10)
        }
    }

}
