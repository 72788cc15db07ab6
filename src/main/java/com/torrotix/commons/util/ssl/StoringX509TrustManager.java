package com.torrotix.commons.util.ssl;

import com.torrotix.commons.util.Check;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;

/**
 * Wraps an existing trust manager and stores client certificates even if they are rejected.
 * All server certificates pass through without storage.
 * This class is inefficient for repeat certificate attempts.
 * It relies on an X509CertStore to be passed in for storage.
 */

// TODO: add proper hashcode and equals methods??

public class StoringX509TrustManager
implements X509TrustManager {

    private static final Logger log = Logger.getLogger(StoringX509TrustManager.class);

    private final X509TrustManager delegate;

    private final X509CertStore certStore;

    /**
     * Replaces each X509TrustManager entry in place and returns the same array; other entries stay
     * as they are, and a null array is returned as null.
     */
    public static TrustManager[] wrap(TrustManager[] aMgr, X509CertStore aStore) {
        if (aMgr != null) {
            for (int i = 0; i < aMgr.length; i++) {
                TrustManager mgr = aMgr[i];
                if (mgr instanceof X509TrustManager) {
                    X509TrustManager xMgr = (X509TrustManager) mgr;
                    xMgr = new StoringX509TrustManager(xMgr, aStore);
                    aMgr[i] = xMgr;
                }
            }
        }

        return aMgr;
    }

    public StoringX509TrustManager(
            X509TrustManager aDelegate, X509CertStore aStore) {
        delegate = Check.nonNull(aDelegate, "delegate");
        certStore = aStore;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

        // The record is built before the delegate runs, so the same chain and auth type are stored
        // whether the check passes or fails.
        StoredX509Cert storedCert = new StoredX509Cert(chain, authType);
        try {
            delegate.checkClientTrusted(chain, authType);
            // Stored as trusted only after the delegate returned without throwing.
            certStore.store(storedCert, true);
        }
        catch (CertificateException e) {
            // A failure while storing a rejected chain is only logged, so the caller still
            // receives the original CertificateException.
            try {
                certStore.store(storedCert, false);
            }
            catch (Exception storeException) {
                log.warn("Error storing client certificate that is not trusted.", storeException);
            }
            throw e;
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            // Server chains are only checked by the delegate and are never stored.
            delegate.checkServerTrusted(chain, authType);
        }
        catch (CertificateException e) {
            throw e;
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }

}
