/*
 * Second step of a phone login: it shows the number passed in by the previous screen, takes a
 * password, and either logs in with it or starts a forgot-password flow. initView copies the
 * intent extras into the fields, then wires the listeners. The text watcher keeps password current
 * and enables the next button. next() and the keyboard Done action both log in with that password
 * and route by the result. forgetPassword requests an SMS and then opens the registration screen.
 * Press effects added in initView are removed again in onDestroy.
 */
package com.solrorel.vshow.modules.beforelogin

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.TextView

import com.solrorel.vshow.R
import com.solrorel.vshow.base.ActivityList
import com.solrorel.vshow.base.AppBarActivity
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.SMSModel
import com.solrorel.vshow.modules.main.MainActivity
import com.solrorel.vshow.modules.user.PerfectInfoActivity
import com.solrorel.vshow.modules.user.UserHelper
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.FontsUtil
import com.solrorel.vshow.util.OtherUtil
import com.solrorel.vshow.util.PhoneNumberUtil
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.widgets.ClearEditText

class PhonePasswordActivity : AppBarActivity() {

    /**
     * countryCode and phoneNo keep these empty defaults unless the intent carries both extras.
     * They are always joined as country code then number, for example "86" + "138…".
     */
    private var countryCode: String = ""
    private var phoneNo: String = ""
    private var password: String = ""

    /**
     * One listener is shared by the forgot-password link and the next button and dispatches on
     * view id. Any other id is ignored.
     */
    private val onClickListener = View.OnClickListener {
        when (it.id) {
            R.id.phoneForgetPassword -> forgetPassword()
            R.id.nextButton -> next()
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phone_password)
        initView()
    }

    /**
     * Removes the press effects from the same three views that initView registered them on.
     */
    override fun onDestroy() {
        super.onDestroy()
        PressEffectUtil.removePressEffect(
                findViewById<CheckBox>(R.id.phonePasswordEye),
                findViewById<TextView>(R.id.phoneForgetPassword),
                findViewById<TextView>(R.id.nextButton)
        )
    }

    private fun initView() {
        // Both extras must be present, otherwise neither is read and the number is formatted from
        // empty strings. The !! assumes a present extra is a non-null string.
        if (intent != null && intent.hasExtra("countryCode") && intent.hasExtra("phoneNo")) {
            countryCode = intent.getStringExtra("countryCode")!!
            phoneNo = intent.getStringExtra("phoneNo")!!
        }
        findViewById<TextView>(R.id.phonePasswordNumber).text = PhoneNumberUtil.formatPhoneNumber(phoneNo, countryCode)

        // Focus the password field and show the keyboard once the layout is ready
        findViewById<ClearEditText>(R.id.phonePassword).postDelayed({
            findViewById<ClearEditText>(R.id.phonePassword).isFocusable = true
            findViewById<ClearEditText>(R.id.phonePassword).isFocusableInTouchMode = true
            findViewById<ClearEditText>(R.id.phonePassword).requestFocus()
            (findViewById<ClearEditText>(R.id.phonePassword).context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).
                    showSoftInput(findViewById(R.id.phonePassword), 0)
        }, 400)

        findViewById<ClearEditText>(R.id.phonePassword).typeface = FontsUtil.centuryGothicBold
        findViewById<ClearEditText>(R.id.phonePassword).addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
            override fun afterTextChanged(s: Editable?) {
                // The value is trimmed, so "  abcdefgh  " counts as 8 characters and the trimmed
                // text is what gets sent at login.
                password = s.toString().trim()
                // The button is enabled only for 8 to 16 characters after trimming: 7 disables it,
                // 16 enables it, 17 disables it.
                findViewById<TextView>(R.id.nextButton).isEnabled = password.length in 8..16
            }
        })

        // The Done key repeats the 8..16 check itself because a disabled button does not block
        // this path. Returning false leaves the action to the default handling.
        findViewById<ClearEditText>(R.id.phonePassword).setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE && password.length in 8..16) {
                next()
            }
            false
        }
        findViewById<CheckBox>(R.id.phonePasswordEye).setOnCheckedChangeListener { buttonView, isChecked ->
            findViewById<ClearEditText>(R.id.phonePassword).transformationMethod = if (isChecked) HideReturnsTransformationMethod.getInstance() else PasswordTransformationMethod.getInstance()
            // Changing the transformation method moves the cursor, so the selection is put back at
            // the end of the text.
            findViewById<ClearEditText>(R.id.phonePassword).setSelection(findViewById<ClearEditText>(R.id.phonePassword).text.toString().length)
        }
        findViewById<TextView>(R.id.phoneForgetPassword).setOnClickListener(onClickListener)
        findViewById<TextView>(R.id.nextButton).setOnClickListener(onClickListener)
        PressEffectUtil.addPressEffect(
                findViewById<CheckBox>(R.id.phonePasswordEye),
                findViewById<TextView>(R.id.phoneForgetPassword),
                findViewById<TextView>(R.id.nextButton)
        )
    }
    private fun next() {
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(findViewById<ClearEditText>(R.id.phonePassword).windowToken, 0)
        // Logs in in "pwd" mode with the joined full number. The callback acts only on NO_ERROR,
        // and any other code does nothing here.
        UserHelper.login(this, "pwd", password, countryCode + phoneNo, null, null, null,
                {
                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                        // A value of 1 sends the user to finish their profile, with gender 0 going
                        // to gender selection first. Any other value goes straight to the main
                        // screen, flagged as coming from login.
                        if (it.needPrefectInfo == 1) {
                            if (it.gender == 0) {
                                startActivity(Intent(this, SelectGenderActivity::class.java)) //选gender
                            } else {
                                startActivity(Intent(this, PerfectInfoActivity::class.java))
                            }
                        } else {
                            startActivity(Intent(this, MainActivity::class.java).putExtra("fromLogin", true))
                        }
                        // Runs after the next screen is started, so the login screens in
                        // ActivityList are finished while MainActivity is kept.
                        ActivityList.finishAllActivitiesWithOut(MainActivity::class.java)
                    }
                })
    }

    private fun forgetPassword() {
        // The time is in whole seconds, and the same value goes into both the time param and the
        // key so the two agree.
        val time = System.currentTimeMillis() / 1000
        post("user/sms")
                .addParam("type", "common")
                .addParam("phone", countryCode + phoneNo)
                .addParam("time", time)
                .addParam("key", OtherUtil.md5_code("<SMS_SIGN_SALT>" + countryCode + phoneNo + time))
                .start(SMSModel::class.java) {
                    // Reuses the registration screen in forgetPassword mode for the same number.
                    startActivity(Intent(this, PhoneRegisterActivity::class.java)
                            .putExtra("countryCode", countryCode)
                            .putExtra("phoneNo", phoneNo)
                            .putExtra("type", "forgetPassword"))
                }
    }
}
