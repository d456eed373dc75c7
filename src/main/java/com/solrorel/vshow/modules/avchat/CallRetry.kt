/*
 * Retries an outgoing call by re-invoking the wrapped CallAction.
 */
package com.solrorel.vshow.modules.avchat

class CallRetry(private val datingIn: CallAction): ()->Unit {
    override fun invoke() {
        datingIn.invoke()
    }
}
