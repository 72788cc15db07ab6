/*
 * Deletes expired AuthNonce records in one transaction, run as the system user, each time the
 * timer fires.
 */
package com.torrotix.security.authentication.openid;

import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.persistence.AuthNonceFactory;

import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Task to delete expired nonces
 */
public class NonceCleanupTask extends TimerTask {

    private static final Logger log = Logger.getLogger(NonceCleanupTask.class);

    private final AuthNonceFactory authNonceFactory;

    public NonceCleanupTask(AuthNonceFactory authNonceFactory) {
        this.authNonceFactory = authNonceFactory;
        // Throws NullPointerException at construction when no factory is given.
        authNonceFactory.getClass();
    }

    @Override
    public void run() {
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            // The deletion runs under the system user's identity; the lambda's null return carries
            // no data.
            UserLookup.doAsSystemUser(() -> {
                authNonceFactory.deleteExpiredAuthNonces();
                return null;
            });
            txman.commit();
        }
        catch (Exception e) {
            // Errors are logged and swallowed so the timer thread survives and the next run still
            // happens. In that case the transaction is ended without a commit.
            log.error("Error deleting expired Auth Nonces", e);
        }
        finally {
            txman.end();
        }
    }
}
