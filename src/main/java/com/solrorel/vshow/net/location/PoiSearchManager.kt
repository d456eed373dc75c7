/*
 * Runs one point-of-interest search at a time through PoiSearchHelper, guarded by a single
 * callback slot and a twelve-second timeout that answers with an empty list. Whichever comes
 * first, the result or the timeout, invokes the slot and clears it.
 */
package com.solrorel.vshow.net.location

import android.os.Handler
import com.solrorel.vshow.channellibrary.PoiSearchHelper
import com.solrorel.vshow.channellibrary.model.PoiSearchResult

object PoiSearchManager {

    private val poiSearchHelper = PoiSearchHelper()
    private var callback: ((List<PoiSearchResult>) -> Unit)? = null
    private val handle = Handler(Handler.Callback { msg ->
        if (msg.what == 1 && callback != null) {
            callback!!.invoke(ArrayList())
            callback = null
        }
        true
    })

    fun getPoiResult(keyword: String, city: String?, latitude: Double, longitude: Double, callback: (List<PoiSearchResult>) -> Unit) {
        this.callback = callback
        // Cancels any earlier timeout. The new callback has already replaced the slot, so a
        // still-pending older result would reach it.
        handle.removeMessages(1)
        handle.sendEmptyMessageDelayed(1, 12 * 1000)
        poiSearchHelper.getPoiResult(keyword, city, latitude, longitude) { results ->
            if (this.callback != null) {
                if (results.isEmpty()) {
                    this.callback!!.invoke(ArrayList())
                } else {
                    this.callback!!.invoke(results)
                }
                this.callback = null
            }
        }

    }
}
