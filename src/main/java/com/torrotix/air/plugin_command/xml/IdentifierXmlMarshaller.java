/*
 * Fills the AutomationPlugin on top of the marshalling context from the identifier element's
 * attributes: id and name are copied as given, while version is trimmed and parsed as a long. A
 * parse failure is wrapped, so the caller sees a MarshallingRuntimeException.
 */
package com.torrotix.air.plugin_command.xml;

import com.torrotix.air.plugin_command.AutomationPlugin;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.commons.xml.marshall.MarshallingContext;
import com.torrotix.commons.xml.marshall.MarshallingRuntimeException;
import com.torrotix.commons.xml.marshall.XmlMarshallerBase;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Sets the plugin's id, name and version (an integer) from the identifier attributes.
 */
class IdentifierXmlMarshaller extends XmlMarshallerBase {
    private static final Logger logger = Logger.getLogger(IdentifierXmlMarshaller.class);
    static final String ID_ATTRIBUTE = "id";
    static final String NAME_ATTRIBUTE = "name";
    static final String VERSION_ATTRIBUTE = "version";

    IdentifierXmlMarshaller() {
        super("identifier");
    }

    @Override
    public void unmarshall(Element element, MarshallingContext context) throws MarshallingRuntimeException {
        logger.trace("Unmarshalling '" + element.getNodeName() + "'.");
        // The cast assumes the plugin marshaller's object is still on top; anything else fails
        // with ClassCastException.
        AutomationPlugin plugin = (AutomationPlugin) context.get();
        plugin.setId(DOMUtils.getAttribute(element, ID_ATTRIBUTE));
        plugin.setName(DOMUtils.getAttribute(element, NAME_ATTRIBUTE));
        String version = DOMUtils.getAttribute(element, VERSION_ATTRIBUTE);
        try {
            // For example " 12 " becomes 12, while "1.2", or an attribute lookup that comes back
            // null, fails here and is rethrown with the raw text in the message.
            plugin.setVersion(Long.parseLong(version.trim()));
        }
        catch (NumberFormatException | NullPointerException e) {
            throw new MarshallingRuntimeException(
                    new IllegalArgumentException("Invalid plugin version: " + version, e));
        }
    }
}
