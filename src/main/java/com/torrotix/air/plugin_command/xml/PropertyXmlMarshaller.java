/*
 * Builds one PluginCommandProperty from a property element's name and required attributes and
 * pushes it so the value children can add allowed values to it. After those children return, it
 * pops the property and adds it to the PropertyHolder that was on top before the push.
 */
package com.torrotix.air.plugin_command.xml;

import com.torrotix.air.plugin_command.properties.PluginCommandProperty;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.commons.xml.marshall.MarshallingContext;
import com.torrotix.commons.xml.marshall.MarshallingRuntimeException;
import com.torrotix.commons.xml.marshall.XmlMarshallerBase;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * One property of a step type, with its allowed values.
 */
class PropertyXmlMarshaller extends XmlMarshallerBase {
    private static final Logger logger = Logger.getLogger(PropertyXmlMarshaller.class);
    static final String NAME_ATTRIBUTE = "name";
    static final String REQUIRED_ATTRIBUTE = "required";

    PropertyXmlMarshaller() {
        super("property");
    }

    @Override
    public void unmarshall(Element element, MarshallingContext context) throws MarshallingRuntimeException {
        logger.trace("Unmarshalling '" + element.getNodeName() + "'.");
        // Taken before the push, since afterwards the top is the new property.
        PropertyHolder holder = (PropertyHolder) context.get();
        String required = DOMUtils.getAttribute(element, REQUIRED_ATTRIBUTE);
        PluginCommandProperty property = new PluginCommandProperty(
                DOMUtils.getAttribute(element, NAME_ATTRIBUTE),
                Boolean.parseBoolean(required == null ? null : required.trim()),
                null);
        context.push(property);
        AutomationPluginRuntimeMarshallEngine.getInstance().unmarshallChildElements(element, context);
        context.pop();
        holder.addPluginProp(property);
    }
}
