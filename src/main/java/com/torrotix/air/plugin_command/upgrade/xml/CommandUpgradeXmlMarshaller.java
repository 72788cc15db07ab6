/*
 * Reads a migrate-command element into a CommandUpgrade and attaches it to the migration being
 * built. It expects the migration builder on top of the context and pushes its own command builder
 * so that nested property elements can find it. It then reads the name and old attributes,
 * unmarshalls the children, pops, and adds the result.
 */
package com.torrotix.air.plugin_command.upgrade.xml;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.commons.xml.marshall.MarshallingContext;
import com.torrotix.commons.xml.marshall.MarshallingRuntimeException;
import com.torrotix.commons.xml.marshall.XmlMarshallerBase;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class CommandUpgradeXmlMarshaller extends XmlMarshallerBase {
    public static final String NAME_ATTRIBUTE = "name";
    public static final String OLD_ATTRIBUTE = "old";
    
    private static final Logger logger = Logger.getLogger(CommandUpgradeXmlMarshaller.class);

    protected CommandUpgradeXmlMarshaller() {
        super("migrate-command");
    }

    @Override
    public void unmarshall(Element element, MarshallingContext context) throws MarshallingRuntimeException {
        logger.trace("Unmarshalling '" + element.getNodeName() + "'.");

        // Must be read before the push below, since after the push the top of the context is the
        // command builder.
        PluginVersionMigrationBuilder migrationBuilder = 
                (PluginVersionMigrationBuilder) context.get();
        
        CommandUpgradeBuilder commandBuilder = new CommandUpgradeBuilder();
        context.push(commandBuilder);
        
        String name = DOMUtils.getAttribute(element, NAME_ATTRIBUTE);
        commandBuilder.setName(name);
        
        String oldName = DOMUtils.getAttribute(element, OLD_ATTRIBUTE);
        commandBuilder.setOldName(oldName);
        
        PluginUpgradeMarshallEngine.getInstance().unmarshallChildElements(element, context);
        
        // Popping puts the migration builder back on top for sibling elements, and building only
        // after the children means their properties are included.
        context.pop();
        
        migrationBuilder.addCommandUpgrade(commandBuilder.build());
    }
}
