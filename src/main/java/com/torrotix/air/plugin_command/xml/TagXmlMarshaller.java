/*
 * Sets the AutomationPlugin's tag to the trimmed text of the tag element; the plugin must be on
 * top of the context, as it is while the header children are read.
 */
package com.torrotix.air.plugin_command.xml;

import com.torrotix.air.plugin_command.AutomationPlugin;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.commons.xml.marshall.MarshallingContext;
import com.torrotix.commons.xml.marshall.MarshallingRuntimeException;
import com.torrotix.commons.xml.marshall.XmlMarshallerBase;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * The plugin tag: the menu path the plugin's steps are listed under.
 */
class TagXmlMarshaller extends XmlMarshallerBase {
    private static final Logger logger = Logger.getLogger(TagXmlMarshaller.class);

    TagXmlMarshaller() {
        super("tag");
    }

    @Override
    public void unmarshall(Element element, MarshallingContext context) throws MarshallingRuntimeException {
        logger.trace("Unmarshalling '" + element.getNodeName() + "'.");
        AutomationPlugin plugin = (AutomationPlugin) context.get();
        // Trimming keeps indentation and line breaks around the text out of the stored menu path.
        plugin.setTag(DOMUtils.getChildText(element).trim());
    }
}
