/*
 * Loads automation plugins from a plugin file by supplying the automation-specific hooks of the
 * inherited PluginLoader flow. It makes the file path canonical, does its persistence through the
 * automation plugin factory, rejects descriptors whose type is not Automation, and copies the tag
 * on top of the base metadata. Each raw command descriptor becomes a Command attached to the
 * plugin, with its name, description, sub-tag, type and resource roles, plus a property definition
 * for every declared property.
 */
package com.torrotix.ds.plugin.automation;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.plugin.server.ext.PluginCommandPropertyUIExtension;
import com.torrotix.air.plugin.server.ext.PluginCommandType;
import com.torrotix.air.plugin.server.ext.PluginExtension;
import com.torrotix.air.plugin.server.ext.PluginType;
import com.torrotix.air.plugin.server.ud.ext.UDCommandExtension;
import com.torrotix.air.plugin_command.properties.PluginCommandProperty;
import com.torrotix.air.plugin_command.properties.SelectValue;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.plugin.PluginFactory;
import com.torrotix.ds.plugin.PluginLoader;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class AutomationPluginLoader extends PluginLoader<AutomationPlugin> {

    private static final Logger log = Logger.getLogger(AutomationPluginLoader.class);

    /** The xml namespace for all plugin xml files */
    public static final String PLUGIN_SERVER_NS = "http://schemas.example/PluginServerXMLSchema_v1";

    /** Name of the 'plugin.xml'. */
    public static final String PLUGIN_DESCRIPTOR_FILE = "plugin.xml";
    public static final String PLUGIN_INFO_XML = "info.xml";
    public static final String PLUGIN_INFO_RELEASE_VERSION = "release-version";
    public static final String PLUGIN_SIG_FILE = "plugin.sig";
    public static final String PLUGIN_UPGRADE_FILE = "upgrade.xml";
    public static final String DIGEST_ALG = "SHA-256";

    /**
     * Taken from FactoryLookup once per loader, and used to resolve role names while commands are
     * created.
     */
    private final ResourceFactory resourceFactory;

    public AutomationPluginLoader(File pluginFile) throws IOException {
        super();
        // Making the path canonical resolves relative segments and links, and can throw
        // IOException, which the constructor declares.
        this.pluginFile = pluginFile.getCanonicalFile();
        this.resourceFactory = FactoryLookup.getResourceFactory();
    }

    protected AutomationPluginLoader(File pluginFile, FileCopier fileCopier) throws IOException {
        // This constructor matches the public one, except that the given FileCopier is passed to
        // the base loader.
        super(fileCopier);
        this.pluginFile = pluginFile.getCanonicalFile();
        this.resourceFactory = FactoryLookup.getResourceFactory();
    }

    @Override
    protected AutomationPlugin getPlugin(String pluginId, Long pluginVersion) {
        return getPluginFactory().getPlugin(pluginId, pluginVersion);
    }

    @Override
    protected AutomationPlugin getLatestPluginVersion(String pluginId) {
        return getPluginFactory().getLatestPluginVersion(pluginId);
    }

    @Override
    protected AutomationPlugin createPlugin(com.torrotix.air.plugin_command.AutomationPlugin rawPlugin) {
        return getPluginFactory().createPlugin(rawPlugin.getId(), rawPlugin.getVersion());
    }

    @Override
    protected void checkPluginType(com.torrotix.air.plugin_command.AutomationPlugin rawPlugin) {
        // An extension of any class other than PluginExtension fails the cast with
        // ClassCastException.
        PluginExtension extension = (PluginExtension) rawPlugin.getExtension();
        PluginType type = extension.getType();

        // Any type other than Automation aborts the load with a TranslatableException that names
        // the type received.
        if (!type.equals(PluginType.Automation)) {
            throw new TranslatableException("Expecting an automation plugin and recieved %s plugin", type.toString());
        }
    }

    @Override
    protected void setPluginMetadata(AutomationPlugin plugin,
                                     com.torrotix.air.plugin_command.AutomationPlugin rawPlugin, String hash) {
        super.setPluginMetadata(plugin, rawPlugin, hash);
        // The base metadata is set first, and then the tag is copied from the raw descriptor.
        plugin.setTag(rawPlugin.getTag());
    }

    @Override
    protected void createNewCommand(AutomationPlugin plugin, com.torrotix.air.plugin_command.Command newCommand) {
        if (log.isTraceEnabled()) {
            log.trace("Creating Command '" + newCommand.getName() + "'.");
        }

        // The command is built with the plugin as its owner and added to the plugin's list, so
        // both sides of the mapping agree and the plugin's cascade saves it.
        Command command = new Command(plugin);
        plugin.addCommand(command);
        command.setDescription(newCommand.getDescription());
        command.setName(newCommand.getName());

        UDCommandExtension ext = (UDCommandExtension) newCommand.getExtension();
        // A descriptor without an extension produces a command with only its name, description and
        // properties.
        if (ext != null) {
            String subTag = ext.getSubTag();
            if (subTag != null) {
                command.setSubTag(subTag);
            }

            // Role names are read only when a type is present, so a command that has roles but no
            // type gets no roles.
            if (ext.getType() != null) {
                PluginCommandType type = ext.getType();
                command.setType(type);
                if (log.isTraceEnabled()) {
                    log.trace("Setting plugin command type " + type);
                }

                // Get role name mappings
                for (String roleName : ext.getRoleNames()) {

                    if (log.isTraceEnabled()) {
                        log.trace("Adding command role " + roleName);
                    }
                    ResourceRole role = resourceFactory.getResourceRoleForName(roleName, true);
                    command.addResourceRole(role);
                }
            }
        }

        // Property definitions are attached to the command's own property sheet definition.
        PropSheetDef propGrp = command.getPropSheetDef();
        for (PluginCommandProperty commandProp : newCommand.getPluginProps()) {
            createPropDef(propGrp, commandProp);
        }
    }

    private PropDef createPropDef(PropSheetDef propGroup, PluginCommandProperty newProperty) {
        if (log.isTraceEnabled()) {
            log.trace("Creating Property '" + newProperty.getName() + "'.");
        }

        PropDef result = new PropDef(propGroup, newProperty.getName());

        // The extension is not checked for null, so a property with no UI extension fails when its
        // type is read.
        PluginCommandPropertyUIExtension extension = (PluginCommandPropertyUIExtension) newProperty.getExtension();

        propGroup.addPropDef(result);
        // The UI type is converted by its string form through the inherited convertPropType.
        PropDef.PropDefType convertedType = convertPropType(extension.getType().toString());
        result.setType(convertedType);

        // Allowed values are copied only for SELECT and MULTI_SELECT; any values declared for
        // other types are ignored.
        if (convertedType == PropDef.PropDefType.SELECT || convertedType == PropDef.PropDefType.MULTI_SELECT) {
            for (SelectValue newVal : newProperty.getAllowedValues()) {
                result.addAllowedValue(newVal.getValue(), newVal.getLabel());
            }
        }

        result.setDefaultValue(extension.getDefaultValue());
        result.setLabel(extension.getLabel());
        // Required comes from the property itself, while the default value, label, hidden flag and
        // description all come from its UI extension.
        result.setRequired(newProperty.isRequired());
        result.setHidden(extension.isHidden());
        result.setDescription(extension.getDescription());
        return result;
    }

    @Override
    protected PluginFactory<AutomationPlugin> getPluginFactory() {
        // This factory backs the getPlugin, getLatestPluginVersion and createPlugin overrides
        // above.
        return FactoryLookup.getAutomationPluginFactory();
    }
}
