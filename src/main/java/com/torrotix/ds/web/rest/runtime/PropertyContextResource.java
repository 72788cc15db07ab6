/*
 * Exposes a PropertyContext as REST output in two forms: a basic JSON object that carries only its
 * id, and a JSON array of all its property values, which comes from the shared PropAPIHelper.
 */
package com.torrotix.ds.web.rest.runtime;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.web.cli.rest.deploy.PropAPIHelper;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class PropertyContextResource extends AbstractResource<PropertyContext> {

    @Context
    UriInfo uriInfo;


    /**
     * Get an instance.
     *
     * @return the instance
     */
    public static PropertyContextResource getInstance() {
        // Each call builds a new object rather than handing out a shared one.
        return new PropertyContextResource();
    }

    /* (non-Javadoc)
     * @see com.torrotix.commons.webext.util.AbstractResource#getBasicJSON(java.lang.Object)
     */
    @Override
    public JSONObject getBasicJSON(PropertyContext target) throws Exception {
        JSONObject result = new JSONObject();
        // Only the id is written, so callers who need property values must use getAllPropValues.
        result.put("id", target.getId());
        return result;
    }

    /**
     * Retrieves all properties on backing entity.
     *
     * @param target entity whose properties to get.
     * @throws Exception
     */
    public JSONArray getAllPropValues(PropertyContext target) throws Exception
    {
        PropAPIHelper helper = PropAPIHelper.getInstance();
        // The work is left wholly to the helper, so the array's layout is whatever the helper
        // produces.
        return helper.getAllPropValues(target);
    }
}
