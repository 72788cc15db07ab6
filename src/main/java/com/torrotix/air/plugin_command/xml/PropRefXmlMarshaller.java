/*
 * Adds one property name or wildcard from a prop-ref element to the CommandLineBuilder on top of
 * the context. The name comes from the name attribute, or from the element's trimmed text when the
 * attribute lookup gives null.
 */
package com.torrotix.air.plugin_command.xml;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.commons.xml.marshall.MarshallingContext;
import com.torrotix.commons.xml.marshall.MarshallingRuntimeException;
import com.torrotix.commons.xml.marshall.XmlMarshallerBase;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * A property name, or a wildcard (*, ?) matching property names, for env.
 */
class PropRefXmlMarshaller extends XmlMarshallerBase {
    private static final Logger logger = Logger.getLogger(PropRefXmlMarshaller.class);
    static final String NAME_ATTRIBUTE = "name";

    PropRefXmlMarshaller() {
        super("prop-ref");
    }

    @Override
    public void unmarshall(Element element, MarshallingContext context) throws MarshallingRuntimeException {
        logger.trace("Unmarshalling '" + element.getNodeName() + "'.");
        CommandLineBuilder builder = (CommandLineBuilder) context.get();
        String name = DOMUtils.getAttribute(element, NAME_ATTRIBUTE);
        if (name == null) {
            name = DOMUtils.getChildText(element).trim();
        }
        // Whitespace-only text trims to nothing and is rejected here, as is an empty name
        // attribute, which does not fall back to the text.
        if (name.isEmpty()) {
            throw new MarshallingRuntimeException(new IllegalArgumentException("prop-ref needs a name"));
        }
        builder.addPropertyRef(name);
    }
}
