/*
 * Calls initFragment on the activity held by the given callback when run.
 */
package com.solrorel.vshow.modules.dynamic

class AddDynamicInitFragmentRunnable(private val listener: AddDynamicOnCreateCallback) : Runnable {
    override fun run() {
        listener.activity.initFragment()
    }
}
