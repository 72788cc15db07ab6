/*
 * Encrypts, in place, every non-null event_data value in cal_recurring_entry that is not already
 * encrypted. It reads all rows through one plain statement. While it is still iterating that
 * result set, it queues one update per row on a prepared statement on the same connection. The
 * queue is flushed after every 50 updates and once more at the end. If a key store util was
 * injected, key loading is skipped; otherwise one is built from the task properties and its keys
 * are loaded before any row is read.
 */
package com.torrotix.ds.upgrade.upgrade627;

import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.ds.upgrade.AbstractUpgradeTask;
import com.torrotix.encryption.keystore.EncryptionKeyStoreUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Upgrade task to encrypt any previously stored event data in the CAL_RECURRING_ENTRY table.
 */
public class EncryptCalRecurringEntryUpgradeTask627 extends AbstractUpgradeTask {
    
    private EncryptionKeyStoreUtil util;

    /**
     * Lets a caller supply a ready util; when one is set, run neither constructs a new one nor
     * calls loadEncryptionKeys.
     */
    protected void setEncryptionKeyStoreUtil(EncryptionKeyStoreUtil util) {
        this.util = util;
    }

    @Override
    public void run() throws SQLException, IOException, GeneralSecurityException {
        if (this.util == null) {
            this.util = new EncryptionKeyStoreUtil(this.properties);
            util.loadEncryptionKeys();
        }

        final String selectRecurringEntryEventDataSQL = 
                "select cre.id, cre.event_data from cal_recurring_entry cre";
        final String updateRecurringEntryEventDataSQL =
                "update cal_recurring_entry set event_data = ? where id = ?";
        
    	int batchMax = 50;
        AtomicInteger batchCounter = new AtomicInteger(0);

        try (
            Statement stmt = connection.createStatement();
            ResultSet rs = stmt.executeQuery(selectRecurringEntryEventDataSQL);

            PreparedStatement pstmt = connection.prepareStatement(updateRecurringEntryEventDataSQL);
        ) {

            while (rs.next()) {

                // get the recurring entry id and its event data
                String id = rs.getString(1);
                String eventData = rs.getString(2);
                                    
                // Null values and values that CryptStringUtil already recognises as encrypted are
                // skipped, so running the task again does not encrypt a value twice.
                if (eventData != null && !CryptStringUtil.isEncrypted(eventData)) {
                    String encryptedEventData = CryptStringUtil.encrypt(eventData);
                    pstmt.setString(1, encryptedEventData);
                    pstmt.setString(2, id);
                    pstmt.addBatch();
                    // The counter wraps modulo batchMax, so it reads 0 right after the 50th, 100th
                    // and later queued updates; e.g. 120 updates flush at 50 and at 100, and the
                    // last 20 go out in the final executeBatch.
                    batchCounter.getAndUpdate(c -> ((c + 1) % batchMax));
                    if (batchCounter.get() == 0) {
                        pstmt.executeBatch();
                    }
                    
                }
            }
            // run remaining sql updates
            pstmt.executeBatch();
            
        }
        
        
    }

}
