/*
 * Contract for a component that migrates itself to compact form, reporting failure as IOException.
 */
package com.torrotix.air.agent;

import java.io.IOException;

public interface CompactMigratable {
    void migrateToCompact() throws IOException;
}
