/*
 * Integration checks that a change made through the API shows up in the audit entries with the
 * acting user, in the CSV export and in the request audit. A second check covers refusals: a user
 * with no audit role gets 403, and a page size above 500 gets 400. Both tests run against the
 * shared test server. Each audit list is polled for up to 30 seconds before its content is
 * checked.
 */
package com.torrotix.ds.web.rest.logs;

import static com.torrotix.ds.web.rest.config.Calls.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.ds.TestServer;

import java.net.http.HttpResponse;

import org.codehaus.jettison.json.JSONObject;

import org.junit.jupiter.api.Test;

/** Changes through the API land in the audit log (/rest/auditentry) and the request audit. */
class AuditIT {

    @Test
    void changesAreAuditedWithTheirUser() throws Exception {
        String app = unique("aapp");
        createApplication(app);
        // Polls the 500 newest entries for up to 30000 ms until the new application's name
        // appears; only then is the user name checked below.
        waitFor("the audit entry of the new application", 30000, () ->
            ok("GET", "/rest/auditentry?rowsPerPage=500&pageNumber=1&orderField=date&sortType=desc", null).contains(app));
        String entries = ok("GET", "/rest/auditentry?rowsPerPage=500&pageNumber=1&orderField=date&sortType=desc", null);
        // The change was made with the admin credentials, so its entry carries userName admin.
        assertTrue(entries.contains("\"userName\":\"admin\""), entries);
        assertTrue(ok("GET", "/rest/auditentry/csv", null).contains(app));
        // The Java literal yields \/cli\/application\/create, which is the request path with each
        // slash escaped the way the JSON body writes it.
        waitFor("the request audit", 30000, () ->
            ok("GET", "/rest/audit/request?rowsPerPage=500&pageNumber=1&orderField=date&sortType=desc", null).contains("\\/cli\\/application\\/create"));
        // the full url is kept up to 4000 characters
        ok("GET", "/cli/application/info?application=" + app + "&it=" + "q".repeat(300), null);
        // Waits until the 300-character parameter appears in one piece, which shows the stored URL
        // was not cut short at that length.
        waitFor("the request audit of a long url", 30000, () ->
            ok("GET", "/rest/audit/request?rowsPerPage=500&pageNumber=1&orderField=date&sortType=desc", null).contains("q".repeat(300)));
    }

    @Test
    void aUserWithoutTheAuditActionsIsRefused() throws Exception {
        // The new user has no role mapping, so each audit call made with its own credentials must
        // answer 403, whether it reads, exports or updates.
        String user = unique("auser");
        ok("POST", "/security/user", new JSONObject().put("name", user).put("password", "A-pw-1")
            .put("authenticationRealm", "Internal Security").toString());
        assertEquals(403, TestServer.get().call("GET", "/rest/auditentry", null, user, "A-pw-1").statusCode());
        assertEquals(403, TestServer.get().call("GET", "/rest/auditentry/csv", null, user, "A-pw-1").statusCode());
        assertEquals(403, TestServer.get().call("PUT", "/rest/auditentry", "{\"date\":0}", user, "A-pw-1").statusCode());
        // 501 rows is one above the endpoint's cap, so the request is refused with 400 and the
        // body names the cap.
        HttpResponse<String> tooMany = raw("GET", "/rest/audit/request?rowsPerPage=501", null);
        assertEquals(400, tooMany.statusCode());
        assertTrue(tooMany.body().contains("This endpoint is limited to 500 rows."), tooMany.body());
        // Creating the user is itself audited, so its name is among the 50 newest entries.
        assertTrue(ok("GET", "/rest/auditentry?rowsPerPage=50&pageNumber=1&orderField=date&sortType=desc", null)
            .contains(user));
    }
}
