/*
 * Entry point for the root plugin element: it checks that the context's top object is an
 * AutomationPlugin and then hands every child element to the engine singleton, which sends header,
 * step-type and other children to their own marshallers.
 */
package com.torrotix.air.plugin_command.xml;

import com.torrotix.air.plugin_command.AutomationPlugin;
import com.torrotix.commons.xml.marshall.MarshallingContext;
import com.torrotix.commons.xml.marshall.MarshallingRuntimeException;
import com.torrotix.commons.xml.marshall.XmlMarshallerBase;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * The root element. Expects the AutomationPlugin to fill on top of the context.
 */
class PluginXmlMarshaller extends XmlMarshallerBase {
    private static final Logger logger = Logger.getLogger(PluginXmlMarshaller.class);

    PluginXmlMarshaller() {
        super("plugin");
    }

    @Override
    public void unmarshall(Element element, MarshallingContext context) throws MarshallingRuntimeException {
        logger.trace("Unmarshalling '" + element.getNodeName() + "'.");
        // Checked before any child runs, so a wrong context fails at once with
        // IllegalStateException rather than with a ClassCastException inside a child.
        if (!(context.get() instanceof AutomationPlugin)) {
            throw new IllegalStateException("plugin element needs an AutomationPlugin on the context");
        }
        AutomationPluginRuntimeMarshallEngine.getInstance().unmarshallChildElements(element, context);
    }
}
