/*
 * Presents the pin certificates of one host as a list and lets a certificate be added, whatever
 * store backs them. Each static factory wraps one store in a private nested adapter. The
 * single-pin adapters turn an absent pin into an empty list and a present one into a one-element
 * list, and their addPin overwrites the one stored pin. The multi-pin adapter forwards both calls
 * to the directory under a HostName built once from the host string.
 */
package com.torrotix.air.devilfish.agentcomm;

import static java.util.Objects.requireNonNull;

import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.HostName;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Provides operations on the pin certificates of a single host, adapting
 * the different pin stores to a common interface.
 */
public abstract class PublicKeyMultiPinAccess {
    public static PublicKeyMultiPinAccess of(PublicKeyPinAccess access) {
        return new PublicKeyPinAccessAdapter(access);
    }

    public static PublicKeyMultiPinAccess of(PublicKeyMultiPinDirectory dir, String host) {
        return new PublicKeyMultiPinDirectoryAdapter(dir, host);
    }

    public static PublicKeyMultiPinAccess of(PublicKeyPinDirectory dir, String host) {
        return new PublicKeyPinDirectoryAdapter(dir, host);
    }
    /**
     * A private constructor means the nested adapters here are the only subclasses.
     */
    private PublicKeyMultiPinAccess() {}

    public abstract List<X509Certificate> getPinCertificates() throws IOException, CertificateException;

    /**
     * Add X.509 certificate which pins the public key.
     * <p>
     * If a cert already exists for the same host, implementers may choose to
     * either replace, ignore, or add this certificate, regardless of whether or
     * not the given certificate is different from the previously-existing one.
     * @param cert X.509 certificate
     */
    public abstract void addPin(X509Certificate cert) throws IOException, CertificateException;

    private static final class PublicKeyPinAccessAdapter extends PublicKeyMultiPinAccess {
        private final PublicKeyPinAccess access;
        PublicKeyPinAccessAdapter(PublicKeyPinAccess access) {
            this.access = access;
            // The field is assigned first, but a null argument still makes the constructor throw
            // NullPointerException.
            requireNonNull(access);
        }
        @Override
        public List<X509Certificate> getPinCertificates() throws CertificateException {
            X509Certificate cert = access.getPinCertificate();
            // List.of rejects null elements, so the missing-pin case needs its own empty-list
            // branch.
            if (cert == null) {
                return List.of();
            } else {
                return List.of(cert);
            }
        }
        @Override
        public void addPin(X509Certificate cert) throws CertificateException {
            // setPinCertificate treats null as clearing the pin, so this check keeps addPin from
            // erasing it.
            requireNonNull(cert);
            access.setPinCertificate(cert);
        }
    }

    private static final class PublicKeyPinDirectoryAdapter extends PublicKeyMultiPinAccess {
        private final PublicKeyPinAccessAdapter adapter;
        PublicKeyPinDirectoryAdapter(PublicKeyPinDirectory dir, String host) {
            requireNonNull(dir);
            requireNonNull(host);
            // The pin record is looked up once here and reused by every later call, so the adapter
            // stays bound to the record returned at construction.
            PublicKeyPin pinInfo = dir.getPinForHost(host);
            adapter = new PublicKeyPinAccessAdapter(new PublicKeyPinAccess(pinInfo));
        }
        @Override
        public List<X509Certificate> getPinCertificates() throws CertificateException {
            return adapter.getPinCertificates();
        }
        @Override
        public void addPin(X509Certificate cert) throws CertificateException {
            adapter.addPin(cert);
        }
    }

    private static final class PublicKeyMultiPinDirectoryAdapter extends PublicKeyMultiPinAccess {
        private final PublicKeyMultiPinDirectory dir;
        private final HostName host;
        PublicKeyMultiPinDirectoryAdapter(PublicKeyMultiPinDirectory dir, String host) {
            this.dir = dir;
            requireNonNull(dir);
            // The host string is converted once, so both methods pass the same HostName to the
            // directory.
            this.host = HostName.of(host);
        }
        @Override
        public List<X509Certificate> getPinCertificates() throws IOException, CertificateException {
            return dir.getPinCertificates(host);
        }
        @Override
        public void addPin(X509Certificate cert) throws IOException {
            requireNonNull(cert);
            dir.addPin(host, cert);
        }
    }
}
