/*
 * Runs after a chat-up succeeds: it lets the fragment drop data through removeDataFromList, then
 * hides the loading popup.
 */
package com.solrorel.vshow.modules.main

import com.solrorel.vshow.widgets.PopLoading

class ChatUpSuccessDismiss(
        private val fragment: IndexNewerFragment
) : Runnable {
    override fun run() {
        fragment.removeDataFromList()
        PopLoading.dismiss(fragment.context!!)
    }
}
