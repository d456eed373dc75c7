/*
 * Stand-in for the LINE SDK (see auth.LineLoginApi): how a sign-in ended.
 */
package com.linecorp.linesdk;

public enum LineApiResponseCode {
    SUCCESS,
    CANCEL,
    INTERNAL_ERROR
}
