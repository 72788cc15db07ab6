/*
 * A single shared engine maps each upgrade XML element name to its marshaller. Every marshaller
 * here calls getInstance to recurse into child elements, so each nesting level uses the same six
 * registrations.
 */
package com.torrotix.air.plugin_command.upgrade.xml;

import com.torrotix.commons.xml.marshall.MarshallingEngine;

public class PluginUpgradeMarshallEngine extends MarshallingEngine {
    private static final PluginUpgradeMarshallEngine instance = 
            new PluginUpgradeMarshallEngine();
    
    public static PluginUpgradeMarshallEngine getInstance() {
        return instance;
    }

    protected PluginUpgradeMarshallEngine() {
        // Runs once, when the static instance is created during class initialisation.
        registerMarshaller(new PluginUpgradeXmlMarshaller());
        registerMarshaller(new PluginVersionMigrationXmlMarshaller());
        registerMarshaller(new CommandUpgradeXmlMarshaller());
        registerMarshaller(new PropertyUpgradeXmlMarshaller());
        registerMarshaller(new PropertiesXmlMarshaller());
        registerMarshaller(new PluginIdUpgradeXmlMarshaller());
    }
}
