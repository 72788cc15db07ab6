package com.torrotix.commons.util.ssl;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * A utility class used to configure SSL sockets. Before a connection to the server is made, the configure method will be
 * called with the SSLSocket to be used to connect. This can be used to configure the cipher suites, protocols, etc.
 */
public interface SSLSocketConfig {

    /**
     * Used to configure client SSL sockets.
     *
     * @param aSocket An SSL socket to be configured.
     */
    void configure(SSLSocket aSocket);

    /**
     * Used to configure server SSL sockets.
     *
     * @param aSocket An SSL socket to be configured.
     */
    void configure(SSLServerSocket aSocket);
}
