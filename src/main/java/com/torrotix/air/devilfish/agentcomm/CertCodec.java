/*
 * Converts X.509 certificates to and from Base64 text. Encoding takes the certificate's encoded
 * bytes and Base64-encodes them. Decoding reverses this through CertFactory.
 */
package com.torrotix.air.devilfish.agentcomm;

import com.torrotix.air.securedata.Base64Codec;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class CertCodec {
    /**
     * A shared instance; CertFactory guards its parser, so concurrent use through this instance is
     * serialized there.
     */
    public static final CertCodec INSTANCE = new CertCodec();

    private final CertFactory certFactory;
    private final Base64Codec base64Codec;

    public CertCodec() {
        certFactory = new CertFactory();
        base64Codec = Base64Codec.INSTANCE;
    }

    public String encode(X509Certificate cert) {
        try {
            byte[] bytes = cert.getEncoded();
            return base64Codec.encodeToString(bytes);
        }
        catch (CertificateException e) {
            // The checked CertificateException is rethrown unchecked, while decode lets
            // CertificateException reach its caller.
            throw new IllegalArgumentException("bad cert", e);
        }
    }

    public X509Certificate decode(String encodedCert) throws CertificateException  {
        byte[] bytes = base64Codec.decodeFromString(encodedCert);
        return certFactory.create(bytes);
    }
}
