/*
 * Runs each ComponentMonitorFactory query inside its own transaction taken from UDTxManagerLookup: begin,
 * query, commit, return, with end in a finally block, so a failed query never leaves the
 * transaction open. Only the factory reference taken at construction is kept.
 */
package com.torrotix.ds.monitor.component;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.UUID;
import java.util.function.LongSupplier;

public class ComponentMonitorDataCollector {

    private final ComponentMonitorFactory factory;

    public ComponentMonitorDataCollector() {
        factory = FactoryLookup.getComponentMonitorFactory();
    }

    public long getPreviousArtifactSizePerComponent(UUID id) {
        return inTransaction(() -> factory.getPreviousVersionSizeForComponent(id));
    }

    public long getLatestArtifactSizePerComponent(UUID id) {
        return inTransaction(() -> factory.getLatestVersionSizeForComponent(id));
    }

    public long getAverageArtifactSizePerComponent(UUID id) {
        return inTransaction(() -> factory.getAverageVersionSizeForComponent(id));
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
