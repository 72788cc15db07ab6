/*
 * Each constant sets a server socket's client-authentication flags; client sockets are left
 * unchanged.
 */
package com.torrotix.commons.util.ssl;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * {@link SSLSocketConfig}s to control the server-side client-auth behavior.
 */
public enum ClientAuthMode implements SSLSocketConfig {
    REQUIRED {
        public void configure(SSLServerSocket socket) {
            socket.setNeedClientAuth(true);
        }
    },

    REQUESTED {
        public void configure(SSLServerSocket socket) {
            // Only the "want" flag is set; per SSLServerSocket, this also replaces any earlier
            // "need" setting.
            socket.setWantClientAuth(true);
        }
    },

    NOT_DESIRED {
        public void configure(SSLServerSocket socket) {
            // Both flags are cleared so no client certificate is asked for.
            socket.setNeedClientAuth(false);
            socket.setWantClientAuth(false);
        }
    };

    public abstract void configure(SSLServerSocket socket);
    public void configure(SSLSocket socket) { }
}
