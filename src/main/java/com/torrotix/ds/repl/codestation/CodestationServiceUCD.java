/*
 * Wraps another CodestationService so that each call naming an artifact set first runs that set
 * through CodestationUpgrader, when the upgrader is running, and then forwards to the delegate.
 * Builders and assemblers from the delegate are wrapped in ArtifactSetBuilderUCD and
 * ArtifactSetAssemblerUCD, and each wrapper is given this service so it can reach its
 * package-level methods. After a delete, the set's disk usage is estimated again and written to
 * the matching Version or JavaPackage inside a database transaction. Geo tags can be read here but
 * never set.
 */
package com.torrotix.ds.repl.codestation;

import com.ibm.uclab.csrepl.codestation.ArtifactSetAssembler;
import com.ibm.uclab.csrepl.codestation.ArtifactSetAssemblerOptions;
import com.ibm.uclab.csrepl.codestation.ArtifactSetBuilder;
import com.ibm.uclab.csrepl.codestation.ArtifactSetReader;
import com.ibm.uclab.csrepl.codestation.CodestationInputStream;
import com.ibm.uclab.csrepl.codestation.CodestationService;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.ibm.uclab.csrepl.codestation.Filter;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.repl.codestation.upgrade.CodestationUpgrader;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.java.JavaPackage;
import com.torrotix.persistence.hibernate.TxManager;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.log4j.Logger;

public class CodestationServiceUCD implements CodestationService {
    private static final Logger log = Logger.getLogger(CodestationServiceUCD.class);

    /**
     * Receives every forwarded call; this class keeps no other state.
     */
    private final CodestationService delegate;

    public CodestationServiceUCD(CodestationService delegate) {
        this.delegate = delegate;
    }

    @Override
    public CodestationInputStream openFile(UUID artifactSetId, String path) throws IOException {
        upgrade(artifactSetId);
        return delegate.openFile(artifactSetId, path);
    }

    @Override
    public ArtifactSetReader openArtifactSet(UUID artifactSetId, Filter filter) throws IOException {
        upgrade(artifactSetId);
        return delegate.openArtifactSet(artifactSetId, filter);
    }

    @Override
    public void addToZip(UUID artifactSetId, ZipArchiveOutputStream zip, String pathPrefix)
            throws IOException {
        upgrade(artifactSetId);
        delegate.addToZip(artifactSetId, zip, pathPrefix);
    }

    @Override
    public List<FileMetadata> getMetadata(UUID artifactSetId, Filter filter)
            throws IOException {
        upgrade(artifactSetId);
        return delegate.getMetadata(artifactSetId, filter);
    }

    @Override
    public void deleteArtifactSet(UUID artifactSetId) throws IOException {
        upgrade(artifactSetId);
        delegate.deleteArtifactSet(artifactSetId);
        // The size is recomputed only after the delete, so it matches what the delegate reports
        // once the set is gone; an IOException there is logged by updateSizeOnDisk and never
        // reaches the caller.
        updateSizeOnDisk(artifactSetId);
    }

    @Override
    public ArtifactSetBuilder createBuilder(UUID artifactSetId) throws IOException {
        upgrade(artifactSetId);
        return createBuilderNoUpgrade(artifactSetId);
    }

    @Override
    public ArtifactSetAssembler createAssembler(ArtifactSetAssemblerOptions options)
            throws IOException {
        // Unlike the other calls, no upgrade runs here, since this method takes no artifact set
        // id.
        ArtifactSetAssembler assembler = delegate.createAssembler(options);
        return new ArtifactSetAssemblerUCD(this, assembler, options.getArtifactSetIdSource());
    }

    @Override
    public ArtifactSetBuilder createMetadataOnlyBuilder(UUID artifactSetId) throws IOException {
        upgrade(artifactSetId);
        ArtifactSetBuilder builder = delegate.createMetadataOnlyBuilder(artifactSetId);
        return new ArtifactSetBuilderUCD(this, builder, artifactSetId);
    }

    @Override
    public boolean isMetadataOnly(UUID artifactSetId) throws IOException {
        upgrade(artifactSetId);
        return delegate.isMetadataOnly(artifactSetId);
    }

    @Override
    public long estimateDiskUsage(UUID artifactSetId) throws IOException {
        upgrade(artifactSetId);
        return estimateDiskUsageNoUpgrade(artifactSetId);
    }

    @Override
    public Set<String> getGeoTags(UUID artifactSetId) throws IOException {
        upgrade(artifactSetId);
        return delegate.getGeoTags(artifactSetId);
    }

    @Override
    public void setGeoTags(UUID artifactSetId, Collection<String> geoTags) throws IOException {
        // Always throws, whatever the arguments, and nothing is forwarded to the delegate.
        throw new UnsupportedOperationException("geo tags must be set with version statuses");
    }

    @Override
    public void start() {
        delegate.start();
    }

    @Override
    public void stop() {
        delegate.stop();
    }

    /**
     * Estimates disk usage without triggering an upgrade, then stores it in its own transaction.
     * An IOException is logged with the id and swallowed; any other exception propagates to the
     * caller.
     */
    public void updateSizeOnDisk(UUID artifactSetId) {
        try {
            long size = estimateDiskUsageNoUpgrade(artifactSetId);
            TxManager txman = UDTxManagerLookup.get();
            txman.begin();
            try {
                updateSizeOnDisk(artifactSetId, size);
                txman.commit();
            }
            finally {
                // end is called on every path, including when an exception skips commit.
                txman.end();
            }
        }
        catch (IOException e) {
            log.error(
                "Unable to update object disk usage: " + e.getMessage()
                + ": id=" + artifactSetId, e);
        }
    }

    /**
     * Version is tried first, and the search stops at the first entity found. If the id matches
     * neither a Version nor a JavaPackage, nothing is written and the transaction commits with no
     * change.
     */
    private void updateSizeOnDisk(UUID artifactSetId, long size) {
        if (updateVersionSizeOnDisk(artifactSetId, size)) {
            return;
        }
        if (updateJavaPackageSizeOnDisk(artifactSetId, size)) {
            return;
        }
    }

    private boolean updateVersionSizeOnDisk(UUID versionId, long size) {
        Version version = null;
        try {
            // An IllegalArgumentException from the lookup is treated the same as a null result, so
            // the JavaPackage lookup is tried next.
            version = FactoryLookup.getVersionFactory().getVersionForId(versionId);
        }
        catch (IllegalArgumentException e) {
            // not a version
        }
        if (version == null) {
            if (log.isDebugEnabled()) {
                log.debug("Cannot update version size: No such version: " + versionId);
            }
            return false;
        }

        if (log.isDebugEnabled()) {
            log.debug(
                    String.format(
                            "Setting version %s[%s] size: %d",
                            version.getName(),
                            version.getId(),
                            size));
        }

        // Only the loaded entity is changed here; this runs inside the transaction that
        // updateSizeOnDisk(UUID) begins and commits.
        version.setSizeOnDisk(size);
        return true;
    }

    private boolean updateJavaPackageSizeOnDisk(UUID pkgId, long size) {
        JavaPackage pkg = FactoryLookup.getJavaPackageFactory()
                .byId(pkgId)
                .nullIfNotFound()
                .get();

        // A null package means the id matched neither entity type, so the size is dropped after a
        // debug log.
        if (pkg == null) {
            if (log.isDebugEnabled()) {
                log.debug("Cannot update java package size: No such package: " + pkgId);
            }
            return false;
        }

        if (log.isDebugEnabled()) {
            log.debug(
                    String.format(
                            "Setting java package %s[%s] size: %d",
                            pkg.getName(),
                            pkg.getId(),
                            size));
        }

        pkg.setSizeOnDisk(size);
        return true;
    }

    /**
     * Builds a wrapped builder with no upgrade step; createBuilder is this same call preceded by
     * upgrade.
     */
    public ArtifactSetBuilder createBuilderNoUpgrade(UUID artifactSetId) throws IOException {
        ArtifactSetBuilder builder = delegate.createBuilder(artifactSetId);
        return new ArtifactSetBuilderUCD(this, builder, artifactSetId);
    }

    /**
     * Skips the upgrade. updateSizeOnDisk uses this so that recording a size never starts an
     * upgrade.
     */
    long estimateDiskUsageNoUpgrade(UUID artifactSetId) throws IOException {
        return delegate.estimateDiskUsage(artifactSetId);
    }

    /**
     * Does nothing but log unless CodestationUpgrader reports it is running. An interrupt restores
     * the thread's interrupt flag and returns normally, so the forwarded call still proceeds; an
     * ExecutionException from the upgrade becomes an IOException.
     */
    void upgrade(UUID artifactSetId) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("Will upgrade artifact set if required: asid=" + artifactSetId);
        }
        if (CodestationUpgrader.getInstance().isRunning()) {
            try {
                CodestationUpgrader.getInstance().upgrade(artifactSetId);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            catch (ExecutionException e) {
                throw new IOException("Error upgrading version", e);
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Did upgrade artifact set if required: asid=" + artifactSetId);
        }
    }
}
