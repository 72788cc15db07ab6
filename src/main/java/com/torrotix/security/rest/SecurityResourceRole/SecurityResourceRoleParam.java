/*
 * Turns a request parameter string into a SecurityResourceRole by giving parseByIdThenName the
 * resource role factory's id lookup and a name lookup, or wraps a role that is already resolved.
 */
package com.torrotix.security.rest.SecurityResourceRole;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;

import java.util.function.Function;

import javax.ws.rs.WebApplicationException;

public class SecurityResourceRoleParam extends AbstractParam<SecurityResourceRole> {

    /**
     * Used only by the name lookup in parse. It stays null when the object is built from an
     * already resolved role.
     */
    SecurityResourceType resourceType;

    public SecurityResourceRoleParam(SecurityResourceRole value) {
        super(value);
    }

    public SecurityResourceRoleParam(String param, SecurityResourceType resourceType) throws WebApplicationException {
        super(param);
        this.resourceType = resourceType;
    }

    @Override
    protected SecurityResourceRole parse(String param) throws Throwable {
        // The name lookup also receives resourceType, while the id lookup takes the string alone.
        return parseByIdThenName(
                Function.identity(),
                FactoryLookup.getResourceRoleFactory()::getResourceRoleById,
                n -> FactoryLookup.getResourceRoleFactory().getResourceRoleByName(resourceType, n),
                i18nMsg("Resource Role could not be restored for given name/id"));
    }
}
