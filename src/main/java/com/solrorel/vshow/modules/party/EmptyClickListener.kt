package com.solrorel.vshow.modules.party

import android.view.View

/**
 * Shared no-op listener; one object serves every view that needs it.
 */
internal object EmptyClickListener : Function1<View, Unit> {
    override fun invoke(it: View) {
        // Consumes the click without doing anything
    }
}
