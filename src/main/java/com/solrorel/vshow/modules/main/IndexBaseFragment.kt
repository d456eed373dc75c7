/*
 * Base fragment with a refresh hook that does nothing unless overridden.
 */
package com.solrorel.vshow.modules.main

import com.solrorel.vshow.base.BaseFragment

abstract class IndexBaseFragment : BaseFragment() {
    open fun refresh() {

    }
}
