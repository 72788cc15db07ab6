/*
 * Turns a request parameter string into an Action by giving parseByIdThenName the action factory's
 * id lookup and a name lookup, or wraps an Action that is already resolved. An optional resource
 * type string narrows the name lookup to actions of that type.
 */
package com.torrotix.security.rest.action;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.security.Action;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.rest.resourcetype.ResourceTypeParam;

import java.util.function.Function;

import javax.ws.rs.WebApplicationException;

import org.apache.commons.lang.StringUtils;

public class ActionParam extends AbstractParam<Action> {

    /**
     * Set only by the two-argument constructor. When it is null or empty, the name lookup calls
     * getActionByName without any resource type.
     */
    private String resourceTypeString = null;

    public ActionParam(Action value) {
        super(value);
    }

    public ActionParam(String param) throws WebApplicationException {
        super(param);
    }

    public ActionParam(String param, String resourceTypeString) throws WebApplicationException {
        super(param);
        this.resourceTypeString = resourceTypeString;
    }

    @Override
    protected Action parse(String param) throws Throwable {
        return parseByIdThenName(
            Function.identity(),
            FactoryLookup.getActionFactory()::getActionById,
            name -> {
                if (StringUtils.isEmpty(resourceTypeString)) {
                    return FactoryLookup.getActionFactory().getActionByName(name);
                } else {
                    // The resource type string goes through ResourceTypeParam before the name and
                    // type lookup, and this happens again on every name lookup call.
                    SecurityResourceType type = new ResourceTypeParam(resourceTypeString)
                        .getValue();
                    return FactoryLookup.getActionFactory()
                        .getActionByNameAndResourceType(name, type);
                }
            },
            i18nMsg("No action for given name/id"));
    }

}
