/*
 * Carries one request's type from sendRequest back to its CloudRequester. A successful body goes
 * to handleResponse on the main thread, directly if already there or else posted. A failure
 * becomes code -3 for a network error and 1 otherwise, delivered on the calling thread.
 */
package com.baidu.platform.comjni.map.cloud;

import com.baidu.mapapi.http.HttpClient;

class ResponseCallback extends HttpClient.ProtoResultCallback {

    final CloudRequester owner;
    final int requestType;

    ResponseCallback(CloudRequester owner, int requestType) {
        this.owner = owner;
        this.requestType = requestType;
    }

    @Override
    public void onSuccess(final String result) {
        // Stored on the callback's thread, before the main-thread hand-off.
        owner.lastResponse = result;
        if (owner.isMainThread()) {
            owner.handleResponse(result, requestType);
        } else {
            owner.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    owner.handleResponse(result, requestType);
                }
            });
        }
    }

    @Override
    public void onFailed(HttpClient.HttpStateError status) {
        if (status == HttpClient.HttpStateError.NETWORK_ERROR) {
            owner.notifyError(-3, requestType);
        } else {
            owner.notifyError(1, requestType);
        }
    }
}
