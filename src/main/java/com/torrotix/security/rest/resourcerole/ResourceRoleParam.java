/*
 * Turns a request string into a SecurityResourceRole by passing the resource role factory's id and
 * name lookups to the inherited parseByIdThenName, so REST methods can take it as a path
 * parameter.
 */
package com.torrotix.security.rest.resourcerole;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.security.SecurityResourceRole;

import java.util.function.Function;

import javax.ws.rs.WebApplicationException;

public class ResourceRoleParam extends AbstractParam<SecurityResourceRole> {

    public ResourceRoleParam(SecurityResourceRole value) {
        super(value);
    }

    public ResourceRoleParam(String param) throws WebApplicationException {
        super(param);
    }

    @Override
    protected SecurityResourceRole parse(String param) throws Throwable {
        // Function.identity() hands the raw string unchanged to both lookups.
        return parseByIdThenName(Function.identity(), FactoryLookup.getResourceRoleFactory()::getResourceRoleById,
                FactoryLookup.getResourceRoleFactory()::getResourceRoleByName,
                i18nMsg("Resource role could not be restored for given name/id"));
    }
}
