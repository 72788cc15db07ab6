/*
 * Converts a path segment into an AuthToken for JAX-RS methods such as the DELETE endpoint of
 * AuthTokenResource. The raw string goes unchanged to the auth token factory's lookups, and a
 * localized message is supplied for the case where neither lookup finds a token.
 */
package com.torrotix.security.rest.token;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.security.AuthToken;

import java.util.function.Function;

import javax.ws.rs.WebApplicationException;

/**
 * Path parameter that parses and returns an auth token
 *
 */
public class AuthTokenParam extends AbstractParam<AuthToken> {

    public AuthTokenParam(AuthToken value) {
        super(value);
    }

    public AuthTokenParam(String param) throws WebApplicationException {
        super(param);
    }

    @Override
    protected AuthToken parse(String param) throws Throwable {
        // Function.identity() keeps the string as is; the token-value lookup is passed in the
        // first lookup slot and the id lookup in the second.
        return parseByIdThenName(
                Function.identity(),
                FactoryLookup.getAuthTokenFactory()::getAuthTokenByToken,
                FactoryLookup.getAuthTokenFactory()::getAuthTokenById,
                i18nMsg("Authentication token could not be restored for given value")
        );
    }
}
