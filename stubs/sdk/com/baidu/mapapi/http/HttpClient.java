// Stand-in for the Baidu map SDK's HTTP layer (com.baidu.mapapi.http), not served. This file:
// the request parameters the SDK adds and the callback of a request. The auth token comes from
// the SDK's key check with Baidu's service, which the stand-in does not do: there is none.
package com.baidu.mapapi.http;

import android.net.Uri;
import android.os.Build;

/**
 * HTTP helpers of the SDK.
 */
public class HttpClient {

    /** Why a request failed. */
    public enum HttpStateError {
        NETWORK_ERROR,
        SERVER_ERROR
    }

    /** Hears the outcome of a request. */
    public abstract static class ProtoResultCallback {

        public abstract void onSuccess(String result);

        public abstract void onFailed(HttpStateError status);
    }

    /** The token the SDK's key check gave, or null without one (always, in the stand-in). */
    public static String getAuthToken() {
        return null;
    }

    /** The device description appended to each request, as "&name=value" pairs. */
    public static String getPhoneInfo() {
        return "&os=android&sv=" + Build.VERSION.SDK_INT + "&mb=" + Uri.encode(Build.MODEL);
    }
}
