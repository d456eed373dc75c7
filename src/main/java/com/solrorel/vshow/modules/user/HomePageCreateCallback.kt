package com.solrorel.vshow.modules.user

/**
 * A single stateless object, so one instance serves every caller.
 */
object HomePageCreateCallback : (Boolean, Double, Double, Float, String, String, String) -> Unit {

    // Intentionally does nothing; the callback results are ignored.
    override fun invoke(isHost: Boolean, longitude: Double, latitude: Double, radius: Float,
                              userType: String, partyTitle: String, partyObjectID: String) {
    }

}
