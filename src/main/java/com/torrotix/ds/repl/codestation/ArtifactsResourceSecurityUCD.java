/*
 * Decides access to artifact sets by treating each artifact set id as a version id. Read is
 * granted when that version can be loaded, or when no version exists but a Java package has the
 * id; update, create and delete share one check that the version's component allows "Manage
 * Versions" and that the version can still be modified. Each assert method calls its matching can
 * method and throws CodestationSecurityException when it returns false. Every check runs inside
 * its own begin/end transaction pair.
 */
package com.torrotix.ds.repl.codestation;

import static java.util.Objects.requireNonNull;

import com.ibm.uclab.csrepl.codestation.security.ArtifactsResourceSecurity;
import com.ibm.uclab.csrepl.exceptions.CodestationSecurityException;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerReference;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionFactory;
import com.torrotix.ds.subsys.deploy.java.JavaPackage;
import com.torrotix.persistence.hibernate.TxManagerReference;

import java.util.UUID;

public class ArtifactsResourceSecurityUCD implements ArtifactsResourceSecurity {

    private final TxManagerReference txman;
    private final VersionFactory versionFactory;

    /**
     * The public constructor binds the shared transaction manager and the version factory from
     * FactoryLookup; the package-private one takes both explicitly and rejects a null for either
     * with a NullPointerException.
     */
    public ArtifactsResourceSecurityUCD() {
        this(UDTxManagerReference.INSTANCE, FactoryLookup.getVersionFactory());
    }

    ArtifactsResourceSecurityUCD(TxManagerReference txman, VersionFactory versionFactory) {
        this.txman = requireNonNull(txman);
        this.versionFactory = requireNonNull(versionFactory);
    }

    @Override
    public boolean canReadArtifacts(UUID artifactSetId) {
        return hasRead(artifactSetId);
    }

    @Override
    public void assertCanReadArtifacts(UUID artifactSetId) {
        if (!canReadArtifacts(artifactSetId)) {
            throw new CodestationSecurityException("Access denied: readArtifacts: " + artifactSetId);
        }
    }

    @Override
    public boolean canUpdateArtifacts(UUID artifactSetId) {
        return getVersionFromIDAndCheckCanManage(artifactSetId);
    }

    @Override
    public void assertCanUpdateArtifacts(UUID artifactSetId) {
        if (!canUpdateArtifacts(artifactSetId)) {
            throw new CodestationSecurityException("Access denied: updateArtifacts: " + artifactSetId);
        }
    }

    @Override
    public boolean canCreateArtifacts(UUID artifactSetId) {
        return getVersionFromIDAndCheckCanManage(artifactSetId);
    }

    @Override
    public void assertCanCreateArtifacts(UUID artifactSetId) {
        if (!canCreateArtifacts(artifactSetId)) {
            throw new CodestationSecurityException("Access denied: createArtifacts: " + artifactSetId);
        }
    }

    @Override
    public boolean canDeleteArtifacts(UUID artifactSetId) {
        return getVersionFromIDAndCheckCanManage(artifactSetId);
    }

    @Override
    public void assertCanDeleteArtifacts(UUID artifactSetId) {
        if (!canDeleteArtifacts(artifactSetId)) {
            throw new CodestationSecurityException("Access denied: deleteArtifacts: " + artifactSetId);
        }
    }

    @Override
    public void start() {
        /* nothing to do */
    }

    @Override
    public void stop() {
        /* nothing to do */
    }

    /**
     * Both conditions must hold, and &= still evaluates canBeModified even when the action check
     * already failed. A SecurityException or IllegalArgumentException from the lookup counts as
     * denied instead of propagating, and txman.end runs in finally whether the method returns or
     * throws.
     */
    private boolean getVersionFromIDAndCheckCanManage(UUID artifactSetId) {
        txman.begin();
        try {
            Version version = versionFactory.getVersionForId(artifactSetId);
            boolean result = version.getComponent().hasAction("Manage Versions");
            result &= version.canBeModified();
            return result;
        } catch (SecurityException | IllegalArgumentException ex) {
            return false;
        } finally {
            txman.end();
        }
    }

    private boolean hasRead(UUID artifactSetId) {
        txman.begin();
        try {
            try {
                // The loaded version is discarded; only whether the lookup throws matters. A
                // SecurityException falls through to the false below, while an
                // IllegalArgumentException, read as no version with this id, falls back to the
                // Java package lookup, which still runs inside the open transaction.
                versionFactory.getVersionForId(artifactSetId);
                return true;
            } catch (SecurityException ex) {
            } catch (IllegalArgumentException ex) {
                // there isn't a version with that ID, it could be a Java package
                return isJavaPackage(artifactSetId);
            }
            return false;
        } finally {
            txman.end();
        }
    }

    private boolean isJavaPackage(UUID versionId) {
        JavaPackage pkg = FactoryLookup.getJavaPackageFactory().byId(versionId).nullIfNotFound().get();
        return pkg != null;
    }

}
