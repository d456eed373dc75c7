/*
 * Keeps the item's is_unfold flag in step with the expandable text: true when opened, false when
 * closed.
 */
package com.solrorel.vshow.modules.dynamic

import com.solrorel.vshow.model.Dynamic
import com.solrorel.vshow.widgets.ExpandableTextView

class DynamicUnfoldCallback(private val dynamic: Dynamic) : ExpandableTextView.OpenAndCloseCallback {
    override fun onOpen() {
        dynamic.is_unfold = true
    }
    
    override fun onClose() {
        dynamic.is_unfold = false
    }
}
