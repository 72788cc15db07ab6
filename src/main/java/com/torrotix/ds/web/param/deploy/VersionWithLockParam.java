/*
 * Resolves a request parameter into a Version, like VersionParam, except that the id path calls
 * getVersionForIdWithLock. A name is looked up on the ComponentParam's component with getVersion,
 * which is not the locking call. So only UUID input reaches the locked lookup. The factory is
 * captured once per instance in every constructor.
 */
package com.torrotix.ds.web.param.deploy;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionFactory;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;

/**
 * This converter extracts a version from a database, for a given name or id
 * Should be instantiated with an ComponentParam
 * 
 */
public class VersionWithLockParam extends AbstractParam<Version> {
    /**
     * Assigned in both direct constructors; the UUID constructor reaches it through the String
     * one.
     */
    private final VersionFactory versionFactory;
    private ComponentParam compParam = null;
    
    public VersionWithLockParam(Version value) {
        super(value);
        this.versionFactory = FactoryLookup.getVersionFactory();
    }

    public VersionWithLockParam(String param) throws WebApplicationException {
        super(param);
        versionFactory = FactoryLookup.getVersionFactory();
    }

    public VersionWithLockParam(UUID id) {
        this(id.toString());
    }
    
    public void setComponentParam(ComponentParam comp) {
        compParam = comp;
    }

    @Override
    protected Version parse(String param) throws Throwable {
        // The locked lookup applies only when the input converts to a UUID. A name goes through
        // Component.getVersion instead.
        return parseByIdThenName(
                this::attemptUUIDConversion,
                versionFactory::getVersionForIdWithLock,
                n -> {
                    // A missing parent param or a null component value both yield null from the
                    // name path.
                    if(compParam == null) {
                        return null;
                    }
                    Component comp = compParam.getValue();
                    if (comp == null) {
                        return null;
                    }
                    return comp.getVersion(n);
                },
                i18nMsg("No version for given id/name"));
    }
}
