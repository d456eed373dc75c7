/*
 * Clears the stored ShareInstall parameter whenever a response arrives, without checking its error
 * code.
 */
package com.solrorel.vshow.modules.main

import com.solrorel.vshow.channellibrary.shareinstall.ShareInstallHelper
import com.solrorel.vshow.net.http.BaseResponseEntity

object ShareInstallParamsCallback : (BaseResponseEntity) -> Unit {
    override fun invoke(it: BaseResponseEntity) {
        ShareInstallHelper.param = ""
    }
}
