/*
 * Keeps one AutomationPluginMigrator per plugin ID, each built from the newest non-ghosted version
 * the factory reports. A caller asks with any installed plugin version. It gets null when that
 * version is the latest, is newer than the latest, or no latest exists. Otherwise it gets the
 * cached migrator, provided the plugin is ghosted or its hash differs from the latest one. The
 * cache entry is rebuilt whenever the latest version's ID changes.
 */
package com.torrotix.ds.plugin.automation;

import com.torrotix.ds.persistence.database.FactoryLookup;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class AutomationPluginMigratorLookup {

    /**
     * Eager singleton built on FactoryLookup's factory; the package-private constructor lets
     * another factory be injected.
     */
    private static AutomationPluginMigratorLookup instance = new AutomationPluginMigratorLookup();

    public static AutomationPluginMigratorLookup getInstance() {
        return instance;
    }

    private final AutomationPluginFactory automationPluginFactory;

    /**
     * Plugin ID to migrator; every read and write happens under the lookup's own monitor.
     */
    private final Map<String, AutomationPluginMigrator> map = new HashMap<>();

    private AutomationPluginMigratorLookup() {
        this.automationPluginFactory = FactoryLookup.getAutomationPluginFactory();
    }

    AutomationPluginMigratorLookup(AutomationPluginFactory fact) {
        this.automationPluginFactory = Objects.requireNonNull(fact);
    }

    /**
     * Returns a AutomationPluginMigrator for the given AutomationPlugin. This
     * will find the most recent AutomationPlugin in the same family as
     * plugin. If plugin is the most recent version inside of the
     * plugin-family, this method will return null. If plugin is ghosted,
     * the AutomationPluginMigrator is returned without checking the plugin
     * hash, so steps are migrated off the defunct plugin to its most recent
     * sibling.
     * 
     * If plugin is not ghosted, but its plugin-hash does not match the most
     * recent sibling (its potentially an old version in the same family), then
     * this method will return a AutomationPluginMigrator for that family. If
     * plugin is NEWER than the latest version of plugin in
     * its family, this method will return null.
     */
    public AutomationPluginMigrator getAutomationPluginMigrator(AutomationPlugin plugin) {
        String pluginId = plugin.getPluginId();
        UUID currentId = plugin.getId();

        //get the newest (highest version number) non-ghosted plugin
        UUID latestId = automationPluginFactory.getLatestPluginVersionId(pluginId);
        long currentVersion = plugin.getPluginVersion();
        Long latestVersion = automationPluginFactory.getLatestPluginVersionVersion(pluginId);

        // No migrator is needed when there is no latest version, when this plugin is the latest,
        // or when its version number is higher than the latest.
        if (latestVersion == null || latestId == null 
                || currentId.equals(latestId) 
                || currentVersion > latestVersion) {
            //This plugin is the most recent version, or brand new and never inserted
            return null;
        }
        else {
            AutomationPluginMigrator migrator = null;

            // Potential second migration generated and we don't care
            // we just want the instance created
            synchronized (this) {
                // Only the map access is locked here; the possibly slow load of the latest plugin
                // happens outside the lock.
                migrator = map.get(pluginId);
            }

            // other process can create this instance concurrently
            if (migrator == null || !migrator.getPluginUUID().equals(latestId)) {
                AutomationPlugin latestPlugin = automationPluginFactory.getLatestPluginVersion(pluginId);
                synchronized (this) {
                    migrator = map.get(pluginId);
                    // Checked again under the lock because another thread may have stored a
                    // current migrator meanwhile. A cached entry whose UUID no longer matches the
                    // latest ID is replaced.
                    if (migrator == null || !migrator.getPluginUUID().equals(latestId)) {
                        // We will find the latestVersion and then we can create
                        // the migrator here.
                        migrator = automationPluginFactory.createMigrator(latestPlugin);
                        map.put(pluginId, migrator);
                    }
                }
            }

            // A non-ghosted plugin whose hash equals the latest one's gets null, so identical
            // content is not migrated.
            if( plugin.isGhosted() || !Objects.equals( plugin.getPluginHash(), migrator.getPluginHash() ) ) {
                return migrator;
            }

            return null;
        }
    }

}
