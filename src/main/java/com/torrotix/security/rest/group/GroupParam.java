/*
 * Turns a group path segment into a Group: it first tries the value as an id through the group
 * factory, and otherwise walks every authorization realm in the factory's order, looking up the
 * request string as a group name in each.
 */
package com.torrotix.security.rest.group;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.Group;

import java.util.List;
import java.util.function.Function;

import javax.ws.rs.WebApplicationException;

public class GroupParam extends AbstractParam<Group> {

    public GroupParam(String param) throws WebApplicationException {
        super(param);
    }
    
    public GroupParam(Group group) {
        super(group);
    }

    @Override
    protected Group parse(String param) throws Throwable {
        return parseByIdThenName(
            Function.identity(),
            FactoryLookup.getGroupFactory()::getGroupById,
            name -> {
                // search every realm for a group with this name
                Group group = null;
                // The first realm holding a match wins, so when two realms share a group name the
                // earlier realm's group is returned; with no match, null goes back to
                // parseByIdThenName.
                List<AuthorizationRealm> realms = FactoryLookup.getAuthorizationRealmFactory().getAllAuthorizationRealms();
                for (AuthorizationRealm realm : realms) {
                    group = FactoryLookup.getGroupFactory().getGroupByName(realm, param);
                    if (group != null) {
                        break;
                    }
                }
                return group;
            },
            i18nMsg("No group for given name/id")
        );
    }
}
