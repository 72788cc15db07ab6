/*
 * Runs each ComponentSummaryMonitorFactory query inside its own transaction taken from UDTxManagerLookup: begin,
 * query, commit, return, with end in a finally block, so a failed query never leaves the
 * transaction open. Only the factory reference taken at construction is kept.
 */
package com.torrotix.ds.monitor.component.summary;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.function.LongSupplier;

public class ComponentSummaryMonitorDataCollector {

    private final ComponentSummaryMonitorFactory factory;

    public ComponentSummaryMonitorDataCollector() {
        factory = FactoryLookup.getComponentSummaryMonitorFactory();
    }

    public long getTotalComponentCount() {
        return inTransaction(() -> factory.getTotalComponentCount());
    }

    public long getImportFailedComponentCount() {
        return inTransaction(() -> factory.getImportFailedComponentCount());
    }

    public long getImportingComponentCount() {
        return inTransaction(() -> factory.getImportingComponentCount());
    }

    public long getNoVersionComponentCount() {
        return inTransaction(() -> factory.getNoVersionComponentCount());
    }

    public long getOKComponentCount() {
        return inTransaction(() -> factory.getOKComponentCount());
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
