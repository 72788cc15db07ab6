/*
 * Integration tests that drive webhook templates and webhooks through the CLI REST calls and check
 * what the server actually sends. The first two tests start a JDK HttpServer on a loopback port.
 * Its handler pushes each request into a BlockingQueue, which the test thread polls with a
 * timeout, and the server is stopped in a finally block so a failed assertion does not leave it
 * bound. The third test needs no receiver: it checks storage, update, export and refusal of
 * process webhooks and templates by status code and body text. Every test creates its own names
 * through unique, so reruns do not collide.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import static com.torrotix.ds.web.rest.config.Calls.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.torrotix.ds.TestServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Webhook templates (/cli/webhookTemplate) and webhooks on applications
 * (/cli/application/{a}/webhooks) and generic processes (/cli/process/{p}/webhooks). A finished
 * application process posts its message to a JDK HttpServer on loopback.
 */
class WebhookCLIResourceIT {

    @Test
    void finishedProcessPostsItsMessageToTheReceiver() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // Port 0 lets the operating system pick a free port, and backlog 0 takes the system
        // default; the webhook URL later reads the real port back from getAddress().
        HttpServer receiver = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        receiver.createContext("/hook", exchange -> {
            // Recording "METHOD body" lets a single assertion check both the HTTP verb the server
            // used and the rendered template text.
            received.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(),
                StandardCharsets.UTF_8));
            // A length of -1 sends the 200 with no body, and close ends the exchange so the
            // sending side is not left waiting for more.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        receiver.start();
        try {
            String template = unique("success");
            // The body holds $application.name, which the server fills in when it sends; the later
            // assertion expects the real application name in that spot.
            obj("POST", "/cli/webhookTemplate", new JSONObject().put("name", template).put("description", "")
                .put("body", "{\"application\":\"$application.name\",\"done\":true,\"note\":\"\u5b8c\u6210\"}").put("type", "PROCESS_SUCCESS")
                .toString());
            // Reading the template back by name confirms that the type was stored as given.
            assertEquals("PROCESS_SUCCESS", obj("GET", "/cli/webhookTemplate/info?webhookTemplate=" + q(template), null)
                .getString("type"));

            String app = unique("app");
            createApplication(app);
            // The returned value, not the name DEV, is what the webhook calls pass as environment,
            // while the process request below names the environment as DEV.
            String env = environmentWithResource(app, "DEV");
            createProcess(app, "quick");
            String url = "http://127.0.0.1:" + receiver.getAddress().getPort() + "/hook";
            // The returned object's id is kept for the delete at the end of the test.
            JSONObject hook = obj("POST", "/cli/application/" + q(app) + "/webhooks?webhookTemplate=" + q(template)
                + "&url=" + q(url) + "&environment=" + env, null);
            // Index 0 is the only webhook the application has at this point, so its url must be
            // the one just registered.
            assertEquals(url, obj("GET", "/cli/application/info?application=" + q(app), null)
                .getJSONArray("webhooks").getJSONObject(0).getString("url"));
            // A second registration with the same template, url and environment must be refused
            // with 409; raw returns the whole response so that status can be checked.
            HttpResponse<String> twice = raw("POST", "/cli/application/" + q(app) + "/webhooks?webhookTemplate="
                + q(template) + "&url=" + q(url) + "&environment=" + env, null);
            assertEquals(409, twice.statusCode());

            // Running the process to completion is what fires the PROCESS_SUCCESS template
            // registered above.
            obj("PUT", "/cli/applicationProcessRequest/request", new JSONObject().put("application", app)
                .put("applicationProcess", "quick").put("environment", "DEV").put("onlyChanged", "false").toString());
            // poll waits up to 60 seconds and returns null on timeout, which assertNotNull turns
            // into a readable failure instead of a hang.
            String message = received.poll(60, TimeUnit.SECONDS);
            assertNotNull(message, "no webhook message arrived");
            // the body keeps text outside Latin-1
            assertEquals("POST {\"application\":\"" + app + "\",\"done\":true,\"note\":\"\u5b8c\u6210\"}", message);

            // Deleting by the stored id must leave the application with an empty webhooks array.
            ok("DELETE", "/cli/application/" + q(app) + "/webhooks/" + hook.getString("id"), null);
            assertEquals(0, obj("GET", "/cli/application/info?application=" + q(app), null)
                .getJSONArray("webhooks").length());
        }
        finally {
            // stop(0) closes the receiver at once, without waiting for open exchanges.
            receiver.stop(0);
        }
    }

    /**
     * The handler records only the body here, because the template renders nothing but the
     * scheduled time.
     */
    @Test
    void scheduledRequestRefusedInMaintenanceModePostsItsScheduledDate() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        HttpServer receiver = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        receiver.createContext("/late", exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        receiver.start();
        try {
            String template = unique("notstarted");
            // The template body is only $scheduledDate.time, so the message that arrives is a
            // number that can be compared with the requested date.
            obj("POST", "/cli/webhookTemplate", new JSONObject().put("name", template).put("body", "$scheduledDate.time")
                .put("type", "SCHEDULED_PROCESS_NOT_STARTED").toString());
            String app = unique("late");
            createApplication(app);
            String env = environmentWithResource(app, "DEV");
            createProcess(app, "quick");
            obj("POST", "/cli/application/" + q(app) + "/webhooks?webhookTemplate=" + q(template) + "&url="
                + q("http://127.0.0.1:" + receiver.getAddress().getPort() + "/late") + "&environment=" + env, null);
            // a user who may run the process but not in maintenance mode
            String user = unique("lateuser");
            // The user is created with this password, and the same pair authenticates the
            // scheduled request below.
            userWhoRunsProcesses(user, "Late-pw-1");

            // The date lies 20 seconds ahead, so the request is stored as scheduled rather than
            // started, and maintenance mode is already on when that time comes.
            long when = System.currentTimeMillis() + 20000;
            // The five-argument call sends the request as the new user rather than through the
            // admin helpers; the date travels as a millisecond string.
            HttpResponse<String> scheduled = TestServer.get().call("PUT", "/cli/applicationProcessRequest/request",
                new JSONObject().put("application", app).put("applicationProcess", "quick").put("environment", "DEV")
                    .put("versions", new JSONArray()).put("date", Long.toString(when)).toString(), user, "Late-pw-1");
            // A scheduled request answers with a requestId; the raw body is the failure message if
            // it is missing.
            assertTrue(new JSONObject(scheduled.body()).has("requestId"), scheduled.body());
            ok("PUT", "/rest/system/configuration", new JSONObject().put("maintenanceModeEnabled", true).toString());
            try {
                // The 120-second wait covers the 20-second delay plus the time the server takes to
                // notice the refused start.
                String message = received.poll(120, TimeUnit.SECONDS);
                assertNotNull(message, "no webhook message arrived");
                // The received time must lie within 1000 ms of the requested one; for example,
                // when 1700000020000 and a body of "1700000020400" differ by 400 and pass, and
                // trim removes any trailing whitespace.
                assertTrue(Math.abs(Long.parseLong(message.trim()) - when) < 1000, message + " is not " + when);
            }
            finally {
                // Maintenance mode is switched off in finally so that later tests, which run
                // requests, are not refused as well.
                ok("PUT", "/rest/system/configuration", new JSONObject().put("maintenanceModeEnabled", false).toString());
            }
        }
        finally {
            receiver.stop(0);
        }
    }

    @Test
    void processWebhooksAndTemplatesAreKeptAndRefused() throws Exception {
        String success = unique("success");
        String approval = unique("approval");
        // A PROCESS_SUCCESS template, valid for processes and updated below.
        obj("POST", "/cli/webhookTemplate", new JSONObject().put("name", success).put("body", "{}")
            .put("type", "PROCESS_SUCCESS").toString());
        // An APPROVAL_COMPLETED template, kept only to check that a process refuses it.
        obj("POST", "/cli/webhookTemplate", new JSONObject().put("name", approval).put("body", "{}")
            .put("type", "APPROVAL_COMPLETED").toString());
        // The update is addressed by the template's name, and the response carries the new body.
        JSONObject updated = obj("PUT", "/cli/webhookTemplate?webhookTemplate=" + q(success),
            new JSONObject().put("name", success).put("body", "{\"v\":2}").put("type", "PROCESS_SUCCESS").toString());
        assertEquals("{\"v\":2}", updated.getString("body"));

        String process = unique("generic");
        // A minimal generic process graph: a root with one finish child named fin and a single
        // ALWAYS edge to it.
        JSONObject root = new JSONObject().put("type", "graph").put("name", "root").put("offsets", new JSONArray())
            .put("children", new JSONArray().put(new JSONObject().put("type", "finish").put("name", "fin")))
            .put("edges", new JSONArray().put(new JSONObject().put("to", "fin").put("type", "ALWAYS").put("value", "")));
        obj("PUT", "/cli/process/create", new JSONObject().put("name", process).put("description", "")
            .put("workingDir", "/tmp").put("rootActivity", root).toString());

        // The webhook id is kept for the update and delete that follow.
        String hook = obj("POST", "/cli/process/" + q(process) + "/webhooks?webhookTemplate=" + q(success)
            + "&url=" + q("http://127.0.0.1:9/a"), null).getString("id");
        // Updating the same id moves the webhook from path /a to path /b.
        ok("PUT", "/cli/process/" + q(process) + "/webhooks/" + hook + "?webhookTemplate=" + q(success)
            + "&url=" + q("http://127.0.0.1:9/b"), null);
        // The export escapes forward slashes as \/, so the search text matches the updated URL as
        // it appears in the exported JSON.
        assertTrue(ok("GET", "/cli/process/export?process=" + q(process), null).contains("127.0.0.1:9\\/b"));

        // A template of the wrong type is refused with 400 and this exact message.
        HttpResponse<String> wrongType = raw("POST", "/cli/process/" + q(process) + "/webhooks?webhookTemplate="
            + q(approval) + "&url=" + q("http://127.0.0.1:9/c"), null);
        assertEquals(400, wrongType.statusCode());
        assertEquals("Invalid webhook template type for a process: APPROVAL_COMPLETED", wrongType.body().trim());
        // Updating an existing webhook to the wrong template type is refused in the same way.
        HttpResponse<String> wrongTypeUpdate = raw("PUT", "/cli/process/" + q(process) + "/webhooks/" + hook
            + "?webhookTemplate=" + q(approval) + "&url=" + q("http://127.0.0.1:9/b"), null);
        assertEquals(400, wrongTypeUpdate.statusCode());
        // A URL that cannot be parsed is refused with a message that repeats the given text.
        HttpResponse<String> badUrl = raw("POST", "/cli/process/" + q(process) + "/webhooks?webhookTemplate="
            + q(success) + "&url=" + q("not a url"), null);
        assertEquals("Malformed URL: not a url", badUrl.body().trim());

        // After the delete, no webhook URL on that host remains in the export.
        ok("DELETE", "/cli/process/" + q(process) + "/webhooks/" + hook, null);
        assertFalse(ok("GET", "/cli/process/export?process=" + q(process), null).contains("127.0.0.1:9"));

        ok("DELETE", "/cli/webhookTemplate?webhookTemplate=" + q(approval), null);
        // The name is searched with its quotes, so another template whose name merely contains it
        // does not count as a match.
        assertFalse(ok("GET", "/cli/webhookTemplate", null).contains("\"" + approval + "\""));
    }
}
