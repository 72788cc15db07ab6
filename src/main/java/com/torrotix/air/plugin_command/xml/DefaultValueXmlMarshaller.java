package com.torrotix.air.plugin_command.xml;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.commons.xml.marshall.MarshallingContext;
import com.torrotix.commons.xml.marshall.MarshallingRuntimeException;
import com.torrotix.commons.xml.marshall.XmlMarshallerBase;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * The default value inside property-ui. The server fills defaults in before a step is sent, so
 * the agent only logs it.
 */
class DefaultValueXmlMarshaller extends XmlMarshallerBase {
    private static final Logger logger = Logger.getLogger(DefaultValueXmlMarshaller.class);

    DefaultValueXmlMarshaller() {
        super("default-value");
    }

    @Override
    public void unmarshall(Element element, MarshallingContext context) throws MarshallingRuntimeException {
        logger.trace("Unmarshalling '" + element.getNodeName() + "'.");
        if (logger.isTraceEnabled()) {
            logger.trace("Default value: " + DOMUtils.getChildText(element).trim());
        }
    }
}
