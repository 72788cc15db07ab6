/*
 * Drives the application-template endpoints end to end against the running test server, mixing CLI
 * routes that address a template by name with REST routes that address it by id. Every template
 * and application gets a name from unique, so the tests share no data and may run in any order.
 * The main test takes one template through creation, an update, use by an application and a
 * refused delete, then deletes an unused template. The other tests cover setting a template on an
 * existing application and two requests the server must turn down.
 */
package com.torrotix.ds.web.rest.config;

import static com.torrotix.ds.web.rest.config.Calls.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Application templates over /cli/applicationTemplate and /rest/deploy/applicationTemplate. */
class ApplicationTemplateResourceIT {

    @Test
    void templateIsCreatedUpdatedUsedAndDeleted() throws Exception {
        String name = unique("tmpl");
        // The id from the create response is what the REST routes take; the CLI routes below take
        // the name instead.
        String id = obj("POST", "/cli/applicationTemplate", new JSONObject().put("name", name).put("description", "d")
            .toString()).getString("id");
        // The name is matched together with its quotes, so a longer template name that only begins
        // with this one cannot satisfy the check.
        assertTrue(ok("GET", "/cli/applicationTemplate", null).contains("\"" + name + "\""));
        assertEquals(id, obj("GET", "/rest/deploy/applicationTemplate/" + id, null).getString("id"));

        // The template to change is picked by the URL-encoded name in the query, while the body
        // carries the new field values.
        JSONObject updated = obj("PUT", "/cli/applicationTemplate/update?applicationTemplate=" + q(name),
            new JSONObject().put("name", name).put("description", "d2").toString());
        assertEquals("d2", updated.getString("description"));
        JSONObject info = obj("GET", "/cli/applicationTemplate/info?applicationTemplate=" + q(name), null);
        // The template starts at version 1 and the single update above brings it to 2, which is
        // also the version the application below is built from.
        assertEquals(2, info.getInt("version"));

        String app = unique("fromTmpl");
        obj("PUT", "/cli/application/createApplicationFromTemplate", new JSONObject().put("name", app)
            .put("templateName", name).put("templateVersion", 2).put("description", "x").toString());
        // Exactly one application, the one just built from this template, is listed against it.
        assertEquals(1, arr("GET", "/rest/deploy/applicationTemplate/" + id + "/applications", null).length());

        // a template in use stays; an unused one is deleted
        HttpResponse<String> inUse = raw("DELETE", "/cli/applicationTemplate/deleteApplicationTemplate?applicationTemplate="
            + q(name), null);
        assertEquals(400, inUse.statusCode());
        assertEquals("This application template is currently in use by an application and cannot be deleted",
            inUse.body().trim());
        String spare = unique("spare");
        // This template is created with a name only and is used by nothing, so its delete must
        // succeed where the one above was refused.
        obj("POST", "/cli/applicationTemplate", new JSONObject().put("name", spare).toString());
        ok("DELETE", "/cli/applicationTemplate/deleteApplicationTemplate?applicationTemplate=" + q(spare), null);
        assertFalse(ok("GET", "/cli/applicationTemplate", null).contains("\"" + spare + "\""));
    }

    @Test
    void templateIsSetOnAnApplicationMadeWithoutOne() throws Exception {
        String id = obj("POST", "/cli/applicationTemplate", new JSONObject().put("name", unique("tmpl")).toString())
            .getString("id");
        String app = unique("app");
        String appId = createApplication(app).getString("id");
        // Sending existingId makes this PUT change the application that was created without a
        // template, rather than create another one.
        obj("PUT", "/rest/deploy/application", new JSONObject().put("existingId", appId).put("name", app)
            .put("templateId", id).toString());
        assertEquals(id, obj("GET", "/rest/deploy/application/" + appId, null).getString("templateId"));
        // Setting the template afterwards counts as use, so the template now lists this
        // application as well.
        assertEquals(1, arr("GET", "/rest/deploy/applicationTemplate/" + id + "/applications", null).length());
    }

    @Test
    void componentTemplateIdIsNotFoundAsApplicationTemplate() throws Exception {
        String id = obj("PUT", "/cli/componentTemplate/create", new JSONObject().put("name", unique("ctmpl"))
            .put("componentType", "STANDARD").toString()).getString("id");
        // An id that belongs to a component template must not resolve on the application-template
        // route.
        assertEquals(404, raw("GET", "/rest/deploy/applicationTemplate/" + id, null).statusCode());
    }

    @Test
    void unknownNotificationSchemeIsRefused() throws Exception {
        HttpResponse<String> r = raw("POST", "/cli/applicationTemplate",
            new JSONObject().put("name", unique("tmpl")).put("notificationScheme", "no-such-scheme").toString());
        assertEquals(400, r.statusCode());
        // The body is trimmed before comparison, so trailing whitespace or a newline after the
        // message does not matter.
        assertEquals("Notification scheme not found: no-such-scheme", r.body().trim());
    }
}
