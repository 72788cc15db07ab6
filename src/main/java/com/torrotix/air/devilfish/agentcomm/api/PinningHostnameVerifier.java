/*
 * Accepts a TLS host only when an optional standard hostname verifier agrees and the peer's first
 * certificate passes a public key pin check for that host. The pin check uses a helper built on
 * each call from a single-pin or multi-pin directory, chosen by the constructor. Missing or
 * non-X.509 certificates and exceptions during the check all give false.
 */
package com.torrotix.air.devilfish.agentcomm.api;

import com.torrotix.air.devilfish.agentcomm.PublicKeyMultiPinDirectory;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinCheckHelper;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinDirectory;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinHelperFactory;

import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.function.Function;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.apache.log4j.Logger;

public class PinningHostnameVerifier
implements HostnameVerifier {
    private final static Logger log =
            Logger.getLogger(PinningHostnameVerifier.class);
    
    private final HostnameVerifier delegate;
    /**
     * Holds the chosen directory so verify only needs the host; a new helper is made for each
     * check.
     */
    private final Function<String, PublicKeyPinCheckHelper> checkHelperFactory;

    public PinningHostnameVerifier(PublicKeyPinDirectory pinDirectory,
            HostnameVerifier delegate,
            PublicKeyPinHelperFactory publicKeyPinHelperFactory) {
        this.delegate = delegate;
        this.checkHelperFactory = host -> {
            return publicKeyPinHelperFactory.createCheckHelper(pinDirectory, host);
        };
    }
    
    public PinningHostnameVerifier(PublicKeyMultiPinDirectory multiPinDirectory,
            HostnameVerifier delegate,
            PublicKeyPinHelperFactory publicKeyPinHelperFactory) {
        this.delegate = delegate;
        this.checkHelperFactory = host -> {
            return publicKeyPinHelperFactory.createCheckHelper(multiPinDirectory, host);
        };
    }
    
    @Override
    public boolean verify(String host, SSLSession session) {
        // A null delegate skips the standard check; a delegate that rejects ends verification
        // before any pin lookup.
        if (delegate != null) {
            if (!delegate.verify(host, session)) {
                return false;
            }
        }
        
        try {
            // When the peer is unauthenticated, getPeerCertificates throws
            // SSLPeerUnverifiedException, an IOException, which is logged below and rejected.
            Certificate[] certs = session.getPeerCertificates();
            if (certs == null || certs.length == 0 ||
                    !(certs[0] instanceof X509Certificate)) {
                return false;
            }
            return verifyPublicKeyPin(host, (X509Certificate) certs[0]);
        }
        catch (IOException e) {
            log.error("Public key pin check failed: host=" + host, e);
            return false;
        }
    }
    
    private boolean verifyPublicKeyPin(String host, X509Certificate cert) {
        PublicKeyPinCheckHelper helper = checkHelperFactory.apply(host);
        try {
            if (log.isDebugEnabled()) {
                log.debug("Checking public key pin: host=" + host);
            }
            // The helper's boolean is the verdict; errors while reading pins or certificates are
            // logged and turned into rejection.
            return helper.checkOrSetPinnedPublicKeyAndCertificate(cert);
        }
        catch (IOException | CertificateException e) {
            log.error("Public key pin check failed: host=" + host, e);
            return false;
        }
    }
}
