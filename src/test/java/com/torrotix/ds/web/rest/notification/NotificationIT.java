package com.torrotix.ds.web.rest.notification;

import static com.torrotix.ds.web.rest.config.Calls.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.torrotix.ds.TestServer;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.mail.internet.MimeMessage;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Job 1: notification schemes and entries; a finished process mails its recipients through the spooler. */
class NotificationIT {

    @Test
    void finishedProcessIsMailedAndABadHostLeavesItSpooled() throws Exception {
        JSONObject before = obj("GET", "/rest/system/configuration", null);
        GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try {
            mailSettings("127.0.0.1", smtp.getSmtp().getPort(), "ds@localhost");
            String user = unique("nuser"), role = unique("nrole"), team = unique("nteam");
            ok("POST", "/security/user", new JSONObject().put("name", user).put("password", "N-pw-1")
                .put("authenticationRealm", "Internal Security").put("email", user + "@example.com").toString());
            ok("POST", "/security/role", new JSONObject().put("name", role).put("description", "").toString());
            obj("PUT", "/cli/team/create?team=" + q(team) + "&description=n", null);
            ok("PUT", "/cli/teamsecurity/users?user=" + q(user) + "&team=" + q(team) + "&role=" + q(role), null);

            String scheme = unique("scheme");
            String schemeId = obj("PUT", "/rest/notification/notificationScheme", new JSONObject().put("name", scheme)
                .put("description", "d").toString()).getString("id");
            JSONObject entry = obj("PUT", "/rest/notification/notificationEntry", new JSONObject()
                .put("notificationSchemeId", schemeId).put("type", "PROCESS_SUCCESS").put("resourceTypeName", "Application")
                .put("resourceRoleId", "").put("roleId", role).put("templateName", "ProcessCompleted").toString());
            assertEquals("ProcessCompleted", entry.getString("templateName"));
            JSONArray entries = arr("GET", "/rest/notification/notificationScheme/" + schemeId + "/entries", null);
            assertEquals(1, entries.length());
            assertTrue(ok("GET", "/rest/notification/notificationEntry/templateNames", null).contains("TaskCreated"));

            String app = unique("napp");
            obj("PUT", "/cli/application/create", new JSONObject().put("name", app).put("description", "")
                .put("notificationScheme", scheme).put("teamMappings", new JSONArray()
                    .put(new JSONObject().put("teamLabel", team))).toString());
            environmentWithResource(app, "DEV");
            createProcess(app, "quick");
            run(app);
            assertTrue(smtp.waitForIncomingEmail(60000, 1), "no mail arrived");
            MimeMessage mail = smtp.getReceivedMessages()[0];
            assertEquals(user + "@example.com", mail.getAllRecipients()[0].toString());
            assertEquals("Process quick of " + app + " in DEV: SUCCEEDED", mail.getSubject());

            // a request that does not succeed (here: cancelled) goes to the PROCESS_FAILURE entries
            obj("PUT", "/rest/notification/notificationEntry", new JSONObject().put("notificationSchemeId", schemeId)
                .put("type", "PROCESS_FAILURE").put("resourceTypeName", "Application").put("resourceRoleId", "")
                .put("roleId", role).put("templateName", "ProcessCompleted").toString());
            createProcess(app, "waits", manualTask("approve"));
            String request = obj("PUT", "/cli/applicationProcessRequest/request", new JSONObject().put("application", app)
                .put("applicationProcess", "waits").put("environment", "DEV").put("onlyChanged", "false").toString())
                .getString("requestId");
            waitFor("the manual task", 60000, () -> obj("GET", "/cli/applicationProcessRequest/" + request, null)
                .optString("workflowTraceId").length() > 0);
            ok("PUT", "/cli/workflowTrace/cancel?workflow=" + obj("GET", "/cli/applicationProcessRequest/" + request, null)
                .getString("workflowTraceId"), null);
            assertTrue(smtp.waitForIncomingEmail(60000, 2), "no mail for the cancelled request");
            assertEquals("Process waits of " + app + " in DEV: CANCELED", smtp.getReceivedMessages()[1].getSubject());

            // a mail host that does not resolve: the spooler tries the mail, logs the error and drops it
            mailSettings("no-such-host.invalid", 25, "ds@localhost");
            Path log = TestServer.get().home().resolve("var/log/deployserver.out");
            int errors = errors(log);
            run(app);
            waitFor("the send error in the log", 60000, () -> errors(log) > errors);
            assertTrue(Files.readString(log).contains("Sending email to 1 recipients [" + user + "@example.com]"));
        }
        finally {
            mailSettings(before.optString("deployMailHost"), before.optInt("deployMailPort", 25),
                before.optString("deployMailSender"));
            smtp.stop();
        }
    }

    private static int errors(Path log) throws Exception {
        return Files.readString(log).split("Error sending email", -1).length - 1;
    }

    @Test
    void entriesAreRefusedWithoutSchemeOrWithAWrongResourceRole() throws Exception {
        HttpResponse<String> noScheme = raw("PUT", "/rest/notification/notificationEntry", new JSONObject()
            .put("type", "PROCESS_FAILURE").put("resourceTypeName", "Application").put("resourceRoleId", "")
            .put("roleId", "Administrator").put("templateName", "ProcessCompleted").toString());
        assertEquals(400, noScheme.statusCode());
        assertTrue(noScheme.body().contains("Either notificationSchemeId or existingId must be provided."), noScheme.body());
        HttpResponse<String> noType = raw("PUT", "/rest/notification/notificationEntry", new JSONObject()
            .put("type", "PROCESS_FAILURE").put("resourceTypeName", "no-such-type").put("resourceRoleId", "")
            .put("roleId", "Administrator").toString());
        assertTrue(noType.statusCode() / 100 == 4, noType.statusCode() + " " + noType.body());
    }

    private static void run(String app) throws Exception {
        obj("PUT", "/cli/applicationProcessRequest/request", new JSONObject().put("application", app)
            .put("applicationProcess", "quick").put("environment", "DEV").put("onlyChanged", "false").toString());
    }


    private static void mailSettings(String host, int port, String sender) throws Exception {
        ok("PUT", "/rest/system/configuration", new JSONObject().put("deployMailHost", host).put("deployMailPort", port)
            .put("deployMailSender", sender).toString());
        Thread.sleep(1000);
    }
}
