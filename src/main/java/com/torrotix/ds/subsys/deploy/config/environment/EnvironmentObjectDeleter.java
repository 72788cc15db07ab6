/*
 * Runnable that marks every versioned persistent stored under an environment's path as deleted,
 * inside its own transaction and while acting as the system user. The pattern is captured at
 * construction as the environment path plus "/%" and passed to restoreAllLikePath. The caller's
 * user is restored before commit, and the transaction is ended in every case.
 */
package com.torrotix.ds.subsys.deploy.config.environment;

import com.torrotix.air.vc.Persistent;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;

import java.util.List;

import org.apache.log4j.Logger;

public class EnvironmentObjectDeleter implements Runnable {

    private static final Logger log = Logger.getLogger(EnvironmentObjectDeleter.class);

    final String path;

    public EnvironmentObjectDeleter(Environment environment) {
        this.path = environment.getPath() + "/%";
    }


    @Override
    public void run() {
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            // The current user is saved so the finally block can restore it even when loading or
            // marking fails.
            SecurityUser existingUser = UserLookup.getUser();
            try {
                UserLookup.setUser(UserLookup.getSystemUser());
                long start = System.currentTimeMillis();
                if (log.isDebugEnabled()) {
                    log.debug("Deleting objects with path like: " + path);
                }
                List<Persistent> persistents = VCUtil.getInstance().getSession()
                        .restoreAllLikePath(Persistent.class, path);
    
                for (Persistent persistent : persistents) {
                    // Objects are flagged rather than removed; the flag is persisted only by the
                    // commit below, which runs only if nothing above threw.
                    persistent.getPersistenceData().setDeleted(true);
                }
                if(log.isDebugEnabled()) {
                    log.debug(String.format("Deleting %d persistent(s) took %d milliseconds",
                            persistents.size(), (System.currentTimeMillis()-start)));
                }
            }
            finally {
                UserLookup.setUser(existingUser);
            }
    
            txman.commit();
        }
        finally {
            txman.end();
        }
    }
}
