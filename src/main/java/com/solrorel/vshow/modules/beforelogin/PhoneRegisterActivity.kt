/*
 * Screen where a user types the SMS code sent to a phone number received through the intent, plus
 * a password, then logs in through UserHelper's phone login. Two text watchers keep smsCode and
 * password current, and the next button is enabled only when the code has exactly 6 characters and
 * the password has 8 to 16. The send button requests a new SMS with a signed POST and restarts a
 * 60 second countdown that keeps it disabled. A successful login opens gender selection or the
 * main screen, depending on the login result.
 */
package com.solrorel.vshow.modules.beforelogin

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import com.solrorel.vshow.R
import com.solrorel.vshow.base.ActivityList
import com.solrorel.vshow.base.AppBarActivity
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.SMSModel
import com.solrorel.vshow.modules.main.MainActivity
import com.solrorel.vshow.modules.user.UserHelper
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.FontsUtil
import com.solrorel.vshow.util.OtherUtil
import com.solrorel.vshow.util.PhoneNumberUtil
import com.solrorel.vshow.util.PressEffectUtil
import kotlinx.android.synthetic.main.activity_phone_register.*

class PhoneRegisterActivity : AppBarActivity() {

    // countryCode and phoneNo stay empty unless both extras are present, and they are joined with
    // no separator wherever a full phone value is sent.
    private var countryCode = ""
    private var phoneNo = ""
    // smsCode and password hold the trimmed field text written by the watchers, and every enable
    // or submit check reads these fields rather than the views.
    private var smsCode = ""
    private var password = ""
    // A single timer of 60 s with 1 s ticks is reused, so each start() runs the lockout again from
    // a full 60 s.
    private val mCountDownTimerUtils =
        TimeCount(60000, 1000)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phone_register)
        initView()
        // The countdown starts as soon as the screen opens, so the resend button is disabled for
        // the first 60 s.
        mCountDownTimerUtils.start()
    }

    override fun onDestroy() {
        // Cancelling first stops the ticks from writing to the send button while the screen is
        // torn down.
        mCountDownTimerUtils.cancel()
        super.onDestroy()
        PressEffectUtil.removePressEffect(
            phoneRegisterSmsSend,
            phoneRegisterEye,
            nextButton
        )
    }

    private fun initView() {
        // If only one of the two extras is present, neither is copied and both values stay empty.
        if (intent != null && intent.hasExtra("countryCode") && intent.hasExtra("phoneNo")) {
            countryCode = intent.getStringExtra("countryCode")!!
            phoneNo = intent.getStringExtra("phoneNo")!!
        }
        // Any type other than "forgetPassword" shows the register title, and without the extra the
        // layout's own title text is left as it is.
        if (intent != null && intent.hasExtra("type")) {
            val type = intent.getStringExtra("type")
            phoneRegisterTitle.text =
                getString(if (type == "forgetPassword") R.string.login_retrieve_password else R.string.phone_register_title)
        }
        phoneRegisterNumber.text =
            PhoneNumberUtil.formatPhoneNumber(phoneNo, countryCode)

        // After 400 ms the code field becomes focusable, takes focus and asks the input method to
        // show the keyboard.
        phoneRegisterSmsCode.postDelayed({
            phoneRegisterSmsCode.isFocusable = true
            phoneRegisterSmsCode.isFocusableInTouchMode = true
            phoneRegisterSmsCode.requestFocus()
            val inputManager =
                phoneRegisterSmsCode.context
                    .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.showSoftInput(phoneRegisterSmsCode, 0)
        }, 400)

        phoneRegisterSmsCode.typeface = FontsUtil.centuryGothicBold
        phoneRegisterPassword.typeface = FontsUtil.centuryGothicBold
        phoneRegisterSmsCode.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                smsCode = s.toString().trim()
                // Example: code "123456" with an 8-character password enables the button, while a
                // 17-character password or a 5-digit code disables it.
                nextButton.isEnabled = smsCode.length == 6 && password.length in 8..16
                // Once the code reaches 6 or more characters, focus moves to the password field
                // with the cursor at its end, and the keyboard is shown again after 400 ms.
                if (smsCode.length > 5) {
                    phoneRegisterPassword.isFocusable = true
                    phoneRegisterPassword.isFocusableInTouchMode = true
                    phoneRegisterPassword.requestFocus()
                    phoneRegisterPassword.setSelection(phoneRegisterPassword.text!!.length)
                    phoneRegisterPassword.postDelayed({
                        val inputManager =
                            phoneRegisterPassword.context
                                .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        inputManager.showSoftInput(phoneRegisterPassword, 0)
                    }, 400)
                }
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {

            }
        })

        phoneRegisterPassword.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // The value is trimmed, so spaces at either end do not count toward the 8 to 16
                // limit.
                password = s.toString().trim()
                nextButton.isEnabled = password.length in 8..16 && smsCode.length == 6
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })

        // Done submits only under the same rule as the next button, and returning false leaves the
        // default Done handling in place.
        phoneRegisterPassword.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (password.length in 8..16 && smsCode.length == 6) {
                    next()
                }
            }
            false
        }

        // When checked, the password shows as plain text, and the selection is moved back to the
        // end after the transformation changes.
        phoneRegisterEye.setOnCheckedChangeListener { _, isChecked ->
            phoneRegisterPassword.transformationMethod =
                if (isChecked) HideReturnsTransformationMethod.getInstance() else PasswordTransformationMethod.getInstance()
            phoneRegisterPassword.setSelection(phoneRegisterPassword.text.toString().length)
        }

        phoneRegisterSmsSend.setOnClickListener(onClickListener)
        nextButton.setOnClickListener(onClickListener)

        PressEffectUtil.addPressEffect(
            phoneRegisterSmsSend,
            phoneRegisterEye,
            nextButton
        )
    }

    // A single listener serves both buttons and picks the action by view id.
    private val onClickListener = View.OnClickListener { v ->
        when (v.id) {
            R.id.phoneRegisterSmsSend -> {
                getSmsCode()
            }
            R.id.nextButton -> {
                next()
            }
        }
    }

    private fun getSmsCode() {
        // This value in seconds goes into both the time parameter and the hashed key string.
        val timestamp = System.currentTimeMillis() / 1000
        post(this, "user/sms")
            .addParam("type", "common")
            .addParam("phone", countryCode + phoneNo)
            .addParam("time", timestamp)
            .addParam(
                "key",
                // request signature: md5 of salt + phone + timestamp
                OtherUtil.md5_code("<SMS_SIGN_SALT>$countryCode$phoneNo$timestamp")
            )
            .start(SMSModel::class.java) {
                // The callback passed to start restarts the 60 s lockout on the send button.
                mCountDownTimerUtils.start()
            }
    }

    private fun next() {
        val inputManager =
            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The keyboard is hidden before the login request is sent.
        inputManager.hideSoftInputFromWindow(phoneRegisterPassword.windowToken, 0)
        UserHelper.login(
            this,
            "phone",
            smsCode,
            countryCode + phoneNo,
            password,
            null,
            null
        ) {
            // Nothing is done here when the error code is not NO_ERROR.
            if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                // When needPrefectInfo is 1, the gender screen opens and other activities are left
                // open. Otherwise the main screen opens with fromLogin set, and every other
                // activity is finished.
                if (it.needPrefectInfo == 1) {
                    startActivity(Intent(this, SelectGenderActivity::class.java))
                } else {
                    startActivity(Intent(this, MainActivity::class.java).putExtra("fromLogin", true))
                    ActivityList.finishAllActivitiesWithOut(MainActivity::class.java)
                }
            }
        }
    }

    /**
     * 定义一个倒计时的内部类
     */
    inner class TimeCount(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {

        /**
         * Integer division drops the remainder, so 59999 ms shows as "(59s)", and the button stays
         * non-clickable and disabled on every tick.
         */
        override fun onTick(millisUntilFinished: Long) { //计时过程显示
            phoneRegisterSmsSend.isClickable = false
            phoneRegisterSmsSend.isEnabled = false
            phoneRegisterSmsSend.text =
                getString(R.string.phone_register_sms_resend) + "(" + millisUntilFinished / 1000 + "s)"
        }

        /**
         * The plain resend label comes back and the button is clickable again.
         */
        override fun onFinish() { //计时完毕时触发
            phoneRegisterSmsSend.text = getString(R.string.phone_register_sms_resend)
            phoneRegisterSmsSend.isClickable = true
            phoneRegisterSmsSend.isEnabled = true
        }

    }
}
