/*
 * Rewrites stored component property sheets so that properties which source-config plugins declare
 * secure go through SecurePropLobHelper, working through version-controlled records in batches. At
 * construction it maps each plugin's property sheet name to its secure property names. Each
 * upgradeRecords call then reads a batch of matching records, tracks each one in vc_prop_update so
 * finished ones drop out of later batches, and rewrites the data when the sheet has secure
 * properties. After that it runs source-config execution record cleanup and marks the upgrader
 * complete in vc_update_tracking. txMan and secureKeys are static, so every instance uses the
 * values set by the most recent constructor.
 */
package com.torrotix.ds.subsys.upgrade.vc;

import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.upgrade.EncryptionOnlineUpgrader;
import com.torrotix.air.upgrade.OnlineUpgrader;
import com.torrotix.air.upgrade.UpgraderLockingSupport;
import com.torrotix.air.upgrade.ZeroLockUpgradeLockingSupport;
import com.torrotix.commons.util.IO;
import com.torrotix.ds.cleanup.SourceConfigExecutionRecordCleanup;
import com.torrotix.ds.persistence.database.DatabaseUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.plugin.source.SourceConfigPlugin;
import com.torrotix.ds.plugin.source.SourceConfigPluginFactory;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.persistence.hibernate.TxManager;

import java.io.Reader;
import java.sql.Clob;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.exception.ConstraintViolationException;
import org.hibernate.query.NativeQuery;
import org.hibernate.type.LongType;
import org.hibernate.type.MaterializedClobType;
import org.hibernate.type.StringType;

/**
 * This updater will update component sheets that are for source configs.  This will
 * look at the components in uDeploy and the source configs currently known to the system
 * to determine if there are values that need to be updated.
 * 
 * This upgrader will only fitler on the path of the VC record and looks like this:
 * components/________-____-____-____-____________/propSheetGroup/propSheets/________-____-____-____-____________
 *
 */
public class ComponentSourceConfigPropertyUpgrade extends EncryptionOnlineUpgrader implements OnlineUpgrader {
    
    /**
     * Static and reassigned by each constructor; every query below goes through its current
     * session.
     */
    private static TxManager txMan;
    private static final SecurePropLobHelper lobHelper = new SecurePropLobHelper();
    private static final Logger log = Logger.getLogger(ComponentSourceConfigPropertyUpgrade.class);
    
    /**
     * In SQL LIKE each underscore matches exactly one character, so the two 36-character runs
     * match ids laid out 8-4-4-4-12 like a UUID, one after components/ and one after propSheets/.
     */
    private static final String UPDATE_PATH_PATTERN = "components/" +
                                                        "________-____-____-____-____________" +
                                                        "/propSheetGroup/propSheets/" +
                                                        "________-____-____-____-____________";
        
    /**
     * Row key in vc_update_tracking that records this upgrader's completion.
     */
    private static final String UPGRADER_KEY = "SourceConfigPropSecurity";
    
    /**
     * Property sheet name mapped to the names of its secure properties, read by updateRecord for
     * every record.
     */
    private static Map<String, Set<String>> secureKeys;
    
   protected DatabaseUtil dbUtil = new DatabaseUtil();

    public ComponentSourceConfigPropertyUpgrade(String threadName, boolean logRecords) {
        this(new ZeroLockUpgradeLockingSupport(), threadName, logRecords);
    }

    public ComponentSourceConfigPropertyUpgrade(UpgraderLockingSupport locker, String threadName, boolean logRecords) {
        super(locker, threadName, logRecords);
        
        // Plugins are read inside a forced transaction that is always ended, even when gathering
        // throws.
        txMan = UDTxManagerLookup.get();
        txMan.forceBegin();
        try {
            secureKeys = gatherSecureProps();
        } finally {
            txMan.forceEnd();
        }
    }
        
    @Override
    public void upgradeRecords(int numberToUpgrade) {
        txMan.forceBegin();
        try {
            // At most numberToUpgrade records are read in this transaction.
            List<Object[]> records = getNextBatch(numberToUpgrade);
            // An empty batch means no unprocessed record matches, so done is set and the loop is
            // skipped; the commit below still runs.
            if (records.isEmpty()) {
                done.set(true);
            }
            if (!done.get()) {
                for (Object[] record : records) {
                    // Columns arrive in select order: the id as a String, then persistent_data.
                    String id = (String)record[0];
                    String lob = readClob(record[1]);
                    updateRecord(id, lob);
                }
            }
            txMan.commit();
        } finally {
            txMan.forceEnd();
        }
        
        //Clean up the source config execution records while this upgrader is not yet completed
        UserLookup.setUser(UserLookup.getSystemUser());
        // Cleanup runs as the system user, and the user is reset to none afterwards even when
        // cleanup throws.
        try {
            boolean cleanUpExecutionRecords = false;
            txMan.forceBegin();
            try {
                // Completion is read in its own transaction before cleanup, so cleanup runs only
                // while vc_update_tracking has no completed row for UPGRADER_KEY.
                cleanUpExecutionRecords = !isUpgraderCompleted();
                txMan.commit();
            } finally {
                txMan.forceEnd();
            }
            if (cleanUpExecutionRecords) {
                new SourceConfigExecutionRecordCleanup().doFullCleanup();
            }
        }
        finally {
            UserLookup.setUser(null);
        }
        
        //After everything happened, mark this record as complete
        txMan.forceBegin();
        // This runs only once the empty batch has set done; the update changes nothing if
        // no tracking row exists for the key.
        try {
            if (done.get()) {
                markUpgraderAsCompleted();
            }
            txMan.commit();
        } finally {
            txMan.forceEnd();
        }
    }
    
    @Override
    public long getRecordsLeftToUpgrade() {
        // Counts records whose path matches the pattern and whose id has no row marked 'Y' in
        // vc_prop_update.
        NativeQuery<Long> query = txMan.getSession()
                .createNativeQuery("SELECT COUNT(id) n_id " + 
                                   "FROM {h-schema}vc_persistent_record " +
                                   "WHERE path like :path" + dbUtil.getLikeEscapeClause() +
                                   "AND id not in " +
                                   "   (SELECT id " + 
                                   "   FROM {h-schema}vc_prop_update " +
                                   "   WHERE updated = 'Y')"
                                   );
        query.addScalar("n_id", LongType.INSTANCE);
        query.setParameter("path", UPDATE_PATH_PATTERN);

        // COUNT always yields exactly one row, so uniqueResult returns a single Long.
        return query.uniqueResult();
    }
    
    public boolean isUpgraderCompleted() {
        NativeQuery<?> query = txMan.getSession()
                .createNativeQuery("SELECT completed " +
                                   "FROM {h-schema}vc_update_tracking " +
                                   "WHERE update_name = :key " +
                                   "AND completed = 'Y'");
        query.addScalar("completed", StringType.INSTANCE);
        query.setParameter("key", UPGRADER_KEY);
        
        // The WHERE clause already requires 'Y', so any row means completed; no row means not
        // completed or not tracked at all.
        return query.uniqueResult() != null;
    }
    
    /**
     * MaterializedClobType can hand back the text directly; otherwise the value is a Clob read
     * through its character stream. A read failure is logged and yields null.
     */
    private String readClob(Object clobish) {
        if (clobish instanceof String) {
            return (String)clobish;
        }
        Clob clob = (Clob)clobish;
        String result = null;
        try {
            Reader in = clob.getCharacterStream();
            result = IO.readText(in);
        } catch (Exception e) {
            log.warn("Error reading clob. Skipping record", e);
        }
        return result;
    }
    
    private List<Object[]> getNextBatch(int numberToUpgrade) {
        NativeQuery<Object[]> query = txMan.getSession()
                .createNativeQuery("SELECT id, persistent_data " + 
                                   "FROM {h-schema}vc_persistent_record " +
                                   "WHERE path like :path" + dbUtil.getLikeEscapeClause() +
                                   "AND id not in " +
                                   "   (SELECT id " + 
                                   "   FROM {h-schema}vc_prop_update " +
                                   "   WHERE updated = 'Y')"
                                   )
        .addScalar("id", StringType.INSTANCE)
        .addScalar("persistent_data", MaterializedClobType.INSTANCE);
        // With no ORDER BY, the batch is whichever matching rows the database returns first; rows
        // leave the candidate set only once marked 'Y'.
        query.setMaxResults(numberToUpgrade);
        query.setParameter("path", UPDATE_PATH_PATTERN);
        
        return query.list();
    }
    
    private void updateRecord(String id, String lob) {
        // Creates the tracking row as 'N'. A constraint violation means a row already exists,
        // which only gets a trace log.
        if (!insertRecord(id)) {
            if (log.isTraceEnabled()) {
                log.trace("Record already existed for id: " + id);
            }
        }
        
        try {
            String name = lobHelper.getPropSheetName(lob);
            Set<String> secureProps = secureKeys.get(name);
            // A sheet with no known plugin, or with no secure properties, is left unchanged but
            // still marked updated, so it is not selected again.
            if (secureProps != null && !secureProps.isEmpty()) {
                String updatedLob = lobHelper.updateLob(lob, secureKeys.get(name));
                updateVCRecord(id, updatedLob);
            }
            markRecordAsUpdated(id);
            
        } catch (Exception e) {
            // On any failure the record never gets 'Y', so it stays eligible for later batches.
            log.warn("record was unable to be updated", e);
        }
    }
    
    /**
     * Returns false only on a constraint violation; other database errors propagate to the caller.
     */
    private boolean insertRecord(String id) {
        boolean result = true;
        try { 
            NativeQuery<?> query = txMan.getSession()
                    .createNativeQuery("INSERT INTO {h-schema}vc_prop_update (id, updated) "
                    + "VALUES (:id, 'N')");
            query.setParameter("id", id, StringType.INSTANCE);
            query.executeUpdate();
        } catch (ConstraintViolationException e) {
            //if this happens, there is probably already an entry.  Bail on this insert and proceed.
            result = false;
        }
        return result;
    }
    
    private void markRecordAsUpdated(String id) {
        NativeQuery<?> query = txMan.getSession()
                .createNativeQuery("UPDATE {h-schema}vc_prop_update "
                + "SET updated = 'Y' WHERE id = :id");
        query.setParameter("id", id, StringType.INSTANCE);
        query.executeUpdate();
    }
    
    private void markUpgraderAsCompleted() {
        NativeQuery<?> query = txMan.getSession()
                .createNativeQuery("UPDATE {h-schema}vc_update_tracking "
                + "SET completed = 'Y' WHERE update_name = :key");
        query.setParameter("key", UPGRADER_KEY);
        query.executeUpdate();
    }
    
    private void updateVCRecord(String id, String lob) {
        NativeQuery<?> query = txMan.getSession()
                .createNativeQuery("UPDATE {h-schema}vc_persistent_record "
                + "SET persistent_data = :data WHERE id = :id");
        query.setParameter("data", lob, StringType.INSTANCE);
        query.setParameter("id", id, StringType.INSTANCE);
        query.executeUpdate();
    }
    
    /**
     * Each plugin's component sheet name maps to its secure property names, or to an empty set if
     * it has none; when two plugins share a sheet name, the later one replaces the earlier.
     */
    private Map<String, Set<String>> gatherSecureProps() {
        List<SourceConfigPlugin> plugins = getSourceConfigPluginFactory().getAllPlugins();
        Map<String, Set<String>> secureKeyMap = new HashMap<String, Set<String>>();
        for (SourceConfigPlugin plugin : plugins) {
            PropSheetDef propSheetDef = plugin.getComponentPropSheetDef();
            
            String propSheetName = propSheetDef.getName();
             
            Set<String> secureProps = new HashSet<String>();
            for (PropDef propDef : propSheetDef.getPropDefList()) {
                if (propDef.isSecure()) {
                    secureProps.add(propDef.getName());
                }
            }
            secureKeyMap.put(propSheetName, secureProps);
        }
        return secureKeyMap;
    }
    
    private SourceConfigPluginFactory getSourceConfigPluginFactory() {
        return FactoryLookup.getSourceConfigPluginFactory();
    }
}
