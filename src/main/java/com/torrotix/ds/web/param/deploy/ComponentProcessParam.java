/*
 * Resolves a request parameter to a ComponentProcess by UUID id, or by name within a component,
 * optionally at a given version. It then calls assertRead on the result. The owning componentParam
 * and the version come from setters and are read during parse. The factory is fetched from
 * FactoryLookup each time.
 */
package com.torrotix.ds.web.param.deploy;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcessFactory;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;

public class ComponentProcessParam extends AbstractParam<ComponentProcess> {
    private ComponentParam componentParam;
    /**
     * Null means no version was asked for, and the plain lookups are used.
     */
    private Integer version;
    
    public ComponentProcessParam(ComponentProcess value) {
        super(value);
    }

    public ComponentProcessParam(final String param) throws WebApplicationException {
        super(param);
    }
    
    public ComponentProcessParam(final UUID param) {
        this(param.toString());
    }

    
    public void setComponentParam(ComponentParam componentParam) {
        this.componentParam = componentParam;
    }
    
    public void setVersion(Integer version) {
        this.version = version;
    }

    @Override
    protected ComponentProcess parse(final String param) throws Throwable {
        ComponentProcess result = parseByIdThenName(this::attemptUUIDConversion, id -> {
            if (version != null) {
                return getComponentProcessFactory().getComponentProcessForId(id, version);
            } else {
                return getComponentProcessFactory().getComponentProcessForId(id);
            }
        }, n -> {
            // With no component set, the name lookup yields null and only a UUID can resolve the
            // process.
            if (componentParam == null) {
                return null;
            }
            
            // componentParam.getValue() supplies the owning component that scopes the name.
            ComponentProcess cp = getComponentProcessFactory().getComponentProcessForName(componentParam.getValue(), n);
            // The version is applied after the name lookup by asking for that version of the
            // process found, whereas the id path passes it to getComponentProcessForId directly.
            if (cp != null && version != null) {
                return getComponentProcessFactory().getSpecificVersionOfComponentProcess(cp, version);
            }
            return cp;
        }, i18nMsg("No component process with id"));
        
        // The read check runs on every parsed process, whether it was found by id or by name,
        // before it is returned.
        result.assertRead();
        
        return result;
    }
    
    private ComponentProcessFactory getComponentProcessFactory() {
        return FactoryLookup.getComponentProcessFactory();
    }
}
