/*
 * Adds one allowed value to the PluginCommandProperty that PropertyXmlMarshaller keeps on top of
 * the context while it reads a property's children. The label comes from the label attribute and
 * the value from the trimmed element text.
 */
package com.torrotix.air.plugin_command.xml;

import com.torrotix.air.plugin_command.properties.PluginCommandProperty;
import com.torrotix.air.plugin_command.properties.SelectValue;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.commons.xml.marshall.MarshallingContext;
import com.torrotix.commons.xml.marshall.MarshallingRuntimeException;
import com.torrotix.commons.xml.marshall.XmlMarshallerBase;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * One allowed value of a select property: label attribute, value as text.
 */
class ValueXmlMarshaller extends XmlMarshallerBase {
    private static final Logger logger = Logger.getLogger(ValueXmlMarshaller.class);
    static final String LABEL_ATTRIBUTE = "label";

    ValueXmlMarshaller() {
        super("value");
    }

    @Override
    public void unmarshall(Element element, MarshallingContext context) throws MarshallingRuntimeException {
        logger.trace("Unmarshalling '" + element.getNodeName() + "'.");
        PluginCommandProperty property = (PluginCommandProperty) context.get();
        // Each value element makes one addAllowedValue call; a value element read outside a
        // property fails at the cast above.
        property.addAllowedValue(new SelectValue(
                DOMUtils.getAttribute(element, LABEL_ATTRIBUTE),
                DOMUtils.getChildText(element).trim()));
    }
}
