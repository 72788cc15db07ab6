/*
 * Runs each ApplicationMonitorFactory query inside its own transaction taken from UDTxManagerLookup: begin,
 * query, commit, return, with end in a finally block, so a failed query never leaves the
 * transaction open. Only the factory reference taken at construction is kept.
 */
package com.torrotix.ds.monitor.application;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.UUID;
import java.util.function.LongSupplier;

public class ApplicationMonitorDataCollector {

    private final ApplicationMonitorFactory factory;

    public ApplicationMonitorDataCollector() {
        factory = FactoryLookup.getApplicationMonitorFactory();
    }

    public long getPreviousDeploymentDurationForApplication(UUID id) {
        return inTransaction(() -> factory.getPreviousDeploymentDurationForApplication(id));
    }

    public long getLatestDeploymentDurationForApplication(UUID id) {
        return inTransaction(() -> factory.getLatestDeploymentDurationForApplication(id));
    }

    public long getAverageDeploymentDurationForApplication(UUID id) {
        return inTransaction(() -> factory.getAverageDeploymentDurationForApplication(id));
    }

    private long inTransaction(LongSupplier query) {
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            long result = query.getAsLong();
            txman.commit();
            return result;
        }
        finally {
            txman.end();
        }
    }
}
