/*
 * Takes a country calling code and a phone number, enables Next only while the pair validates, and
 * then requests an SMS code. countryCode and phoneNo are the state shared by every handler: the
 * country picker result and the text watcher update them, and each update re-runs
 * updateNextButton. next() reads the same two fields to build and sign the request. It then opens
 * the password or registration screen depending on whether the server reports the number as
 * registered.
 */
package com.solrorel.vshow.modules.beforelogin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import com.solrorel.vshow.R
import com.solrorel.vshow.base.AppBarActivity
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.CountryCodeList.CountryCode
import com.solrorel.vshow.model.SMSModel
import com.solrorel.vshow.modules.pub.LocaleSelectorActivity
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.FontsUtil
import com.solrorel.vshow.util.LocaleUtil
import com.solrorel.vshow.util.OtherUtil
import com.solrorel.vshow.util.PhoneNumberUtil
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.widgets.ClearEditText

/**
 * Phone sign-in, first step: the country calling code (the device's region until another is
 * picked) and the number. Next sends the SMS code; a registered number goes on to
 * PhonePasswordActivity, a new one to PhoneRegisterActivity, both with "countryCode" ("+86") and
 * "phoneNo".
 */
class PhoneLoginActivity : AppBarActivity() {

    companion object {
        private const val REQUEST_COUNTRY_CODE = 1
    }

    /**
     * Starts as the device region's code with a "+" prefix, for example 86 becomes "+86"; a picker
     * result replaces it.
     */
    private var countryCode = "+" + LocaleUtil.getSystemCountryCode().code
    private var phoneNo = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.login_phone_label)
        setContentView(R.layout.activity_phone_login)
        initView()
    }

    /**
     * Removes the press effects that initView added to the same two views.
     */
    override fun onDestroy() {
        super.onDestroy()
        PressEffectUtil.removePressEffect(
                findViewById<TextView>(R.id.phoneLoginCountryCode),
                findViewById<TextView>(R.id.nextButton)
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_COUNTRY_CODE && resultCode == Activity.RESULT_OK && data != null) {
            // The picker returns the chosen CountryCode under its RESULT_DATA key.
            val code = data.getSerializableExtra(LocaleSelectorActivity.RESULT_DATA) as CountryCode
            countryCode = "+" + code.code
            findViewById<TextView>(R.id.phoneLoginCountryCode).text = countryCode
            updateNextButton()
        }
    }

    private fun initView() {
        findViewById<TextView>(R.id.phoneLoginCountryCode).text = countryCode
        findViewById<TextView>(R.id.phoneLoginCountryCode).setOnClickListener {
            // The result comes back in onActivityResult under REQUEST_COUNTRY_CODE.
            startActivityForResult(Intent(this, LocaleSelectorActivity::class.java), REQUEST_COUNTRY_CODE)
        }

        // Focus the number field and show the keyboard once the layout is ready
        findViewById<ClearEditText>(R.id.phoneLoginNumber).postDelayed({
            findViewById<ClearEditText>(R.id.phoneLoginNumber).requestFocus()
            (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .showSoftInput(findViewById(R.id.phoneLoginNumber), 0)
        }, 400)

        findViewById<ClearEditText>(R.id.phoneLoginNumber).typeface = FontsUtil.centuryGothicBold
        findViewById<ClearEditText>(R.id.phoneLoginNumber).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Surrounding whitespace is dropped, so " 13800000000 " is validated and sent as
                // "13800000000".
                phoneNo = s.toString().trim()
                updateNextButton()
            }
        })
        // The Done key submits only when the next button is enabled.
        findViewById<ClearEditText>(R.id.phoneLoginNumber).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE && findViewById<TextView>(R.id.nextButton).isEnabled) {
                next()
            }
            // Returning false leaves the key unconsumed, so the default Done handling still runs
            // after next().
            false
        }
        findViewById<TextView>(R.id.nextButton).setOnClickListener { next() }
        PressEffectUtil.addPressEffect(
                findViewById<TextView>(R.id.phoneLoginCountryCode),
                findViewById<TextView>(R.id.nextButton)
        )
        // Sets Next's state for the starting code and empty number before any typing.
        updateNextButton()
    }

    /**
     * Next is enabled only for a number that is valid for the chosen country code.
     */
    private fun updateNextButton() {
        // Runs after every edit and every country change, so the button always reflects the
        // current pair.
        findViewById<TextView>(R.id.nextButton).isEnabled = PhoneNumberUtil.isValidPhoneNumber(phoneNo, countryCode)
    }

    private fun next() {
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(findViewById<ClearEditText>(R.id.phoneLoginNumber).windowToken, 0)
        // Seconds since the epoch; the same value is sent as "time" and hashed into "key".
        val time = System.currentTimeMillis() / 1000
        // Signed the same way as the other user/sms calls: md5 of salt, full phone and the same
        // time in seconds.
        post("user/sms")
                .addParam("type", "common")
                .addParam("phone", countryCode + phoneNo)
                .addParam("time", time)
                .addParam("key", OtherUtil.md5_code("<SMS_SIGN_SALT>" + countryCode + phoneNo + time))
                .start(SMSModel::class.java) {
                    // On an error code nothing happens here and the screen stays open.
                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                        // Only is_register == 1 leads to the password screen; any other value
                        // leads to registration.
                        val next = if (it.data.is_register == 1) PhonePasswordActivity::class.java else PhoneRegisterActivity::class.java
                        startActivity(Intent(this, next)
                                .putExtra("countryCode", countryCode)
                                .putExtra("phoneNo", phoneNo))
                    }
                }
    }
}
