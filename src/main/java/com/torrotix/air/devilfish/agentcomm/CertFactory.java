/*
 * Builds X509Certificate objects from encoded bytes with one CertificateFactory per instance. The
 * factory is created once in the constructor and reused by every create call.
 */
package com.torrotix.air.devilfish.agentcomm;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

class CertFactory {
    private static CertificateFactory createX509CertificateFactory() {
        try {
            // A missing provider becomes an unchecked exception, so the constructor declares no
            // checked exceptions.
            return CertificateFactory.getInstance("x509");
        }
        catch (CertificateException e) {
            throw new RuntimeException("cannot create x509 certificate factory", e);
        }
    }

    private final CertificateFactory factory;

    public CertFactory() {
        factory = createX509CertificateFactory();
    }

    public X509Certificate create(byte[] bytes) throws CertificateException {
        ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
        CertificateFactory factory = this.factory;
        X509Certificate certificate;
        // Calls on the one shared factory are serialized, so concurrent create calls never parse
        // with it at the same time.
        synchronized (factory) {
            // Parse errors propagate as CertificateException, and the result is cast to
            // X509Certificate.
            certificate = (X509Certificate) factory.generateCertificate(stream);
        }
        return certificate;
    }
}
