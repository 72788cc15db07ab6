/*
 * Resolves a plugin Command from its id text through parseByIdThenName, using the command lookup
 * on the automation plugin factory and passing no name lookup.
 */
package com.torrotix.ds.web.param.plugin;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.plugin.automation.AutomationPluginFactory;
import com.torrotix.ds.plugin.automation.Command;

import javax.ws.rs.WebApplicationException;

public class CommandParam extends AbstractParam<Command> {

    public CommandParam(Command value) {
        super(value);
    }

    public CommandParam(String param) throws WebApplicationException {
        super(param);
    }

    @Override
    protected Command parse(String param) throws Throwable {
        // getCommandForId lives on AutomationPluginFactory, so commands are fetched through the
        // same factory as automation plugins.
        return parseByIdThenName(
            this::attemptUUIDConversion,
            getAutomationPluginFactory()::getCommandForId,
            null,
            i18nMsg("No Command with given id")
        );
    }

    /**
     * Returns the factory from FactoryLookup on every call, and nothing is cached in this class.
     */
    private AutomationPluginFactory getAutomationPluginFactory() {
        return FactoryLookup.getAutomationPluginFactory();
    }
}
