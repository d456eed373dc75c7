/*
 * Bottom dialog that shows the message connection status and the multi-login "receive all
 * messages" state, and reports the user's choice to a callback as an Int code from the companion
 * object. Callers go through show(connected, primaryDevice, listener), which fills in the status
 * text, the primary-device flag and the callback before the dialog appears. While the dialog is
 * shown, a local broadcast receiver listens for multi-login changes; it updates the same
 * primaryDevice field and the same controls. dismiss() unregisters that receiver and removes the
 * press effects that show() added.
 */
package com.solrorel.vshow.modules.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.solrorel.vshow.R
import com.solrorel.vshow.base.DialogStyle
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.setWindowAttributes
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.util.PressEffectUtil
import kotlinx.android.synthetic.main.dialog_chat_status.*

class ChatStatusDialog(
    context: Context
) : AppCompatDialog(context, 0) {

    // Codes passed to the listener: 1 when reconnect is tapped, 2 when the user picks receiving
    // all messages.
    companion object {
        const val ACTION_RESTART_MSG_SERVICE = 1
        const val ACTION_CHAT_STATUS_CHANGE_TO_RECEIVE_ALL_MSG = 2
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // If the extra is missing, the value defaults to true, so the device is treated as
            // primary and the controls are locked.
            primaryDevice = intent.getBooleanExtra("primaryDevice", true)
            receiveAllMsgStatusChanged()
        }
    }

    // Defaults to a no-op, so clicks do nothing until show(connected, primaryDevice, listener)
    // assigns a callback.
    private var listener: (type: Int) -> Unit = {}

    private var primaryDevice: Boolean = true


    init {
        setWindowAttributes(this, DialogStyle.STYLE_BOTTOM_DIALOG)
        // Matching the parent width makes the bottom dialog span the screen, and a dim amount of
        // 0.6 darkens the content behind it.
        window!!.also {
            it.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
            it.setDimAmount(0.6f)
        }
        setContentView(R.layout.dialog_chat_status)

        cancelButton.onClick {
            dismiss()
        }

        // Dismisses first, so the receiver is unregistered before the callback runs.
        reconnectButton.onClick {
            dismiss()
            listener(ACTION_RESTART_MSG_SERVICE)
        }

        // Clicking the layout and clicking the radio button send the same code. On the primary
        // device both views are disabled, so neither click fires.
        receiveMsgStatusLayout.setOnClickListener {
            dismiss()
            listener(ACTION_CHAT_STATUS_CHANGE_TO_RECEIVE_ALL_MSG)
        }

        receiveAllMsgRadioButton.onClick {
            dismiss()
            listener(ACTION_CHAT_STATUS_CHANGE_TO_RECEIVE_ALL_MSG)
        }
    }

    override fun show() {
        LocalBroadcastManager.getInstance(context)
            .registerReceiver(
                receiver,
                IntentFilter("com.solrorel.vshow.action.multiLoginStatusChanged")
            )
        PressEffectUtil.addPressEffect(
            reconnectButton,
            cancelButton,
            receiveMsgStatusLayout
        )
        // The row is visible only when userGender equals 2 and is hidden for any other value.
        receiveMsgStatusLayout.visibility = if (
            PreferencesManager.userGender == 2) View.VISIBLE else View.GONE
        super.show()
    }

    override fun dismiss() {
        super.dismiss()
        LocalBroadcastManager.getInstance(context)
            .unregisterReceiver(receiver)
        PressEffectUtil.removePressEffect(
            reconnectButton,
            cancelButton,
            receiveMsgStatusLayout
        )
    }

    // Can be called while the dialog is open, and it swaps both the status label and its hint.
    fun onConnectionStatusChanged(connected: Boolean) {
        if (connected) {
            msgProviderStatus.setText(R.string.msg_provider_online)
            msgProviderStatusHint.setText(R.string.msg_provider_online_hint)
        } else {
            msgProviderStatus.setText(R.string.msg_provider_offline)
            msgProviderStatusHint.setText(R.string.msg_provider_offline_hint)
        }
    }

    // primaryDevice must be stored before receiveAllMsgStatusChanged() reads it, and the listener
    // must be set before the dialog becomes clickable.
    fun show(
        connected: Boolean,
        primaryDevice: Boolean,
        listener: (type: Int) -> Unit
    ) {
        onConnectionStatusChanged(connected)
        this.primaryDevice = primaryDevice
        receiveAllMsgStatusChanged()
        this.listener = listener
        show()
    }

    // On the primary device the option is forced to checked and locked. On any other device it is
    // unlocked and unchecked.
    private fun receiveAllMsgStatusChanged() {
        if (primaryDevice) {
            receiveMsgStatusLayout.isEnabled = false
            receiveAllMsgRadioButton.isEnabled = false
            receiveAllMsgRadioButton.isChecked = true
            receiveMsgStatusHint.setText(R.string.multi_login_main_device_hint)
        } else {
            receiveMsgStatusLayout.isEnabled = true
            receiveAllMsgRadioButton.isEnabled = true
            receiveAllMsgRadioButton.isChecked = false
            receiveMsgStatusHint.setText(R.string.multi_login_other_device_hint)
        }
    }
}
