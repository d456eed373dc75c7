/*
 * Inflates its layout once and reuses it. It runs initView once per fragment instance and
 * onLazyLoad on the first resume after each view creation.
 */
package com.solrorel.vshow.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.solrorel.vshow.net.http.Requester

abstract class BaseFragment : Fragment() {
    /**
     * Kept across onDestroyView, so a recreated view returns the same View object.
     */
    private var layout: View? = null
    private var initView = false
    private var lazyLoaded = false
    abstract val layoutId: Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Reset on every view creation, so onLazyLoad runs again after the view is recreated.
        lazyLoaded = false
        if (layout == null) {
            val layoutId = this.layoutId
            // A layoutId of zero or less inflates nothing and leaves the fragment without a view.
            if (layoutId > 0) {
                layout = inflater.inflate(layoutId, container, false)
            }
        }
        return layout
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Passes this fragment to Requester.cancelAll when its view goes away.
        Requester.cancelAll(this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The flag is never reset, so initView runs once per instance even if the view is
        // recreated.
        if (!initView) {
            initView = true
            initView()
        }
    }

    override fun onResume() {
        super.onResume()
        if (!lazyLoaded) {
            lazyLoaded = true
            onLazyLoad()
        }
    }

    open val title: String get() = ""

    val isLazyLoaded get() = lazyLoaded

    open fun initView() {

    }

    open fun onLazyLoad() {

    }
}
