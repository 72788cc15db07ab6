/*
 * Moves a workflow's plugin step from an older version of a plugin onto a command of a newer
 * installed version of that plugin, carrying its property values through the declared renames. The
 * constructor captures the target plugin's identity, builds a map from command name to command ID,
 * and loads the plugin's upgrade data once. migratePluginStep follows the chain of command
 * upgrades between the step's plugin version and the target version, switches the step to the
 * resulting command's ID, and then replays each command upgrade's property upgrades over the
 * step's properties. A set of property names whose values are "using defaults" is threaded through
 * the property pass, so that values left at the old default can take the new default.
 */
package com.torrotix.ds.plugin.automation;

import com.torrotix.air.plugin_command.upgrade.CommandUpgrade;
import com.torrotix.air.plugin_command.upgrade.PluginUpgrade;
import com.torrotix.air.plugin_command.upgrade.PluginVersionMigration;
import com.torrotix.air.plugin_command.upgrade.PropertyUpgrade;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.ds.subsys.deploy.workflow.activity.PluginCommandActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Migrates plugin steps of older versions of a plugin to the given newer
 * version of the same plugin, following its command and property upgrades.
 */
public class AutomationPluginMigrator {

    /**
     * Upgrade data read from the new plugin's zip; queried by version range each time a command's
     * upgrade chain is built.
     */
    private final PluginUpgrade upgradeData;
    private final String pluginId;
    private final Long pluginVersion;
    private final UUID pluginUUID;
    private final String pluginHash;
    /**
     * Keyed by each command name of the new plugin; Collectors.toMap throws IllegalStateException
     * if two commands share a name.
     */
    private final Map<String, UUID> commandNameToId;

    /**
     * Loading seam: the one-argument constructor uses this default, and the two-argument
     * constructor accepts another loader.
     */
    static class UpgradeLoader {

        PluginUpgrade loadUpgrades(AutomationPlugin newPlugin) {
            File pluginFile = newPlugin.getPluginZip();
            try {
                return new AutomationPluginLoader(pluginFile).loadUpgradeData(pluginFile);
            }
            catch (Exception e) {
                // Any failure reading the zip is rethrown unchecked, so construction fails instead
                // of yielding a migrator without upgrade data.
                throw new RuntimeException(e.getMessage(), e);
            }
        }
    }

    public AutomationPluginMigrator(AutomationPlugin newPlugin, UpgradeLoader loader) {
        this.pluginHash = newPlugin.getPluginHash();
        this.pluginUUID = newPlugin.getId();
        this.pluginId = newPlugin.getPluginId();
        this.pluginVersion = newPlugin.getPluginVersion();
        this.commandNameToId = newPlugin.getCommands().stream()
                .collect(Collectors.toMap(Command::getName, Command::getId));

        // Loaded eagerly, so every migrator construction reads the plugin zip.
        this.upgradeData = loader.loadUpgrades(newPlugin);
    }

    public AutomationPluginMigrator(AutomationPlugin newPlugin) {
        this(newPlugin, new UpgradeLoader());
    }

    /**
     * performs the upgrade on the old plugin activity
     * 
     * @param pluginChild
     * @param existingCommand
     * @return true if modifications were made. False otherwise.
     */
    public boolean migratePluginStep(PluginCommandActivity pluginChild, Command existingCommand) {
        // Returns true only when the final command name exists in the new plugin; a step of
        // another plugin (null name) or a name with no matching command leaves the step untouched.
        boolean changed = false;
        String upgradedCommandName = getUpgradedCommandName(existingCommand);
        if (upgradedCommandName != null) {
            UUID upgradedCommandId = this.commandNameToId.get(upgradedCommandName);
            if (upgradedCommandId != null) {
                changed = true;

                pluginChild.setPluginCommandId(upgradedCommandId.toString());
                // existingCommand is passed rather than read back from the step, because the step
                // now refers to the new command while defaults and the upgrade chain come from the
                // old one.
                upgradeStepProperties(pluginChild, existingCommand);
            }
        }

        return changed;
    }

    /**
     * Default detection uses the old command's property definitions and runs once, before any
     * rename. Each command upgrade in the chain is then applied in order, and each one sees the
     * properties left by the previous one. For example, a property x renamed to y and then to z is
     * moved to y by the first pass and to z by the second.
     */
    public void upgradeStepProperties(PluginCommandActivity pluginChild, Command existingCommand) {
        Set<String> usingDefaults = getPropertiesUsingDefault(pluginChild.getPluginProperties(),
                existingCommand);

        for (CommandUpgrade commandUpgrade : getCommandUpgradesForCommand(existingCommand)) {
            // handlePropertyUpgrade removes each migrated old name from this map, so
            // overrideProperties can clear those old names on the step.
            Map<String, String> oldProps = pluginChild.getPluginProperties();
            HashMap<String, String> newProps = new HashMap<>();
            for (PropertyUpgrade propertyUpgrade : commandUpgrade.getPropertyUpgradeList()) {
                handlePropertyUpgrade(propertyUpgrade, usingDefaults, oldProps, newProps);
            }

            // old properties that arent migrated are removed
            // new properties that weren't there before are added
            // to the map
            overrideProperties(pluginChild, oldProps, newProps);
        }
    }

    /**
     * An empty old name means the property kept its name. If the old property exists, its value
     * moves to the new name, unless it matched the old default and the upgrade gives a non-null
     * default, in which case the new default is used. For example, "timeout" at its old default
     * "30", upgraded to "timeoutSecs" with default "60", yields timeoutSecs=60. If the old
     * property is missing, the new name gets the upgrade's default, which may be null.
     */
    private void handlePropertyUpgrade(PropertyUpgrade propertyUpgrade, Set<String> usingDefaults,
            Map<String, String> oldProps, Map<String, String> newProps) {
        String newName = propertyUpgrade.getName();
        String oldName = propertyUpgrade.getOldName();
        if (StringUtils.isEmpty(oldName)) {
            oldName = newName;
        }

        String defaultValue = propertyUpgrade.getDefaultValue();
        boolean isUsingDefault = usingDefaults.contains(oldName);
        String existingValue = oldProps.get(oldName);

        if (oldProps.containsKey(oldName)) {
            String value = existingValue;
            if (isUsingDefault) {
                if (defaultValue != null) {
                    value = defaultValue;
                }

                // The default marker follows the rename so that a later upgrade in the chain,
                // whose old name is this new name, still treats the value as a default.
                usingDefaults.remove(oldName);
                usingDefaults.add(newName);
            }

            oldProps.remove(oldName);
            newProps.put(newName, value);
        }
        else {
            newProps.put(newName, defaultValue);
            // Marked as using a default so that a later upgrade in the chain may replace it with
            // its own default.
            usingDefaults.add(newName);
        }
    }

    /**
     * The clear runs before the writes. When a property keeps its name, it is first cleared (it
     * was removed from oldProps) and then restored from newProps.
     */
    private void overrideProperties(PluginCommandActivity pluginChild,
            Map<String, String> oldProps, Map<String, String> newProps) {

        for (String key : pluginChild.getPluginProperties().keySet()) {
            if (!oldProps.containsKey(key)) {
                // setting null removes
                pluginChild.setPluginPropertyValue(key, null);
            }
        }

        for (String key : newProps.keySet()) {
            pluginChild.setPluginPropertyValue(key, newProps.get(key));
        }
    }

    /**
     * A property counts as using its default when its current value, with null treated as "",
     * equals the definition's default. An unset property with default "" matches; an unset
     * property with default "30" or a null default does not.
     */
    private Set<String> getPropertiesUsingDefault(Map<String, String> props,
            Command existingCommand) {

        Set<String> result = new HashSet<>();
        for (PropDef propDef : existingCommand.getPropSheetDef().getPropDefList()) {
            String propName = propDef.getName();
            String defaultValue = propDef.getDefaultValue();
            String currentValue = props.get(propName);
            if (currentValue == null) {
                currentValue = "";
            }

            if (currentValue.equals(defaultValue)) {
                result.add(propName);
            }
        }

        return result;
    }

    /**
     * Given a command, return a list of the chain of command
     * upgrades that are upgrading the command to its latest name. Each
     * CommandUpgrade is the upgrade that occurred within the old command start
     * version and target plugin version.
     * 
     * @param command
     *            Command to find the upgrade for
     * @return A list of CommandUpgrades that is ordered in the sequence that
     *         they occurred.
     */
    private List<CommandUpgrade> getCommandUpgradesForCommand(Command command) {
        // The empty result covers commands of other plugins and commands with no matching upgrade.
        List<CommandUpgrade> result = new ArrayList<>();

        AutomationPlugin existingPlugin = command.getPlugin();
        String commandName = command.getName();
        if (StringUtils.equals(existingPlugin.getPluginId(), getPluginId())) {
            // Migrations are walked in the order returned. In each one, the first upgrade that
            // names the current command with no old name, or whose old name is the current name,
            // is taken, and the tracked name follows it. For example, "Deploy" → "Deploy App" in
            // one migration and "Deploy App" → "Deploy Application" in the next yields both
            // upgrades.
            List<PluginVersionMigration> pluginMigrations = this.upgradeData
                    .getMigrationsForVersions(existingPlugin.getPluginVersion(), getPluginVersion());
            for (PluginVersionMigration migration : pluginMigrations) {
                for (CommandUpgrade commandUpgrade : migration.getCommandUpgradeList()) {
                    if (StringUtils.equals(commandUpgrade.getName(), commandName)
                            && commandUpgrade.getOldName() == null
                            || StringUtils.equals(commandUpgrade.getOldName(), commandName)) {
                        commandName = commandUpgrade.getName();
                        result.add(commandUpgrade);
                        // At most one command upgrade is taken from each version migration.
                        break;
                    }

                }
            }
        }

        return result;
    }

    /**
     * @return ID of this currently installed instance
     */
    public UUID getPluginUUID() {
        return pluginUUID;
    }

    /**
     * @return hash code of this currently installed instance
     */
    public String getPluginHash() {
        return this.pluginHash;
    }

    private String getPluginId() {
        return pluginId;
    }

    private Long getPluginVersion() {
        return pluginVersion;
    }

    /**
     * Follow the chain of command-upgrades until you reach the end.
     * 
     * @param oldCommand
     * @return the upgraded command name, or null if the command belongs to another plugin
     */
    public String getUpgradedCommandName(Command oldCommand) {
        // Null only for a command of a different plugin ID; otherwise the result is the old name
        // when no upgrade applies, or the last upgrade's name.
        String result = null;
        if (oldCommand.getPlugin().getPluginId().equals(this.getPluginId())) {
            // By default, just use the same name as given
            result = oldCommand.getName();

            List<CommandUpgrade> upgrades = getCommandUpgradesForCommand(oldCommand);
            if (!upgrades.isEmpty()) {
                // Return the name of the last name change.
                result = upgrades.get(upgrades.size() - 1).getName();
            }
        }

        return result;
    }
}
