/*
 * Resolves a request parameter into a ComponentProcess. An id is looked up through the factory's
 * draft lookup. A name is looked up within the component held by an optional ComponentParam. Name
 * lookup only has a component to search if setComponentParam was called before the parse runs. Any
 * result must pass assertRead before it is returned.
 */
package com.torrotix.ds.web.param.deploy;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcessFactory;

import javax.ws.rs.WebApplicationException;

/**
 * Converter for a Draft Component Process Param
 */
public class DraftComponentProcessParam extends AbstractParam<ComponentProcess> {
    
    /**
     * Optional parent whose value scopes name lookups; it stays null unless setComponentParam is
     * called.
     */
    private ComponentParam componentParam;
    
    public DraftComponentProcessParam(ComponentProcess value) {
        super(value);
    }

    public DraftComponentProcessParam(String param) throws WebApplicationException {
        super(param);
    }

    public void setComponentParam(ComponentParam componentParam) {
        this.componentParam = componentParam;
    }
    
    @Override
    protected ComponentProcess parse(String param) throws Throwable {
        final ComponentProcess result = parseByIdThenName(
                this::attemptUUIDConversion,
                getComponentProcessFactory()::getDraftComponentProcessForId, 
                n -> {
                    // Without a parent component there is nothing to search by name, so this path
                    // yields null instead of querying the factory.
                    if(componentParam == null) {
                        return null;
                    }
                    return getComponentProcessFactory().getComponentProcessForName(componentParam.getValue(), n);
                },
                i18nMsg("No component process with id"));
        // Read access is asserted on the process whether the id path or the name path found it.
        result.assertRead();
        return result;
    }

    private ComponentProcessFactory getComponentProcessFactory() {
        return FactoryLookup.getComponentProcessFactory();
    }

}
