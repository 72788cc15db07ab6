package com.torrotix.air.devilfish.agentcomm.api;

import com.torrotix.air.devilfish.agentcomm.PublicKeyPinDirectory;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinHelperFactory;

import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.X509HostnameVerifier;

/**
 * Hostname verifier that checks certificate public key pinning.
 * Partial implementation of the {@code X509HostnameVerifier}
 * interface.
 * Only checks the public key pin when an {@code SSLSession} is
 * available; the other verify methods always reject with an
 * {@code SSLException}.
 * 
 * @deprecated Use {@link PinningHostnameVerifier}
 */
@Deprecated
public class PinningX509HostnameVerifier
implements X509HostnameVerifier {
    /**
     * All checks go through PinningHostnameVerifier. The X509HostnameVerifier delegate is passed
     * there as a plain HostnameVerifier.
     */
    private final PinningHostnameVerifier verifier;
    
    public PinningX509HostnameVerifier(PublicKeyPinDirectory pinDirectory,
            X509HostnameVerifier delegate,
            PublicKeyPinHelperFactory publicKeyPinHelperFactory) {
        this.verifier = new PinningHostnameVerifier(pinDirectory, delegate,
                publicKeyPinHelperFactory);
    }

    @Override
    public boolean verify(String host, SSLSession session) {
        return verifier.verify(host, session);
    }
    
    @Override
    public void verify(String host, SSLSocket socket)
    throws IOException {
        // getSession runs the handshake if it has not happened yet. Rejection becomes an
        // IOException, because this interface method reports failure by throwing.
        if (!verify(host, socket.getSession())) {
            throw new IOException("server public key does not match pinned"
                    + " public key: host=" + host);
        }
    }

    /**
     * Without a session the pin cannot be checked, so this always rejects.
     */
    @Override
    public void verify(String host, X509Certificate cert)
    throws SSLException {
        throw new SSLException("insufficient information to check public key"
                + " pin");
    }

    /**
     * Same as above: names alone are not enough to check a pin.
     */
    @Override
    public void verify(String host, String[] cns, String[] subjectAlts)
    throws SSLException {
        throw new SSLException("insufficient information to check public key"
                + " pin");
    }
}
