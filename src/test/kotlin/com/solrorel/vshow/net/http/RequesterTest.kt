/*
 * Robolectric tests of Requester against the server in standIns. await sends a request with a
 * callback that stores its answer. It then idles the main looper every 10 ms until the answer
 * arrives or 10 s have passed. The tests cover a successful post, global params with a typed
 * model, an error status and a stopped server.
 */
package com.solrorel.vshow.net.http

import android.os.Looper
import com.solrorel.vshow.VShowApplication
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInApplication
import standin.StandIns

@RunWith(RobolectricTestRunner::class)
class RequesterTest {

    private lateinit var standIns: StandIns

    @Before
    fun setUp() {
        standIns = StandInApplication.standIns
    }

    /**
     * The callback runs on the main looper, so that looper has to be idled for the answer to
     * arrive; after the 10 s limit answer!! throws NullPointerException.
     */
    private fun <T : BaseResponseEntity> await(send: ((T) -> Unit) -> Unit): T {
        var answer: T? = null
        send { answer = it }
        val until = System.currentTimeMillis() + 10_000
        while (answer == null && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return answer!!
    }

    @Test
    fun postWithParamsReachesTheServerAndComesBackWithTheBody() {
        // The same device id is checked twice, so first_check reads 1 the first time and 0 the
        // second.
        val first = await<BaseResponseEntity> { Requester.post("user/check-device", this).addParam("device_id", "d1").start(it) }
        val second = await<BaseResponseEntity> { Requester.post("user/check-device", this).addParam("device_id", "d1").start(it) }

        assertEquals(ErrorCode.NO_ERROR, first.requestErrorCode)
        assertEquals(1, JSONObject(first.value).getJSONObject("data").getInt("first_check"))
        assertEquals(0, JSONObject(second.value).getJSONObject("data").getInt("first_check"))
    }

    @Test
    fun globalParamsSignTheRequestAndTheModelIsParsed() {
        val user = standIns.state.newUser()
        // Global params are set on the application and join every later request; here they carry
        // the user's uid and token.
        VShowApplication.instance.updateRequesterGlobalParam("_uid", user.uid.toString())
        VShowApplication.instance.updateRequesterGlobalParam("token", user.token)

        // Passing Uid::class.java makes the response be parsed into that model.
        val answer = await<Uid> { Requester.post("user/info", this).addParam("infos", "uid").start(Uid::class.java, it) }

        assertEquals(ErrorCode.NO_ERROR, answer.requestErrorCode)
        assertEquals(user.uid, answer.uid)
    }

    /**
     * The test expects the parse to set uid from the response despite its initial 0.
     */
    class Uid : BaseResponseEntity() {
        val uid = 0
    }

    @Test
    fun errorStatusComesBackAsCustomError() {
        // Without _uid the server answers with an error status, which comes back as CUSTOM_ERROR
        // with errCode "login_expired".
        VShowApplication.instance.updateRequesterGlobalParam("_uid", null)

        val answer = await<BaseResponseEntity> { Requester.post("user/info", this).addParam("infos", "uid").start(it) }

        assertEquals(ErrorCode.CUSTOM_ERROR, answer.requestErrorCode)
        assertEquals("login_expired", answer.errCode)
    }

    @Test
    fun noServerGivesRequestFailed() {
        // Stops the API server, so the request fails before any answer; the response then has
        // REQUEST_FAILED and "{}" as its value.
        standIns.api.stop()

        val answer = await<BaseResponseEntity> { Requester.post("user/check-device", this).addParam("device_id", "d1").start(it) }

        assertEquals(ErrorCode.REQUEST_FAILED, answer.requestErrorCode)
        assertEquals("{}", answer.value)
    }
}
