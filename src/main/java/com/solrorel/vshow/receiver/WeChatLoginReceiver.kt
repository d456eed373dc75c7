/*
 * Dismisses the loading popup shown on the given activity when a login result broadcast arrives,
 * then hands LoginManager either the returned code under "wx" or the error code under LOGIN_ERROR;
 * it unregisters itself from the application-wide LocalBroadcastManager on its first broadcast, so
 * one instance handles one result.
 */
package com.solrorel.vshow.receiver

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.solrorel.vshow.VShowApplication
import com.solrorel.vshow.modules.beforelogin.LoginManager
import com.solrorel.vshow.widgets.PopLoading

class WeChatLoginReceiver(private val activity: Activity): BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        PopLoading.dismiss(activity)
        LocalBroadcastManager.getInstance(VShowApplication.instance).unregisterReceiver(this)
        // A broadcast without "errCode" still dismisses the popup and unregisters, but triggers no
        // login call.
        if(intent.hasExtra("errCode")){
            val errCode = intent.getIntExtra("errCode", 0)
            // An errCode of 0 with no "code" extra takes the error branch and reports "0".
            if(errCode == 0 && intent.hasExtra("code")){
                val code = intent.getStringExtra("code")
                LoginManager.login("wx", code!!)
            }
            else{
                LoginManager.login(LoginManager.LOGIN_ERROR, errCode.toString()+"")
            }
        }
    }
}
