/*
 * Runs a withdrawal screen that loads the user's bank-card details and balance through two
 * separate server requests, then submits a typed amount. The withdraw button is enabled only while
 * card details are loaded and the typed amount lies between 1 and the balance ceiling. Editing the
 * card opens another screen with request code 23, and an OK result reruns both loads. The currency
 * symbol from the balance request is stored as the max-amount label's view tag so the
 * post-withdrawal update can reuse it. After a successful withdrawal, a dialog shows the server
 * message and its listener finishes the activity.
 */
package com.solrorel.vshow.modules.rechargeandwithdrawal

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.widget.EditText
import android.widget.TextView
import com.solrorel.vshow.R
import com.solrorel.vshow.base.AppBarActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.AuthDetail
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.OtherUtil
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.widgets.AlertDialog
import com.solrorel.vshow.widgets.PopLoading
import java.io.Serializable
import org.json.JSONObject

class WithdrawalActivity : AppBarActivity() {

    /**
     * Stays null until the auth/detail request succeeds; it gates the button and is handed to the
     * card editor even when still null.
     */
    private var authDetail: AuthDetail.Data? = null
    /**
     * Stays 0 until user/info returns, so the range 1..0 is empty and every amount is rejected
     * before then.
     */
    private var maxAmount: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdrawal)
        setTitle(R.string.withdrawal)
        initView()
        getDataFromServer()
        PressEffectUtil.addPressEffect(
                findViewById<TextView>(R.id.bankCard),
                findViewById<TextView>(R.id.withdrawalAllButton),
                findViewById<TextView>(R.id.withdrawalButton)
        )
    }

    /**
     * Removes the press effect from the same three views that onCreate registered.
     */
    override fun onDestroy() {
        super.onDestroy()
        PressEffectUtil.removePressEffect(
                findViewById<TextView>(R.id.bankCard),
                findViewById<TextView>(R.id.withdrawalAllButton),
                findViewById<TextView>(R.id.withdrawalButton)
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The code 23 must match the one passed to startActivityForResult in initView, or card
        // edits will not trigger a reload.
        if (resultCode == Activity.RESULT_OK && requestCode == 23) {
            getDataFromServer()
        }
    }

    private fun initView() {
        findViewById<TextView>(R.id.bankCard).onClick {
            startActivityForResult(
                    Intent(this, EditBankCardActivity::class.java)
                            .putExtra("authDetail", authDetail as Serializable?),
                    23
            )
        }
        findViewById<TextView>(R.id.withdrawalAllButton).onClick {
            // Fills in the whole ceiling, and the selection call moves the cursor to the end of
            // the new text.
            findViewById<EditText>(R.id.withdrawalAmount).setText(maxAmount.toString())
            findViewById<EditText>(R.id.withdrawalAmount).setSelection(findViewById<EditText>(R.id.withdrawalAmount).text.length)
        }
        findViewById<TextView>(R.id.withdrawalButton).onClick {
            withdrawal()
        }
        findViewById<EditText>(R.id.withdrawalAmount).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                checkWithdrawalButtonEnabled()
            }
        })
        // Queues the focus request on the view instead of running it inside onCreate.
        findViewById<EditText>(R.id.withdrawalAmount).post {
            findViewById<EditText>(R.id.withdrawalAmount).requestFocus()
        }
    }

    /**
     * The two requests are independent, so their callbacks may arrive in either order.
     */
    private fun getDataFromServer() {
        post(this, "auth/detail")
                .start(AuthDetail::class.java) {
                    if (it.requestErrorCode == ErrorCode.NO_ERROR && it.data != null) {
                        authDetail = it.data
                        // For example, cardName "A", bankName "B" and bankId "6222001234" display
                        // as "A B(1234)".
                        findViewById<TextView>(R.id.bankCard).text = "${it.data.cardName} ${it.data.bankName}(${hideCardId(it.data.bankId)})"
                        checkWithdrawalButtonEnabled()
                    }
                }
        // Only the card callback re-evaluates the button, so a new ceiling takes effect on the
        // next text change or card load.
        post(this, "user/info")
                .addParam("infos", Apis.getApiUserInfo("rmb", "currency_symbol"))
                .start {
                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                        val jsonObject = JSONObject(it.value)
                        // Falls back to "S$" when the response has no symbol.
                        val currencySymbol = jsonObject.optString("currency_symbol", "S$")
                        findViewById<TextView>(R.id.amountUnit).text = currencySymbol
                        maxAmount = jsonObject.optInt("rmb", 0)
                        // With "¥" the ceiling is scaled, so rmb 100 becomes maxAmount 500.
                        if ("¥" == currencySymbol) {
                            maxAmount *= 5
                        }
                        findViewById<TextView>(R.id.maxWithdrawalAmount).text = "$currencySymbol ${OtherUtil.format3Num(maxAmount)}"
                        // The symbol is kept for reuse after a withdrawal
                        findViewById<TextView>(R.id.maxWithdrawalAmount).tag = currencySymbol
                    }
                }
    }

    private fun checkWithdrawalButtonEnabled() {
        if (authDetail == null) {
            findViewById<TextView>(R.id.withdrawalButton).isEnabled = false
        } else {
            // Empty input counts as 0, which falls outside the range and disables the button.
            val amount = findViewById<EditText>(R.id.withdrawalAmount).text.toString().let {
                if (it.isEmpty()) "0" else it
            }.toInt()
            // With maxAmount 500, "500" enables the button, while "0" or "501" disables it.
            findViewById<TextView>(R.id.withdrawalButton).isEnabled = amount in 1..maxAmount
        }
    }

    /**
     * Keeps only the last four characters; ids of four characters or fewer are shown whole.
     */
    private fun hideCardId(cardId: String) = if (cardId.length > 4) cardId.substring(cardId.length - 4) else cardId


    /**
     * Sends the raw field text as the amount; the loading popup is dismissed in the callback
     * whatever the outcome.
     */
    private fun withdrawal() {
        PopLoading.show(this)
        post(this, "withdraw/create")
                .addParam("amount", findViewById<EditText>(R.id.withdrawalAmount).text)
                .start {
                    PopLoading.dismiss(this)
                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                        val jsonObject = JSONObject(it.value)
                        // Rewrites the ceiling from the response's "amount", prefixed by the
                        // symbol stored in the tag.
                        findViewById<TextView>(R.id.maxWithdrawalAmount).text =
                                "${findViewById<TextView>(R.id.maxWithdrawalAmount).tag} ${OtherUtil.format3Num(jsonObject.optInt("amount", 0))}"
                        AlertDialog.Builder(this)
                                .setMessageGravity(Gravity.CENTER)
                                .setMessage(jsonObject.optString("msg", ""))
                                .setListener { _, _ ->
                                    finishAfterTransition()
                                }
                                .build().show()
                    }
                }
    }
}
