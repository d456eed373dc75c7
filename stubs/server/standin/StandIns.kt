/*
 * Starts the stand-in servers on this machine and points the app at them: the app's own
 * environment setting (env 1, the internal test host) and the JVM's http proxy properties aimed at
 * the API stand-in, which answers requests in absolute form.
 */
package standin

import com.solrorel.vshow.VShowApplication
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.net.http.Apis

class StandIns : AutoCloseable {

    val state = State()
    val api = ApiServer(state).start()

    init {
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", api.port.toString())
    }

    /**
     * What the environment switch of the login screen does, for the test host.
     */
    fun pointAppHere() {
        PreferencesManager.editConfig().setEnv(Apis.ENVIRONMENT_TEST_INTERNAL).apply()
        VShowApplication.instance.setEnvironment(Apis.ENVIRONMENT_TEST_INTERNAL)
    }

    override fun close() {
        api.stop()
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
    }
}
