/*
 * Defines application pipelines through the CLI and runs them from a snapshot. A fast pipeline
 * must complete with SUCCESS, a slow one with a manual task is cancelled while its process runs,
 * and two refusals are checked. The second test builds a two-stage pipeline and deletes the later
 * stage's process before executing, expecting the run to still complete with SUCCESS. execute
 * always names snapshot s1, so each test creates that snapshot before executing.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import static com.torrotix.ds.web.rest.config.Calls.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Application pipelines over /cli/applicationPipeline: define, execute, cancel. */
class PipelineCLIResourceIT {

    @Test
    void pipelineIsDefinedExecutedAndCancelled() throws Exception {
        String app = unique("app");
        createApplication(app);
        String comp = componentWithVersions(app, "1.0");
        environmentWithResource(app, "DEV");
        createProcess(app, "quick");
        // The manual approval step is expected to hold this process in RUNNING until the cancel
        // below.
        createProcess(app, "waits", manualTask("approve"));
        // Snapshot s1 pins the component to version 1.0, and every execution here runs from it.
        obj("PUT", "/cli/snapshot/createSnapshot", new JSONObject().put("name", "s1").put("application", app)
            .put("versions", new JSONArray().put(new JSONObject().put(comp, "1.0"))).toString());

        obj("POST", "/cli/applicationPipeline/create?application=" + q(app), pipeline("fast", "quick").toString());
        obj("POST", "/cli/applicationPipeline/create?application=" + q(app), pipeline("slow", "waits").toString());
        // Reads back the stored definition: the first process of the first block of the first
        // stage must be quick.
        JSONObject info = obj("GET", "/cli/applicationPipeline/info?application=" + q(app) + "&pipeline=fast", null);
        assertEquals("quick", info.getJSONArray("stages").getJSONObject(0).getJSONArray("blocks").getJSONObject(0)
            .getJSONArray("processes").getString(0));

        String fast = execute(app, "fast");
        // Waits up to 60 seconds for status COMPLETED; the outcome is then checked separately.
        waitFor("the fast execution", 60000, () -> "COMPLETED".equals(execution(fast).getString("status")));
        assertEquals("SUCCESS", execution(fast).getString("outcome"));

        String slow = execute(app, "slow");
        // Waits until the first process of the first block reports RUNNING, so the cancel hits a
        // live run; optString yields an empty string while no status is set.
        waitFor("the slow execution to run", 60000, () -> "RUNNING".equals(execution(slow).getJSONArray("stages")
            .getJSONObject(0).getJSONArray("blocks").getJSONObject(0).getJSONArray("processes").getJSONObject(0)
            .optString("status")));
        ok("POST", "/cli/applicationPipeline/execution/cancel?executionId=" + slow, null);
        waitFor("the cancellation", 60000, () -> "CANCELED".equals(execution(slow).getString("status")));

        // refusals: cancelling a finished execution, and a snapshot together with versions
        HttpResponse<String> again = raw("POST", "/cli/applicationPipeline/execution/cancel?executionId=" + fast, null);
        assertEquals(409, again.statusCode());
        assertTrue(again.body().contains("Pipeline execution is already complete."), again.body());
        // Naming both a snapshot and versions is refused with 400, even when the versions array is
        // empty.
        HttpResponse<String> both = raw("POST", "/cli/applicationPipeline/execute", new JSONObject()
            .put("application", app).put("pipeline", "fast").put("snapshot", "s1")
            .put("versions", new JSONArray()).toString());
        assertEquals(400, both.statusCode());
        assertEquals("Only versions or snapshot may be specified.", both.body().trim());
    }

    @Test
    void pipelineCompletesWhenALaterStageHasNothingToRun() throws Exception {
        String app = unique("app");
        createApplication(app);
        String comp = componentWithVersions(app, "1.0");
        environmentWithResource(app, "DEV");
        createProcess(app, "quick");
        createProcess(app, "gone");
        obj("PUT", "/cli/snapshot/createSnapshot", new JSONObject().put("name", "s1").put("application", app)
            .put("versions", new JSONArray().put(new JSONObject().put(comp, "1.0"))).toString());
        JSONObject two = pipeline("two", "quick");
        // Takes the single stage of a throwaway pipeline x, renames it "later" and appends it, so
        // pipeline two runs quick and then gone.
        two.getJSONArray("stages").put(pipeline("x", "gone").getJSONArray("stages").getJSONObject(0).put("name", "later"));
        obj("POST", "/cli/applicationPipeline/create?application=" + q(app), two.toString());
        // Deleting gone after the pipeline is defined leaves the later stage with nothing to run.
        ok("DELETE", "/cli/applicationProcess/delete?application=" + q(app) + "&processName=gone", null);

        String exe = execute(app, "two");
        waitFor("the execution to complete", 60000, () -> "COMPLETED".equals(execution(exe).getString("status")));
        assertEquals("SUCCESS", execution(exe).getString("outcome"));
    }

    /**
     * One stage named "stage" with one block on DEV that runs the given process.
     */
    private static JSONObject pipeline(String name, String process) throws Exception {
        return new JSONObject().put("name", name).put("stages", new JSONArray().put(new JSONObject().put("name", "stage")
            .put("blocks", new JSONArray().put(new JSONObject().put("environment", "DEV")
                .put("processes", new JSONArray().put(process))))));
    }

    /**
     * Executes the named pipeline from snapshot s1 and returns the execution id.
     */
    private static String execute(String app, String pipeline) throws Exception {
        return obj("POST", "/cli/applicationPipeline/execute", new JSONObject().put("application", app)
            .put("pipeline", pipeline).put("snapshot", "s1").toString()).getString("id");
    }

    /**
     * Fetched fresh on each call, so the waitFor lambdas see the current state.
     */
    private static JSONObject execution(String id) throws Exception {
        return obj("GET", "/cli/applicationPipeline/execution/info?executionId=" + id, null);
    }
}
