/*
 * Handles the header element by reading nothing itself and handing each child element to the
 * engine singleton with the context unchanged, so the identifier, tag and other child marshallers
 * act on whatever object, normally the AutomationPlugin, is on top.
 */
package com.torrotix.air.plugin_command.xml;

import com.torrotix.commons.xml.marshall.MarshallingContext;
import com.torrotix.commons.xml.marshall.MarshallingRuntimeException;
import com.torrotix.commons.xml.marshall.XmlMarshallerBase;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * The plugin header: identifier, description, tag and required server version.
 */
class HeaderXmlMarshaller extends XmlMarshallerBase {
    private static final Logger logger = Logger.getLogger(HeaderXmlMarshaller.class);

    HeaderXmlMarshaller() {
        super("header");
    }

    @Override
    public void unmarshall(Element element, MarshallingContext context) throws MarshallingRuntimeException {
        logger.trace("Unmarshalling '" + element.getNodeName() + "'.");
        AutomationPluginRuntimeMarshallEngine.getInstance().unmarshallChildElements(element, context);
    }
}
