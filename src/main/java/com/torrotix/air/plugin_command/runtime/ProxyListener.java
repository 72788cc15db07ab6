/*
 * Callback interface that receives a proxy host as an Apache HttpClient HttpHost.
 */
package com.torrotix.air.plugin_command.runtime;

import org.apache.http.HttpHost;

public interface ProxyListener {
    public void setProxy(HttpHost proxy);
}
