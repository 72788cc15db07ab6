/*
 * Access rules for artifact set mappings. Listing mappings needs the system-wide "Read Artifact
 * Set List" action; reading one mapping is granted when a version with that id loads, or when no
 * version exists but a Java package has the id. Update, create and delete always return false, so
 * their assert methods always throw CodestationSecurityException. Each check opens and closes its
 * own transaction.
 */
package com.torrotix.ds.repl.codestation;

import static java.util.Objects.requireNonNull;

import com.ibm.uclab.csrepl.asm.security.AsmResourceSecurity;
import com.ibm.uclab.csrepl.exceptions.CodestationSecurityException;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerReference;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.deploy.java.JavaPackage;
import com.torrotix.persistence.hibernate.TxManagerReference;

import java.util.UUID;

public class AsmResourceSecurityUCD implements AsmResourceSecurity {

    private final TxManagerReference txman;

    public AsmResourceSecurityUCD() {
        this(UDTxManagerReference.INSTANCE);
    }

    /**
     * Null is rejected here with a NullPointerException, so later txman calls can assume a manager
     * is present.
     */
    AsmResourceSecurityUCD(TxManagerReference txman) {
        this.txman = requireNonNull(txman);
    }

    @Override
    public boolean canGetMappings() {
        return hasSystemReadArtifactListPermissions();
    }

    @Override
    public void assertCanGetMappings() {
        if (!canGetMappings()) {
            throw new CodestationSecurityException("Access denied: getMappings");
        }
    }

    @Override
    public boolean canReadMapping(UUID artifactSetId) {
        return hasRead(artifactSetId);
    }

    @Override
    public void assertCanReadMapping(UUID artifactSetId) {
        if (!canReadMapping(artifactSetId)) {
            throw new CodestationSecurityException("Access denied: readMapping: " + artifactSetId);
        }
    }

    @Override
    public boolean canUpdateMapping(UUID artifactSetId) {
        // mapping changes are never allowed
        return false;
    }

    @Override
    public void assertCanUpdateMapping(UUID artifactSetId) {
        if (!canUpdateMapping(artifactSetId)) {
            throw new CodestationSecurityException("Access denied: updateMapping: " + artifactSetId);
        }
    }

    @Override
    public boolean canCreateMapping(UUID artifactSetId) {
        return false;
    }

    @Override
    public void assertCanCreateMapping(UUID artifactSetId) {
        if (!canCreateMapping(artifactSetId)) {
            throw new CodestationSecurityException("Access denied: createMapping: " + artifactSetId);
        }
    }

    @Override
    public boolean canDeleteMapping(UUID artifactSetId) {
        return false;
    }

    @Override
    public void assertCanDeleteMapping(UUID artifactSetId) {
        if (!canDeleteMapping(artifactSetId)) {
            throw new CodestationSecurityException("Access denied: deleteMapping: " + artifactSetId);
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

    private boolean hasRead(UUID artifactSetId) {
        txman.begin();
        try {
            try {
                // A lookup that returns null instead of throwing also means no read access. A
                // SecurityException falls through to the false below; an IllegalArgumentException
                // means no such version and falls back to the Java package lookup.
                return FactoryLookup.getVersionFactory().getVersionForId(artifactSetId) != null;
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

    private boolean hasSystemReadArtifactListPermissions() {
        txman.begin();
        try {
            SecuritySchemaHelper helper = SecuritySchemaHelper.getInstance();
            // The check is made on the action name alone, with null as the second argument;
            // txman.end sits in finally so the transaction closes even when hasAction throws.
            return helper.hasAction("Read Artifact Set List", null);
        } finally {
            txman.end();
        }
    }

    /**
     * nullIfNotFound turns a missing package into null, which maps to false rather than an
     * exception; this is called while hasRead's transaction is still open.
     */
    private boolean isJavaPackage(UUID versionId) {
        JavaPackage pkg = FactoryLookup.getJavaPackageFactory().byId(versionId).nullIfNotFound().get();
        return pkg != null;
    }

}
