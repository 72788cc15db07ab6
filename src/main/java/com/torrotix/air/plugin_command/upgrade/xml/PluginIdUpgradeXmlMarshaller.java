/*
 * Reads the old and new attributes of a migrate-id element into a PluginIdUpgrade and sets it on
 * the migration builder at the top of the context. It pushes nothing and reads no child elements.
 */
package com.torrotix.air.plugin_command.upgrade.xml;

import com.torrotix.air.plugin_command.upgrade.PluginIdUpgrade;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.commons.xml.marshall.MarshallingContext;
import com.torrotix.commons.xml.marshall.MarshallingRuntimeException;
import com.torrotix.commons.xml.marshall.XmlMarshallerBase;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class PluginIdUpgradeXmlMarshaller extends XmlMarshallerBase {
    public static final String NEW_VER_ATTRIBUTE = "new";
    public static final String OLD_VER_ATTRIBUTE = "old";
    
    private static final Logger logger = Logger.getLogger(PluginIdUpgradeXmlMarshaller.class);

    protected PluginIdUpgradeXmlMarshaller() {
        super("migrate-id");
    }

    @Override
    public void unmarshall(Element element, MarshallingContext context) throws MarshallingRuntimeException {
        logger.trace("Unmarshalling '" + element.getNodeName() + "'.");
        
        // Relies on the enclosing migrate element having pushed its builder; any other object on
        // top fails this cast.
        PluginVersionMigrationBuilder migrationBuilder = (PluginVersionMigrationBuilder) context.get();

        String oldVersion = DOMUtils.getAttribute(element, OLD_VER_ATTRIBUTE);
        String newVersion = DOMUtils.getAttribute(element, NEW_VER_ATTRIBUTE);
        
        PluginIdUpgrade idUpgrade = new PluginIdUpgrade(oldVersion, newVersion);
        // A second migrate-id inside the same migrate element replaces the first, because the
        // builder keeps only one value.
        migrationBuilder.setIdUpgrade(idUpgrade);
    }
}
