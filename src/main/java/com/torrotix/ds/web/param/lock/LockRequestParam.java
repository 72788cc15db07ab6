/*
 * Resolves a lock request from its id text through parseByIdThenName, giving it the UUID converter
 * and an id lookup on the lock request factory. Callers may also build it from a LockRequest or a
 * UUID.
 */
package com.torrotix.ds.web.param.lock;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.locking.LockRequest;
import com.torrotix.ds.subsys.locking.LockRequestFactory;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;

public class LockRequestParam extends AbstractParam<LockRequest> {

    public LockRequestParam(LockRequest value) {
        super(value);
    }

    public LockRequestParam(String param) throws WebApplicationException {
        super(param);
    }

    /**
     * Converts the UUID to its string form so it goes through the same String constructor and
     * parse path as text from a request.
     */
    public LockRequestParam(UUID param) {
        this(param.toString());
    }

    @Override
    protected LockRequest parse(String param) throws Throwable {
        // Passes null where the other params pass a name lookup, and the not-found message
        // mentions only an id.
        return parseByIdThenName(
            this::attemptUUIDConversion,
            getLockRequestFactory()::getLockRequestForId,
            null,
            i18nMsg("No lock with given id")
        );
    }

    /**
     * Looks up the factory from FactoryLookup on each call instead of keeping it in a field.
     */
    private LockRequestFactory getLockRequestFactory() {
        return FactoryLookup.getLockRequestFactory();
    }
}
