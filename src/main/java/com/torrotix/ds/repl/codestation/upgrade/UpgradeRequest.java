/*
 * Migrates one deploy version's artifacts from the VFS repository store into a codestation
 * artifact set. upgrade runs doUpgrade in its own transaction as the system user. doUpgrade loads
 * the version by id, fetches its path entries and hands them to convertArtifacts. convertArtifacts
 * streams each file's content from the store into an ArtifactSetBuilder and commits it; the
 * version's statuses are its geo tags already (CodestationGeoTag reads ds_version_status), so none
 * are set. A missing version is logged and the transaction still commits, while any failure is
 * logged and not rethrown.
 */
package com.torrotix.ds.repl.codestation.upgrade;

import com.ibm.uclab.csrepl.codestation.ArtifactSetBuilder;
import com.ibm.uclab.csrepl.codestation.CodestationServiceLookup;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.repl.codestation.CodestationHelper;
import com.torrotix.ds.repl.codestation.CodestationServiceUCD;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.plugin.source.handler.DeploySourceConfigHandler;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;
import com.torrotix.vfs.PathEntry;
import com.torrotix.vfs.common.Hash;
import com.torrotix.vfs.store.FileStore;
import com.torrotix.vfs.util.VFSHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

class UpgradeRequest {
    private static final Logger log = Logger.getLogger(UpgradeRequest.class);

    private final UUID id;

    UpgradeRequest(UUID id) {
        this.id = id;
    }

    UUID getVersionId() {
        return id;
    }

    void upgrade() throws IOException {
        doUpgrade();
    }

    private void doUpgrade() throws IOException {
        // The transaction is begun outside the try, so the finally that ends it runs only once
        // begin has succeeded.
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();

        try {
            // The caller's user is saved and the system user installed for the lookup and
            // conversion; the inner finally restores the original user even when conversion
            // throws, before the outer catch logs the error.
            SecurityUser user = UserLookup.getUser();
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                Version version = FactoryLookup.getVersionFactory().getVersionForId(id);

                if (version != null) {
                    List<PathEntry> entries = DeploySourceConfigHandler.getFilesForVersion(version);

                    convertArtifacts(version, entries);
                }
                else {
                    log.info("Skipping artifact conversion for version " + id);
                }

                // Commit is reached only when nothing above threw; on failure the outer finally
                // ends the transaction without a commit.
                txman.commit();
            } finally {
                UserLookup.setUser(user);
            }
        } catch (Throwable t) {
            log.error("Error while upgrading Version with ID " + id + " from VFS: " + t.getMessage(), t);
        } finally {
            txman.end();
        }
    }

    private void convertArtifacts(Version version, List<PathEntry> entries) throws IOException {
        log.info("Converting artifacts for version " + getVersionString(version));
        CodestationServiceUCD service = (CodestationServiceUCD) CodestationServiceLookup.get();

        // With no entries, an empty artifact set is still created and committed for the version.
        if (entries == null || entries.isEmpty()) {
            log.info("Skipping version " + getVersionString(version) + " - no Path Entries found");

            ArtifactSetBuilder builder = service.createBuilderNoUpgrade(version.getId());
            builder.commit();

            return; // Nothing to convert
        }

        ArtifactSetBuilder builder = service.createBuilderNoUpgrade(version.getId());

        try {
            FileStore store = VFSHelper.getInstance().getFileStore("repository");

            for (PathEntry entry : entries) {
                log.debug("Migrating entry: " + entry.getPath());

                FileMetadata meta = CodestationHelper.getMeta(entry);
                Hash hash = entry.getContentHash();

                // Entries other than directories without a content hash have no stored content to
                // read, so they are left out of the set.
                if (hash == null && !"DIRECTORY".equals(meta.getType().name())) {
                    log.debug("Hash is null for entry '" + entry.getName() + "' - skipping");
                    continue;
                }

                // Content is located in the store by the entry's hash alone, not by its path.
                File hashFile = hash != null ? store.getFile(hash) : null;

                switch (meta.getType()) {
                case FILE: {
                    // A missing hash file is logged and that entry is dropped while the loop goes
                    // on; any other IOException from addItem aborts the whole conversion through
                    // the catch below.
                    try (InputStream in = new FileInputStream(hashFile)) {
                        builder.addItem(meta, in);
                    } catch (FileNotFoundException fnf) {
                        log.error("Unable to find hash file: " + hashFile.getPath());
                    }
                    break;
                }

                case DIRECTORY: {
                    // Directories carry only metadata, so no stream is passed.
                    builder.addItem(meta, null);
                    break;
                }

                case SYMLINK: {
                    // Symlinks are not migrated
                    break;
                }

                default:
                    log.warn("Skipping unsupported file type: " + meta.getType());
                }
            }

            builder.commit();
        } catch (IOException e) {
            // The IOException is rewrapped with the version's name and id added to the message,
            // keeping the original as the cause.
            throw new IOException("Error occurred while converting artifacts for version " + getVersionString(version) + ": " + e.getMessage(), e);
        } finally {
            builder.abort();
        }

        log.info("Finished upgrading artifacts for version " + getVersionString(version));
    }

    private String getVersionString(Version version) {
        // Formats as name(id); a version named 1.0 gives "1.0(" followed by its UUID and ")".
        return String.format("%s(%s)", version.getName(), version.getId().toString());
    }
}
