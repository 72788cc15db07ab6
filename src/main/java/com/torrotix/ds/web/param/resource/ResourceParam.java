/*
 * Resolves a request parameter string to a Resource by handing a UUID converter, an id lookup and
 * a path lookup to the inherited parseByIdThenName; an already loaded Resource can also be wrapped
 * directly. An optional ResourceTemplateParam narrows the path lookup to that template's value.
 */
package com.torrotix.ds.web.param.resource;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;

public class ResourceParam extends AbstractParam<Resource> {
    
    
    /**
     * Read only inside the path lookup, so it affects parses that run after setTemplateParam;
     * while null, the path is resolved with a null template.
     */
    private ResourceTemplateParam templateParam = null;
    private final ResourceFactory resourceFactory = FactoryLookup.getResourceFactory();
    
    public ResourceParam(Resource value) {
        super(value);
    }

    public ResourceParam(String param) throws WebApplicationException {
        super(param);
    }
    
    public ResourceParam(UUID uuid) throws WebApplicationException {
        // The UUID goes through the string constructor, so a null uuid throws NullPointerException
        // here.
        this(uuid.toString());
    }
    
    public void setTemplateParam(ResourceTemplateParam templateParam) {
        this.templateParam = templateParam;
    }

    @Override
    protected Resource parse(String param) throws Throwable {
        return parseByIdThenName(this::attemptUUIDConversion, resourceFactory::getResourceForId, n -> {
             if(templateParam == null) return resourceFactory.getResourceForPath(n, null);
                return resourceFactory.getResourceForPath(n, templateParam.getValue());
            }, 
            i18nMsg("No resource for given path/id"));
    }
}
