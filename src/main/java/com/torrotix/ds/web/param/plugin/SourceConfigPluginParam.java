/*
 * Resolves a source config plugin parameter from UUID or name text by passing the source config
 * plugin factory's id lookup and latest-by-name lookup to parseByIdThenName. It follows the same
 * shape as AutomationPluginParam but uses a different factory and plugin type.
 */
package com.torrotix.ds.web.param.plugin;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.plugin.source.SourceConfigPlugin;
import com.torrotix.ds.plugin.source.SourceConfigPluginFactory;

import javax.ws.rs.WebApplicationException;

public class SourceConfigPluginParam extends AbstractParam<SourceConfigPlugin> {

    public SourceConfigPluginParam(SourceConfigPlugin value) {
        super(value);
    }

    public SourceConfigPluginParam(String param) throws WebApplicationException {
        super(param);
    }

    @Override
    protected SourceConfigPlugin parse(String param) throws Throwable {
        // A name goes to getLatestPluginForName, while an id goes to getPluginForId after the UUID
        // conversion.
        return parseByIdThenName(
            this::attemptUUIDConversion,
            getSourceConfigPluginFactory()::getPluginForId,
            getSourceConfigPluginFactory()::getLatestPluginForName,
            i18nMsg("No SourceConfigPlugin for given name/id")
        );
    }

    /**
     * Read from FactoryLookup on each call, so each method reference in parse is bound to the
     * factory returned at that moment.
     */
    private SourceConfigPluginFactory getSourceConfigPluginFactory() {
        return FactoryLookup.getSourceConfigPluginFactory();
    }
}
