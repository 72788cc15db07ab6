/*
 * Resolves an automation plugin parameter from text by giving parseByIdThenName a UUID converter,
 * an id lookup and a name lookup on the automation plugin factory. It can also wrap a plugin
 * already at hand.
 */
package com.torrotix.ds.web.param.plugin;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.plugin.automation.AutomationPlugin;
import com.torrotix.ds.plugin.automation.AutomationPluginFactory;

import javax.ws.rs.WebApplicationException;

public class AutomationPluginParam extends AbstractParam<AutomationPlugin> {

    public AutomationPluginParam(AutomationPlugin value) {
        super(value);
    }

    public AutomationPluginParam(String param) throws WebApplicationException {
        super(param);
    }

    @Override
    protected AutomationPlugin parse(String param) throws Throwable {
        // The name lookup is getLatestPluginForName, so a name yields whichever plugin that
        // factory method returns as latest for it.
        return parseByIdThenName(
            this::attemptUUIDConversion,
            getAutomationPluginFactory()::getPluginForId,
            getAutomationPluginFactory()::getLatestPluginForName,
            i18nMsg("No AutomationPlugin for given name/id")
        );
    }

    /**
     * Fetched from FactoryLookup each time, and parse calls it twice, once per method reference.
     */
    private AutomationPluginFactory getAutomationPluginFactory() {
        return FactoryLookup.getAutomationPluginFactory();
    }
}
