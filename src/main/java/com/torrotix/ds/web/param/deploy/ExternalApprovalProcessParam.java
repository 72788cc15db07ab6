/*
 * Binds a request parameter to an ExternalApprovalProcess by reusing AbstractProcessParam. The
 * only thing supplied here is the factory to look processes up in. A UUID is converted to its
 * string form and follows the same path as text.
 */
package com.torrotix.ds.web.param.deploy;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.process.ExternalApprovalProcess;
import com.torrotix.ds.subsys.process.ExternalApprovalProcessFactory;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;

public class ExternalApprovalProcessParam extends AbstractProcessParam<ExternalApprovalProcess> {

    public ExternalApprovalProcessParam(ExternalApprovalProcess value) throws WebApplicationException {
        super(value);
    }

    public ExternalApprovalProcessParam(String param) throws WebApplicationException {
        super(param);
    }

    public ExternalApprovalProcessParam(UUID uuid) throws WebApplicationException {
        this(uuid.toString());
    }

    /**
     * Fetched from FactoryLookup on every call rather than held in a field.
     */
    @Override
    ExternalApprovalProcessFactory getProcessFactory() {
        return FactoryLookup.getExternalApprovalFactory();
    }
}
