/*
 * After a successful send, calls removeDataFromList and then dismisses the PopLoading popup.
 */
package com.solrorel.vshow.modules.dynamic

import com.solrorel.vshow.widgets.PopLoading

internal fun SquareActivity.onSendSuccess() {
    removeDataFromList()
    PopLoading.dismiss(this)
}
