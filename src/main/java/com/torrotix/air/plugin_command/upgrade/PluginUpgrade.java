/*
 * Holds every per-version migration for a plugin and picks out the ones that apply when moving
 * from one version to another. An upgrade collects migrations above the start version and up to
 * and including the target, sorted ascending by version. A downgrade collects only migrations
 * whose version equals the target, and equal versions yield an empty list. The selection is logged
 * at debug level.
 */
package com.torrotix.air.plugin_command.upgrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class PluginUpgrade {
    private static final Logger log = Logger.getLogger(PluginUpgrade.class);
    
    public List<PluginVersionMigration> migrations = new ArrayList<>();

    public void addPluginVersionMigration(PluginVersionMigration migration) {
        this.migrations.add(migration);
    }

    public List<PluginVersionMigration> getPluginVersionMigrationList() {
        return Collections.unmodifiableList(this.migrations);
    }
    
    public List<PluginVersionMigration> getMigrationsForVersions(long fromVersion, long toVersion) {
        List<PluginVersionMigration> result = new ArrayList<>();
        if (fromVersion < toVersion) {
            // upgrade
            for (PluginVersionMigration migration : this.migrations) {
                if (migration.getVersion() > fromVersion && migration.getVersion() <= toVersion) {
                    result.add(migration);
                }
            }
            // Sorts through PluginVersionMigration.compareTo; e.g. going from 1 to 3 with stored
            // versions 3, 2, 1 selects 3 and 2 and sorts them to 2, 3.
            Collections.sort(result);
        }
        else if (fromVersion > toVersion) {
            // downgrade
            for (PluginVersionMigration migration : this.migrations) {
                // Only an exact match on the target counts and the list is left unsorted; going
                // from 5 to 3 picks only migrations whose version is 3.
                if (migration.getVersion() == toVersion) {
                    result.add(migration);
                }
            }
        }
        
        // The check skips building the joined version string when debug output is off.
        if (log.isDebugEnabled()) {
            String msg = "";
            
            if (result.isEmpty()) {
                msg = "No migrations need to be applied";
            } else {
                String versions = result.stream()
                    .mapToLong(PluginVersionMigration::getVersion)
                    .mapToObj(String::valueOf).collect(Collectors.joining(", "));
                msg = "The following migrations need to be applied: " + versions;
            }
            
            log.debug(msg);
        }
        
        return result;
    }
}
