package com.torrotix.air.plugin_command.xml;

import com.torrotix.commons.xml.marshall.MarshallingContext;
import com.torrotix.commons.xml.marshall.MarshallingRuntimeException;
import com.torrotix.commons.xml.marshall.XmlMarshallerBase;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * How the server shows a property. The agent needs none of it, but its children are read so that
 * a default-value element is checked like everywhere else.
 */
class PropertyUIXmlMarshaller extends XmlMarshallerBase {
    private static final Logger logger = Logger.getLogger(PropertyUIXmlMarshaller.class);

    PropertyUIXmlMarshaller() {
        super("property-ui");
    }

    @Override
    public void unmarshall(Element element, MarshallingContext context) throws MarshallingRuntimeException {
        logger.trace("Unmarshalling '" + element.getNodeName() + "'.");
        AutomationPluginRuntimeMarshallEngine.getInstance().unmarshallChildElements(element, context);
    }
}
