/*
 * Resolves a request parameter to an ApplicationProcess by UUID id, or by name within an
 * application, optionally at a given version. The owning applicationParam and the version are
 * optional, are set through setters, and are read when parse runs. The factory is fetched from
 * FactoryLookup on every call.
 */
package com.torrotix.ds.web.param.deploy;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessFactory;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;

public class ApplicationProcessParam extends AbstractParam<ApplicationProcess> {
    private ApplicationParam applicationParam;
    /**
     * Null means no version was asked for, and the plain lookups are used.
     */
    private Integer version;
    
    public ApplicationProcessParam(ApplicationProcess value) {
        super(value);
    }

    public ApplicationProcessParam(final String param) throws WebApplicationException {
        super(param);
    }
    
    public ApplicationProcessParam(final UUID uuid) throws WebApplicationException {
        this(uuid.toString());
    }
    
    public void setApplicationParam(ApplicationParam applicationParam) {
        this.applicationParam = applicationParam;
    }
    
    public void setVersion(Integer version) {
        this.version = version;
    }

    @Override
    protected ApplicationProcess parse(final String param) throws Throwable {
        return parseByIdThenName(this::attemptUUIDConversion, id -> {
            if (version != null) {
                return getApplicationProcessFactory().getApplicationProcessForId(id, version);
            } else {
                return getApplicationProcessFactory().getApplicationProcessForId(id);
            }
        }, n -> {
            // With no application to scope the name, the name lookup yields null, so only a UUID
            // can resolve the process.
            if (applicationParam == null) {
                return null;
            }

            ApplicationProcess ap =
                    getApplicationProcessFactory().getApplicationProcessForName(applicationParam.getValue(), n);
            // The name path first finds the process and then asks for the given version of it,
            // whereas the id path passes the version straight to getApplicationProcessForId.
            if (ap != null && version != null) {
                return getApplicationProcessFactory().getSpecificVersionOfApplicationProcess(ap, version);
            }
            return ap;
        }, i18nMsg("No application process for given id"));
    }
    
    private ApplicationProcessFactory getApplicationProcessFactory() {
        return FactoryLookup.getApplicationProcessFactory();
    }
}
