/*
 * A click handler that ignores the clicked view and does nothing.
 */
package com.solrorel.vshow.modules.user

import android.view.View

internal object EmptyViewClickHandler : (View) -> Unit {
    override fun invoke(v: View) {
    }
}
