/*
 * Starts the stand-in servers on this machine — the MQTT broker, the object store and the API
 * server (which also serves the asset host and the web pages) — and points the app at them: the
 * app's own environment setting (env 1, the internal test host), the JVM's http proxy properties
 * aimed at the API stand-in, which answers requests in absolute form, and the object store's
 * endpoint property. Also what a test or the start needs to set the scene: users, a login, coins,
 * the SMS code a phone got, a paid order.
 */
package standin

import android.content.Intent
import com.solrorel.vshow.VShowApplication
import com.solrorel.vshow.modules.msgservice.MsgCenter
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.net.http.Apis

class StandIns : AutoCloseable {

    val state = State()
    // The broker's ports are found free before it binds them, and another socket may take one in
    // between: then it starts again on two others.
    val broker = (1..3).firstNotNullOfOrNull { runCatching { Broker(state).start() }.getOrNull() } ?: Broker(state).start()
    val objects = ObjectStore().start()
    val api = ApiServer(state, broker, objects).start()

    init {
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", api.port.toString())
        System.setProperty(ObjectStore.ENDPOINT_PROPERTY, objects.endpoint)
    }

    /**
     * What the environment switch of the login screen does, for the test host.
     */
    fun pointAppHere() {
        PreferencesManager.editConfig().setEnv(Apis.ENVIRONMENT_TEST_INTERNAL).apply()
        VShowApplication.instance.setEnvironment(Apis.ENVIRONMENT_TEST_INTERNAL)
    }

    /**
     * A user with a complete profile, as after registering.
     */
    fun newUser(nickname: String = "", gender: Int = 1, birthday: String = "19950101", country: String = "CN"): User =
        synchronized(state) {
            state.newUser().apply {
                this.nickname = nickname.ifEmpty { "User$uid" }
                this.gender = gender
                this.birthday = birthday
                this.country = country
            }
        }

    /**
     * Signs the app in as user, as a login does: the stored user, the uid and token sent with
     * every request, and the message service told of the login.
     */
    fun logIn(user: User) {
        PreferencesManager.editUserInfo().setUid(user.uid).setUserToken(user.token).setUserNickname(user.nickname)
            .setUserAvatar(user.avatar).setUserGender(user.gender).setUserBirthday(user.birthday).setUserCountry(user.country)
            .setUserPerfect(if (user.nickname.isEmpty() || user.gender == 0 || user.birthday.isEmpty()) 1 else 0)
            .setUserGuest(user.guest).apply()
        VShowApplication.instance.updateRequesterGlobalParam("_uid", user.uid.toString())
        VShowApplication.instance.updateRequesterGlobalParam("token", user.token)
        MsgCenter.sendIntent(Intent("userLoginLogout").putExtra("uid", user.uid).putExtra("token", user.token)
            .putExtra("deviceId", PreferencesManager.userLoginDeviceId))
    }

    /** Gives user coins, logged as a gift of the service. */
    fun giveCoins(user: User, coins: Int) = synchronized(state) { state.book(user, "system", coins, 0, "$coins coins from the service") }

    /** The last SMS code sent to phone (country code and number, as the app sends it). */
    fun smsCode(phone: String): String? = synchronized(state) { state.smsCodes[phone] }

    override fun close() {
        api.stop()
        objects.stop()
        broker.stop()
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
        System.clearProperty(ObjectStore.ENDPOINT_PROPERTY)
    }
}
