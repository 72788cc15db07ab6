/*
 * Reads a command element into the Command on top of the context. A builder is pushed so that arg
 * and property-reference children add to it, and it is read back after they finish.
 */
package com.torrotix.air.plugin_command.xml;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.air.plugin_command.Command;
import com.torrotix.commons.xml.marshall.MarshallingContext;
import com.torrotix.commons.xml.marshall.MarshallingRuntimeException;
import com.torrotix.commons.xml.marshall.XmlMarshallerBase;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * The program a step type runs (program attribute), its arguments and the properties copied into
 * its environment.
 */
class CommandXmlMarshaller extends XmlMarshallerBase {
    private static final Logger logger = Logger.getLogger(CommandXmlMarshaller.class);
    static final String PROGRAM_ATTRIBUTE = "program";

    CommandXmlMarshaller() {
        super("command");
    }

    @Override
    public void unmarshall(Element element, MarshallingContext context) throws MarshallingRuntimeException {
        logger.trace("Unmarshalling '" + element.getNodeName() + "'.");
        Command command = (Command) context.get();
        // Fails at once when the program attribute is missing.
        CommandLineBuilder builder = new CommandLineBuilder(DOMUtils.getAttribute(element, PROGRAM_ATTRIBUTE));
        // Children read while the builder is on top add to it rather than to the Command.
        context.push(builder);
        AutomationPluginRuntimeMarshallEngine.getInstance().unmarshallChildElements(element, context);
        // Popped before the results are set, so the Command is again on top for any later
        // siblings.
        context.pop();
        command.setCommand(builder.buildCommandLine());
        // Receives the builder's list of property references.
        command.setPropertyToEnvironmentList(builder.getPropertyRefs());
    }
}
