/*
 * Sets the description of whichever object is on top of the context: the plugin when the element
 * is read from header, or a Command for a step type.
 */
package com.torrotix.air.plugin_command.xml;

import com.torrotix.air.plugin_command.AutomationPlugin;
import com.torrotix.air.plugin_command.Command;
import com.torrotix.air.plugin_command.Utils;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.commons.xml.marshall.MarshallingContext;
import com.torrotix.commons.xml.marshall.MarshallingRuntimeException;
import com.torrotix.commons.xml.marshall.XmlMarshallerBase;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * The description of the plugin (inside header) or of a step type, whitespace collapsed.
 */
class DescriptionXmlMarshaller extends XmlMarshallerBase {
    private static final Logger logger = Logger.getLogger(DescriptionXmlMarshaller.class);

    DescriptionXmlMarshaller() {
        super("description");
    }

    @Override
    public void unmarshall(Element element, MarshallingContext context) throws MarshallingRuntimeException {
        logger.trace("Unmarshalling '" + element.getNodeName() + "'.");
        // Whitespace is collapsed and then trimmed, so "  Runs\n   the   step " becomes "Runs the
        // step".
        String text = Utils.removeDuplicateWhitespace(DOMUtils.getChildText(element)).trim();
        Object top = context.get();
        // The type of the context top decides the target, so the same element name serves both
        // places.
        if (top instanceof AutomationPlugin) {
            ((AutomationPlugin) top).setDescription(text);
        }
        else if (top instanceof Command) {
            ((Command) top).setDescription(text);
        }
        else {
            // Any other context top, for example a description in an unexpected place, fails
            // unmarshalling.
            throw new IllegalStateException("description not allowed here: " + top);
        }
    }
}
