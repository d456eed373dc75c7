/*
 * Stores the signed-in user's profile and the app settings in three private SharedPreferences
 * files, and reads them back through typed getters that fall back to fixed defaults. init must run
 * before any getter or editor is used, because the three lateinit fields throw until it assigns
 * them. Writes go through UserInfoEditor or ConfigEditor, whose chained setters queue puts on one
 * SharedPreferences.Editor and keep nothing until apply is called. Many config keys end with the
 * uid stored in the user-info file, so those settings are kept per account.
 */
package com.solrorel.vshow.modules.persistence

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import com.solrorel.vshow.model.TRTCSDKConfig
import com.solrorel.vshow.util.JSONUtil
import com.solrorel.vshow.util.ScreenUtil

object PreferencesManager {

    const val CUSTOM_LANGUAGE_WITH_SYSTEM = "withSystem"

    /**
     * Prefixes for chat error keys. The list key adds a uid, and the message key adds the current
     * uid plus a peer uid.
     */
    private const val CHAT_LIST_MESSAGE_ERROR_ = "_chat_list_message_error_"
    private const val CHAT_MESSAGE_ERROR_ = "_chat_message_error_"

    private const val KEY_USER_INFO_UID = "uid"
    private const val KEY_USER_INFO_NICKNAME = "nickname"
    private const val KEY_USER_INFO_AVATAR = "avatar"
    private const val KEY_USER_INFO_GENDER = "gender"
    private const val KEY_USER_INFO_COUNTRY = "country"
    private const val KEY_USER_INFO_BIRTHDAY = "birthday"
    private const val KEY_USER_INFO_AGE = "age"
    private const val KEY_USER_INFO_PERFECT = "perfect"
    private const val KEY_USER_INFO_GUEST = "guest"
    private const val KEY_USER_INFO_TOKEN = "token"
    private const val KEY_USER_INFO_GUILD_ID = "guild_id"
    private const val KEY_USER_LOGIN_DEVICE_ID = "login_device_id"

    private const val KEY_CONFIG_ENV = "env"
    private const val KEY_CONFIG_CUSTOM_LANGUAGE = "lang"
    /**
     * Keys ending in an underscore are prefixes, and the current uid is appended to them at read
     * and write time.
     */
    private const val KEY_CONFIG_MESSAGE_NOTICE_ = "message_notice_"
    private const val KEY_CONFIG_NEW = "red_point_"
    private const val KEY_CONFIG_SHOW_INFO_SAFE = "show_info_safe_"
    private const val KEY_CONFIG_ENABLE_MONEY_CHANGED_SOUND = "enable_money_changed_sound"
    private const val KEY_CONFIG_ENABLE_NEW_USER_SOUND = "enable_new_user_sound"

    private const val KEY_TRTC_SDK_CONFIG = "trtc_sdk_config"

    private const val KEY_CONFIG_KEYBOARD_HEIGHT = "keyboard_height"

    private const val CHAT_UP_WORDS_POSITION = "chat_up_words_position_"

    private const val USER_INFO_PREFERENCES_NAME = "user_info"
    private const val CONFIG_PREFERENCES_NAME = "config"
    private const val OTHER_PREFERENCES_NAME = "other_prefs"

    /**
     * These stay unassigned until init runs, so any access before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var userInfoPreferences: SharedPreferences
    private lateinit var configPreferences: SharedPreferences
    private lateinit var otherPreferences: SharedPreferences

    /**
     * Call this once at startup, before any getter or editor. Each file is opened in MODE_PRIVATE
     * under its own name.
     */
    fun init(application: Application) {
        userInfoPreferences = application.getSharedPreferences(USER_INFO_PREFERENCES_NAME, Context.MODE_PRIVATE)
        configPreferences = application.getSharedPreferences(CONFIG_PREFERENCES_NAME, Context.MODE_PRIVATE)
        otherPreferences = application.getSharedPreferences(OTHER_PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Each call wraps a fresh Editor. Changes made through it are dropped unless its apply is
     * called.
     */
    fun editUserInfo() = UserInfoEditor(userInfoPreferences.edit())

    fun editConfig() = ConfigEditor(configPreferences.edit())

    val otherSharedPreferences: SharedPreferences get() = otherPreferences

    /**
     * Returns 0 when no uid is stored, so per-user keys then end in "0".
     */
    val uid: Int get() = userInfoPreferences.getInt(KEY_USER_INFO_UID, 0)
    val userToken: String get() = userInfoPreferences.getString(KEY_USER_INFO_TOKEN, "")!!
    val userNickname: String get() = userInfoPreferences.getString(KEY_USER_INFO_NICKNAME, "")!!
    val userAvatar: String get() = userInfoPreferences.getString(KEY_USER_INFO_AVATAR, "")!!
    val userGender: Int get() = userInfoPreferences.getInt(KEY_USER_INFO_GENDER, 0)
    fun genUserAge(): Int = userInfoPreferences.getInt(KEY_USER_INFO_AGE, 0)
    val userBirthday: String get() = userInfoPreferences.getString(KEY_USER_INFO_BIRTHDAY, "")!!
    fun genUserPerfect(): Int = userInfoPreferences.getInt(KEY_USER_INFO_PERFECT, 0)
    val userGuest: Boolean get() = userInfoPreferences.getBoolean(KEY_USER_INFO_GUEST, false)
    /**
     * An unset country reads as "CN", not as an empty string.
     */
    val userCountry: String get() = userInfoPreferences.getString(KEY_USER_INFO_COUNTRY, "CN")!!
    val userGuildId: Int get() = userInfoPreferences.getInt(KEY_USER_INFO_GUILD_ID, 0)
    val userLoginDeviceId: String get() = userInfoPreferences.getString(KEY_USER_LOGIN_DEVICE_ID, "")!!

    val env: Int get() = configPreferences.getInt(KEY_CONFIG_ENV, 0)
    /**
     * With no stored height, 270 dp is converted to pixels through ScreenUtil on every read.
     */
    val keyboardHeight: Int get() = configPreferences.getInt(KEY_CONFIG_KEYBOARD_HEIGHT, ScreenUtil.dp2px(270))
    /**
     * Unset reads as "withSystem", which is also what setCustomLanguage stores for an empty
     * string.
     */
    val customLanguage: String get() = configPreferences.getString(KEY_CONFIG_CUSTOM_LANGUAGE, CUSTOM_LANGUAGE_WITH_SYSTEM)!!
    /**
     * Read per account. For example, uid 42 reads "message_notice_42", and an unset value defaults
     * to true.
     */
    val messageNotice: Boolean get() = configPreferences.getBoolean(KEY_CONFIG_MESSAGE_NOTICE_ + uid, true)

    /**
     * Takes the uid as an argument instead of using the current uid. For example, 7 reads
     * "_chat_list_message_error_7", which defaults to true.
     */
    fun getChatListMessageError(uid: Int) = configPreferences.getBoolean(CHAT_LIST_MESSAGE_ERROR_ + uid, true)
    /**
     * The parameter hides the property, so PreferencesManager.uid is the signed-in user and uid is
     * the other party. For example, 42 and 7 give "_chat_message_error_42_7".
     */
    fun getChatMessageError(uid: Int): String = configPreferences.getString(CHAT_MESSAGE_ERROR_ + PreferencesManager.uid + "_" + uid, "")!!

    /**
     * Returns null when nothing was saved or the key was removed. Otherwise the stored JSON is
     * parsed through JSONUtil on each call.
     */
    fun getTRTCSDKConfig(): TRTCSDKConfig? {
        val config = configPreferences.getString(KEY_TRTC_SDK_CONFIG, null)
        return config?.let { JSONUtil.fromJSON(it, TRTCSDKConfig::class.java) }
    }

    /**
     * These three settings are per account, keyed by prefix plus current uid.
     */
    val isShowRedPoint: Boolean get() = configPreferences.getBoolean(KEY_CONFIG_NEW + uid, true)
    val isShowInfoSafe: Boolean get() = configPreferences.getBoolean(KEY_CONFIG_SHOW_INFO_SAFE + uid, false)
    val chatUpWordsPosition: Int get() = configPreferences.getInt(CHAT_UP_WORDS_POSITION + uid, 0)

    /**
     * These sound switches are global and do not depend on the uid. Both default to true.
     */
    val isEnableMoneyChangedSound get() = configPreferences.getBoolean(KEY_CONFIG_ENABLE_MONEY_CHANGED_SOUND, true)
    val isEnableNewUserSound get() = configPreferences.getBoolean(KEY_CONFIG_ENABLE_NEW_USER_SOUND, true)

    /**
     * Chainable writer for the user-info file. Every setter returns this, so calls can be joined
     * before apply.
     */
    class UserInfoEditor(private val editor: SharedPreferences.Editor) {
        fun setUid(uid: Int): UserInfoEditor {
            editor.putInt(KEY_USER_INFO_UID, uid)
            return this
        }

        fun setUserToken(token: String): UserInfoEditor {
            editor.putString(KEY_USER_INFO_TOKEN, token)
            return this
        }

        fun setUserNickname(nickname: String): UserInfoEditor {
            editor.putString(KEY_USER_INFO_NICKNAME, nickname)
            return this
        }

        fun setUserAvatar(avatar: String): UserInfoEditor {
            editor.putString(KEY_USER_INFO_AVATAR, avatar)
            return this
        }

        fun setUserGender(gender: Int): UserInfoEditor {
            editor.putInt(KEY_USER_INFO_GENDER, gender)
            return this
        }

        fun setUserAge(age: Int): UserInfoEditor {
            editor.putInt(KEY_USER_INFO_AGE, age)
            return this
        }

        // A null birthday leaves the stored value unchanged instead of clearing it.
        fun setUserBirthday(birthday: String?): UserInfoEditor {
            birthday?.let {
                editor.putString(KEY_USER_INFO_BIRTHDAY, it)
            }
            return this
        }

        fun setUserPerfect(status: Int): UserInfoEditor {
            editor.putInt(KEY_USER_INFO_PERFECT, status)
            return this
        }

        fun setUserGuest(isGuest: Boolean): UserInfoEditor {
            editor.putBoolean(KEY_USER_INFO_GUEST, isGuest)
            return this
        }

        fun setUserCountry(country: String): UserInfoEditor {
            editor.putString(KEY_USER_INFO_COUNTRY, country)
            return this
        }

        fun setUserGuildId(guildId: Int): UserInfoEditor {
            editor.putInt(KEY_USER_INFO_GUILD_ID, guildId)
            return this
        }

        fun setUserLoginDeviceId(deviceId: String): UserInfoEditor {
            editor.putString(KEY_USER_LOGIN_DEVICE_ID, deviceId)
            return this
        }

        // Writes the queued values to memory at once and to disk in the background.
        fun apply() {
            editor.apply()
        }
    }

    /**
     * Chainable writer for the config file. Per-user setters read PreferencesManager.uid when each
     * setter runs, so apply a uid change first, or the value is stored under the old uid.
     */
    class ConfigEditor(private val editor: SharedPreferences.Editor) {
        fun setEnv(env: Int): ConfigEditor {
            editor.putInt(KEY_CONFIG_ENV, env)
            return this
        }

        fun setCustomLanguage(language: String): ConfigEditor {
            // An empty string is stored as "withSystem", so the getter never sees an empty
            // language.
            editor.putString(KEY_CONFIG_CUSTOM_LANGUAGE, if (language.isEmpty()) CUSTOM_LANGUAGE_WITH_SYSTEM else language)
            return this
        }

        /**
         * The name val is a Kotlin keyword, so it needs backticks to be used as a parameter.
         */
        fun setChatListMessageError(uid: Int, `val`: Boolean): ConfigEditor {
            editor.putBoolean(CHAT_LIST_MESSAGE_ERROR_ + uid, `val`)
            return this
        }

        fun setChatMessageError(uid: Int, chatTextId: String): ConfigEditor {
            // The key pairs the current uid with the given uid, in the same form as
            // getChatMessageError.
            editor.putString(CHAT_MESSAGE_ERROR_ + PreferencesManager.uid + "_" + uid, chatTextId)
            return this
        }

        fun setMessageNotice(switcher: Boolean): ConfigEditor {
            editor.putBoolean(KEY_CONFIG_MESSAGE_NOTICE_ + uid, switcher)
            return this
        }

        /**
         * A null config removes the key, so getTRTCSDKConfig then returns null. Any other config
         * is stored as JSON.
         */
        fun setTRTCSDKConfig(config: TRTCSDKConfig?): ConfigEditor {
            if (config == null) {
                editor.remove(KEY_TRTC_SDK_CONFIG)
            } else {
                editor.putString(KEY_TRTC_SDK_CONFIG, JSONUtil.toJSON(config))
            }
            return this
        }

        fun setShowRedPoint(show: Boolean): ConfigEditor {
            editor.putBoolean(KEY_CONFIG_NEW + uid, show)
            return this
        }

        fun setShowInfoSafe(show: Boolean): ConfigEditor {
            editor.putBoolean(KEY_CONFIG_SHOW_INFO_SAFE + uid, show)
            return this
        }

        fun setChatUpWordsPosition(pos: Int): ConfigEditor {
            editor.putInt(CHAT_UP_WORDS_POSITION + uid, pos)
            return this
        }

        fun setMoneyChangedSoundEnabled(enabled: Boolean): ConfigEditor {
            editor.putBoolean(KEY_CONFIG_ENABLE_MONEY_CHANGED_SOUND, enabled)
            return this
        }

        fun setNewUserSoundEnabled(enabled: Boolean): ConfigEditor {
            editor.putBoolean(KEY_CONFIG_ENABLE_NEW_USER_SOUND, enabled)
            return this
        }

        /**
         * The height is stored in pixels, the same unit as the default the getter computes.
         */
        fun setKeyboardHeight(height: Int): ConfigEditor {
            editor.putInt(KEY_CONFIG_KEYBOARD_HEIGHT, height)
            return this
        }

        /**
         * Nothing set through this editor is visible to the getters until this call.
         */
        fun apply() {
            editor.apply()
        }
    }
}
