/*
 * Resolves a request parameter into a Status, by UUID through getStatus or by name through
 * getStatusByNameAndType. The optional status type is set after construction and is read only on
 * the name path. A UUID therefore resolves regardless of type, while a name is always looked up
 * together with the current statusType.
 */
package com.torrotix.ds.web.param.deploy;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;

/**
 * This converter extracts a status from a database, for a given name or id
 * Has optional field for "statusType" which can be used to narrow the search to
 * a specific type of status
 * 
 */
public class StatusParam extends AbstractParam<Status> {
    private final StatusFactory statusFactory = FactoryLookup.getStatusFactory();
    /**
     * Null unless setStatusType is called. A null value is still passed to the factory as the type
     * argument.
     */
    private Status.StatusType statusType;
    
    public StatusParam(Status value) {
        super(value);
    }

    public StatusParam(UUID value) {
        this(value.toString());
    }
    
    public StatusParam(String param) throws WebApplicationException {
        super(param);
    }
    
    /**
     * This field is used to filter the search criteria if it is set.
     * If not set, then the search will only rely on the status name or id
     * @param statusType   The type of status that you are looking for
     */
    public void setStatusType(Status.StatusType statusType) {
        this.statusType = statusType;
    }

    @Override
    protected Status parse(String param) throws Throwable {
        // The name lambda reads statusType at the moment it runs, so a type set before parsing
        // narrows the name search.
        return parseByIdThenName(
                this::attemptUUIDConversion,
                statusFactory::getStatus,
                n -> statusFactory.getStatusByNameAndType(n, statusType),
                i18nMsg("No status for given name/id"));
    }

}
