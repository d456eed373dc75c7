/*
 * Stand-in for the WeChat OpenSDK (see openapi.WXAPIFactory): a request the app sends to WeChat.
 */
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
    /** Travels back unchanged in the response. */
    public String transaction;

    public abstract int getType();
}
