/*
 * Turns a flat calendar row for a scheduled component request into nested JSON, with the same
 * entry structure as the application variant. The basic level nests the request tagged with type
 * "compRequest" and includes parentRequestId. The linked level builds application, environment,
 * component, component process and resource sub-objects from the row's flat getters, plus a
 * version block when one is set. Unlike the application variant, there is no snapshot or
 * deploymentRequestId, and both level methods are public rather than protected.
 */
package com.torrotix.ds.web.rest.runtime;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.ds.subsys.deploy.runtime.CalendarViewCompRequest;

import org.codehaus.jettison.json.JSONObject;

public class CalendarViewCompRequestResource extends AbstractResource<CalendarViewCompRequest> {

    /**
     * A new instance on every call; the class holds no state.
     */
    public static CalendarViewCompRequestResource getInstance() {
        return new CalendarViewCompRequestResource();
    }

    @Override
    public JSONObject getBasicJSON(CalendarViewCompRequest request) throws Exception {

        JSONObject result = new JSONObject();
        result.put("id", request.getEntryId());
        result.put("eventType", "entry");
        result.put("name", request.getEntryName());
        result.put("scheduledDate", request.getScheduledDate());
        result.put("fired", request.getFired());

        JSONObject requestJson = new JSONObject();
        requestJson.put("id", request.getRequestId());
        requestJson.put("submittedTime", request.getSubmittedTime());
        requestJson.put("traceId", request.getTraceId());
        requestJson.put("userName", request.getUserName());
        // parentRequestId links this component request to the request that contains it; the
        // application variant has no such field.
        requestJson.put("parentRequestId", request.getParentRequestId());
        requestJson.put("type", "compRequest");

        result.put("request", requestJson);


        return result;
    }

    @Override
    public JSONObject getLinkedJSON(CalendarViewCompRequest request) throws Exception {

        JSONObject result = new JSONObject();
        JSONObject applicationJson = new JSONObject();
        applicationJson.put("id", request.getApplicationId());
        applicationJson.put("name", request.getApplicationName());
        result.put("application", applicationJson);

        JSONObject environmentJson = new JSONObject();
        environmentJson.put("id", request.getEnvironmentId());
        environmentJson.put("name", request.getEnvironmentName());
        // The environment block carries color as well as id and name, matching the application
        // variant.
        environmentJson.put("color", request.getEnvironmentColor());
        result.put("environment", environmentJson);

        JSONObject componentJson = new JSONObject();
        componentJson.put("id", request.getComponentId());
        componentJson.put("name", request.getComponentName());
        result.put("component", componentJson);

        // The component process carries id and version only, with no name.
        JSONObject componentProcessJson = new JSONObject();
        componentProcessJson.put("id", request.getComponentProcessId());
        componentProcessJson.put("version", request.getComponentProcessVersion());
        result.put("componentProcess", componentProcessJson);

        JSONObject resourceJson = new JSONObject();
        resourceJson.put("id", request.getResourceId());
        resourceJson.put("name", request.getResourceName());
        result.put("resource", resourceJson);

        // The version block is written only when the row has a version id, so requests without one
        // have no "version" key.
        if (request.getVersionId() != null) {
            JSONObject versionJson = new JSONObject();
            versionJson.put("id", request.getVersionId());
            versionJson.put("name", request.getVersionName());
            result.put("version", versionJson);
        }

        return result;
    }
}
