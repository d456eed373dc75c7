/*
 * Builds signed query URLs for three kinds of cloud search, sends them through an asynchronous
 * HTTP client, and turns each JSON reply into a typed result for the registered CloudListener.
 * Each search method sets requestType and useToken before building its URL. sendRequest hands a
 * ResponseCallback that captures that type, so replies and failures come back to handleResponse or
 * notifyError with the type they were sent with. Every listener call is made while holding the
 * same lock that setListener takes, so the listener cannot be replaced partway through a callback.
 */
package com.baidu.platform.comjni.map.cloud;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.cloud.CloudListener;
import com.baidu.mapapi.cloud.CloudRgcResult;
import com.baidu.mapapi.cloud.CloudSearchResult;
import com.baidu.mapapi.cloud.DetailSearchResult;
import com.baidu.mapapi.http.AsyncHttpClient;
import com.baidu.mapapi.http.HttpClient;
import com.baidu.mapsdkplatform.comjni.util.AppMD5;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ICloudCenter 的实现
 *  发起搜索请求
 */

public class CloudRequester implements ICloudCenter {
    /**
     * Guards listener; taken by setListener and around each listener call in handleResponse and
     * notifyError.
     */
    protected final Lock lock = new ReentrantLock();
    /**
     * Main-looper handler that ResponseCallback uses to move handleResponse onto the main thread.
     */
    Handler mainHandler;
    private AsyncHttpClient httpClient;
    private CloudListener listener;
    /**
     * Set by each search call. Each request's callback keeps the value it was sent with and hands
     * it back with the response or error, so it tells handleResponse and notifyError which
     * listener method to call.
     */
    private int requestType;
    /**
     * Raw body of the latest successful reply, written by ResponseCallback before it is parsed.
     */
    String lastResponse;
    /**
     * Reset by every search method: true only for rgcSearch, the one request that gets a token
     * parameter.
     */
    private boolean useToken = true;
    /**
     * Private and never reassigned in this class, so every built URL ends with a sign parameter.
     */
    private boolean useSign = true;


    public CloudRequester() {
        httpClient = new AsyncHttpClient();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void setListener(CloudListener listener) {
        lock.lock();
        this.listener = listener;
        lock.unlock();
    }

    @Override
    public boolean search(String uid) {
        // Type 10001 routes the reply to onGetSearchResult. The uid string is the start of the URL
        // itself, not a parameter appended to one.
        requestType = 10001;
        useToken = false;
        String url = buildRequestUrl(uid);
        return sendRequest(url);
    }

    @Override
    public boolean detailSearch(String uid) {
        // Type 10002 routes the reply to onGetDetailSearchResult; no token is added.
        requestType = 10002;
        useToken = false;
        String url = buildRequestUrl(uid);
        return sendRequest(url);
    }

    @Override
    public boolean rgcSearch(String uid) {
        // Type 10003 routes the reply to onGetCloudRgcResult and is the only search sent with a
        // token.
        requestType = 10003;
        useToken = true;
        String url = buildRequestUrl(uid);
        return sendRequest(url);
    }

    /**
     * Returns true once the request is queued, not when it succeeds; false only when
     * buildRequestUrl rejected the input.
     */
    private boolean sendRequest(String request) {
        if (request == null)
            return false;
        // The type is copied into the callback now, so a later search that changes the field does
        // not reroute this reply.
        httpClient.get(request, new ResponseCallback(this, requestType));
        return true;
    }

    final boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Order matters: the base param, then the optional token, then phone info, and last the sign.
     * The sign is computed over the query built so far, so nothing may be appended after it.
     * Example: with useToken true, "x?q=1" becomes "x?q=1&token=…", then the phone info, then
     * "&sign=…".
     */
    private String buildRequestUrl(String param) {
        // Null or empty input returns null without notifying the listener.
        if (param == null || param.equals(""))
            return null;
        String ak = HttpClient.getAuthToken();
        // A missing auth token is reported synchronously on the caller's thread with code -4. The
        // listener method is chosen by the requestType just set, and the null return makes the
        // search method return false.
        if (ak == null) {
            // 缺少鉴权 token
            notifyError(-4);
            return null;
        }

        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(param);

        if (useToken)
            urlBuilder.append("&token=").append(AppMD5.encodeUrlParamsValue(ak));
        urlBuilder.append(HttpClient.getPhoneInfo());
        if (useSign) {
            String query = urlBuilder.toString();
            // getEncodedQuery keeps only the part after '?', so the sign covers the query
            // parameters but not the host or path.
            Uri.Builder builder = Uri.parse(query).buildUpon();
            String uri = builder.build().getEncodedQuery();
            String sig = AppMD5.getSignMD5String(uri);
            urlBuilder.append("&sign=").append(sig);
        }

        return urlBuilder.toString();
    }

    /**
     * Called from ResponseCallback on the main thread. Unparseable JSON prints a trace and calls
     * no listener, and an unknown type also calls nothing. If field parsing fails, the result is
     * still delivered with whatever parseFromJSON filled in and its own status.
     */
    final void handleResponse(String response, int requestType) {

        JSONObject json;
        try {
            json = new JSONObject(response);
        } catch (JSONException ex) {
            ex.printStackTrace();
            return;
        }

        switch (requestType) {
            case 10001: {
                CloudSearchResult result = new CloudSearchResult();
                try {
                    // A JSONException here is only printed; the partly filled result is still
                    // passed on below.
                    result.parseFromJSON(json);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                lock.lock();
                try {
                    listener.onGetSearchResult(result, result.status);
                } finally {
                    lock.unlock();
                }
            }
            break;
            case 10002: {
                DetailSearchResult result = new DetailSearchResult();
                try {
                    result.parseFromJSON(json);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                lock.lock();
                try {
                    listener.onGetDetailSearchResult(result, result.status);
                } finally {
                    lock.unlock();
                }
            }
            break;
            case 10003: {
                CloudRgcResult result = new CloudRgcResult();
                try {
                    result.parseFromJSON(json);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                lock.lock();
                try {
                    listener.onGetCloudRgcResult(result, result.status);
                } finally {
                    lock.unlock();
                }
            }
            break;
        }
    }

    /**
     * Used for failures found while building a URL, before any callback exists, so it falls back
     * to the current requestType field.
     */
    void notifyError(int error) {
        notifyError(error, requestType);
    }

    /**
     * Delivers a freshly built, empty result of the matching type with the error code as its
     * status. An unknown type notifies nobody.
     */
    void notifyError(int error, int requestType) {
        switch (requestType) {
            case 10001: {
                CloudSearchResult result = new CloudSearchResult();
                lock.lock();
                try {
                    listener.onGetSearchResult(result, error);
                } finally {
                    lock.unlock();
                }
            }
            break;
            case 10002: {
                DetailSearchResult result = new DetailSearchResult();
                lock.lock();
                try {
                    listener.onGetDetailSearchResult(result, error);
                } finally {
                    lock.unlock();
                }
            }
            break;
            case 10003: {
                CloudRgcResult result = new CloudRgcResult();
                lock.lock();
                try {
                    listener.onGetCloudRgcResult(result, error);
                } finally {
                    lock.unlock();
                }
            }
            break;
        }
    }
}
