/*
 * Converts a role path or query value into a Role, either wrapping an already loaded Role or
 * resolving the raw string through the role factory lookups in parse.
 */
package com.torrotix.security.rest.role;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.security.Role;

import java.util.function.Function;

import javax.ws.rs.WebApplicationException;

public class RoleParam extends AbstractParam<Role> {

    public RoleParam(Role value) {
        super(value);
    }

    public RoleParam(String param) throws WebApplicationException {
        super(param);
    }

    @Override
    protected Role parse(String param) throws Throwable {
        // The string passes through Function.identity() unchanged and is handed with the factory's
        // id lookup, name lookup and not-found message to the inherited parseByIdThenName helper.
        return parseByIdThenName(Function.identity(), FactoryLookup.getRoleFactory()::getRoleById,
                FactoryLookup.getRoleFactory()::getRoleByName, i18nMsg("No Role found for given name/id"));
    }

}
