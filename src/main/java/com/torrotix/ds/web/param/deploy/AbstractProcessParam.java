/*
 * Base class for parameters that resolve to a SecuredPersistentProcess subtype by UUID id or by
 * name. Subclasses supply the process factory through getProcessFactory, which parse calls on each
 * lookup.
 */
package com.torrotix.ds.web.param.deploy;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.subsys.process.AbstractGlobalProcessFactory;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;

import javax.ws.rs.WebApplicationException;

public abstract class AbstractProcessParam<T extends SecuredPersistentProcess> extends AbstractParam<T> {

    public AbstractProcessParam(T value) throws WebApplicationException {
        super(value);
    }

    public AbstractProcessParam(String param) throws WebApplicationException {
        super(param);
    }

    @Override
    protected T parse(final String param) throws Throwable {
        return parseByIdThenName(this::attemptUUIDConversion, id -> {
            // The id path uses getProcess, while the name path below uses
            // getProcessByNameWithMetadata.
            return getProcessFactory().getProcess(id);
        }, n -> {
            return getProcessFactory().getProcessByNameWithMetadata(n);
        }, i18nMsg("No process for given name/id"));
    }
    
    /**
     * Package-private, so only subclasses in this package can implement it.
     */
    abstract AbstractGlobalProcessFactory<T> getProcessFactory();

}
