package com.baidu.platform.comjni.map.cloud;

import com.baidu.mapapi.cloud.CloudListener;

/**
 * Cloud search requests: a search, a detail search and a reverse-geocoding search, each taking
 * its request string and answering through the listener. Each returns false when no request
 * could be sent.
 */
public interface ICloudCenter {

    void setListener(CloudListener listener);

    boolean search(String uid);

    boolean detailSearch(String uid);

    boolean rgcSearch(String uid);
}
