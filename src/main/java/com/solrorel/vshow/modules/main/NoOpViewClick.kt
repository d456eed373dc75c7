/*
 * Click handler that ignores the clicked view and does nothing.
 */
package com.solrorel.vshow.modules.main

import android.view.View

/**
 * 空点击事件
 */
class NoOpViewClick {

    operator fun invoke(it: View) {
    }
}
