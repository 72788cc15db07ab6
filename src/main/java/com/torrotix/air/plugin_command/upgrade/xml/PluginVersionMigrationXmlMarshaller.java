/*
 * Reads a migrate element into a PluginVersionMigration and appends it to the PluginUpgradeBuilder
 * on top of the context. It pushes its own builder so that child migrate-command and migrate-id
 * elements reach it. It then parses to-version, unmarshalls the children, pops, and builds.
 */
package com.torrotix.air.plugin_command.upgrade.xml;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.commons.xml.marshall.MarshallingContext;
import com.torrotix.commons.xml.marshall.MarshallingRuntimeException;
import com.torrotix.commons.xml.marshall.XmlMarshallerBase;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class PluginVersionMigrationXmlMarshaller extends XmlMarshallerBase {
    public static final String TO_VERSION_ATTRIBUTE = "to-version";
    
    private static final Logger logger = Logger.getLogger(PluginVersionMigrationXmlMarshaller.class);

    protected PluginVersionMigrationXmlMarshaller() {
        super("migrate");
    }

    @Override
    public void unmarshall(Element element, MarshallingContext context) throws MarshallingRuntimeException {
        logger.trace("Unmarshalling '" + element.getNodeName() + "'.");

        PluginUpgradeBuilder pluginUpgradeBuilder = (PluginUpgradeBuilder) context.get();
        
        PluginVersionMigrationBuilder migrationBuilder = new PluginVersionMigrationBuilder();
        context.push(migrationBuilder);
        
        String toVersionString = DOMUtils.getAttribute(element, TO_VERSION_ATTRIBUTE);
        // Long.valueOf throws NumberFormatException on text that is not a decimal long, such as
        // "1.5".
        Long toVersion = Long.valueOf(toVersionString);
        migrationBuilder.setToVersion(toVersion);
        
        PluginUpgradeMarshallEngine.getInstance().unmarshallChildElements(element, context);
        
        // Popping before the add puts the plugin upgrade builder back on top for the next migrate
        // sibling.
        context.pop();
        pluginUpgradeBuilder.addPluginVersionMigration(migrationBuilder.build());
    }
}
