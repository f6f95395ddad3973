package com.sytevel.mpayment.qr.androidapp.utils;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpParams;

public class HttpUtils {

    /**
     * Returns a client whose pooled connection manager may be shared by several threads. The
     * caller shuts the connection manager down when done.
     */
    public static HttpClient getThreadSafeClient(HttpParams params) {
        // A new pool on every call: clients from separate calls share no connections.
        return new DefaultHttpClient(new PoolingClientConnectionManager(), params);
    }
}
