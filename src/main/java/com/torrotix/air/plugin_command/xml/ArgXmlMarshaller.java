/*
 * Turns an arg element into an Arg and adds it to the CommandLineBuilder that the enclosing
 * command element put on the context. The attribute present decides the Arg type.
 */
package com.torrotix.air.plugin_command.xml;

import com.torrotix.air.plugin_command.Arg;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.commons.xml.marshall.MarshallingContext;
import com.torrotix.commons.xml.marshall.MarshallingRuntimeException;
import com.torrotix.commons.xml.marshall.XmlMarshallerBase;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * One argument: exactly one of the attributes value, file or path.
 */
class ArgXmlMarshaller extends XmlMarshallerBase {
    private static final Logger logger = Logger.getLogger(ArgXmlMarshaller.class);
    static final String VALUE_ATTRIBUTE = "value";
    static final String FILE_ATTRIBUTE = "file";
    static final String PATH_ATTRIBUTE = "path";

    ArgXmlMarshaller() {
        super("arg");
    }

    @Override
    public void unmarshall(Element element, MarshallingContext context) throws MarshallingRuntimeException {
        logger.trace("Unmarshalling '" + element.getNodeName() + "'.");
        // Top of the context must be the builder pushed by CommandXmlMarshaller; an arg read
        // anywhere else fails this cast.
        CommandLineBuilder builder = (CommandLineBuilder) context.get();
        String value = DOMUtils.getAttribute(element, VALUE_ATTRIBUTE);
        String file = DOMUtils.getAttribute(element, FILE_ATTRIBUTE);
        String path = DOMUtils.getAttribute(element, PATH_ATTRIBUTE);
        // If several attributes are given, the first in the order value, file, path wins:
        // value="x" with file="y" gives a VALUE arg "x".
        if (value != null) {
            builder.addArg(new Arg(Arg.Type.VALUE, value));
        }
        else if (file != null) {
            builder.addArg(new Arg(Arg.Type.FILE, file));
        }
        else if (path != null) {
            builder.addArg(new Arg(Arg.Type.PATH, path));
        }
        else {
            // An arg with none of the three attributes fails unmarshalling.
            throw new MarshallingRuntimeException(new IllegalArgumentException(
                    "arg needs one of the attributes value, file or path"));
        }
    }
}
