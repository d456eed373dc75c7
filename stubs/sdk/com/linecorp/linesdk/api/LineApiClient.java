/*
 * Stand-in for the LINE SDK (see com.linecorp.linesdk.auth.LineLoginApi): the client of the LINE
 * web API for a channel. The app builds one but calls nothing on it.
 */
package com.linecorp.linesdk.api;

public interface LineApiClient {
}
