/*
 * Loads a source-type plugin file into the database through the shared PluginLoader steps. It
 * rejects any plugin whose extension type is not Source and creates no commands. When it records
 * metadata, it copies the plugin's Component and Import property groups into the plugin's two
 * property sheets, adding or updating one definition per property. Upgrades are handed to
 * SourceConfigPluginMigrator, and the plugin file is deleted after a load that does not throw.
 */
package com.torrotix.ds.plugin.source;

import com.torrotix.air.plugin.server.ext.PluginExtension;
import com.torrotix.air.plugin.server.ext.PluginPropertyGroup;
import com.torrotix.air.plugin.server.ext.PluginType;
import com.torrotix.air.plugin.server.ext.PropertyGroupProperty;
import com.torrotix.air.plugin.server.ext.PropertyGroupType;
import com.torrotix.air.plugin_command.AutomationPlugin;
import com.torrotix.air.plugin_command.Command;
import com.torrotix.air.plugin_command.properties.SelectValue;
import com.torrotix.air.plugin_command.upgrade.PluginUpgrade;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_def.PropDef.PropDefType;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.plugin.Plugin;
import com.torrotix.ds.plugin.PluginFactory;
import com.torrotix.ds.plugin.PluginLoader;

import java.io.File;

/**
 * This class will load a component-source config plugin into the database.
 */
public class SourceConfigPluginLoader extends PluginLoader<SourceConfigPlugin> {

    /**
     * Constructor
     * @param file the file from which we load the plugin
     */
    public SourceConfigPluginLoader(File file) {
        // pluginFile is inherited from PluginLoader, which reads the plugin from it during
        // loadPlugin.
        this.pluginFile = file;
    }

    /**
     * Load plugin name - version from database
     */
    @Override
    protected SourceConfigPlugin getPlugin(String pluginId, Long pluginVersion) {
        return getPluginFactory().getPlugin(pluginId, pluginVersion);
    }

    /**
     * Get latest plugin info from database
     */
    @Override
    protected SourceConfigPlugin getLatestPluginVersion(String pluginId) {
        return getPluginFactory().getLatestPluginVersion(pluginId);
    }

    /**
     * Upgrades SourceConfig properties
     */
    @Override
    public void runPluginUpgrade(Plugin existingPlugin, Plugin newPlugin, PluginUpgrade upgradeData) {
        // Both plugins must be SourceConfigPlugin instances, otherwise the casts throw
        // ClassCastException before any property is migrated.
        SourceConfigPluginMigrator migrator = new SourceConfigPluginMigrator((SourceConfigPlugin) existingPlugin,
                (SourceConfigPlugin) newPlugin, upgradeData);

        migrator.upgradeProperties();
    }

    @Override
    protected SourceConfigPlugin createPlugin(AutomationPlugin rawPlugin) {
        // Goes through the factory so the new plugin and its empty property sheets are saved in
        // the session straight away.
        return getPluginFactory().createPlugin(rawPlugin.getId(), rawPlugin.getVersion());
    }

    /**
     * Source config plugins have no commands to create.
     */
    @Override
    protected void createNewCommand(SourceConfigPlugin plugin, Command rawCommand) {
    }

    /**
     * Checks that the plugin is a source plugin.
     * @throws RuntimeException if the plugin is of the wrong type
     */
    @Override
    protected void checkPluginType(AutomationPlugin rawPlugin) {
        PluginExtension extension = (PluginExtension) rawPlugin.getExtension();
        PluginType type = extension.getType();
        // Any other extension type stops the load with a RuntimeException naming both the expected
        // and the received type.
        if (!type.equals(PluginType.Source)) {
            throw new RuntimeException(String.format(
                    "Expecting %s plugin and recieved %s plugin", PluginType.Source, type));
        }
    }

    @Override
    public void setPluginMetadata(SourceConfigPlugin plugin, AutomationPlugin rawPlugin, String hash) {
        // The base metadata is set first; then each property group whose type is Component or
        // Import renames and fills the matching sheet. Groups of other types are skipped, and a
        // later group of the same type renames the sheet again and merges its properties into it.
        super.setPluginMetadata(plugin, rawPlugin, hash);

        for (PluginPropertyGroup propGroup : ((PluginExtension) rawPlugin.getExtension()).getPropertyGroups()) {
            if (propGroup.getType().equals(PropertyGroupType.Component)) {
                plugin.setComponentPropSheetName(propGroup.getName());
                createSourceProperties(plugin.getComponentPropSheetDef(), propGroup);
            }
            if (propGroup.getType().equals(PropertyGroupType.Import)) {
                plugin.setImportPropSheetName(propGroup.getName());
                createSourceProperties(plugin.getImportPropSheetDef(), propGroup);
            }
        }
    }

    private void createSourceProperties(PropSheetDef propSheetDef, PluginPropertyGroup propGroup) {
        for (PropertyGroupProperty prop : propGroup.getProperties()) {
            PropDefType convertedType = convertPropType(prop.getPropertyUI().getType().toString());

            // Definitions are found by name, so reloading or upgrading updates existing ones in
            // place. The type is set only when a definition is first created, so an existing one
            // keeps its earlier type.
            PropDef result = propSheetDef.getPropDef(prop.getName());
            if (result == null) {
                result = new PropDef(propSheetDef, prop.getName());
                propSheetDef.addPropDef(result);
                result.setType(convertedType);
            }

            // Allowed values are always cleared, then refilled only when the declared type is
            // SELECT or MULTI_SELECT, so options from an earlier load never survive.
            result.removeAllAllowedValues();
            if (convertedType == PropDefType.SELECT || convertedType == PropDefType.MULTI_SELECT) {
                for (SelectValue newVal : prop.getAllowedValues()) {
                    result.addAllowedValue(newVal.getValue(), newVal.getLabel());
                }
            }

            // These attributes are overwritten on every load, for new and existing definitions
            // alike.
            result.setDefaultValue(prop.getPropertyUI().getDefaultValue());
            result.setLabel(prop.getPropertyUI().getLabel());
            result.setRequired(prop.isRequired());
            result.setHidden(prop.getPropertyUI().isHidden());
            result.setDescription(prop.getPropertyUI().getDescription());
            result.setPlaceholder(prop.getPropertyUI().getPlaceholder());
        }
    }

    @Override
    protected PluginFactory<SourceConfigPlugin> getPluginFactory() {
        return FactoryLookup.getSourceConfigPluginFactory();
    }

    @Override
    public SourceConfigPlugin loadPlugin() throws Exception {
        SourceConfigPlugin result = super.loadPlugin();
        // Runs only after super.loadPlugin returns; if loading throws, the file stays on disk.
        deletePluginFile();
        return result;
    }
}
