/*
 * Handles the plugin-upgrade root element. It pushes a PluginUpgradeBuilder so that child migrate
 * elements can add their migrations to it, then replaces the builder on the context with the
 * finished PluginUpgrade.
 */
package com.torrotix.air.plugin_command.upgrade.xml;

import com.torrotix.commons.xml.marshall.MarshallingContext;
import com.torrotix.commons.xml.marshall.MarshallingRuntimeException;
import com.torrotix.commons.xml.marshall.XmlMarshallerBase;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class PluginUpgradeXmlMarshaller extends XmlMarshallerBase {
    private static final Logger logger = Logger.getLogger(PluginUpgradeXmlMarshaller.class);

    protected PluginUpgradeXmlMarshaller() {
        super("plugin-upgrade");
    }

    @Override
    public void unmarshall(Element element, MarshallingContext context) throws MarshallingRuntimeException {
        logger.trace("Unmarshalling '" + element.getNodeName() + "'.");

        PluginUpgradeBuilder builder = new PluginUpgradeBuilder();
        context.push(builder);
        
        PluginUpgradeMarshallEngine.getInstance().unmarshallChildElements(element, context);
        
        context.pop();
        // The finished PluginUpgrade is left on the context as the result of reading the root
        // element.
        context.push(builder.build());
    }
}
