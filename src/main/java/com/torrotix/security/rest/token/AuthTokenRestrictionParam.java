package com.torrotix.security.rest.token;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.security.persistence.AuthTokenRestrictionFactory;
import com.torrotix.security.token.AuthTokenRestriction;

/**
 * Path parameter that parses a string representation of an authToken restriction.  Valid values are the UUID
 * assigned to the item or a name that corresponds to an existing authToken restriction
 *
 */
public class AuthTokenRestrictionParam extends AbstractParam<AuthTokenRestriction> {

    public AuthTokenRestrictionParam(String param) {
        super(param);
    }

    @Override
    protected AuthTokenRestriction parse(String param) throws Throwable {
        return parseByIdThenName(this::attemptUUIDConversion,
                getAuthTokenRestrictionFactory()::getAuthTokenRestrictionForId,
                getAuthTokenRestrictionFactory()::getAuthTokenRestrictionForName,
                i18nMsg("No Auth Token Restriction for given name/id")
        );
    }

    private AuthTokenRestrictionFactory getAuthTokenRestrictionFactory() {
        return FactoryLookup.getAuthTokenRestrictionFactory();
    }
}
