/*
 * Turns a request parameter string into an AuthenticationRealm by giving parseByIdThenName the
 * realm factory's id and name lookups, or wraps a realm that is already resolved.
 */
package com.torrotix.security.rest.authenticationrealm;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.security.AuthenticationRealm;

import java.util.function.Function;

import javax.ws.rs.WebApplicationException;

public class AuthenticationRealmParam extends AbstractParam<AuthenticationRealm> {

    public AuthenticationRealmParam(AuthenticationRealm value) {
        super(value);
    }

    public AuthenticationRealmParam(String param) throws WebApplicationException {
        super(param);
    }

    @Override
    protected AuthenticationRealm parse(String param) throws Throwable {
        // The name lookup here needs no extra context, unlike the role and action params, so both
        // lookups are plain method references on the factory.
        return parseByIdThenName(
                Function.identity(),
                FactoryLookup.getAuthenticationRealmFactory()::getAuthenticationRealmById,
                FactoryLookup.getAuthenticationRealmFactory()::getAuthenticationRealmByName,
                i18nMsg("AuthenticationRealm could not be restored for given id/name"));
    }

}
