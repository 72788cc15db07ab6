/*
 * Reads a JCEKS keystore stream that holds only secret-key entries and returns each one as an
 * EncryptionKey carrying its alias, key spec and the key password used. read(InputStream) checks
 * the magic, version and entry count. For each entry it deserializes a sealed object through
 * TypeReplacementObjectInputStream, decrypts it with that alias's key password and deserializes
 * the plaintext into KeyBytes. A DigestInputStream, seeded by getDigest with the keystore
 * password, hashes every byte read, and the result is compared with the stored hash only after the
 * last entry. Debug logging shows entry metadata and fingerprints, and shows hex dumps only when
 * the system property is set.
 */
package com.torrotix.encryption.keystore;

import com.torrotix.encryption.keystore.exception.ComplexKeyStoreException;
import com.torrotix.encryption.keystore.exception.KeyDecryptionException;
import com.torrotix.encryption.keystore.exception.KeyStoreHashCheckFailedException;
import com.torrotix.encryption.keystore.exception.NoKeyPasswordException;
import com.torrotix.encryption.keystore.exception.UnparseableKeyStoreException;
import com.torrotix.encryption.keystore.exception.UnsupportedKeyStoreFormatException;
import com.torrotix.encryption.keystore.openjdk.OpenJDKReplacementSealedObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Formatter;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * Extract secret keys from a JCEKS-format keystore.
 */
public class JCEKeyStoreReader {
    /**
     * Package-visible so TypeReplacementObjectInputStream logs through the same logger, and one
     * level setting governs both classes.
     */
    static final Logger log = Logger.getLogger(JCEKeyStoreReader.class);

    /**
     * System property read once per instance in the constructor; only the text true, in any case
     * and ignoring surrounding whitespace, turns on debug hex dumps of both encrypted and
     * decrypted key bytes.
     */
    static final String LOG_KEY_CONTENT_KEY = "com.torrotix.encryption.keystore.JCEKeyStoreReader.logKeyContent";

    /**
     * Upper bound on the entry count header: a count of 1000 is accepted and 1001 is rejected
     * before any entry is read.
     */
    private static final int COMPLEX_KEY_STORE_SIZE = 1_000;

    /**
     * Compared as a signed int: the four 0xCE bytes assemble to a negative value, which still
     * equals this constant.
     */
    private static final int JCEKS_MAGIC = 0xce_ce_ce_ce;
    private static final int VERSION_2 = 2;
    /**
     * Tag of a secret-key entry; any other tag makes read fail, so key pairs and certificate
     * entries are not supported.
     */
    private static final int SECRET_KEY_TAG = 3;
    private static final String JCEKS_HASH_CONSTANT = "Mighty Aphrodite";
    private static final String JCEKS_HASH_ALGORITHM = "SHA";

    private static final String FINGERPRINT_ALGORITHM = "SHA-256";

    /**
     * Matches any line-break sequence, so each line of a hex dump becomes a separate log record.
     */
    private static final Pattern LINE_PATTERN = Pattern.compile("\\R");

    /**
     * Maps class names found in serialized entries to local classes used in their place; passed to
     * every TypeReplacementObjectInputStream this reader creates.
     */
    private final Map<String,Class<?>> serializationReplacementTable;
    private final KeyStorePassword keyStorePassword;
    /**
     * May be null; then every alias needs an entry in alias2keyPassword, or read fails with
     * NoKeyPasswordException.
     */
    private final KeyPassword defaultKeyPassword;
    private final Map<String,KeyPassword> alias2keyPassword;

    private final boolean logKeyContent;

    /**
     * Peeks at the first four bytes without consuming them: mark and reset return the stream to
     * where it was, which is why a stream without mark support is rejected rather than silently
     * advanced. A stream shorter than four bytes is reported as not JCEKS.
     */
    static boolean isJCEKS(InputStream keyStoreStream) throws IOException {
        if (!keyStoreStream.markSupported()) {
            throw new IllegalArgumentException("mark/reset support required");
        }

        final int n = 4;

        keyStoreStream.mark(n);
        byte[] buf = keyStoreStream.readNBytes(n);
        keyStoreStream.reset();

        if (buf.length != n) {
            return false;
        }

        // Masking stops sign extension: byte 0xCE is -50, and unmasked the last term would be
        // 0xFFFFFFCE, setting the upper 24 bits and corrupting the sum.
        int b1 = buf[0] & 0xff;
        int b2 = buf[1] & 0xff;
        int b3 = buf[2] & 0xff;
        int b4 = buf[3] & 0xff;
        // Big-endian order, the same order DataInputStream.readInt uses in read.
        int magic = (b1 << 24) + (b2 << 16) + (b3 << 8) + (b4 << 0);

        return magic == JCEKS_MAGIC;
    }

    /**
     * Uses the merged replacement table and no per-alias passwords, so every entry is decrypted
     * with defaultKeyPassword.
     */
    public JCEKeyStoreReader(KeyStorePassword keyStorePassword, KeyPassword defaultKeyPassword) {
        this(
                UniversalSerializationReplacements.getTable(),
                keyStorePassword,
                defaultKeyPassword,
                Collections.emptyMap());
    }

    public JCEKeyStoreReader(
            Map<String,Class<?>> serializationReplacementTable,
            KeyStorePassword keyStorePassword,
            KeyPassword defaultKeyPassword,
            Map<String,KeyPassword> alias2keyPassword) {
        this.serializationReplacementTable = serializationReplacementTable;
        this.serializationReplacementTable.getClass(); // null check
        this.keyStorePassword = keyStorePassword;
        this.keyStorePassword.getClass(); // null check
        this.defaultKeyPassword = defaultKeyPassword;
        this.alias2keyPassword = alias2keyPassword;
        this.alias2keyPassword.getClass(); // null check

        // Read at construction, so changing the property later does not affect an existing reader.
        logKeyContent = Boolean.parseBoolean(
            System.getProperty(
                LOG_KEY_CONTENT_KEY,
                "false"
            ).trim()
        );
    }

    /**
     * Extract keys from the given JCEKS-format keystore file.
     *
     * @param keyStorePath the path to read from
     */
    public List<EncryptionKey> read(Path keyStorePath) throws IOException {
        try (
            InputStream in = Files.newInputStream(keyStorePath);
            InputStream bin = new BufferedInputStream(in);
        ) {
            return read(bin);
        }
    }

    /**
     * Extract keys from the given JCEKS-format keystore stream.
     *
     * @param keyStoreStream the stream to read from
     *
     * @throws KeyStoreHashCheckFailedException the keystore's integrity check has failed - the keystore was modified
     * or the given keystore password is invalid
     */
    public List<EncryptionKey> read(InputStream keyStoreStream) throws IOException {
        // The digest is already seeded with the password and constant, so the keystore bytes
        // pulled through the DigestInputStream below are hashed after them.
        MessageDigest digest = getDigest();

        // Closing these wrappers also closes the caller's stream.
        try (
            DigestInputStream digester = new DigestInputStream(keyStoreStream, digest);
            DataInputStream in = new DataInputStream(digester);
        ) {
            int magic = in.readInt();
            if (magic != JCEKS_MAGIC) {
                throw new UnsupportedKeyStoreFormatException("unsupported magic number: magic=0x" + Integer.toHexString(magic));
            }

            int version = in.readInt();
            if (version != VERSION_2) {
                throw new UnsupportedKeyStoreFormatException("unsupported version: version=" + version);
            }

            // A count of zero yields an empty list, but the hash check at the end still runs.
            int count = in.readInt();
            if (count < 0) {
                throw new UnparseableKeyStoreException("negative entry count: count=" + count);
            }
            if (count > COMPLEX_KEY_STORE_SIZE) {
                throw new ComplexKeyStoreException("too many entries: count=" + count);
            }

            List<EncryptionKey> keys = new ArrayList<>();

            for (int i = 0; i < count; i++) {
                int tag = in.readInt();
                if (tag != SECRET_KEY_TAG) {
                    throw new ComplexKeyStoreException("unsupported entry tag: tag=" + tag);
                }

                String alias = in.readUTF();

                // Read only to advance past the field; the value is discarded.
                in.readLong(); // creation time, ms since epoch

                // ObjectInputStream's constructor consumes a serialization stream header, so a new
                // one is built over the shared DataInputStream for each entry. This expects every
                // entry to begin with its own header. It is not closed, because closing it would
                // close the keystore stream.
                ObjectInputStream entryIn = new TypeReplacementObjectInputStream(
                    in,
                    DeserializationSafeClasses.getTable(),
                    serializationReplacementTable);

                // The allow-list check and class replacement happen inside readObject; a class
                // that cannot be loaded raises ClassNotFoundException, which is mapped below to
                // ComplexKeyStoreException.
                OpenJDKReplacementSealedObject sealed = (OpenJDKReplacementSealedObject) entryIn.readObject();

                if (log.isDebugEnabled()) {
                    log.debug("ALIAS " + alias);
                    // toString logs only array lengths, never the bytes.
                    log.debug("PARAMS " + toString(sealed.getEncodedParams()));
                    log.debug("CONTENT " + toString(sealed.getEncryptedContent()));
                    log.debug("PARAM-ALGORITHM " + sealed.getParamsAlg());
                    log.debug("SEAL-ALGORITHM " + sealed.getSealAlg());

                    if (logKeyContent) {
                        // Dump the ENCRYPTED key material
                        Formatter fmt = new Formatter();
                        fmt.format("ENCRYPTED-CONTENT%n");
                        new XXD().format(fmt, sealed.getEncryptedContent());
                        LINE_PATTERN.splitAsStream(fmt.toString()).forEach(log::debug);
                    }
                }

                // Looked up before decryption, so a missing password fails with
                // NoKeyPasswordException naming the alias.
                KeyPassword keyPassword = getKeyPassword(alias);

                byte[] data;
                try {
                    // Any GeneralSecurityException from decryption is wrapped with the alias; the
                    // keystore hash has not been checked yet at this point.
                    data = sealed.decrypt(keyPassword);
                } catch (GeneralSecurityException e) {
                    throw new KeyDecryptionException(String.format("cannot decrypt key: alias=[%s]", alias), e);
                }

                if (log.isDebugEnabled()) {
                    if (logKeyContent) {
                        Formatter fmt = new Formatter();
                        fmt.format("DECRYPTED-CONTENT%n");
                        new XXD().format(fmt, data);
                        LINE_PATTERN.splitAsStream(fmt.toString()).forEach(log::debug);
                    }
                }

                // The decrypted bytes are themselves a serialized object, read with the same
                // allow-list and replacements as the sealed entry.
                ObjectInputStream keyIn = new TypeReplacementObjectInputStream(
                    new ByteArrayInputStream(data),
                    DeserializationSafeClasses.getTable(),
                    serializationReplacementTable);

                KeyBytes key = (KeyBytes) keyIn.readObject();

                SecretKeySpec keySpec = key.createKeySpec();

                if (log.isDebugEnabled()) {
                    // Logs the length in bits: a 16-byte key prints 128.
                    log.debug("KEY-LENGTH " + (8 * key.getBytes().length));
                    // SHA-256 fingerprints identify keys in logs without exposing them; equal
                    // KEY-FP and KEYSPEC-FP values show that the spec holds the same bytes.
                    log.debug("KEY-FP " + fingerprint(key.getBytes()));
                    log.debug("KEYSPEC-FP " + fingerprint(keySpec.getEncoded()));
                }

                keys.add(new EncryptionKey(alias, keySpec, keyPassword));
            }

            // Taken before readHash because the stored hash bytes also pass through the
            // DigestInputStream; digest() resets the digest, so the computed value covers exactly
            // the header and the entries.
            byte[] computed = digest.digest();
            byte[] stored = readHash(in, computed.length);

            // isEqual compares without stopping at the first differing byte. A mismatch means
            // either changed content or a keystore password other than the one used to write the
            // file, and the keys decrypted above are then discarded.
            if (!MessageDigest.isEqual(computed, stored)) {
                throw new KeyStoreHashCheckFailedException("keystore hash check failed: keystore modified or keystore password invalid");
            }

            return keys;
        } catch (ClassNotFoundException e) {
            throw new ComplexKeyStoreException("unsupported keystore feature", e);
        }
    }

    /**
     * An exact alias match in alias2keyPassword wins; otherwise defaultKeyPassword is used; if
     * both are absent, it is an error.
     */
    private KeyPassword getKeyPassword(String alias) throws NoKeyPasswordException {
        KeyPassword pw = alias2keyPassword.get(alias);

        if (pw == null) {
            pw = defaultKeyPassword;
        }

        if (pw == null) {
            throw new NoKeyPasswordException("no key password for alias: " + alias);
        }

        return pw;
    }

    private String fingerprint(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance(FINGERPRINT_ALGORITHM);
            byte[] fp = md.digest(data);
            // A 32-byte SHA-256 digest encodes to 44 Base64 characters.
            return new String(Base64.getEncoder().encode(fp), StandardCharsets.US_ASCII);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(
                "key fingerprint algorithm unavailable: alg="
                        + FINGERPRINT_ALGORITHM, e);
        }
    }

    private String toString(byte[] data) {
        if (data == null) {
            return "null";
        }

        return "byte[" + data.length + "]";
    }

    /**
     * Seeds the integrity digest. Each password char contributes two bytes, high then low, so 'a'
     * (0x0061) adds 0x00 then 0x61; the UTF-8 bytes of JCEKS_HASH_CONSTANT follow. read then feeds
     * the keystore bytes into the returned digest.
     */
    private MessageDigest getDigest() {
        try {
            MessageDigest digest = MessageDigest.getInstance(JCEKS_HASH_ALGORITHM);

            for (char c: keyStorePassword.get()) {
                digest.update((byte) (c >> 8));
                digest.update((byte) (c >> 0));
            }

            digest.update(JCEKS_HASH_CONSTANT.getBytes(StandardCharsets.UTF_8));

            return digest;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(
                "keystore hash algorithm unavailable: alg="
                        + JCEKS_HASH_ALGORITHM,
                e);
        }
    }

    /**
     * Fills exactly length bytes, looping because read may return fewer than requested. Reaching
     * end of stream first leaves len above zero and reports a truncated hash. Bytes after the hash
     * are not read.
     */
    private byte[] readHash(InputStream in, int length) throws IOException {
        byte[] hash = new byte[length];
        int len = hash.length;

        for (int off = 0, n; len > 0 && (n = in.read(hash, off, len)) != -1; off += n, len -= n)
            ;

        if (len > 0) {
            throw new KeyStoreHashCheckFailedException("keystore hash truncated");
        }

        return hash;
    }
}
