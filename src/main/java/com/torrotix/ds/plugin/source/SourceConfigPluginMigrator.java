package com.torrotix.ds.plugin.source;

import com.torrotix.air.plugin_command.upgrade.CommandUpgrade;
import com.torrotix.air.plugin_command.upgrade.PluginUpgrade;
import com.torrotix.air.plugin_command.upgrade.PluginVersionMigration;
import com.torrotix.air.plugin_command.upgrade.PropertyUpgrade;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplateFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Upgrades source config properties for a given source config plugin.
 * All migrations between the existing plugin version and the new plugin version
 * are applied to the components and templates that use the plugin.
 */
public class SourceConfigPluginMigrator {
    private static final Logger log = Logger.getLogger(SourceConfigPluginMigrator.class);

    private SourceConfigPlugin existingPlugin;
    private SourceConfigPlugin newPlugin;
    private PluginUpgrade upgradeData;
    private String pluginName;

    private List<Component> pluginComponents;
    private List<ComponentTemplate> pluginTemplates;

    public SourceConfigPluginMigrator(SourceConfigPlugin existingPlugin, SourceConfigPlugin newPlugin,
            PluginUpgrade upgradeData) {
        this.existingPlugin = existingPlugin;
        this.newPlugin = newPlugin;
        this.upgradeData = upgradeData;
        this.pluginName = newPlugin.getName();
        this.pluginComponents = getComponentsUsingPlugin();
        this.pluginTemplates = getComponentTemplatesUsingPlugin();
    }

    /**
     * Runs an upgrade operation on all property sheets (components and
     * templates) that use this plugin
     */
    public void upgradeProperties() {
        if (log.isDebugEnabled()) {
            log.debug("Upgrade properties for source config plugin (" + pluginName + ")");
        }

        List<PluginVersionMigration> pluginMigrations = upgradeData.getMigrationsForVersions(
                existingPlugin.getPluginVersion(), newPlugin.getPluginVersion());

        // Perform the property name changes and add new properties for this plugin for each component
        migrateComponentProperties(pluginMigrations);

        // Perform the property name changes and add new properties for this plugin for each template
        migrateComponentTemplateProperties(pluginMigrations);
    }

    /**
     * Upgrade all component properties.
     * @param migrations
     */
    protected void migrateComponentProperties(List<PluginVersionMigration> migrations) {
        for (Component component : pluginComponents) {
            if (component.isDeleted()) {
                if (log.isDebugEnabled()) {
                    log.debug("Skipping deleted component " + component.getId());
                }
                continue;
            }
            if (log.isDebugEnabled()) {
                log.debug("Performing property upgrade for component (" + component.getId() + ")");
            }

            // oldPropSheetDef is used to determine if last used value matches the old default value.
            // We can get the old prop sheet definition from the existing source config propsheet.
            PropSheet componentSourceConfigPropSheet = component.getSourceConfigPropSheet();
            PropSheetDef oldPropSheetDef = null;
            if (componentSourceConfigPropSheet == null) {
                PropSheetGroup propSheetGroup = component.getPropSheetGroup();
                PropSheet propSheet = propSheetGroup.getPropSheet("componentProperties");
                PropSheet nullNamedPropsheet = propSheetGroup.getNullNamePropSheet();
                if (propSheet != null) {
                    component.setSourceConfigPluginProperties(propSheet.getPropMap());
                } else if (nullNamedPropsheet != null) {
                    component.setSourceConfigPluginProperties(nullNamedPropsheet.getPropMap());
                } else {
                    // Null prop sheets can occur when the component uses a template whose source config
                    // was changed without the component being updated. If the template's source config
                    // plugin differs from the component's, the prop sheet update is skipped.
                    ComponentTemplate template = component.getComponentTemplate();
                    if (template != null) {
                        String scPluginName = component.getSourceConfigPluginName();
                        String templateScPluginName = template.getSourceConfigPluginName();
                        if (!Objects.equals(scPluginName, templateScPluginName)) {
                            if (log.isDebugEnabled()) {
                                String msg = String.format("Component Template %s source config " +
                                        "for Component %s (%s) was changed but the component was never updated",
                                        template.toString(), component.getName(), component.getId());
                                log.debug(msg);
                            }
                            continue;
                        }
                    }

                    if (log.isDebugEnabled()) {
                        String msg = String.format("Component %s with null source config prop sheet is being " +
                                        "upgraded from plugin %s version %s to %s version %s", component, pluginName,
                                existingPlugin.getReleaseVersion(), newPlugin.getName(), newPlugin.getReleaseVersion());
                        log.debug(msg);
                    }
                }
            } else {
                oldPropSheetDef = componentSourceConfigPropSheet.getPropSheetDef();
            }

            // This will reset the component's source config propsheetdef. We must do so before
            // making any changes to the properties.
            component.updateSourceConfigPropSheetDef();

            for (PluginVersionMigration migration : migrations) {
                if (log.isDebugEnabled()) {
                    log.debug("Migrating plugin version (" + migration.getVersion() + ")");
                }
                migrateSourceConfigPropSheetProperties(component.getSourceConfigPropSheet(), migration, oldPropSheetDef);
            }
        }
    }

    /**
     * Upgrade the property sheet for each available template to include all
     * new property definitions.
     */
    private void migrateComponentTemplateProperties(List<PluginVersionMigration> migrations) {
        for (ComponentTemplate template : pluginTemplates) {
            if (template.isDeleted()) {
                if (log.isDebugEnabled()) {
                    log.debug("Skipping deleted component template " + template.getId());
                }
                continue;
            }
            if (log.isDebugEnabled()) {
                log.debug("Performing property upgrade for component template (" + template.getId() + ")");
            }
            PropSheet templatePropSheet = template.getSourceConfigPropSheet();
            PropSheetDef oldPropSheetDef = templatePropSheet.getPropSheetDef();

            templatePropSheet.disableValidValueEnforcement();

            for (PluginVersionMigration migration : migrations) {
                if (log.isDebugEnabled()) {
                    log.debug("Migrating plugin version (" + migration.getVersion() + ")");
                }
                migrateSourceConfigPropSheetProperties(templatePropSheet, migration, oldPropSheetDef);
            }

            templatePropSheet.enableValidValueEnforcement();
        }
    }

    /**
     * Performs the actual rename and mapping of legacy fields to new fields.
     *
     * @param propSheet
     * @param migration
     * @param oldPropSheetDef
     */
    private void migrateSourceConfigPropSheetProperties(PropSheet propSheet, PluginVersionMigration migration,
            PropSheetDef oldPropSheetDef) {

        Map<String, String> propMap = propSheet.getPropMap();
        for (CommandUpgrade command : migration.getCommandUpgradeList()) {

            for (PropertyUpgrade property : command.getPropertyUpgradeList()) {
                String newName = property.getName();
                String oldName = property.getOldName();
                String defaultValue = property.getDefaultValue();

                if (log.isDebugEnabled()) {
                    log.debug("Performing property upgrade (" +
                            newName + ", " + oldName + ", " +
                            defaultValue + ")");
                }

                PropDef oldPropDef = null;
                if (oldName == null) {
                    // New property addition
                    if (oldPropSheetDef != null) {
                        oldPropDef = oldPropSheetDef.getPropDef(newName);
                    }
                    addOrUpdateProperty(propSheet, propMap, newName, defaultValue, oldPropDef);
                } else {
                    // Property rename
                    if (oldPropSheetDef != null) {
                        oldPropDef = oldPropSheetDef.getPropDef(oldName);
                    }
                    changePropertyName(propSheet, propMap, newName, oldName, defaultValue, oldPropDef);
                }
            }
        }
    }

    /**
     * For adding new properties, or potentially updating existing ones when we have a replacement mapping
     * @param propMap
     * @param newName
     */
    private void addOrUpdateProperty(PropSheet propSheet, Map<String, String> propMap,
            String newName, String defaultValue, PropDef oldPropDef) {
        if (propMap.containsKey(newName)) {
            String value = getValue(propMap, newName, defaultValue, propSheet, oldPropDef);
            propSheet.setPropValue(newName, value);
        }
        else {
            propSheet.setPropValue(newName, defaultValue);
        }
    }

    private void changePropertyName(PropSheet propSheet, Map<String, String> propMap,
            String newName, String oldName, String defaultValue, PropDef oldPropDef) {
        propSheet.removePropValue(propSheet.getPropValueObject(oldName));
        propSheet.setPropValue(newName, getValue(propMap, oldName, defaultValue, propSheet, oldPropDef));
    }

    private String getValue(Map<String, String> propMap, String name, String defaultValue,
            PropSheet propSheet, PropDef oldPropDef) {

        String value = propMap.get(name);

        boolean usedOldDefault = false;
        if (oldPropDef != null) {
            // If the last used value matched the old default value, override it with the new default.
            usedOldDefault = Objects.equals(oldPropDef.getDefaultValue(), value);
        }

        if (StringUtils.isEmpty(value) || usedOldDefault) {
            value = defaultValue;
        }

        return value;
    }

    private List<Component> getComponentsUsingPlugin() {
        return FactoryLookup.getComponentFactory().getComponentsUsingSourceConfig(newPlugin);
    }

    private List<ComponentTemplate> getComponentTemplatesUsingPlugin() {
        if (log.isDebugEnabled()) {
            log.debug("Getting templates using (" + pluginName + ")");
        }

        List<ComponentTemplate> templates = new ArrayList<ComponentTemplate>();

        ComponentTemplateFactory templateFactory = FactoryLookup.getComponentTemplateFactory();
        for (ComponentTemplate template : templateFactory.getAllComponentTemplates()) {
            SourceConfigPlugin plugin = template.getSourceConfigPlugin();
            if (plugin != null && plugin.getName().contentEquals(pluginName)) {
                templates.add(template);
            }
        }

        return templates;
    }

}
