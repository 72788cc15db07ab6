/*
 * Turns a flat calendar row for a scheduled application request into nested JSON. The basic level
 * describes the entry (id, name, scheduled date, fired flag, eventType "entry") and nests the
 * request under "request", tagged with type "appRequest". The linked level regroups the row's flat
 * application, application process, environment and snapshot fields into sub-objects and adds
 * deploymentRequestId.
 */
package com.torrotix.ds.web.rest.runtime;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.ds.subsys.deploy.runtime.CalendarViewAppRequest;

import org.codehaus.jettison.json.JSONObject;

public class CalendarViewAppRequestResource extends AbstractResource<CalendarViewAppRequest> {

    /**
     * A new instance on every call; the class holds no state.
     */
    public static CalendarViewAppRequestResource getInstance() {
        return new CalendarViewAppRequestResource();
    }

    @Override
    protected JSONObject getBasicJSON(CalendarViewAppRequest request)
            throws Exception {

        JSONObject result = new JSONObject();
        // The top-level id and name are the calendar entry's, while the request's own id goes
        // under request.id.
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
        // The fixed type "appRequest" tells these rows apart from the component rows, which use
        // "compRequest" under the same structure.
        requestJson.put("type", "appRequest");

        result.put("request", requestJson);

        return result;
    }

    @Override
    protected JSONObject getLinkedJSON(CalendarViewAppRequest request)
            throws Exception {
        JSONObject result = new JSONObject();

        JSONObject applicationJson = new JSONObject();
        applicationJson.put("id", request.getApplicationId());
        applicationJson.put("name", request.getApplicationName());
        result.put("application", applicationJson);

        JSONObject applicationProcessJson = new JSONObject();
        applicationProcessJson.put("id", request.getApplicationProcessId());
        applicationProcessJson.put("version", request.getApplicationProcessVersion());
        result.put("applicationProcess", applicationProcessJson);

        JSONObject environmentJson = new JSONObject();
        environmentJson.put("id", request.getEnvironmentId());
        environmentJson.put("name", request.getEnvironmentName());
        // The environment block also carries the environment's color from the row.
        environmentJson.put("color", request.getEnvironmentColor());
        result.put("environment", environmentJson);

        // The snapshot block is written only when the row has a snapshot id, so requests without a
        // snapshot have no "snapshot" key.
        if (request.getSnapshotId() != null) {
            JSONObject snapshotJson = new JSONObject();
            snapshotJson.put("id", request.getSnapshotId());
            snapshotJson.put("name", request.getSnapshotName());
            result.put("snapshot", snapshotJson);
        }

        result.put("deploymentRequestId", request.getDeploymentRequestId());

        return result;
    }
}
