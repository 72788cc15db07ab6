/*
 * Stores the trimmed text of a post-processing element as the script of the Command on top of the
 * context, which StepTypeXmlMarshaller pushes while it reads a step type's children.
 */
package com.torrotix.air.plugin_command.xml;

import com.torrotix.air.plugin_command.Command;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.commons.xml.marshall.MarshallingContext;
import com.torrotix.commons.xml.marshall.MarshallingRuntimeException;
import com.torrotix.commons.xml.marshall.XmlMarshallerBase;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * The post-processing script (JavaScript) of a step type, usually in a CDATA section.
 */
class PostProcessingXmlMarshaller extends XmlMarshallerBase {
    private static final Logger logger = Logger.getLogger(PostProcessingXmlMarshaller.class);

    PostProcessingXmlMarshaller() {
        super("post-processing");
    }

    @Override
    public void unmarshall(Element element, MarshallingContext context) throws MarshallingRuntimeException {
        logger.trace("Unmarshalling '" + element.getNodeName() + "'.");
        Command command = (Command) context.get();
        // Trimming drops the whitespace around the script text, such as the line breaks around a
        // CDATA block.
        command.setPostProcessingScript(DOMUtils.getChildText(element).trim());
    }
}
