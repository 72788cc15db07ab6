/*
 * Immutable snapshot of the keystore returned by the GET and complete endpoints: the active alias,
 * the last-modified time and the keypair entries. The constructor rejects a null alias or list;
 * the list is stored as given, already copied and sorted by the resource.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.ds.subsys.deploy.keystores.KeypairEntryInfo;

import java.util.List;

class ServerKeystoreInfo {
    private final String activeAlias;
    private final long lastModified;
    private final List<KeypairEntryInfo> entries;
    
    ServerKeystoreInfo(
            String activeAlias,
            long lastModified,
            List<KeypairEntryInfo> entries) {
        this.activeAlias = activeAlias;
        // Throws NullPointerException for a null alias, so the JSON output always carries one.
        this.activeAlias.getClass();
        this.lastModified = lastModified;
        this.entries = entries;
        this.entries.getClass();
    }

    public String getActiveAlias() {
        return activeAlias;
    }

    public long getLastModified() {
        return lastModified;
    }

    public List<KeypairEntryInfo> getEntries() {
        return entries;
    }
}
