/*
 * Treats migrate-properties purely as a grouping element: it builds nothing and leaves the context
 * unchanged. It passes its children to the engine, so nested migrate-property elements attach to
 * whatever builder is on top, such as a command builder.
 */
package com.torrotix.air.plugin_command.upgrade.xml;

import com.torrotix.commons.xml.marshall.MarshallingContext;
import com.torrotix.commons.xml.marshall.MarshallingRuntimeException;
import com.torrotix.commons.xml.marshall.XmlMarshallerBase;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class PropertiesXmlMarshaller extends XmlMarshallerBase {
    private static final Logger logger = Logger.getLogger(PropertiesXmlMarshaller.class);

    protected PropertiesXmlMarshaller() {
        super("migrate-properties");
    }

    @Override
    public void unmarshall(Element element, MarshallingContext context) throws MarshallingRuntimeException {
        logger.trace("Unmarshalling '" + element.getNodeName() + "'.");

        PluginUpgradeMarshallEngine.getInstance().unmarshallChildElements(element, context);
    }
}
