/*
 * Turns a realm path segment into an AuthorizationRealm by trying it as an id and then as a name
 * through the realm factory, failing with the translated message when neither finds one; the
 * second constructor wraps a realm already loaded.
 */
package com.torrotix.security.rest.authorizationrealm;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.security.AuthorizationRealm;

import java.util.function.Function;

import javax.ws.rs.WebApplicationException;

public class AuthorizationRealmParam extends AbstractParam<AuthorizationRealm> {

    public AuthorizationRealmParam(String param) throws WebApplicationException {
        super(param);
    }
    
    public AuthorizationRealmParam(AuthorizationRealm realm) {
        super(realm);
    }

    @Override
    protected AuthorizationRealm parse(String param) throws Throwable {
        return parseByIdThenName(
            Function.identity(),
            FactoryLookup.getAuthorizationRealmFactory()::getAuthorizationRealmById,
            FactoryLookup.getAuthorizationRealmFactory()::getAuthorizationRealmByName,
            i18nMsg("AuthorizationRealm could not be restored for the given id/name")
        );
    }
}
