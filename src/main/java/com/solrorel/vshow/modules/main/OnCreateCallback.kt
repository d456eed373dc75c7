package com.solrorel.vshow.modules.main

/**
 * Shared stateless instance for any place that needs a (Boolean) -> Unit that does nothing.
 */
internal object OnCreateCallback : (Boolean) -> Unit {
    // The result is ignored
    override fun invoke(p1: Boolean) {
    }

}
