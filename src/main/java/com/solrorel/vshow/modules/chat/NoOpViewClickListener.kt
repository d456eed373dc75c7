/*
 * A click handler that does nothing, shared as one singleton.
 */
package com.solrorel.vshow.modules.chat

import android.view.View

object NoOpViewClickListener : (View) -> Unit {
    override fun invoke(it: View) {
    }
}
