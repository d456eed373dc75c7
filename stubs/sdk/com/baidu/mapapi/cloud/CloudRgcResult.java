// Stand-in for the Baidu map cloud search SDK (com.baidu.mapapi.cloud), which is not served and
// searches Baidu's cloud service. This file: the result of a cloud reverse-geocoding search.
package com.baidu.mapapi.cloud;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The result of a cloud reverse-geocoding search: its status, read from the service's JSON answer.
 */
public class CloudRgcResult {

    public int status;

    /** Reads the answer; throws when it has no status. */
    public void parseFromJSON(JSONObject json) throws JSONException {
        status = json.getInt("status");
    }
}
