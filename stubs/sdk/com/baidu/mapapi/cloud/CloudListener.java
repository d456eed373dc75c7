// Stand-in for the Baidu map cloud search SDK (com.baidu.mapapi.cloud), which is not served and
// searches Baidu's cloud service. This file: the listener of a cloud search.
package com.baidu.mapapi.cloud;

/**
 * Receives the result of a cloud search and its status (0 for success, else an error code).
 */
public interface CloudListener {

    void onGetSearchResult(CloudSearchResult result, int status);

    void onGetDetailSearchResult(DetailSearchResult result, int status);

    void onGetCloudRgcResult(CloudRgcResult result, int status);
}
