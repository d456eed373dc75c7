/*
 * Chains a second request: on any response it starts coin/check-service with type visit and passes
 * the CheckService result to CheckServiceCallback.
 */
package com.solrorel.vshow.modules.user

import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.CheckService
import com.solrorel.vshow.net.http.BaseResponseEntity

/**
 * t is compared with SystemClock.elapsedRealtime by CheckServiceCallback to time the VIP mask.
 */
internal class CheckPermissionCallback(val activity: FansAndFavActivity, val t: Long) :
    (BaseResponseEntity) -> Unit {
    override fun invoke(response: BaseResponseEntity) {
        post(activity, "coin/check-service")
            .addParam("type", "visit")
            .start(CheckService::class.java, CheckServiceCallback(this))
    }

}
