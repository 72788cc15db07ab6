/*
 * Turns a request string into a SecurityResourceType through the inherited parseByIdThenName,
 * using the resource type factory's id and name lookups; it serves as a path parameter and, in
 * saveOrCreateFromJson, converts a submitted resourceType value.
 */
package com.torrotix.security.rest.resourcetype;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.security.SecurityResourceType;

import java.util.function.Function;

import javax.ws.rs.WebApplicationException;

public class ResourceTypeParam extends AbstractParam<SecurityResourceType> {

    public ResourceTypeParam(SecurityResourceType value) {
        super(value);
    }

    public ResourceTypeParam(String value) throws WebApplicationException {
        super(value);
    }

    @Override
    protected SecurityResourceType parse(String param) throws Throwable {
        // Function.identity() passes the string unchanged to both lookups.
        return parseByIdThenName(Function.identity(), FactoryLookup.getResourceTypeFactory()::getResourceTypeById,
                FactoryLookup.getResourceTypeFactory()::getResourceTypeByName,
                i18nMsg("Resource type could not be found for given id/name"));
    }
    
}
