/*
 * Collects and submits a withdrawal receiving account, either for a first add or for editing an
 * existing record passed in the intent. The country choice splits the form: for "CN" the bank name
 * is looked up from the bank id and the user must give an ID card, an 11-digit phone and a 6-digit
 * SMS code, while other countries pick a currency and then a bank from selector screens. Text
 * watchers on each input call checkCommitButtonEnabled, so the commit button follows the form
 * state. The chosen country and currency codes live in the tag of their views, and all later
 * checks and requests read them from there.
 */
package com.solrorel.vshow.modules.rechargeandwithdrawal

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.solrorel.vshow.R
import com.solrorel.vshow.base.AppBarActivity
import com.solrorel.vshow.base.launchWithMainDispatcher
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.channellibrary.ChannelLibrary
import com.solrorel.vshow.model.AuthDetail
import com.solrorel.vshow.model.CountryCodeList
import com.solrorel.vshow.model.OTTCurrencyList
import com.solrorel.vshow.modules.pub.LocaleSelectorActivity
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.IdcardValidator
import com.solrorel.vshow.util.LocaleUtil
import com.solrorel.vshow.util.OtherUtil
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.PopLoading

import kotlinx.coroutines.delay

import org.json.JSONObject

class EditBankCardActivity : AppBarActivity() {

    /**
     * Seconds left in the SMS countdown; getVerifyCode sets it to 60 and counts it down, and any
     * nonzero value keeps the get-code button disabled.
     */
    internal var waitVerifyCodeTime = 0
    /**
     * Remaining verification attempts as last read from the server; stays 0 until
     * getAuthResetTimes succeeds, and commit refuses "CN" submissions while it is 0.
     */
    private var authRestTimes: Int = 0
    /**
     * True when no existing record was passed in, which limits the tracking event in commit to
     * first adds.
     */
    private var isFirstAdd = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_bank_card)

        // A missing or non-matching extra gives null, which selects add mode instead of edit mode.
        val authDetail = intent.getSerializableExtra("authDetail") as? AuthDetail.Data
        isFirstAdd = authDetail == null

        setTitle(if (authDetail != null) R.string.edit_receive_account else R.string.add_receive_account)

        initView()

        // Prefilling runs after initView so the text watchers are already attached and the
        // country-specific layout gets applied.
        if (authDetail != null) {
            bindData(authDetail)
        }

        PressEffectUtil.addPressEffect(findViewById<TextView>(R.id.country), findViewById<TextView>(R.id.selectBankNameButton), findViewById<TextView>(R.id.commitButton), findViewById<TextView>(R.id.getVerifyCodeButton), findViewById<TextView>(R.id.currencyType))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the same five views that onCreate registered, in the same order.
        PressEffectUtil.removePressEffect(findViewById<TextView>(R.id.country), findViewById<TextView>(R.id.selectBankNameButton), findViewById<TextView>(R.id.commitButton), findViewById<TextView>(R.id.getVerifyCodeButton), findViewById<TextView>(R.id.currencyType))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request codes 21, 24 and 25 match the startActivityForResult calls in initView for
        // country, currency and bank name; cancelled results are ignored.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                21 -> {
                    // Picking a country resets the bank name and currency through
                    // onCountryChanged.
                    val countryCode = data!!.getSerializableExtra("resultData") as CountryCodeList.CountryCode
                    onCountryChanged(countryCode)
                }
                24 -> {
                    val currency = data!!.getSerializableExtra("resultData") as OTTCurrencyList.Data
                    // Queries the bank list for the chosen country and currency; the response body
                    // is unused, and the currency is only applied if that request succeeds.
                    val request = post(this, "pay/ott-bank-list")
                            .addParam("country", findViewById<TextView>(R.id.country).tag.toString()).addParam("currency", currency.code)


                    request .start { entity ->
                        if (entity.requestErrorCode === ErrorCode.NO_ERROR) {
                            val currencyType = findViewById<TextView>(R.id.currencyType)
                            // The tag holds the code that selectBankNameButton and commit send,
                            // while the text is only for display, for example "Name(XYZ)".
                            currencyType.tag = currency.code
                            findViewById<TextView>(R.id.currencyType).text = "${currency.name}(${currency.code})"
                            checkCommitButtonEnabled()
                        }
                    }
                }
                25 -> {
                    findViewById<EditText>(R.id.bankName).setText(data!!.getStringExtra("resultData"))
                    // Moves the cursor to the end of the chosen bank name.
                    findViewById<EditText>(R.id.bankName).setSelection(findViewById<EditText>(R.id.bankName).text.length)
                }
            }
        }
    }

    private fun initView() {

        // Selected state on the prompt view is set once at setup.
        findViewById<TextView>(R.id.prompt).isSelected = true


        findViewById<TextView>(R.id.country).onClick {
            startActivityForResult(Intent(this@EditBankCardActivity, LocaleSelectorActivity::class.java), 21)
        }

        // Leaving the bank id field triggers the bank-name lookup; checkBankId itself does nothing
        // outside "CN" or for an empty id.
        findViewById<EditText>(R.id.bankId).setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                checkBankId()
            }
        }

        // The country view is not an EditText, but a watcher still fires when onCountryChanged
        // sets its text.
        findViewById<TextView>(R.id.country).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                checkCommitButtonEnabled()
            }
        })
        findViewById<EditText>(R.id.bankCardUserName).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                checkCommitButtonEnabled()
            }
        })
        findViewById<EditText>(R.id.bankId).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                checkCommitButtonEnabled()
            }
        })
        findViewById<EditText>(R.id.bankName).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                checkCommitButtonEnabled()
            }
        })
        findViewById<EditText>(R.id.cardId).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                checkCommitButtonEnabled()
            }
        })
        findViewById<EditText>(R.id.phoneNumber).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                // Phone edits also re-evaluate the get-code button, which needs exactly 11 digits
                // and no running countdown.
                updateGetVerifyCodeButtonStatus()
                checkCommitButtonEnabled()
            }
        })
        findViewById<EditText>(R.id.verifyCode).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                checkCommitButtonEnabled()
            }
        })

        findViewById<TextView>(R.id.getVerifyCodeButton).onClick {
            getVerifyCode()
        }

        findViewById<TextView>(R.id.commitButton).onClick {
            commit()
        }
        findViewById<TextView>(R.id.currencyType).onClick {
            // The currency selector needs a country code to filter by, so the tag must be set
            // first.
            if (findViewById<TextView>(R.id.country).tag == null) {
                ToastUtils.showToast(R.string.no_select_country_hint)
                return@onClick
            }

            startActivityForResult(Intent(this@EditBankCardActivity, OTTParameterSelectorActivity::class.java)
                    .putExtra("parameterType", 0)
                    .putExtra("country", findViewById<TextView>(R.id.country).tag.toString())
                    , 24)
        }
        findViewById<TextView>(R.id.selectBankNameButton).onClick {

            // The bank selector needs both the country and currency codes from the tags.
            if (findViewById<TextView>(R.id.currencyType).tag == null || findViewById<android.widget.TextView>(R.id.country).tag == null) {
                ToastUtils.showToast(R.string.no_select_country_or_currency_hint)
                return@onClick
            }

            startActivityForResult(Intent(this@EditBankCardActivity, OTTParameterSelectorActivity::class.java)
                    .putExtra("parameterType", 1)
                    .putExtra("country", findViewById<android.widget.TextView>(R.id.country).tag as String)
                    .putExtra("currency", findViewById<android.widget.TextView>(R.id.currencyType).tag.toString())
                    , 25)
        }
    }

    private fun bindData(authDetail: AuthDetail.Data) {
        // Must run before the fields below are filled, since onCountryChanged clears the bank name
        // and currency. At this point the bank id is still empty, so no bank-name lookup is
        // started and the saved bank name is kept.
        onCountryChanged(LocaleUtil.getCountryCode(authDetail.country))
        findViewById<EditText>(R.id.bankName).setText(authDetail.bankName)
        findViewById<EditText>(R.id.bankCardUserName).setText(authDetail.cardName)
        findViewById<EditText>(R.id.bankId).setText(authDetail.bankId)
        if (authDetail.currencyCode.isNotEmpty()) {
            findViewById<TextView>(R.id.currencyType).text = "${authDetail.currencyName}(${authDetail.currencyCode})"
            findViewById<TextView>(R.id.currencyType).tag = authDetail.currencyCode
        }
        // ID card and phone are only restored for "CN" records, as other countries hide those
        // fields.
        if ("CN" == authDetail.country) {
            findViewById<EditText>(R.id.cardId).setText(authDetail.cardId)
            findViewById<EditText>(R.id.phoneNumber).setText(authDetail.bankPhone)
        }

        // setText on the EditTexts already fired the watchers, but the currency text has no
        // watcher, so a final check reflects the restored currency tag.
        checkCommitButtonEnabled()
    }

    /**
     * Applies a country: stores its short name in the country tag, clears the country-dependent
     * inputs and switches between the China layout and the other-country layout.
     */
    private fun onCountryChanged(countryCode: CountryCodeList.CountryCode) {
        findViewById<TextView>(R.id.country).text = LocaleUtil.getCountryCodeDisplayName(countryCode)
        findViewById<TextView>(R.id.country).tag = countryCode.shortName
        findViewById<EditText>(R.id.bankName).setText("")
        findViewById<TextView>(R.id.currencyType).text = ""
        findViewById<TextView>(R.id.currencyType).tag = null


        if ("CN" == countryCode.shortName) {
            findViewById<EditText>(R.id.bankName).setHint(R.string.cn_auto_fill_hint)
            // For "CN" the bank name cannot be typed; it is filled by checkBankId from the bank
            // id.
            findViewById<EditText>(R.id.bankName).isEnabled = false
            findViewById<TextView>(R.id.selectBankNameButton).visibility = View.GONE
            findViewById<TextView>(R.id.authRestTimesView).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.chinaExtraInfoLayout).visibility = View.VISIBLE
            // Refreshes the attempt count shown in authRestTimesView, which only "CN" uses.
            getAuthResetTimes()

            // Switching to "CN" with a bank id already typed refills the bank name that was just
            // cleared.
            if (findViewById<EditText>(R.id.bankId).text.isNotEmpty()) {
                checkBankId()
            }

            findViewById<ConstraintLayout>(R.id.otherCountryExtraInfoLayout).visibility = View.GONE
        } else {
            findViewById<EditText>(R.id.bankName).isEnabled = true
            findViewById<EditText>(R.id.bankName).setHint(R.string.add_bank_name_hint)
            findViewById<TextView>(R.id.selectBankNameButton).visibility = View.VISIBLE
            findViewById<TextView>(R.id.authRestTimesView).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.chinaExtraInfoLayout).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.otherCountryExtraInfoLayout).visibility = View.VISIBLE
        }


    }

    /**
     * Example: with an 11-digit phone and waitVerifyCodeTime 0 the button shows the get-code label
     * and is enabled; with 10 digits, or during a countdown, it is disabled and its text is left
     * unchanged.
     */
    fun updateGetVerifyCodeButtonStatus() {
        if (findViewById<EditText>(R.id.phoneNumber).text.length == 11 && waitVerifyCodeTime == 0) {
            findViewById<TextView>(R.id.getVerifyCodeButton).setText(R.string.get_verify_code)
            findViewById<TextView>(R.id.getVerifyCodeButton).setEnabled(true)
        } else {
            findViewById<TextView>(R.id.getVerifyCodeButton).setEnabled(false)
        }
    }

    private fun getAuthResetTimes() {
        // Asks the user info endpoint only for the auth_rest_times field.
        post(this, "user/info").addParam("infos", Apis.getApiUserInfo("auth_rest_times")).start { entity ->
            if (entity.requestErrorCode === ErrorCode.NO_ERROR) {
                authRestTimes = JSONObject(entity.value).optInt("auth_rest_times")
            }
            // The label is updated even when the request fails, showing the previous value of
            // authRestTimes.
            findViewById<TextView>(R.id.authRestTimesView).text = getString(R.string._auth_reset_time, authRestTimes)
        }
    }

    private fun checkBankId() {
        if ("CN" == findViewById<TextView>(R.id.country).tag) {
            if (findViewById<android.widget.EditText>(R.id.bankId).text.length == 0) {
                return
            }
            // The lookup result replaces the bank name field; if the response has no data.name the
            // field is cleared to an empty string.
            post(this, "auth/bank-name").addParam("bank_id", findViewById<EditText>(R.id.bankId).text).start { entity ->
                val bankName = JSONObject(entity.value).optJSONObject("data")?.optString("name") ?: ""
                findViewById<EditText>(R.id.bankName).setText(bankName)
            }
        }

    }

    /**
     * Requires country, holder name, bank id and bank name to be non-empty, plus a
     * country-specific rule. Example: "CN" with an 18-character card id, an 11-digit phone and a
     * 6-digit code enables it, and a 16-character card id disables it. Any other country only
     * needs a currency tag.
     */
    private fun checkCommitButtonEnabled() {
        val enabled = findViewById<TextView>(R.id.country).text.isNotEmpty()
                && findViewById<EditText>(R.id.bankCardUserName).text.isNotEmpty()
                && findViewById<EditText>(R.id.bankId).text.isNotEmpty()
                && findViewById<EditText>(R.id.bankName).text.isNotEmpty()
                && ("CN" == findViewById<TextView>(R.id.country).tag && (findViewById<EditText>(R.id.cardId).text.length == 15 || findViewById<EditText>(R.id.cardId).text.length == 18) && findViewById<EditText>(R.id.phoneNumber).text.length == 11 && findViewById<EditText>(R.id.verifyCode).text.length == 6
                || "CN" != findViewById<TextView>(R.id.country).tag && findViewById<TextView>(R.id.currencyType).tag != null)

        findViewById<TextView>(R.id.commitButton).isEnabled = enabled
    }


    private fun getVerifyCode() {

        // Unix time in seconds; it is sent as time and is also part of the signed string, so both
        // must use the same value.
        val timestamp = System.currentTimeMillis() / 1000
        // The phone is always sent with the +86 prefix, the same form commit sends as bank_phone.
        val phone = "+86" + findViewById<EditText>(R.id.phoneNumber).text

        // The request is signed with an md5 of the salt, the phone number and the timestamp
        post(this, "user/sms")
                .addParam("type", "auth")
                .addParam("phone", phone)
                .addParam("time", timestamp)
                .addParam("key", OtherUtil.md5_code("<sms-sign-salt>$phone$timestamp"))
                .start { entity ->
                    if (entity.requestErrorCode === ErrorCode.NO_ERROR) {
                        // The countdown runs on the main dispatcher so it can update the button
                        // between delays.
                        launchWithMainDispatcher {
                            waitVerifyCodeTime = 60
                            // Called while waitVerifyCodeTime is 60, so this disables the button
                            // before the countdown starts.
                            updateGetVerifyCodeButtonStatus()
                            // Example: shows "60s", then "59s" a second later, down to "1s", after
                            // which the value reaches 0 and the loop ends.
                            while (waitVerifyCodeTime > 0) {
                                findViewById<TextView>(R.id.getVerifyCodeButton).text = waitVerifyCodeTime.toString() + "s"
                                delay(1000)
                                waitVerifyCodeTime -= 1
                            }
                            // With the countdown at 0, the button is enabled again only if the
                            // phone still has 11 digits.
                            updateGetVerifyCodeButtonStatus()
                        }
                    }
                }
    }


    private fun commit() {
        val country = findViewById<TextView>(R.id.country).tag
        // Checks that only "CN" accounts need: remaining attempts and a valid ID card number.
        if ("CN" == country) {
            // A 0 count, including one that was never loaded, stops the submit and shows the
            // attempt-count message instead.
            if (authRestTimes == 0) {
                ToastUtils.showToast(getString(R.string._auth_reset_time, authRestTimes))
                return
            }

            val cardId = findViewById<EditText>(R.id.cardId).text.toString()
            if (!IdcardValidator.isValidatedAllIdcard(cardId)) {
                ToastUtils.showToast(getString(R.string.card_id_error_hint))
                return
            }
        }

        // The loading dialog is dismissed in the response callback, whatever the result.
        PopLoading.show(this)
        // Fields that do not apply to the chosen country are passed as null: currency_code outside
        // "CN", and card_id, bank_phone and code only for "CN".
        post(this, "auth/create")
                .addParam("country", country)
                .addParam("card_name", findViewById<EditText>(R.id.bankCardUserName).text)
                .addParam("bank_name", findViewById<EditText>(R.id.bankName).text)
                .addParam("bank_id", findViewById<EditText>(R.id.bankId).text)
                .addParam("currency_code", if ("CN" == country) null else findViewById<TextView>(R.id.currencyType).tag)
                .addParam("card_id", if ("CN" == country) findViewById<EditText>(R.id.cardId).text else null)
                .addParam("bank_phone", if ("CN" == country) "+86" + findViewById<EditText>(R.id.phoneNumber).text else null)
                .addParam("code", if ("CN" == country) findViewById<EditText>(R.id.verifyCode).text else null)
                .start { entity ->
                    PopLoading.dismiss(this)
                    // On success the caller gets RESULT_OK and this screen closes.
                    if (entity.requestErrorCode === ErrorCode.NO_ERROR) {
                        if (isFirstAdd) {
                            // The tracking event is sent only when adding a first account, not
                            // when editing.
                            ChannelLibrary.trackingEvent("实名认证")
                        }
                        ToastUtils.showToast(R.string.save_success)
                        setResult(Activity.RESULT_OK)
                        finishAfterTransition()
                    } else if (entity.requestErrorCode === ErrorCode.CUSTOM_ERROR) {
                        if ("CN" == country) {
                            // A custom error for "CN" refreshes the remaining attempt count,
                            // because a failed attempt may have used one up.
                            getAuthResetTimes()
                        }
                    }
                }
    }

}
