/*
 * Runs as a timer job that deletes expired auth tokens in batches under the system user. It
 * commits after every non-empty batch and always ends the transaction.
 */
package com.torrotix.security.token;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerReference;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.persistence.hibernate.TxManagerReference;
import com.torrotix.security.persistence.AuthTokenFactory;

import java.util.TimerTask;

import org.apache.log4j.Logger;

public class AuthTokenCleanupTask extends TimerTask {
    private static final Logger log = Logger.getLogger(AuthTokenCleanupTask.class);
    private final TxManagerReference txman;

    public AuthTokenCleanupTask() {
        this(UDTxManagerReference.INSTANCE);
    }
    
    /**
     * Lets a different transaction manager be supplied; the public constructor passes the shared
     * default instance.
     */
    AuthTokenCleanupTask(TxManagerReference txman) {
        this.txman = txman;
    }

    @Override
    public void run() {
        txman.forceBegin();
        try {
            AuthTokenFactory authTokenFactory = FactoryLookup.getAuthTokenFactory();
            // The system user is set before any delete so the factory runs with that identity. The
            // inner finally restores the nobody user even when a batch fails.
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                // each deleted batch is committed in its own transaction
                while (authTokenFactory.deleteExpiredAuthTokenBatch() > 0) {
                    txman.commit();
                    txman.forceEnd();
                    txman.forceBegin();
                }
            }
            catch (Exception e) {
                // Errors are logged rather than rethrown, so the commit below still runs on the
                // transaction that is open at that point.
                log.error("Error deleting expired auth tokens", e);
            }
            finally {
                UserLookup.setUser(UserLookup.getNobodyUser());
            }
            txman.commit();
        }
        finally {
            txman.forceEnd();
        }
    }
}
