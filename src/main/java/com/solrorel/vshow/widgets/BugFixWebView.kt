/*
 * Wraps WebView so that every constructor passes its Context through a helper, which replaces that
 * context only on API 21 and 22 and leaves other versions untouched.
 */
package com.solrorel.vshow.widgets

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.AttributeSet
import android.webkit.WebView

class BugFixWebView : WebView {

    private companion object {
        // On API 21-22 the WebView gets a context created from a default Configuration
        fun getBugFixedContext(context: Context): Context {
            return context.let {
                // Both bounds are inclusive, so only SDK_INT 21 or 22 takes the first branch; for
                // example, 23 returns the given context unchanged.
                if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT
                        && Build.VERSION_CODES.LOLLIPOP_MR1 >= Build.VERSION.SDK_INT) {
                    context.createConfigurationContext(Configuration())
                } else {
                    context
                }
            }
        }
    }

    constructor(context: Context) : this(context, null) {

    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : this(context, attrs, defStyleAttr, false)

    /**
     * The shorter constructors chain here with null attrs, style 0 and privateBrowsing false, so
     * the context swap happens in one place.
     */
    @SuppressLint("NewApi")
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, privateBrowsing: Boolean) : super(getBugFixedContext(context), attrs, defStyleAttr, privateBrowsing)

}
