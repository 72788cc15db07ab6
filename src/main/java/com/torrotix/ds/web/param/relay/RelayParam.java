/*
 * Resolves a relay parameter from UUID or name text through parseByIdThenName on the relay
 * factory, or wraps a Relay directly. A UUID constructor is also offered.
 */
package com.torrotix.ds.web.param.relay;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.relay.Relay;
import com.torrotix.ds.subsys.deploy.relay.RelayFactory;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;

public class RelayParam extends AbstractParam<Relay> {

    /**
     * Set in the instance initializer, which runs for all three constructors.
     */
    private final RelayFactory relayFactory;

    {
        relayFactory = FactoryLookup.getRelayFactory();
    }

    public RelayParam(Relay value) {
        super(value);
    }

    /**
     * Goes through the String constructor with the UUID's text, so a UUID takes the same parse
     * path as request text.
     */
    public RelayParam(UUID param) throws WebApplicationException {
        this(param.toString());
    }

    public RelayParam(String param) throws WebApplicationException {
        super(param);
    }

    @Override
    protected Relay parse(String param) throws Throwable {
        // The id lookup is getRelay and the name lookup is getRelayForName, both bound to the
        // factory set by the initializer.
        return parseByIdThenName(
            this::attemptUUIDConversion,
            relayFactory::getRelay,
            relayFactory::getRelayForName,
            i18nMsg("No relay for given name/id")
        );
    }

}
