/*
 * Reads the name, old and default attributes of a migrate-property element into a PropertyUpgrade.
 * It adds that to the command builder at the top of the context, pushes nothing and does not
 * descend into children.
 */
package com.torrotix.air.plugin_command.upgrade.xml;

import com.torrotix.air.plugin_command.upgrade.PropertyUpgrade;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.commons.xml.marshall.MarshallingContext;
import com.torrotix.commons.xml.marshall.MarshallingRuntimeException;
import com.torrotix.commons.xml.marshall.XmlMarshallerBase;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class PropertyUpgradeXmlMarshaller extends XmlMarshallerBase {
    public static final String NAME_ATTRIBUTE = "name";
    public static final String OLD_NAME_ATTRIBUTE = "old";
    public static final String DEFAULT_VALUE_ATTRIBUTE = "default";
    
    private static final Logger logger = Logger.getLogger(PropertyUpgradeXmlMarshaller.class);

    protected PropertyUpgradeXmlMarshaller() {
        super("migrate-property");
    }

    @Override
    public void unmarshall(Element element, MarshallingContext context) throws MarshallingRuntimeException {
        logger.trace("Unmarshalling '" + element.getNodeName() + "'.");

        // Works only beneath a migrate-command element, directly or through migrate-properties,
        // because only those leave a CommandUpgradeBuilder on top; anywhere else the cast fails.
        CommandUpgradeBuilder commandBuilder = (CommandUpgradeBuilder) context.get();

        String name = DOMUtils.getAttribute(element, NAME_ATTRIBUTE);
        String oldName = DOMUtils.getAttribute(element, OLD_NAME_ATTRIBUTE);
        String defaultValue = DOMUtils.getAttribute(element, DEFAULT_VALUE_ATTRIBUTE);
        PropertyUpgrade propertyUpgrade = new PropertyUpgrade(name, oldName, defaultValue);
        // Appended in document order, which is the order in which build later copies them.
        commandBuilder.addPropertyUpgrade(propertyUpgrade);
    }
}
