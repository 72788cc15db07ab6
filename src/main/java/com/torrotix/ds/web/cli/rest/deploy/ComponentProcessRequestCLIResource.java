/*
 * Exposes read-only REST endpoints for component process requests: listing a component's requests
 * submitted after a time, fetching one request, and counting requests either for one component or
 * for every component. The list and single-request endpoints render with the ALL output type
 * through ComponentProcessRequestResource and then strip the entry, agent, resource and
 * contextProperties keys. The counts come straight from ComponentProcessRequestFactory queries.
 * The all-components count first checks the "View Bulk Reports" permission.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.commons.webext.util.JSONOutputFormatter;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.CprCount;
import com.torrotix.ds.subsys.process.request.ComponentProcessRequestFactory;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.param.deploy.ComponentProcessRequestParam;
import com.torrotix.ds.web.rest.runtime.ComponentProcessRequestResource;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;

import java.util.List;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("/componentProcessRequest")
@Summary("Resources for working with component processes.")
public class ComponentProcessRequestCLIResource {

    @GET
    @Path("/info")
    @Produces("application/json")
    @Summary("Get information about all component process requests")
    @Description("This command returns a JSON representation of a list of up to 100 component process requests at a time.")
    public JSONArray getComponentProcessRequests(
            @Required
            @Description("Name or ID of the component")
            @QueryParam("component")
                ComponentParam componentParam,

            @DefaultValue("0")
            @Description("Time value that marks the oldest CPR we want to retrieve.")
            @QueryParam("submittedAfter")
                long submittedAfter)
        throws Exception {
        // ComponentParam turns the "component" query value, a name or an ID, into a Component.
        Component component = componentParam.getValue();

        // submittedAfter defaults to 0, so a request without it covers every request of the
        // component from the epoch on.
        List<ComponentProcessRequest> allCPR = getComponentProcessRequestFactory().getComponentProcessRequests(submittedAfter, component);
        // ALL output includes nested objects, which the loop below removes from each entry.
        JSONArray jsonArray = ComponentProcessRequestResource.getInstance().toJSON(allCPR, new JSONOutputFormatter[]{JSONOutputType.ALL});
        // The same four keys are removed here as in getComponentProcessRequest, so both endpoints
        // return the same entry shape.
        for(int i=0; i< jsonArray.length(); i++){
            jsonArray.getJSONObject(i).remove("entry");
            jsonArray.getJSONObject(i).remove("agent");
            jsonArray.getJSONObject(i).remove("resource");
            jsonArray.getJSONObject(i).remove("contextProperties");
        }

        return jsonArray;
    }

    @GET
    @Path("/info/{requestID}")
    @Produces("application/json")
    @Summary("Get information about a specific component process request")
    @Description("Generally used as an endpoint to retrieve APRs that were scheduled in advance.")
    public JSONObject getComponentProcessRequest(
            @Required
            @Description("The ID of the component process request.")
            @PathParam("requestID")
                ComponentProcessRequestParam componentProcessRequestParam)
        throws Exception {

        // ComponentProcessRequestParam resolves the path ID into the request object.
        ComponentProcessRequest request = componentProcessRequestParam.getValue();
        
        JSONObject jsonObject = ComponentProcessRequestResource.getInstance().toJSON(request, JSONOutputType.ALL);
        
        // These removals mirror the list endpoint so both return the same shape.
        jsonObject.remove("entry");
        jsonObject.remove("agent");
        jsonObject.remove("resource");
        jsonObject.remove("contextProperties");

        return jsonObject;
    }

    @GET
    @Path("/count")
    @Produces("application/json")
    @Summary("Get the number of component process requests submitted after a certain time given a specified component")
    @Description("This command returns a count of all the component process requests of a specific component" +
            "submitted after a certain time.")
    public JSONObject getComponentProcessRequestCount(
                @Required
                @Description("Name or ID of the component")
                @QueryParam("component")
                    ComponentParam componentParam,

                @DefaultValue("0")
                @Description("A timestamp, in milliseconds from the UNIX epoch. If you specify this parameter, " +
                        "the server counts all CPRs that were created after the specified timestamp.")
                @QueryParam("submittedAfter")
                long submittedAfter)
        throws Exception {
        Component component = componentParam.getValue();
        JSONObject obj = new JSONObject();

        // The count is computed by the factory query rather than by loading the requests; note the
        // argument order differs from getComponentProcessRequests.
        long resultCount = getComponentProcessRequestFactory().getComponentProcessRequestCount(component, submittedAfter);
        // A bare number is wrapped under "compProcReqCount" so the response is a JSON object.
        obj.put("compProcReqCount", resultCount);

        return obj;
    }

    @GET
    @Path("/countAll")
    @Produces("application/json")
    @Summary("Get all component process requests submitted after a certain time")
    @Description("This command returns a count of all the component process requests submitted after a certain time.")
    public JSONArray getAllComponentProcessRequestCount(
          @DefaultValue("0")
          @Description("A timestamp, in milliseconds from the UNIX epoch. If you specify this parameter, " +
                  "the server counts all CPRs that were created after the specified timestamp.")
          @QueryParam("submittedAfter")
          long submittedAfter,

          @DefaultValue("true")
          @Description("True or false, whether to include ghosted components in the result.")
          @QueryParam("includeGhosted")
          boolean includeGhosted)
    throws Exception {

        // The permission check runs before the query, so a caller without "View Bulk Reports"
        // never triggers it.
        SecuritySchemaHelper.getInstance().assertAction("View Bulk Reports");

        JSONArray jsonArray = new JSONArray();

        // includeGhosted defaults to true, so ghosted components are counted unless the caller
        // passes false.
        List<CprCount> cprCountList = getComponentProcessRequestFactory().getAllComponentProcessRequestCount(submittedAfter, includeGhosted);

        // Each CprCount becomes one object with the component ID as a string, its name and its
        // count, in the order the factory returns them.
        for (CprCount cc : cprCountList) {
            JSONObject obj = new JSONObject();
            obj.put("componentId", cc.getComponentId().toString());
            obj.put("componentName", cc.getComponentName());
            obj.put("count", cc.getRequestCount());
            jsonArray.put(obj);
        }

        return jsonArray;
    }

    /**
     * Looked up from FactoryLookup on every call rather than cached in a field.
     */
    private ComponentProcessRequestFactory getComponentProcessRequestFactory() {
        return FactoryLookup.getComponentProcessRequestFactory();
    }

}
