/*
 * Turns a request parameter into a ResourceRole by giving the inherited parseByIdThenName a UUID
 * converter plus the resource factory's id and name lookups; an existing role can also be wrapped
 * directly.
 */
package com.torrotix.ds.web.param.resource;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;

public class ResourceRoleParam extends AbstractParam<ResourceRole> {
    
    private final ResourceFactory resourceFactory = FactoryLookup.getResourceFactory();

    public ResourceRoleParam(ResourceRole value) {
        super(value);
    }

    public ResourceRoleParam(String param) throws WebApplicationException {
        super(param);
    }
    
    public ResourceRoleParam(UUID uuid) throws WebApplicationException {
        // Converts the UUID to its string form so it takes the same parse path as text; a null
        // uuid throws NullPointerException.
        this(uuid.toString());
    }
    
    @Override
    protected ResourceRole parse(String param) throws Throwable {
        return parseByIdThenName(this::attemptUUIDConversion, resourceFactory::getResourceRoleForId, resourceFactory::getResourceRoleForName, 
                i18nMsg("No resource role for given name/id"));
    }
}
