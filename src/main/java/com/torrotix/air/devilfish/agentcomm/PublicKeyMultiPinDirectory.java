/*
 * Keeps a list of pin certificates for each host, backed by one file per host under a directory. A
 * per-host in-memory cache is filled from that file the first time the host is touched. Reads and
 * changes of the cache happen while holding the map's monitor, and each change is written to the
 * host's file before the method returns. Within one host, certificates are matched by PinKey.of,
 * so adding one whose key is already present replaces it in place. getPinInfo walks the hosts
 * listed on disk and checks both limits, throwing or only logging depending on enforceLimits.
 */
package com.torrotix.air.devilfish.agentcomm;

import static java.util.Objects.requireNonNull;

import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.HostName;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.PinInfo;
import com.torrotix.air.devilfish.jms.secure.registration.SHA256Hash;
import com.torrotix.air.devilfish.jms.secure.registration.X509CertificateHelper;

import java.io.IOException;
import java.nio.file.Path;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Directory mechanism to store server-certificate (or public-key) pins.
 * <p>
 * Each server-certificate pin is associated with a single host name.
 */
public class PublicKeyMultiPinDirectory {
    private static final Logger log = Logger.getLogger(PublicKeyMultiPinDirectory.class);

    /**
     * These limits are consulted only by getPinInfo; addPin and removePin do not check them.
     */
    public static final int MAX_HOSTS = 16;
    public static final int MAX_PINS_PER_HOST = 8;

    private final Path directory;
    /**
     * The cached lists are the same mutable lists that addPin and removePin change in place, so
     * all access goes through a lock on this map.
     */
    private final Map<HostKey, List<X509Certificate>> host2pins;
    private final CertFileIO certFileIO;
    private final boolean enforceLimits;
    /**
     * Volatile so isLimitExceeded can read it without the lock; the shown code only ever sets it
     * to true.
     */
    private volatile boolean limitExceeded;

    /**
     * The per-host methods are overridden to return empty or false without reading or writing any
     * file.
     */
    public static PublicKeyMultiPinDirectory createDummyInstance() {
        return new PublicKeyMultiPinDirectory() {
            @Override
            public List<X509Certificate> getPinCertificates(HostName host) {
                return Collections.emptyList();
            }

            @Override
            public boolean addPin(HostName host, X509Certificate cert) {
                return false;
            }

            @Override
            public boolean removePin(HostName host, SHA256Hash publicKeyFingerprint) {
                return false;
            }
        };
    }

    public PublicKeyMultiPinDirectory(Path directory, boolean enforceLimits) {
        this(directory, CertFileIO.INSTANCE, enforceLimits);
    }

    PublicKeyMultiPinDirectory(Path directory, CertFileIO certFileIO, boolean enforceLimits) {
        // The path is made absolute and normalized so resolved host files and log messages use one
        // stable form.
        this.directory = directory.toAbsolutePath().normalize();
        this.certFileIO = requireNonNull(certFileIO);
        this.enforceLimits = enforceLimits;
        this.host2pins = new HashMap<>();
    }

    /**
     * Used only by the dummy instance, which leaves every field null.
     */
    private PublicKeyMultiPinDirectory() {
        directory = null;
        host2pins = null;
        certFileIO = null;
        enforceLimits = false;
    }

    /**
     * Return certificates that pin the public key of the given host.
     * <p>
     * The returned list may be empty.
     */
    public List<X509Certificate> getPinCertificates(HostName host) throws IOException {
        HostKey key = new HostKey(host);
        synchronized (host2pins) {
            List<X509Certificate> pins = getCerts(key);
            // A copy is returned so callers cannot change the cached list or see later changes
            // made under the lock.
            return new ArrayList<>(pins);
        }
    }

    /**
     * Add X.509 certificate which pins the public key of the given host.
     * <p>
     * Each host may be associated with multiple certificates. If a server
     * changes its key, then it should have 2 certificates that pin pins,
     * so that clients with the old pin may still connect, in addition
     * to clients with the new pin.
     * @param host SSL server host
     * @param cert X.509 certificate
     * @return {@code true} if added; {@code false} if replaced
     */
    public boolean addPin(HostName host, X509Certificate cert) throws IOException {
        requireNonNull(cert);
        HostKey key = new HostKey(host);

        synchronized (host2pins) {
            List<X509Certificate> pins = getCerts(key);
            PinKey certPinKey = PinKey.of(cert);
            boolean replaced = false;

            // Stops at the first certificate with the same PinKey. Example: with [A] cached under
            // key k1, adding B with key k1 gives [B] and returns false; adding C with key k2
            // instead gives [A, C] and returns true.
            for (ListIterator<X509Certificate> i = pins.listIterator(); i.hasNext();) {
                X509Certificate existingCert = i.next();
                PinKey existingCertPinKey = PinKey.of(existingCert);
                if (existingCertPinKey.equals(certPinKey)) {
                    i.set(cert);
                    replaced = true;
                    break;
                }
            }

            if (!replaced) {
                pins.add(cert);
            }
            // The file is rewritten in both the add and the replace case.
            saveCertificates(key, pins);

            return !replaced;
        }
    }

    /**
     * Remove pin of the given host if the public key fingerprint matches.
     * @return {@code true} if removed; {@code false otherwise}.
     */
    public boolean removePin(HostName host, SHA256Hash publicKeyFingerprint)
            throws IOException {
        requireNonNull(publicKeyFingerprint);

        HostKey key = new HostKey(host);
        synchronized (host2pins) {
            List<X509Certificate> pins = getCerts(key);

            // An empty list returns false without writing the file.
            if (pins.isEmpty()) {
                return false;
            }

            ListIterator<X509Certificate> i = pins.listIterator();
            while(i.hasNext()) {
                // The SHA-256 public-key fingerprint is computed for each certificate in turn;
                // only the first match is removed before saving.
                X509CertificateHelper helper =
                        new X509CertificateHelper(i.next());
                if (helper.createPublicKeySHA256Fingerprint()
                        .equals(publicKeyFingerprint)) {
                    i.remove();
                    saveCertificates(key, pins);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Info of each pinned certificate. Includes properties derived from the registered
     * certificates.
     */
    public List<PinInfo> getPinInfo() throws IOException {
        List<PinInfo> infos = new ArrayList<>();
        int hostCount = 0;

        // Hosts come from the file listing, and each host's certificates are then read through the
        // cache.
        for (HostKey host : certFileIO.listKnownHostKeys(directory)) {
            int hostPerPinCount = 0;
            hostCount++;

            List<X509Certificate> certs;
            synchronized (host2pins) {
                // The lock is held only while copying, so the per-certificate work below runs
                // unlocked.
                certs = new ArrayList<>(getCerts(host));
            }
            for (X509Certificate c : certs) {
                try {
                    X509CertificateHelper helper = new X509CertificateHelper(c);

                    PinInfo info = new PinInfo();
                    info.setHost(host.toHostName());
                    info.setPublicKeyFingerprint(helper.createPublicKeySHA256Fingerprint());
                    info.setCertificateFingerprint(helper.createSHA256Fingerprint());
                    info.setSubject(c.getSubjectX500Principal().getName());
                    info.setIssuer(c.getIssuerX500Principal().getName());
                    info.setNotBefore(c.getNotBefore().getTime());
                    info.setNotAfter(c.getNotAfter().getTime());
                    infos.add(info);
                    hostPerPinCount++;
                } catch (CertificateEncodingException e) {
                    // The encoding failure is rethrown unchecked, which ends the whole listing.
                    throw new RuntimeException(e);
                }
            }

            // Checked only after all of the host's pins are listed; example: 9 pins for one host
            // exceeds the limit of 8.
            if (hostPerPinCount > MAX_PINS_PER_HOST) {
                String message = String.format(
                        "Too many pins per host: dir=[%s] host=[%s] limit=%d actual=%d",
                        directory, host.toHostNameString(), MAX_PINS_PER_HOST, hostPerPinCount);
                handleLimitExceeded(message);
            }
        }

        // Counted over every listed host; example: 17 hosts exceeds the limit of 16.
        if (hostCount > MAX_HOSTS) {
            String message = String.format(
                    "Too many hosts pinned: dir=[%s] limit=%d actual=%d",
                    directory, MAX_HOSTS, hostCount);
            handleLimitExceeded(message);
        }

        return infos;
    }

    public boolean isLimitExceeded() {
        return limitExceeded;
    }

    /**
     * Callers must hold the host2pins lock. On a cache miss the list returned by
     * readX509Certificates is cached as is, and addPin adds to it, so that list must be mutable.
     */
    private List<X509Certificate> getCerts(HostKey key)
            throws IOException {
        List<X509Certificate> pins = host2pins.get(key);

        if (pins == null) {
            Path file = createPathFor(key);
            pins = certFileIO.readX509Certificates(file);
            host2pins.put(key, pins);
        }

        return pins;
    }

    private void saveCertificates(HostKey key, List<X509Certificate> certificates)
            throws IOException {
        Path file = createPathFor(key);
        certFileIO.writeX509Certificates(file, certificates);
    }

    private Path createPathFor(HostKey key) {
        return directory.resolve(key.toFileName());
    }

    private void handleLimitExceeded(String message) {
        // The flag is set before the exception is thrown, so isLimitExceeded reports true whether
        // or not limits are enforced.
        limitExceeded = true;

        if (enforceLimits) {
            throw new PinLimitException(message);
        } else {
            log.warn(message);
        }
    }
}
