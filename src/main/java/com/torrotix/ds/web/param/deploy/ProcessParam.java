/*
 * Binds a request parameter to a SecuredPersistentProcess through AbstractProcessParam. This class
 * only names the factory to use. A UUID is converted to a string and goes through the same parsing
 * as text.
 */
package com.torrotix.ds.web.param.deploy;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.process.ProcessFactory;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;

public class ProcessParam extends AbstractProcessParam<SecuredPersistentProcess> {

    public ProcessParam(SecuredPersistentProcess value) throws WebApplicationException {
        super(value);
    }

    public ProcessParam(String param) throws WebApplicationException {
        super(param);
    }
    
    public ProcessParam(UUID uuid) throws WebApplicationException {
        this(uuid.toString());
    }

    /**
     * The shared process factory is looked up on each call and not cached.
     */
    @Override
    ProcessFactory getProcessFactory() {
        return FactoryLookup.getProcessFactory();
    }
}
