/*
 * Receives an upload batch's result; UploadTask2 passes zero for every int argument.
 */
package com.solrorel.vshow.uploadfile;

import java.util.ArrayList;

public interface IUploadCallback {
    void onSuccess(int netType, ArrayList<UploadFile> list);
    void onFailure(int netType, int errorCode, int nextPosition);
}
