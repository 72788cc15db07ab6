/*
 * Turns a step-type element into a Command named by its name attribute. The command is pushed
 * while the children are read, then popped and added to the AutomationPlugin found on top
 * beforehand, so each step type becomes one command of the plugin.
 */
package com.torrotix.air.plugin_command.xml;

import com.torrotix.air.plugin_command.AutomationPlugin;
import com.torrotix.air.plugin_command.Command;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.commons.xml.marshall.MarshallingContext;
import com.torrotix.commons.xml.marshall.MarshallingRuntimeException;
import com.torrotix.commons.xml.marshall.XmlMarshallerBase;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * One step type: becomes a Command of the plugin, named by the name attribute.
 */
class StepTypeXmlMarshaller extends XmlMarshallerBase {
    private static final Logger logger = Logger.getLogger(StepTypeXmlMarshaller.class);
    static final String NAME_ATTRIBUTE = "name";

    StepTypeXmlMarshaller() {
        super("step-type");
    }

    @Override
    public void unmarshall(Element element, MarshallingContext context) throws MarshallingRuntimeException {
        logger.trace("Unmarshalling '" + element.getNodeName() + "'.");
        // Captured before the push; once the command is on top, context.get() no longer returns
        // the plugin.
        AutomationPlugin plugin = (AutomationPlugin) context.get();
        Command command = new Command(DOMUtils.getAttribute(element, NAME_ATTRIBUTE), "");
        // Pushed so the children (properties, command, post-processing) find it on top.
        context.push(command);
        AutomationPluginRuntimeMarshallEngine.getInstance().unmarshallChildElements(element, context);
        context.pop();
        // Added only after its children are read, so the plugin gets a command whose properties
        // and scripts are already set.
        plugin.addCommand(command);
    }
}
