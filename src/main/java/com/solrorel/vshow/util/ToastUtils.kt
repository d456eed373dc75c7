/*
 * Shows app-wide toasts with a custom centred layout and keeps only the latest one in mToast. Each
 * new message cancels the previous toast before its replacement is built. The public showToast
 * overloads all go through the private builder, which inflates the layout with the application
 * context. On API 25 and above, on devices whose manufacturer reads smartisan, the toast's window
 * type is switched through reflection before it is shown.
 */
package com.solrorel.vshow.util

import android.annotation.SuppressLint
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import com.solrorel.vshow.R
import com.solrorel.vshow.VShowApplication
import com.solrorel.vshow.net.http.ErrorCode

object ToastUtils {

    /**
     * Latest toast from the private builder; cancelToast cancels it and clears it.
     */
    private var mToast: Toast? = null

    private var instance: ToastUtils? = null

    fun showToast(tips: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            if ("smartisan".equals(Build.MANUFACTURER, ignoreCase = true)) {
                // Reflection reaches Toast.getWindowParams. Any exception is caught and printed,
                // and in that case this toast is never shown.
                try {
                    val toast = showToast(tips, Toast.LENGTH_SHORT)
                    val toastClass = Class.forName("android.widget.Toast")
                    val getWindowParams = toastClass.getMethod("getWindowParams")
                    val windowParams = getWindowParams.invoke(toast) as WindowManager.LayoutParams
                    windowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
                    toast.show()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            } else {
                showToast(tips, Toast.LENGTH_SHORT).show()
            }
        } else {
            showToast(tips, Toast.LENGTH_SHORT).show()
        }
    }

    fun showToast(resId: Int) {
        val string = VShowApplication.getInstance().resources.getString(resId)
        showToast(string)
    }

    /**
     * Tells the user a request failed: no answer or an empty one reads as a network problem, any
     * other failure as a failed request. NO_ERROR shows nothing.
     */
    fun showError(errorCode: ErrorCode) {
        when (errorCode) {
            ErrorCode.NO_ERROR -> return
            ErrorCode.REQUEST_FAILED, ErrorCode.NO_RESPONSE_DATA -> showToast(R.string.no_network_tips)
            ErrorCode.PARSE_DATA_ERROR, ErrorCode.CUSTOM_ERROR -> showToast(R.string.request_failed_system_hint)
        }
    }

    /**
     * The first call sets instance to this object, so every call returns the object itself.
     */
    fun getInstance(): ToastUtils {
        if (instance == null) {
            instance = this
        }
        return instance as ToastUtils
    }

    @SuppressLint("InflateParams")
    private fun showToast(tips: String, duration: Int): Toast {
        // Cancelling first means quick successive messages replace each other instead of queueing.
        cancelToast()
        val toast = Toast(VShowApplication.getInstance())
        val inflater = LayoutInflater.from(VShowApplication.getInstance())
        val view = inflater.inflate(R.layout.transient_notification, null)
        val message = view.findViewById<TextView>(R.id.message)
        message.text = tips

        toast.view = view
        // Any duration other than LENGTH_SHORT is treated as LENGTH_LONG.
        toast.duration = if (duration == Toast.LENGTH_SHORT) Toast.LENGTH_SHORT else Toast.LENGTH_LONG
        toast.setGravity(Gravity.CENTER, 0, 0)
        mToast = toast
        return toast
    }

    private fun cancelToast() {
        if (mToast != null) {
            mToast!!.cancel()
            mToast = null
        }
    }


}
