package com.torrotix.air.agent;

import com.torrotix.air.devilfish.agentcomm.ProxyAddress;
import com.torrotix.air.devilfish.agentcomm.ServerConnectionInfo;
import com.torrotix.air.plugin_command.runtime.ProxyListener;

import java.util.Objects;
import java.util.Properties;

import org.apache.http.HttpHost;

/**
 * A class that will listen to the proxy status events from the agent, and set the
 * proxy on the ProxyListener.
 */
class AgentProxyStatusListener implements ServerConnectionInfo.ProxyStatusListener {
    
    private final ProxyListener listener;
    private ProxyAddress goodProxy;


    AgentProxyStatusListener(ProxyListener listener) {
        this.listener = Objects.requireNonNull(listener);
    }


    @Override
    public void proxyIsGood(ServerConnectionInfo.ProxyStatusEvent event) {
        ProxyAddress proxy = event.getProxy();
        // Reference comparison: an equal but distinct ProxyAddress instance still causes
        // reconfiguration.
        if (goodProxy != proxy) {
            goodProxy = proxy;
            configureProxy(proxy);
        }
    }

    @Override
    public void proxyIsBad(ServerConnectionInfo.ProxyStatusEvent event) {
        /*
         * Check if the bad proxy we have been given is one we are currently using.  If it is not,
         * then ignore this new bad status.
         */
        ProxyAddress badProxy = event.getProxy();
        if (goodProxy == null || goodProxy == badProxy) {
            ProxyAddress newProxy = event.getSource().getProxy();
            // The source's current proxy replaces the bad one unless it is that same bad instance.
            // With no proxy held, the source's value is always applied, even null.
            if (goodProxy == null || newProxy != badProxy) {
                goodProxy = newProxy;
                configureProxy(newProxy);
            }
        }
    }
    
    /**
     * Keeps the JVM-wide http.proxyHost/http.proxyPort properties and the listener in step. Null
     * removes both properties and clears the listener's proxy.
     */
    private synchronized void configureProxy(ProxyAddress proxy) {
        if (proxy != null) {
            String address = proxy.getHost();
            int port = proxy.getPort();
            // These are JVM-wide system properties, so they affect every HttpURLConnection in the
            // process, not only this listener.
            System.setProperty("http.proxyHost", address);
            System.setProperty("http.proxyPort", String.valueOf(port));
            HttpHost proxyHost = new HttpHost(address, port);
            listener.setProxy(proxyHost);
        }
        else {
            Properties props = System.getProperties();
            props.remove("http.proxyHost");
            props.remove("http.proxyPort");
            listener.setProxy(null);
        }
    }
}
