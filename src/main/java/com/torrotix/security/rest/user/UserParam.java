/*
 * Turns a user parameter string into a SecurityUser. parse passes the string to parseByIdThenName
 * together with an id lookup and a name lookup. The name lookup walks every authentication realm
 * in the order the factory returns them and takes the first user it finds, so a name that exists
 * in two realms resolves to whichever realm comes first.
 */
package com.torrotix.security.rest.user;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.SecurityUser;

import java.util.List;
import java.util.function.Function;

import javax.ws.rs.WebApplicationException;

public class UserParam extends AbstractParam<SecurityUser> {

    /**
     * Wraps a user that is already resolved, so no parsing happens.
     */
    public UserParam(SecurityUser value) {
        super(value);
    }

    public UserParam(String param) throws WebApplicationException {
        super(param);
    }

    @Override
    protected SecurityUser parse(String param) throws Throwable {
        return parseByIdThenName(Function.identity(),
                FactoryLookup.getUserFactory()::getUserById, this::lookupByName, i18nMsg("No user for given name/id"));
    }

    /**
     * Returns null when no realm has a user with that name, or when there are no realms.
     */
    private SecurityUser lookupByName(String name) {
        SecurityUser result = null;
        List<AuthenticationRealm> realms = FactoryLookup.getAuthenticationRealmFactory().getAllAuthenticationRealms();
        for (AuthenticationRealm realm : realms) {
            result = FactoryLookup.getUserFactory().getUserByName(realm, name);
            if (result != null) {
                break;
            }
        }
        return result;
    }

}
