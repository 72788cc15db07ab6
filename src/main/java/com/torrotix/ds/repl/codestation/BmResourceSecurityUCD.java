/*
 * Guards blob reads, creation and deletion with one system-wide check: each is allowed only when
 * the caller holds the "Read Artifact Set List" action, and the blob id is never consulted. Each
 * assert method throws CodestationSecurityException, naming the operation and, where one is given,
 * the blob id, when its check fails.
 */
package com.torrotix.ds.repl.codestation;

import static java.util.Objects.requireNonNull;

import com.ibm.uclab.csrepl.bm.security.BmResourceSecurity;
import com.ibm.uclab.csrepl.exceptions.CodestationSecurityException;
import com.torrotix.ds.persistence.database.UDTxManagerReference;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.persistence.hibernate.TxManagerReference;

import java.util.UUID;

public class BmResourceSecurityUCD implements BmResourceSecurity {

    private final TxManagerReference txman;

    public BmResourceSecurityUCD() {
        this(UDTxManagerReference.INSTANCE);
    }

    BmResourceSecurityUCD(TxManagerReference txman) {
        this.txman = requireNonNull(txman);
    }

    @Override
    public boolean canReadBlob(UUID blobId) {
        return hasSystemReadArtifactListPermissions();
    }

    @Override
    public void assertCanReadBlob(UUID blobId) {
        if (!canReadBlob(blobId)) {
            throw new CodestationSecurityException("Access denied: readBlob: " + blobId);
        }
    }

    @Override
    public boolean canCreateBlob() {
        return hasSystemReadArtifactListPermissions();
    }

    @Override
    public void assertCanCreateBlob() {
        if (!canCreateBlob()) {
            throw new CodestationSecurityException("Access denied: createBlob");
        }
    }

    @Override
    public boolean canDeleteBlob(UUID blobId) {
        return hasSystemReadArtifactListPermissions();
    }

    @Override
    public void assertCanDeleteBlob(UUID blobId) {
        if (!canDeleteBlob(blobId)) {
            throw new CodestationSecurityException("Access denied: deleteBlob: " + blobId);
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
     * Opens a transaction just for the permission lookup and closes it in finally, so each of the
     * three checks costs one begin/end pair; changing this method changes read, create and delete
     * access together.
     */
    private boolean hasSystemReadArtifactListPermissions() {
        txman.begin();
        try {
            SecuritySchemaHelper helper = SecuritySchemaHelper.getInstance();
            return helper.hasAction("Read Artifact Set List", null);
        } finally {
            txman.end();
        }
    }

}
