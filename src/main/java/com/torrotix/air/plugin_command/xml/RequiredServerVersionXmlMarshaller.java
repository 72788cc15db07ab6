package com.torrotix.air.plugin_command.xml;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.commons.xml.marshall.MarshallingContext;
import com.torrotix.commons.xml.marshall.MarshallingRuntimeException;
import com.torrotix.commons.xml.marshall.XmlMarshallerBase;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * The lowest server version the plugin runs with. Only the server checks it, when the plugin is
 * loaded; at run time on the agent it is only logged.
 */
class RequiredServerVersionXmlMarshaller extends XmlMarshallerBase {
    private static final Logger logger = Logger.getLogger(RequiredServerVersionXmlMarshaller.class);

    RequiredServerVersionXmlMarshaller() {
        super("required-server-version");
    }

    @Override
    public void unmarshall(Element element, MarshallingContext context) throws MarshallingRuntimeException {
        logger.trace("Unmarshalling '" + element.getNodeName() + "'.");
        if (logger.isDebugEnabled()) {
            logger.debug("Plugin requires server version " + DOMUtils.getChildText(element).trim());
        }
    }
}
