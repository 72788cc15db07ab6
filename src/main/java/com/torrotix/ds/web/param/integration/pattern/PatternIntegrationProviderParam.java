/*
 * Turns a request parameter string into a PatternIntegrationProvider. It hands the inherited
 * parseByIdThenName helper a UUID converter, an id lookup and a name lookup from one factory, plus
 * a not-found message. It can also wrap a provider that is already loaded.
 */
package com.torrotix.ds.web.param.integration.pattern;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProvider;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProviderFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;

import javax.ws.rs.WebApplicationException;

public class PatternIntegrationProviderParam extends AbstractParam<PatternIntegrationProvider> {

    /**
     * Filled by the instance initializer from FactoryLookup, so both constructors get the same
     * factory without one being passed in.
     */
    private final PatternIntegrationProviderFactory patternIntegrationProviderFactory;

    {
        patternIntegrationProviderFactory = FactoryLookup.getPatternIntegrationProviderFactory();
    }

    public PatternIntegrationProviderParam(PatternIntegrationProvider value) {
        super(value);
    }

    public PatternIntegrationProviderParam(String param) throws WebApplicationException {
        super(param);
    }

    @Override
    protected PatternIntegrationProvider parse(String param) throws Throwable {
        // The id lookup and the name lookup are method references bound to the same factory
        // instance, unlike LockRequestParam and CommandParam, which pass null for the name lookup.
        return parseByIdThenName(
            this::attemptUUIDConversion,
            patternIntegrationProviderFactory::getIntegrationProviderForId,
            patternIntegrationProviderFactory::getIntegrationProviderForName,
            i18nMsg("No PatternIntegrationProvider with given name/id")
        );
    }
}
