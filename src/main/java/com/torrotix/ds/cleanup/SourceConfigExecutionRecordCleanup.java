/*
 * Prunes finished version import records and their agent log files. run walks every component,
 * each in its own transaction, and keeps the configured number of finished records. It takes
 * cancelled records first, then failed ones, then the leading entries of the finished list,
 * deletes them one at a time and, after commit, removes the log files named by their dialogue ids.
 * doFullCleanup bulk deletes every finished record of every component unless a system property
 * turns it off. Both read the component list through getAllComponents, which uses its own short
 * transaction.
 */
package com.torrotix.ds.cleanup;

import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.plugin.source.SourceConfigExecutionRecord;
import com.torrotix.ds.plugin.source.SourceConfigExecutionRecordFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.logs.AgentLogFileService;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.persistence.hibernate.TxManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public class SourceConfigExecutionRecordCleanup implements Runnable {
    private static final Logger log = Logger.getLogger(SourceConfigExecutionRecordCleanup.class);
    /**
     * System property name; the value "true", in any letter case, makes doFullCleanup return
     * without deleting anything.
     */
    private static final String SKIP_FULL_CLEANUP = "com.torrotix.ds.cleanup.sourceConfig.fullCleanupSkip";

    private final ComponentFactory componentFactory;

    public SourceConfigExecutionRecordCleanup() {
        this.componentFactory = FactoryLookup.getComponentFactory();
    }

    @Override
    public void run() {
        log.info("Starting cleanup of version import records...");
        TxManager txman = UDTxManagerLookup.get();

        List<Component> allComponents = getAllComponents();

        SystemConfiguration sysConfig = SystemConfiguration.getInstance();
        // Read once per run and applied to every component.
        int recordsToSave = sysConfig.getVersionImportKeepRecords();

        for (Component component : allComponents) {
            List<String> logReferenceIds = new ArrayList<String>();
            txman.forceBegin();
            try {
                List<SourceConfigExecutionRecord> records = getSourceConfigExecutionRecordFactory()
                    .getAllFinishedRecordsForComponent(component);

                List<SourceConfigExecutionRecord> unwantedRecords = new ArrayList<SourceConfigExecutionRecord>();
                // How many finished records exceed the limit. Zero or negative means nothing is
                // removed, since both loops below stop at once and the final step is skipped.
                int recordsToRemove = records.size() - recordsToSave;
                List<SourceConfigExecutionRecord> cancelledRecords = getSourceConfigExecutionRecordFactory()
                    .getAllCancelledRecordsForComponent(component);
                // Cancelled records go first, each taken out of records so the last step cannot
                // pick it again.
                for (SourceConfigExecutionRecord record : cancelledRecords) {
                    if (recordsToRemove <= 0) {
                        break;
                    }
                    
                    records.remove(record);
                    unwantedRecords.add(record);
                    recordsToRemove--;
                }

                List<SourceConfigExecutionRecord> failedRecords = getSourceConfigExecutionRecordFactory()
                    .getAllFailedRecordsForComponent(component);
                for (SourceConfigExecutionRecord record : failedRecords) {
                    if (recordsToRemove <= 0) {
                        break;
                    }
                    
                    records.remove(record);
                    unwantedRecords.add(record);
                    recordsToRemove--;
                }
                
                // Whatever quota is left comes from the start of the remaining finished list, in
                // the order the factory returned it. For example, 10 finished records with 3 to
                // keep give 7; 2 cancelled and 1 failed bring it to 4, and records, now 7 long,
                // yields subList(0, 4).
                if (recordsToRemove > 0) {
                    unwantedRecords.addAll(records.subList(0, records.size() - recordsToSave));
                }

                for (SourceConfigExecutionRecord record : unwantedRecords) {
                    String logReferenceId = deleteSourceConfigExecutionRecord(record);
                    if (logReferenceId != null) {
                        logReferenceIds.add(logReferenceId);
                    }
                }

                txman.commit();
            } finally {
                txman.forceEnd();
            }
            // Runs after commit and outside the transaction, so a commit failure leaves the log
            // files in place; an IOException on a file is only logged.
            deleteLogFiles(logReferenceIds);
        }
    }

    public void doFullCleanup() {
        log.info("Running a full version import history cleanup.");

        boolean skipRunCleanup = Boolean.valueOf(System.getProperty(SKIP_FULL_CLEANUP, "false"));
        if (skipRunCleanup) {
            log.info("Full version import history cleanup has been skipped.");
            return;
        }

        TxManager txman = UDTxManagerLookup.get();

        List<Component> allComponents = getAllComponents();
        for (Component component : allComponents) {
            // A set, so records that share a dialogue id cause their log files to be deleted once.
            Set<String> logReferenceIds = new HashSet<String>();
            txman.forceBegin();
            try {
                List<SourceConfigExecutionRecord> records = getSourceConfigExecutionRecordFactory()
                    .getAllFinishedRecordsForComponent(component);

                logReferenceIds.addAll(deleteSourceConfigExecutionRecords(records));
                // Here the log files are removed before the transaction commits.
                deleteLogFiles(logReferenceIds);

                txman.commit();
            } finally {
                txman.forceEnd();
            }
        }
    }

    /**
     * Loads the components in a separate transaction that ends before any deletion, so each later
     * per-component transaction works from the returned list.
     */
    private List<Component> getAllComponents() {
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        List<Component> allComponents;
        try {
            allComponents = componentFactory.getAllComponents();
            txman.commit();
        } finally {
            txman.forceEnd();
        }
        return allComponents;
    }

    /**
     * Returns the record's dialogue id as a string, or null when it has none, so the caller knows
     * which log files to remove; the record itself is deleted through the factory.
     */
    private String deleteSourceConfigExecutionRecord(SourceConfigExecutionRecord record) {
        String logReferenceId = null;
        if (log.isDebugEnabled()) {
            log.debug("Found to delete record: " + record.getId());
            log.debug("Record has dialogue? " + (record.getDialogueId() != null));
        }
        if (record.getDialogueId() != null) {
            logReferenceId = record.getDialogueId().toString();
        }
        getSourceConfigExecutionRecordFactory().deleteRecord(record);
        return logReferenceId;
    }

    /**
     * Gathers distinct record ids and dialogue ids in one pass, then deletes all the records with
     * one bulk call and returns the dialogue ids for log cleanup.
     */
    private Set<String> deleteSourceConfigExecutionRecords(Collection<SourceConfigExecutionRecord> records) {
        Set<String> logReferenceIds = new HashSet<String>();
        Set<UUID> recordIds = new HashSet<UUID>();
        for (SourceConfigExecutionRecord record : records) {
            recordIds.add(record.getId());
            if (record.getDialogueId() != null) {
                logReferenceIds.add(record.getDialogueId().toString());
            }
        }

        getSourceConfigExecutionRecordFactory().bulkDeleteRecords(new ArrayList<UUID>(recordIds));

        return logReferenceIds;
    }

    /**
     * Each log reference is deleted separately; an IOException on one is logged and the loop goes
     * on with the rest.
     */
    private void deleteLogFiles(Collection<String> logReferenceIds) {
        AgentLogFileService agentLogFileService = ServiceRegistry.getInstance()
            .getInstance(AgentLogFileService.class);
        for (String logReferenceId : logReferenceIds) {
            try {
                agentLogFileService.deleteLogFiles(logReferenceId);
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    private SourceConfigExecutionRecordFactory getSourceConfigExecutionRecordFactory() {
        return FactoryLookup.getSourceConfigExecutionRecordFactory();
    }
}
