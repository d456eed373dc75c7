/*
 * Volley policy that sends a request once, keeping the given timeout and reporting no retries or
 * remaining attempts.
 */
package com.solrorel.vshow.net.http

import com.android.volley.DefaultRetryPolicy

class DisableRetryPolicy(private val timeoutMs: Int) : DefaultRetryPolicy(timeoutMs, 1, 1F) {

    override fun getCurrentTimeout(): Int {
        return timeoutMs
    }

    override fun getCurrentRetryCount(): Int {
        return 0
    }

    override fun hasAttemptRemaining(): Boolean {
        return false
    }

}
