/*
 * Stand-in for the WeChat OpenSDK (see WXAPIFactory): the app's handle on WeChat.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    int getWXAppSupportAPI();

    /** Sends a request to WeChat; false when it can't be sent. WeChat answers later through the app's entry activity. */
    boolean sendReq(BaseReq req);

    /** Reads WeChat's answer from an intent that reached an entry activity and hands it to the handler; false if it holds none. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
