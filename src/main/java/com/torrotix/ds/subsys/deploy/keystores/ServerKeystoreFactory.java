/*
 * Manages a single on-disk JKS keystore of server keypairs, routing every read and write through
 * one ReentrantLock and caching the loaded KeyStore along with per-alias entry info. Reads go
 * through initCaches, which loads the file on first use and afterwards reloads it at most once per
 * TTL window, and only if its modification key changed; the alias map is then rebuilt lazily.
 * Writes follow the KeystoreWriter template: optional work before the lock, then under the lock an
 * exclusive file lock, a fresh load from disk, a subclass edit, a backup of the old bytes and an
 * in-place overwrite, after which the written KeyStore becomes the cached one. Imports are driven
 * by persisted ServerKeystoreImportTask records that carry the format and the encrypted passwords.
 * The keystore path, passwords and active alias are read from properties once and cached for the
 * life of the instance.
 */
package com.torrotix.ds.subsys.deploy.keystores;

import com.torrotix.air.devilfish.jms.secure.registration.SHA256Hash;
import com.torrotix.air.devilfish.jms.secure.registration.X509CertificateHelper;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.SortedProperties;
import com.torrotix.commons.util.clock.Clock;
import com.torrotix.commons.util.clock.NanoTimeClock;
import com.torrotix.ds.UDeployServer;
import com.torrotix.ds.persistence.database.UDTxManagerReference;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.util.CryptStringUtilWrapper;
import com.torrotix.ds.util.server.ServerLayoutService;
import com.torrotix.persistence.hibernate.TxManagerReference;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import org.apache.log4j.Logger;
import org.hibernate.LockMode;
import org.hibernate.Session;

/**
 * Product-wide object that controls access to the software keystore and its operations.
 */
public class ServerKeystoreFactory {
    private static final Logger log = Logger.getLogger(ServerKeystoreFactory.class);

    /**
     * Time delay (nanoseconds) that the Java KeyStore load time must exceed before it is checked
     * for file system modification.
     *
     * @see #reloadStaleKeystore()
     */
    static final long KEYSTORE_LAST_CHECK_TTL_NANOS = TimeUnit.SECONDS.toNanos(5);

    /**
     * The maximum number of entries allowed in the server keystore.
     */
    static final long MAX_KEYSTORE_ENTRIES = 16;

    /**
     * The maximum size of a keystore that can be imported into the software keystore.
     */
    static final long MAX_KEYSTORE_IMPORT_BYTES = 1L << 16;

    /**
     * Type of the software keystore.
     */
    private static final String KEYSTORE_TYPE = "JKS";

    /**
     * Formats a ZonedDateTime, for use in generating a unique alias.
     */
    static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");

    /**
     * Permissions for created backup files.
     */
    private static final FileAttribute<?>[] BACKUP_PERMS;

    static {
        // Only POSIX file systems accept a permissions attribute; elsewhere the empty array means
        // backups are created with the platform's default permissions.
        final boolean posix = FileSystems.getDefault().supportedFileAttributeViews().contains("posix");
        FileAttribute<?>[] perms = new FileAttribute[0];
        if (posix) {
            perms = new FileAttribute[1];
            // Backup copies hold the old keystore bytes, so they are restricted to owner read and
            // write.
            perms[0] = PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------"));
        }
        BACKUP_PERMS = perms;
    }

    /**
     * The layout service is called once by the constructor; the property suppliers are called when
     * a cached value is first needed.
     */
    private final Supplier<ServerLayoutService> serverLayoutService;
    private final Supplier<SortedProperties> props;
    private final Supplier<SortedProperties> securedProps;
    private final CryptStringUtilWrapper cryptStringUtil;
    private final UserLookupWrapper userLookup;
    private final TxManagerReference txman;
    private final Clock clock;

    /**
     * Minimum gap between file modification checks; with the default of five seconds
     * (5,000,000,000 ns), reads examine the file at most once per five seconds.
     */
    private final long keystoreLastCheckTTLNanos;
    /**
     * Guards every mutable field below and serializes all keystore reads and writes inside this
     * JVM; the file locks taken on channels while it is held cover other processes.
     */
    private final ReentrantLock lock;

    /**
     * Keyed by normalized (lower-cased) alias and holding only key entries whose key could be
     * recovered; empty means not yet built for the current keystore.
     */
    private Map<String, KeypairEntryInfo> byAlias;
    /**
     * Groups certificates by public key fingerprint and is rebuilt alongside byAlias; several
     * aliases can map to one key.
     */
    private Map<SHA256Hash, List<X509Certificate>> byPubkey;
    /**
     * Currently cached KeyStore; null until the first reload, and afterwards replaced only by
     * completeKeystoreLoad.
     */
    private KeyStore keystore;
    private Path keystoreFile;
    /**
     * These two encrypted passwords, the file path and the active alias are read lazily from
     * properties once and never refreshed.
     */
    private String keystorePasswordCrypt;
    private String keystoreEntryPasswordCrypt;
    private String activeKeyAlias;
    /**
     * Modification key of the file as recorded at the last load or write, compared against a fresh
     * key to detect outside changes.
     */
    private FileModificationKey keystoreMod;
    /**
     * Clock reading of the last modification check, used only in differences with later readings.
     */
    private long keystoreLastCheckNanos;
    /**
     * Incremented on every cache replacement, including the one after a completed write.
     */
    private long keystoreLoadCount;

    /**
     * Creates a new instance with the default dependencies.
     */
    public ServerKeystoreFactory() {
        // Properties are fetched through the server singleton only when first needed, so
        // construction does not require them.
        this(ServerLayoutService::getInstance,
            () -> UDeployServer.getInstance().getProps(),
            () -> UDeployServer.getInstance().getSecuredProps(),
            CryptStringUtilWrapper.INSTANCE,
            UserLookupWrapper.INSTANCE,
            UDTxManagerReference.INSTANCE,
            NanoTimeClock.INSTANCE,
            KEYSTORE_LAST_CHECK_TTL_NANOS);
    }

    ServerKeystoreFactory(
        Supplier<ServerLayoutService> serverLayoutService,
        Supplier<SortedProperties> props,
        Supplier<SortedProperties> securedProps,
        CryptStringUtilWrapper cryptStringUtil,
        UserLookupWrapper userLookup,
        TxManagerReference txman,
        Clock clock,
        long keystoreLastCheckTTLNanos) {
        // A zero or negative TTL is rejected, since it would make every read check the file.
        if (keystoreLastCheckTTLNanos <= 0) {
            throw new IllegalArgumentException();
        }
        this.serverLayoutService = serverLayoutService;
        // The result is discarded; calling it here makes a layout service failure surface at
        // construction rather than on first keystore access.
        serverLayoutService.get();  // force initialization
        this.props = props;
        // The getClass calls act as null checks that fail fast with NullPointerException when a
        // dependency is missing.
        props.getClass();
        this.securedProps = securedProps;
        securedProps.getClass();
        this.cryptStringUtil = cryptStringUtil;
        cryptStringUtil.getClass();
        this.userLookup = userLookup;
        userLookup.getClass();
        this.txman = txman;
        txman.getClass();
        this.clock = clock;
        clock.getClass();
        this.keystoreLastCheckTTLNanos = keystoreLastCheckTTLNanos;
        this.lock = new ReentrantLock();
        this.byAlias = new HashMap<>();
        this.byPubkey = new HashMap<>();
    }

    /**
     * The task stores the current user and the still-encrypted passwords, and importKeystore
     * decrypts them later. The save joins the caller's Hibernate session, so the task persists
     * only if that transaction commits.
     */
    public ServerKeystoreImportTask createImportTask(
        String format,
        String keystorePasswordCrypt,
        String keystoreEntryPasswordCrypt) {
        final ServerKeystoreImportTask task = new ServerKeystoreImportTask(
            userLookup.getUser(), format, keystorePasswordCrypt, keystoreEntryPasswordCrypt);
        txman.getSession().save(task);
        return task;
    }

    /**
     * With lockForWrite the row is read under a pessimistic write lock held until the surrounding
     * transaction ends, so two requests cannot use the same task at once; Session.get returns null
     * for an unknown id.
     */
    public ServerKeystoreImportTask getImportTask(UUID id, boolean lockForWrite) {
        final Session session = txman.getSession();
        if (lockForWrite) {
            return session.get(
                ServerKeystoreImportTask.class, id, LockMode.PESSIMISTIC_WRITE);
        }
        return session.get(
            ServerKeystoreImportTask.class, id);
    }

    /**
     * Reads a keypair entry by alias.
     * 
     * @param alias
     *        the entry's alias; required.
     * @return the found entry; not null.
     * @throws NoSuchAliasException
     *         if the entry does not exist.
     * @throws KeystoreUnvailableException
     *         if the keystore cannot be read.
     */
    public KeypairEntryInfo getKeypairEntry(String alias)
        throws NoSuchAliasException, KeystoreUnvailableException {
        alias.getClass();
        // The lambda defers alias selection to getCertInfo, which runs it under the lock; here it
        // simply returns the given alias.
        return getCertInfo(() -> alias);
    }

    /**
     * Deletes the requested keypair entry from the software keystore.
     * 
     * @param entry
     *        the keypair entry to delete; required.
     * @return {@code true} if the alias was deleted; {@code false} otherwise.
     * @throws UndeletableAliasException
     *         if the alias cannot be deleted.
     * @throws NoSuchAliasException
     *         if the alias no longer exists.
     * @throws KeystoreUnvailableException
     *         if the keystore cannot be read or written.
     */
    public boolean deleteKeypairEntry(KeypairEntryInfo entry)
        throws UndeletableAliasException, NoSuchAliasException, KeystoreUnvailableException {
        entry.getClass();
        try {
            // A fresh writer is built per call because writers keep per-write state such as backup
            // flags. The result is false when the alias now holds a different certificate than the
            // given entry.
            return new EntryDeleter(entry).doWrite();
        } catch (UndeletableAliasException | NoSuchAliasException | KeystoreUnvailableException ex) {
            throw ex;
        } catch (ServerKeystoreException ex) {
            throw new RuntimeException("unexpected server keystore exception: " + ex.getMessage(), ex);
        }
    }

    /**
     * Imports the provided keystore into the software keystore.
     * 
     * @param keystoreStream
     *        the keystore to import; required.
     * @param task
     *        the keystore import task, which provides import information as well as authority to import; required.
     * @return list containing the new entries that were added; not null.
     * @throws KeystoreImportException
     *         if the keystore cannot be imported.
     * @throws KeystoreUnvailableException
     *         if the master keystore cannot be read or written.
     */
    public List<KeypairEntryInfo> importKeystore(InputStream keystoreStream, ServerKeystoreImportTask task)
        throws KeystoreImportException, KeystoreUnvailableException {
        keystoreStream.getClass();
        task.getClass();
        // The passwords are decrypted here, outside the lock; the import stream itself is read
        // later in prepareBeforeLock, also before the lock is taken.
        final KeystoreImporter importer = new KeystoreImporter(keystoreStream,
            task.getFormat(),
            cryptStringUtil.decrypt(task.getKeystorePasswordCrypt()),
            cryptStringUtil.decrypt(task.getKeystoreEntryPasswordCrypt()));

        // Exclude internal exceptions
        try {
            importer.doWrite();
            // The entries are returned only after doWrite completed; on failure the exception
            // keeps any partly filled list from reaching the caller.
            return importer.getNewEntries();
        } catch (KeystoreImportException | KeystoreUnvailableException ex) {
            throw ex;
        } catch (ServerKeystoreException ex) {
            throw new RuntimeException("unexpected server keystore exception: " + ex.getMessage(), ex);
        }
    }

    /**
     * Data for a keystore entry queued for import.
     */
    static final class EntryContent {
        /**
         * info already carries the generated, normalized alias, while importAlias, the entry's
         * alias in the uploaded keystore, is kept only for error messages.
         */
        private final KeypairEntryInfo info;
        private final String importAlias;
        private final PrivateKey key;
        private final Certificate[] chain;

        EntryContent(KeypairEntryInfo info, String importAlias, PrivateKey key, Certificate[] chain) {
            this.info = info;
            info.getClass();
            this.importAlias = importAlias;
            importAlias.getClass();
            this.key = key;
            key.getClass();
            this.chain = chain;
            chain.getClass();
        }
    }

    /**
     * Imports a list of keypairs into the software keystore.
     */
    class KeystoreImporter extends KeystoreWriter {
        private final InputStream in;
        private final String format;
        /**
         * Passwords are kept as char arrays, the form that KeyStore.load and getKey take.
         */
        private final char[] importStorePassword;
        private final char[] importKeyPassword;
        private final ZonedDateTime timestamp;
        private final List<EntryContent> importEntries;
        private final List<KeypairEntryInfo> newEntries;

        /**
         * The upload is wrapped in a LimitedInputStream with the 65,536-byte import limit. The
         * timestamp is taken once, so every entry of one import gets the same timestamp in its
         * generated alias.
         */
        KeystoreImporter(
            InputStream in,
            String format,
            String importStorePassword,
            String importEntryPassword) {
            // Limit stream size to prevent abuse by user
            this.in = new LimitedInputStream(in, MAX_KEYSTORE_IMPORT_BYTES);
            this.format = format;
            this.importStorePassword = toCharArray(importStorePassword);
            this.importKeyPassword = toCharArray(importEntryPassword);
            this.timestamp = ZonedDateTime.now();
            this.importEntries = new ArrayList<>();
            this.newEntries = new ArrayList<>();
        }

        /**
         * Gets the entries that were added to the software keystore as part of this keystore import,
         * on successful import.
         * 
         * @return list of entry information; not null.
         */
        public List<KeypairEntryInfo> getNewEntries() {
            // The same list is filled by modifyKeystore, so its contents mean something only after
            // doWrite returned without an exception.
            return newEntries;
        }

        /**
         * Runs before the lock, so loading and decrypting the uploaded keystore does not block
         * other keystore users. Only private key entries are taken and trusted certificate entries
         * are skipped. Every key is recovered with the single entry password, and any load or
         * recovery failure becomes a KeystoreImportException.
         */
        @Override
        @SuppressWarnings("null")
        protected void prepareBeforeLock() throws KeystoreImportException {
            assert !lock.isHeldByCurrentThread();
            try {
                // Check if any new keys are problematic
                final KeyStore importKs = KeyStore.getInstance(format);
                importKs.load(in, importStorePassword);
                for (String importAlias : Collections.list(importKs.aliases())) {
                    if (!importKs.isKeyEntry(importAlias)) {
                        continue;
                    }
                    if (!importKs.entryInstanceOf(importAlias, KeyStore.PrivateKeyEntry.class)) {
                        throw new KeystoreImportException(String.format(
                            "unsupported key entry type: importAlias=[%s]", importAlias));
                    }
                    final PrivateKey privateKey = (PrivateKey) importKs.getKey(importAlias, importKeyPassword);
                    final Certificate[] chain = importKs.getCertificateChain(importAlias);
                    importEntries.add(createEntryContent(importAlias, privateKey, chain));
                }
                // An upload holding only certificate entries, or no entries at all, is rejected
                // before the lock is taken.
                if (importEntries.isEmpty()) {
                    throw new KeystoreImportException("no importable entries found");
                }
            } catch (IOException | GeneralSecurityException ex) {
                throw new KeystoreImportException("unreadable import keystore: " + ex.getMessage(), ex);
            }
        }

        /**
         * Runs under the lock on the freshly loaded copy of the file, so the count and collision
         * checks see the current on-disk aliases.
         */
        @Override
        protected boolean modifyKeystore()
            throws KeystoreImportException, GeneralSecurityException {
            assert lock.isHeldByCurrentThread();

            // Determine if we'd go over the maximum number of certs in the keystore
            Map<String, String> normalExistingAliasMap = new HashMap<>();
            // Existing aliases are collected in normalized form so comparisons ignore case;
            // trusted certificate entries do not count toward the limit.
            for (String alias : Collections.list(modifiedKeystore.aliases())) {
                if (!modifiedKeystore.isKeyEntry(alias)) {
                    continue;
                }
                normalExistingAliasMap.put(normalizeAlias(alias), alias);
            }
            // Example: with 14 existing key entries, importing 2 gives 16 and is allowed, while
            // importing 3 gives 17 and is rejected before any entry is added.
            if (importEntries.size() + normalExistingAliasMap.size() > MAX_KEYSTORE_ENTRIES) {
                throw new KeystoreImportException("server keystore size limit exceeded: limit=" + MAX_KEYSTORE_ENTRIES);
            }

            // Import the keys
            for (EntryContent ec : importEntries) {
                // Generated aliases were already lower-cased in createEntryContent, so they can be
                // looked up directly in the normalized map.
                final String generatedAlias = ec.info.getAlias();

                // Given the sheer number of generated aliases possible in the server keystore,
                // the chance of coincidental collision is low. But to cover all cases, detect collision.
                final String existingAlias = normalExistingAliasMap.get(generatedAlias);
                if (existingAlias != null) {
                    throw new KeystoreImportException(String.format(
                        "alias conflict: existingAlias=[%s] generatedAlias=[%s] importAlias=[%s]",
                        existingAlias, generatedAlias, ec.importAlias));
                }

                // Import the keypair
                try {
                    // Each imported key is protected again with the server keystore's entry
                    // password instead of the upload's password.
                    modifiedKeystore.setKeyEntry(generatedAlias, ec.key, modifiedKeystoreEntryPassword, ec.chain);
                } catch (KeyStoreException ex) {
                    throw new KeystoreImportException(String.format(
                        "failure importing keystore entry: importAlias=[%s] message=[%s]",
                        ec.importAlias, ex.getMessage()), ex);
                }
                // newEntries grows only after each successful setKeyEntry, so it holds just the
                // completed additions if a later entry fails.
                newEntries.add(ec.info);
            }

            // Verify the modified keystore can be stored
            try {
                // A trial store into a discarding stream makes a serialization failure show up as
                // an import error; the later store in doWrite would report the same failure as the
                // keystore being unavailable.
                modifiedKeystore.store(IO.NULL, modifiedKeystorePassword);
            } catch (IOException | GeneralSecurityException ex) {
                throw new KeystoreImportException(String.format(
                    "failure importing keystore: message=[%s]",
                    ex.getMessage()), ex);
            }

            return true;
        }

        private EntryContent createEntryContent(String importAlias, PrivateKey key, Certificate[] chain)
            throws CertificateEncodingException {
            // The first certificate of the chain is taken as the entry's own certificate, and its
            // fingerprints identify the entry.
            final X509Certificate cert = (X509Certificate) chain[0];
            final X509CertificateHelper helper = new X509CertificateHelper(cert);
            final SHA256Hash certificateFingerprint = helper.createSHA256Fingerprint();
            final SHA256Hash publicKeyFingerprint = helper.createPublicKeySHA256Fingerprint();

            // The alias is 'server-', then the 17-digit import timestamp, a hyphen and the first
            // 16 characters of the certificate fingerprint's dense hex form; entries of one import
            // differ only in that fingerprint prefix.
            final String alias = String.format("server-%s-%s",
                TIMESTAMP_FORMAT.format(timestamp),
                certificateFingerprint.toDenseHex().substring(0, 16));
            final KeypairEntryInfo info = new KeypairEntryInfo(
                normalizeAlias(alias),
                false,
                cert,
                publicKeyFingerprint,
                certificateFingerprint);
            return new EntryContent(info, importAlias, key, chain);
        }

        @SuppressWarnings("null")
        private char[] toCharArray(String s) {
            return s.toCharArray();
        }
    }

    /**
     * Deletes a keypair entry from the software keystore.
     */
    class EntryDeleter extends KeystoreWriter {
        private final KeypairEntryInfo entry;

        EntryDeleter(KeypairEntryInfo entry) {
            this.entry = entry;
            entry.getClass();
        }

        /**
         * Runs under the lock but before the file is opened, so deleting the active alias is
         * refused without touching the file; normalizeAlias makes the comparison ignore case.
         */
        @Override
        protected void prepareBeforeOpen() throws KeystoreUnvailableException, UndeletableAliasException {
            assert lock.isHeldByCurrentThread();

            final String alias = entry.getAlias();
            final String normalAlias = normalizeAlias(alias);

            final String activeAlias = getActiveAlias();
            // The active alias comes from properties and throws KeystoreUnvailableException when
            // it is not configured.
            final String normalActiveAlias = normalizeAlias(activeAlias);
            if (normalAlias.equals(normalActiveAlias)) {
                throw new UndeletableAliasException(activeAlias, "cannot delete active alias: " + alias);
            }
        }

        /**
         * The entry is reloaded from the locked file rather than from the cache, so a change made
         * outside this process is seen.
         */
        @Override
        protected boolean modifyKeystore()
            throws GeneralSecurityException, NoSuchAliasException {
            assert lock.isHeldByCurrentThread();

            // Confirm alias exists and is loadable with password
            final String alias = entry.getAlias();
            // A null result covers both an alias that does not exist and a key the entry password
            // cannot recover.
            final KeyStore.Entry deletedKeyEntry = tryLoadKeyEntry(modifiedKeystore, alias);
            if (deletedKeyEntry == null) {
                throw new NoSuchAliasException(alias, "alias not found: " + alias);
            }
            
            // Confirm cert of found entry == cert in KeypairEntryInfo
            // TODO could instead confirm fingerprint of public key
            final X509Certificate cert = getCert(deletedKeyEntry);
            // Returning false tells doWrite to stop without creating a backup or writing, for
            // example when the alias now holds a different certificate than the one the caller
            // listed.
            if (!cert.equals(entry.getCertificate())) {
                return false;
            }

            // Delete the entry in modifiedKeystore
            modifiedKeystore.deleteEntry(alias);
            return true;
        }
    }

    /**
     * Template class for writing to the software keystore.
     */
    abstract class KeystoreWriter {
        /**
         * Starts as an empty, unloaded KeyStore of the server type; doWrite loads it from the
         * locked file before modifyKeystore edits it.
         */
        protected final KeyStore modifiedKeystore;
        /**
         * Decrypted file and entry passwords, filled in by doWrite under the lock before
         * prepareBeforeOpen and modifyKeystore run.
         */
        protected char[] modifiedKeystorePassword;
        protected char[] modifiedKeystoreEntryPassword;

        /**
         * Per-write state; the flags below are never reset, and each public entry point builds a
         * new writer per operation.
         */
        private Path keystoreFile;
        private Path backupKeystoreFile;
        private long lastCheckNanos;
        private FileModificationKey mod;
        private ByteBuffer oldKeystoreData;
        /**
         * backupFileCreated turns true once the backup file is opened, and
         * backupFileNeededIfCreated keeps the file after a failure, so only a failed write leaves
         * a backup on disk.
         */
        private boolean backupFileCreated;
        private boolean backupFileNeededIfCreated;

        KeystoreWriter() {
            this.modifiedKeystore = createServerKeystore();
        }

        /**
         * Called before obtaining the software keystore lock.
         * 
         * @throws ServerKeystoreException
         *         if initialization fails.
         */
        protected void prepareBeforeLock() throws ServerKeystoreException {
            // template
        }

        /**
         * Called before opening the software keystore.
         * 
         * @throws ServerKeystoreException
         *         if initialization fails.
         */
        protected void prepareBeforeOpen() throws ServerKeystoreException {
            // template
        }

        /**
         * Modifies {@link modifiedKeystore}.
         * 
         * @return {@code true} if {@link modifiedKeystore} was modified; {@code false} otherwise.
         * @throws ServerKeystoreException
         *         if modification fails.
         * @throws GeneralSecurityException
         *         if modification encounters a low-level module exception.
         */
        protected abstract boolean modifyKeystore() throws ServerKeystoreException, GeneralSecurityException;

        /**
         * Performs the keystore write.
         * 
         * @return {@code true} if the keystore was successfully written; {@code false} otherwise.
         * @throws ServerKeystoreException
         *         if an operational exception occurs.
         */
        public boolean doWrite() throws ServerKeystoreException {
            // Hook order is prepareBeforeLock outside the lock, then prepareBeforeOpen and
            // modifyKeystore inside it; hook exceptions propagate unchanged unless they are
            // IOException or GeneralSecurityException.
            prepareBeforeLock();
            lock.lock();
            try {
                keystoreFile = getKeystoreFile();
                backupKeystoreFile = getBackupFile(keystoreFile);
                // Passwords are resolved under the lock because their cached fields are guarded by
                // it.
                modifiedKeystorePassword = cryptStringUtil.decrypt(getKeystoreFilePasswordCrypt())
                    .toCharArray();
                modifiedKeystoreEntryPassword = cryptStringUtil.decrypt(getKeystoreEntryPasswordCrypt())
                    .toCharArray();
                prepareBeforeOpen();
                try {
                    // The modification key is captured before the file is opened and becomes the
                    // cached key if the write completes.
                    prepareKeystoreWrite();
                    final Set<OpenOption> options = Set.of(
                        StandardOpenOption.READ, StandardOpenOption.WRITE);
                    try (FileChannel ch = FileChannel.open(this.keystoreFile, options)) {
                        // An exclusive lock over the whole file keeps other processes that honor
                        // file locks from reading or writing while the keystore is loaded, edited
                        // and rewritten; closing the channel releases it.
                        ch.lock(0, Long.MAX_VALUE, false);
                        // The edit starts from the bytes on disk, not from the cached KeyStore, so
                        // outside changes made since the last load are kept.
                        loadKeystore(ch);
                        if (!modifyKeystore()) {
                            // Returning here skips storeKeystore and completeKeystoreWrite, so
                            // neither the file nor the cache changes.
                            return false;
                        }
                        storeKeystore(ch);
                    } catch (Throwable ex) {
                        // Mark the backup file as needed to persist it on exception
                        this.backupFileNeededIfCreated = true;
                        throw ex;
                    } finally {
                        // Runs on success, on failure and on the early return, and deletes the
                        // backup only if one was created and no exception occurred.
                        deleteBackupFileIfUnneeded();
                    }
                    // Reached only after the new bytes were forced to disk; the written KeyStore
                    // then replaces the cache, so readers need not reload the file.
                    completeKeystoreWrite();
                    return true;
                } catch (IOException | GeneralSecurityException ex) {
                    // I/O and security failures from opening, locking, loading or storing all
                    // surface as KeystoreUnvailableException, while a ServerKeystoreException from
                    // a hook passes through untouched.
                    throw new KeystoreUnvailableException("keystore access failed", ex);
                }
            } finally {
                lock.unlock();
            }
        }

        /**
         * The whole file is read into memory first, so the exact original bytes are kept for the
         * backup after the keystore is parsed from them.
         */
        private void loadKeystore(FileChannel ch) throws IOException, GeneralSecurityException {
            final ByteBuffer data = readAll(ch);
            // After readAll's flip the data starts at index 0 of the backing array, so array()
            // with remaining() covers exactly the file content.
            final ByteArrayInputStream in = new ByteArrayInputStream(data.array(), 0, data.remaining());
            modifiedKeystore.load(in, modifiedKeystorePassword);
            oldKeystoreData = data;
        }

        private void storeKeystore(FileChannel ch) throws IOException, GeneralSecurityException {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Serializing into memory before touching the file means a store failure leaves the
            // original file intact and creates no backup.
            modifiedKeystore.store(out, modifiedKeystorePassword);

            // Write new content to the file
            writeBackupFile();
            ch.position(0L);
            writeAll(ch, ByteBuffer.wrap(out.toByteArray()));
            // Truncating at the end of the new data drops leftover bytes when the new keystore is
            // shorter than the old one; force(true) flushes both content and metadata.
            ch.truncate(ch.position());
            ch.force(true);
        }

        private void writeBackupFile() throws IOException {
            final Path dir = this.backupKeystoreFile.getParent();
            final Set<OpenOption> options = Set.of(
                StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
            // CREATE_NEW fails if a file with this timestamped name already exists, so an earlier
            // backup is never overwritten.
            try (FileChannel ch = FileChannel.open(this.backupKeystoreFile, options, BACKUP_PERMS)) {
                // Set right after creation, before any byte is written, so a partly written backup
                // is removed or kept under the same rule as a complete one.
                backupFileCreated = true;
                writeAll(ch, oldKeystoreData);
                ch.force(true);
            }
            // Attempt fsync or equivalent on containing directory if supported
            try (FileChannel ch = FileChannel.open(dir, StandardOpenOption.READ)) {
                // Forcing the directory makes the backup's directory entry durable; a failure is
                // only logged, because some platforms cannot open directories as channels.
                ch.force(true);
            } catch (Exception ex) {
                // Not supported on this platform
                log.debug("fsync on directories not supported", ex);
            }
        }

        private void deleteBackupFileIfUnneeded() {
            if (backupFileCreated && !backupFileNeededIfCreated) {
                try {
                    // A failed delete is logged and not thrown, so a leftover backup never turns a
                    // successful write into a failure.
                    Files.deleteIfExists(backupKeystoreFile);
                } catch (IOException ex) {
                    String msg = String.format(
                        "Cannot remove backup server keystore file: path=[%s]",
                        backupKeystoreFile.toAbsolutePath());
                    log.error(msg, ex);
                }
            }
        }

        private void prepareKeystoreWrite() throws IOException {
            // This reading becomes the last-check time when the write completes, so the cache
            // written afterwards counts as freshly checked.
            lastCheckNanos = clock.nowNanos();
            mod = FileModificationKey.of(keystoreFile);
        }

        private void completeKeystoreWrite() {
            ServerKeystoreFactory.this.keystoreLastCheckNanos = lastCheckNanos;
            completeKeystoreLoad(modifiedKeystore, mod);
        }

        private Path getBackupFile(Path file) {
            // The name is the keystore's file name plus '.bak-' and a 17-digit millisecond
            // timestamp of the current time, in the same directory as the keystore.
            String name = String.format("%s.bak-%s", file.getFileName(), TIMESTAMP_FORMAT.format(ZonedDateTime.now()));
            return file.resolveSibling(name);
        }

        private void writeAll(FileChannel ch, ByteBuffer buf) throws IOException {
            // The modern I/O API returns short writes, so handle that
            while (buf.hasRemaining()) {
                // A single write may consume only part of the buffer, so the loop repeats until
                // the buffer's position reaches its limit.
                ch.write(buf);
            }
        }
    }

    /**
     * Like Supplier, but allowed to throw KeystoreUnvailableException, which getActiveAlias needs.
     */
    @FunctionalInterface
    private static interface AliasSupplier {
        public String get() throws KeystoreUnvailableException;
    }

    private KeyStore createServerKeystore() {
        try {
            // Returns a new, unloaded instance on each call, which callers must load before use.
            return KeyStore.getInstance(KEYSTORE_TYPE);
        } catch (KeyStoreException ex) {
            // Turned into an unchecked exception, without the original cause attached.
            throw new RuntimeException("keystore type unavailable: " + KEYSTORE_TYPE);
        }
    }

    /**
     * Returns the alias configured in properties, without checking that the keystore holds it.
     */
    public String getActiveKeypairAlias() throws KeystoreUnvailableException {
        lock.lock();
        try {
            return getActiveAlias();
        } finally {
            lock.unlock();
        }
    }

    public long getKeystoreLastModifiedTime() throws KeystoreUnvailableException {
        lock.lock();
        try {
            initCaches();
            // initCaches guarantees keystoreMod is set, so this is the modification time recorded
            // at the last load or write.
            return keystoreMod.getMillis();
        } catch (IOException | GeneralSecurityException ex) {
            throw new KeystoreUnvailableException("keystore access failed", ex);
        } finally {
            lock.unlock();
        }
    }

    public SHA256Hash getActiveKeypairPublicKeyFingerprint() throws KeystoreUnvailableException {
        // Resolved through the alias cache; a missing active entry surfaces as
        // KeystoreUnvailableException.
        return getActiveKeypair().getPublicKeyFingerprint();
    }

    private KeypairEntryInfo getActiveKeypair() throws KeystoreUnvailableException {
        try {
            return getCertInfo(this::getActiveAlias);
        } catch (NoSuchAliasException ex) {
            // An active alias without a loadable key leaves the server with no usable keypair, so
            // it is reported as unavailable rather than as a lookup miss.
            throw new KeystoreUnvailableException("no key for active alias: " + ex.getAlias(), ex);
        }
    }

    private KeypairEntryInfo getCertInfo(AliasSupplier aliasSupplier)
        throws KeystoreUnvailableException, NoSuchAliasException {
        aliasSupplier.getClass();
        lock.lock();
        try {
            // The supplier runs under the lock because getActiveAlias requires it, and its
            // exception propagates before any file access.
            final String alias = aliasSupplier.get();
            try {
                initCaches();
                // The lookup ignores case, and entries that initCaches skipped because their key
                // could not be recovered are reported as not found.
                final KeypairEntryInfo info = byAlias.get(normalizeAlias(alias));
                if (info == null) {
                    throw new NoSuchAliasException(alias, "alias not found: " + alias);
                }
                return info;
            } catch (IOException | GeneralSecurityException ex) {
                throw new KeystoreUnvailableException("keystore access failed: " + alias, ex);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Gets a listing of the keypair entries in the software keypair store.
     * 
     * @return list of the entries; not null.
     * @throws KeystoreUnvailableException
     *         if the keystore cannot be read.
     */
    public List<KeypairEntryInfo> getKeypairEntries() throws KeystoreUnvailableException {
        lock.lock();
        try {
            initCaches();
            // An unmodifiable snapshot taken under the lock; its order follows the HashMap and is
            // unspecified.
            return List.copyOf(byAlias.values());
        } catch (IOException | GeneralSecurityException ex) {
            throw new KeystoreUnvailableException("keystore access failed", ex);
        } finally {
            lock.unlock();
        }
    }

    private void initCaches()
        throws IOException, GeneralSecurityException, KeystoreUnvailableException {
        assert lock.isHeldByCurrentThread();
        // A reload clears both maps, which forces the rebuild below.
        reloadStaleKeystore();
        // A non-empty map was built for the current keystore. A keystore with no usable key
        // entries leaves it empty, so it is rebuilt on every call.
        if (!byAlias.isEmpty()) {
            return;
        }
        byPubkey.clear();
        try {
            // Resolved before the loop, so a missing active alias property fails the whole
            // rebuild.
            final String normalActiveAlias = normalizeAlias(getActiveAlias());
            for (String alias : Collections.list(this.keystore.aliases())) {
                if (!this.keystore.isKeyEntry(alias)) {
                    continue;  // not a server key
                }
                // Keys the entry password cannot recover are skipped, so they never appear in
                // listings or lookups.
                KeyStore.Entry entry = tryLoadKeyEntry(this.keystore, alias);
                if (entry == null) {
                    continue;
                }
                X509Certificate cert = getCert(entry);
                final String normalAlias = normalizeAlias(alias);
                final boolean active = normalAlias.equals(normalActiveAlias);
                // The info keeps the alias in its stored case, while the map key is lower-cased.
                final KeypairEntryInfo info = new KeypairEntryInfo(alias, active, cert);
                byAlias.put(normalAlias, info);
                byPubkey.computeIfAbsent(info.getPublicKeyFingerprint(), k -> new ArrayList<>()).add(cert);
            }
        } catch (Throwable t) {
            // Any failure clears both maps so a half-built cache is never served, and the next
            // call starts over.
            byAlias.clear();
            byPubkey.clear();
            throw t;
        }
    }

    private void reloadStaleKeystore() throws IOException, GeneralSecurityException {
        assert lock.isHeldByCurrentThread();
        final Path keystoreFile = getKeystoreFile();
        // The first use loads unconditionally and starts the TTL window.
        if (keystore == null) {
            keystoreLastCheckNanos = clock.nowNanos();
            final FileModificationKey mod = FileModificationKey.of(keystoreFile);
            completeKeystoreLoad(loadKeystore(), mod);
            return;  // init
        }

        // Check if the TTL on the keystore has expired
        final long now = clock.nowNanos();
        if (log.isTraceEnabled()) {
            log.trace("Checking modification check TTL: nanos=" + now);
        }
        // Example: a last check at 10 s and now at 13 s differ by 3 s, under the 5 s default, so
        // the file is not examined; at 16 s the difference is 6 s and the check runs. Only
        // differences are compared, so the clock's origin does not matter.
        if (now - keystoreLastCheckNanos < keystoreLastCheckTTLNanos) {
            return;  // Too soon for another modification check to be performed
        }

        // Check if the modification key for the keystore file is unchanged
        keystoreLastCheckNanos = now;
        if (log.isTraceEnabled()) {
            log.trace("Checking file modification: nanos=" + now);
        }
        // The last-check time was already advanced, so even an unchanged file is not examined
        // again until another TTL passes.
        final FileModificationKey mod = FileModificationKey.of(keystoreFile);
        if (keystoreMod.equals(mod)) {
            return;  // No modification since last load
        }
        // The key was read before the load, so a change landing between the two leaves the stored
        // key older than the loaded content.
        completeKeystoreLoad(loadKeystore(), mod);
    }

    /**
     * The only place the cached keystore changes, used both by reloads and by completed writes;
     * clearing the maps makes initCaches rebuild them from the new keystore.
     */
    private void completeKeystoreLoad(KeyStore ks, FileModificationKey mod) {
        if (ks == null) {
            throw new NullPointerException();
        }
        if (mod == null) {
            throw new NullPointerException();
        }
        if (log.isDebugEnabled()) {
            log.debug(String.format("Keystore loaded: t=%d size=%d", mod.getMillis(), mod.getSize()));
        }
        keystore = ks;
        byAlias.clear();
        byPubkey.clear();
        // Counts every replacement, including the one after a write, and getKeystoreLoadCount
        // exposes the total.
        keystoreLoadCount += 1;
        keystoreMod = mod;
    }

    /**
     * Returns null instead of throwing when the key cannot be recovered, so callers can skip or
     * report that alias; KeyStore.getEntry also returns null for an alias that does not exist.
     */
    private KeyStore.PrivateKeyEntry tryLoadKeyEntry(KeyStore keystore, String alias)
        throws GeneralSecurityException {
        alias.getClass();
        assert lock.isHeldByCurrentThread();

        // Verify password by loading the key entry.
        final String password = cryptStringUtil.decrypt(getKeystoreEntryPasswordCrypt());
        try {
            return (KeyStore.PrivateKeyEntry) keystore.getEntry(
                alias, new KeyStore.PasswordProtection(password.toCharArray()));
        } catch (UnrecoverableEntryException ex) {
            // Entry password is wrong, or data is corrupt, or not supported
            String msg = String.format("Key entry unloadable with key password: alias=[%s]", alias);
            // The warning is always logged, and its stack trace is attached only when debug
            // logging is enabled.
            if (log.isDebugEnabled()) {
                log.warn(msg, ex);
            } else {
                log.warn(msg);
            }
            return null;
        }
    }

    private X509Certificate getCert(KeyStore.Entry entry) {
        final KeyStore.PrivateKeyEntry pke = (KeyStore.PrivateKeyEntry) entry;
        // The first certificate of the chain is the one the entry is described and compared by.
        final Certificate[] chain = pke.getCertificateChain();
        return (X509Certificate) chain[0];
    }

    /**
     * Used for cache reloads, separately from KeystoreWriter; it parses straight from the channel
     * without keeping the raw bytes.
     */
    private KeyStore loadKeystore() throws IOException, GeneralSecurityException {
        assert this.lock.isHeldByCurrentThread();
        final Path certFile = getKeystoreFile();
        final String certFilePassword = cryptStringUtil.decrypt(getKeystoreFilePasswordCrypt());
        final KeyStore ks;
        ks = createServerKeystore();
        try (FileChannel ch = FileChannel.open(certFile, StandardOpenOption.READ)) {
            // A shared lock lets several readers load at once while excluding a writer that holds
            // the exclusive lock taken in doWrite.
            ch.lock(0, Long.MAX_VALUE, true);
            ks.load(Channels.newInputStream(ch), certFilePassword.toCharArray());
        }
        return ks;
    }

    private ByteBuffer readAll(FileChannel ch)
        throws IOException {
        // The modern I/O API is relatively low level for reading an entire file,
        // as it fails to provide a readAll method. So provide one here.
        ByteBuffer buf = ByteBuffer.allocate(4096);
        // When the buffer is full, read returns 0 rather than -1, so the loop grows it. Example: a
        // 5,000-byte file fills the first 4,096 bytes, the buffer doubles to 8,192 with those
        // bytes copied, the next read adds 904 and the one after returns -1.
        while (ch.read(buf) != -1) {
            if (!buf.hasRemaining()) {
                ByteBuffer tmp = ByteBuffer.allocate(2 * buf.capacity());
                buf.flip();
                tmp.put(buf);
                buf = tmp;
            }
        }
        // Flipping sets the position to 0 and the limit to the byte count, 5,000 in the example,
        // which loadKeystore relies on.
        buf.flip();
        return buf;
    }

    private String getKeystoreEntryPasswordCrypt() {
        assert this.lock.isHeldByCurrentThread();
        // Kept encrypted and decrypted by callers on each use.
        if (keystoreEntryPasswordCrypt == null) {
            final String password = securedProps.get().getProperty("server.key.password");
            if (password != null) {
                keystoreEntryPasswordCrypt = password;
            } else {
                // Use the keystore file password by default
                keystoreEntryPasswordCrypt = getKeystoreFilePasswordCrypt();
            }
        }
        return keystoreEntryPasswordCrypt;
    }

    private Path getKeystoreFile() {
        assert this.lock.isHeldByCurrentThread();
        if (keystoreFile == null) {
            // The path comes from the plain properties, while both passwords come from the secured
            // properties.
            String prop = props.get().getProperty("server.keystore");
            // A missing or blank property selects the layout service's default keystore file; a
            // non-blank value is trimmed before use.
            if (prop == null || (prop = prop.trim()).isEmpty()) {
                // Use the default server keystore file
                keystoreFile = serverLayoutService.get().getDefaultServerCertFile();
            } else {
                // Normalize the path syntax across platforms
                prop = prop.replace('/', File.separatorChar).replace('\\', File.separatorChar);
                // Example: 'conf/server.jks' on Windows becomes 'conf\server.jks' and is then
                // resolved against the working directory; either separator is accepted on either
                // platform.
                keystoreFile = Path.of(prop).toAbsolutePath().normalize();
            }
        }
        return keystoreFile;
    }

    private String getKeystoreFilePasswordCrypt() {
        assert this.lock.isHeldByCurrentThread();
        if (keystorePasswordCrypt == null) {
            // Falls back to a fixed default when the secured property is absent; the value is
            // trimmed and decrypted through cryptStringUtil at each use.
            keystorePasswordCrypt = securedProps.get()
                .getProperty("server.keystore.password", "changeit").trim();
        }
        return keystorePasswordCrypt;
    }

    private String getActiveAlias() throws KeystoreUnvailableException {
        assert this.lock.isHeldByCurrentThread();
        if (activeKeyAlias == null) {
            String alias = props.get().getProperty("server.key.alias");
            // A missing or blank alias is reported as an unavailable keystore and is not cached,
            // so each call reads the property again until it is set.
            if (alias == null || (alias = alias.trim()).isEmpty()) {
                throw new KeystoreUnvailableException(String.format(
                    "active key alias is unavailable: %s is not defined", "server.key.alias"));
            }
            activeKeyAlias = alias;
        }
        return activeKeyAlias;
    }

    /**
     * Normalizes a keystore alias, producing a form that can be compared for equality
     * with any other alias understood to be equal.
     * 
     * @param alias
     *        the alias; not null.
     * @return the normalized alias; not null.
     */
    private String normalizeAlias(String alias) {
        return alias.toLowerCase(Locale.ENGLISH);
    }

    /**
     * Returns the count of times the keystore was loaded from disk since initialization.
     */
    long getKeystoreLoadCount() {
        // Read under the lock so the value is consistent with reloads running concurrently.
        lock.lock();
        try {
            return keystoreLoadCount;
        } finally {
            lock.unlock();
        }
    }
}
