/*
 * Resolves a request parameter into a Version. A UUID goes through the version factory's plain id
 * lookup. A name is looked up on the Component held by an optional ComponentParam. Names only
 * resolve after setComponentParam supplies a parent whose value is not null; otherwise the name
 * path yields null.
 */
package com.torrotix.ds.web.param.deploy;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Version;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;

/**
 * This converter extracts a version from a database, for a given name or id
 * Should be instantiated with an ComponentParam
 * 
 */
public class VersionParam extends AbstractParam<Version> {
    /**
     * Parent that scopes name lookups; it is null until setComponentParam is called.
     */
    private ComponentParam compParam = null;
    
    public VersionParam(Version value) {
        super(value);
    }

    public VersionParam(UUID value) {
        this(value.toString());
    }

    public VersionParam(String param) throws WebApplicationException {
        super(param);
    }
    
    public void setComponentParam(ComponentParam comp) {
        compParam = comp;
    }

    @Override
    protected Version parse(String param) throws Throwable {
        // The version factory is fetched from FactoryLookup when parse runs, not stored at
        // construction.
        return parseByIdThenName(
                this::attemptUUIDConversion, 
                FactoryLookup.getVersionFactory()::getVersionForId,
                n-> {
                    if(compParam == null) {
                        return null;
                    }
                    Component comp = compParam.getValue();
                    // A null component value gives null, the same outcome as having no parent
                    // param at all.
                    if(comp != null) {
                        return comp.getVersion(n);
                    }
                    return null;
                },
                i18nMsg("No version for given name/id"));
    }

}
