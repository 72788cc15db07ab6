/*
 * Resolves a request parameter into a Snapshot. A UUID is looked up through the SnapshotFactory. A
 * name is looked up on the Application held by an optional ApplicationParam. Names only resolve
 * after setApplicationParam supplies a parent whose value is not null; otherwise the name path
 * yields null.
 */
package com.torrotix.ds.web.param.deploy;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.SnapshotFactory;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;

/**
 * This converter extracts a snapshot from a database, for a given name or id
 * 
 */
public class SnapshotParam extends AbstractParam<Snapshot> {
    /**
     * Package-private rather than private, so classes in this package can read or assign it
     * directly as well as through the setter.
     */
    ApplicationParam applicationParam;
    private final SnapshotFactory snapshotFactory = FactoryLookup.getSnapshotFactory();
    
    public SnapshotParam(Snapshot value) {
        super(value);
    }

    public SnapshotParam(UUID value) {
        this(value.toString());
    }

    public SnapshotParam(String param) throws WebApplicationException {
        super(param);
    }
    
    public void setApplicationParam(ApplicationParam applicationParam) {
        this.applicationParam = applicationParam;
    }

    @Override
    protected Snapshot parse(String param) throws Throwable {
        return parseByIdThenName(
                this::attemptUUIDConversion,
                snapshotFactory::getSnapshotForId,
                n-> {
                    // The value is fetched twice, once for the null check and once for the lookup.
                    if(applicationParam == null || applicationParam.getValue() == null) {
                        return null;
                    }
                    return applicationParam.getValue().getSnapshot(n);
                },
                i18nMsg("No snapshot for given name/id"));
    }

}
