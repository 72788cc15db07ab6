/*
 * Integration check of notification mail. It points the server's mail settings at a local
 * GreenMail SMTP server and builds a user, role and team. It then creates a notification scheme
 * with entries and an application that uses them, runs processes and reads the mails that arrive.
 * Next it points the settings at a closed port and reads the server log and spool folder to see
 * the mail held back and sent once the port works again. The mail settings read at the start are
 * written back in the finally block, and a second test checks that bad notification entries are
 * refused.
 */
package com.torrotix.ds.web.rest.notification;

import static com.torrotix.ds.web.rest.config.Calls.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.torrotix.ds.TestServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Notification schemes and entries; a finished or cancelled process and a created task mail their
 * recipients through the spooler; a mail the host cannot take stays spooled until the host is mended.
 */
class NotificationIT {

    @Test
    void finishedProcessIsMailedAndABadHostLeavesItSpooled() throws Exception {
        JSONObject before = obj("GET", "/rest/system/configuration", null);
        // Port 0 lets GreenMail pick a free port, which is read back through getSmtp().getPort().
        GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try {
            mailSettings("127.0.0.1", smtp.getSmtp().getPort(), "ds@localhost");
            String user = unique("nuser"), role = unique("nrole"), team = unique("nteam");
            ok("POST", "/security/user", new JSONObject().put("name", user).put("password", "N-pw-1")
                .put("authenticationRealm", "Internal Security").put("email", user + "@example.com").toString());
            ok("POST", "/security/role", new JSONObject().put("name", role).put("description", "").toString());
            // viewing the application makes the user one who may answer its manual tasks
            ok("POST", "/security/role/" + role + "/actionMappings",
                new JSONObject().put("action", "View Applications").put("resourceType", "Application").toString());
            obj("PUT", "/cli/team/create?team=" + q(team) + "&description=n", null);
            ok("PUT", "/cli/teamsecurity/users?user=" + q(user) + "&team=" + q(team) + "&role=" + q(role), null);

            String scheme = unique("scheme");
            String schemeId = obj("PUT", "/rest/notification/notificationScheme", new JSONObject().put("name", scheme)
                .put("description", "d").toString()).getString("id");
            // The entry ties successful processes of applications to users in the role, to be
            // mailed with the ProcessCompleted template.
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
            // waitForIncomingEmail counts every mail received so far, so the targets 1, 2, 3 and 4
            // in this test each mean one more mail than the step before.
            assertTrue(smtp.waitForIncomingEmail(60000, 1), "no mail arrived");
            MimeMessage mail = smtp.getReceivedMessages()[0];
            assertEquals(user + "@example.com", mail.getAllRecipients()[0].toString());
            assertEquals("Process quick of " + app + " in DEV: SUCCEEDED", mail.getSubject());

            // a request that does not succeed (here: cancelled) goes to the PROCESS_FAILURE entries
            obj("PUT", "/rest/notification/notificationEntry", new JSONObject().put("notificationSchemeId", schemeId)
                .put("type", "PROCESS_FAILURE").put("resourceTypeName", "Application").put("resourceRoleId", "")
                .put("roleId", role).put("templateName", "ProcessCompleted").toString());
            // the manual task mails its users with the TaskCreated template, before the request is cancelled
            createProcess(app, "waits", manualTask("approve").put("deployingUserOnly", false)
                .put("templateName", "TaskCreated"));
            // The request id is kept so that its workflow trace can be looked up for the cancel
            // below.
            String request = obj("PUT", "/cli/applicationProcessRequest/request", new JSONObject().put("application", app)
                .put("applicationProcess", "waits").put("environment", "DEV").put("onlyChanged", "false").toString())
                .getString("requestId");
            assertTrue(smtp.waitForIncomingEmail(60000, 2), "no mail for the manual task");
            // Picked by subject prefix from all received mails rather than by its place in the
            // list.
            MimeMessage task = mail(smtp, "Task created: ");
            assertEquals(user + "@example.com", task.getAllRecipients()[0].toString());
            // The body is multipart; its first part holds the text, which must contain a /token/
            // link.
            Object body = ((Multipart) task.getContent()).getBodyPart(0).getContent();
            assertTrue(String.valueOf(body).startsWith("A task waits for your response: "), String.valueOf(body));
            assertTrue(String.valueOf(body).contains("/token/"), String.valueOf(body));
            // Cancelling the waiting workflow ends the request as CANCELED, and the
            // PROCESS_FAILURE entry turns this into the third mail.
            ok("PUT", "/cli/workflowTrace/cancel?workflow=" + obj("GET", "/cli/applicationProcessRequest/" + request, null)
                .getString("workflowTraceId"), null);
            assertTrue(smtp.waitForIncomingEmail(60000, 3), "no mail for the cancelled request");
            assertEquals("Process waits of " + app + " in DEV: CANCELED", mail(smtp, "Process waits ").getSubject());

            // a mail host that refuses connections: the mail stays spooled, the error is logged on each pass,
            // and once the host is mended the next pass delivers it
            int closed;
            // Binds a free loopback port and closes the socket when the block ends, leaving a port
            // number with nothing listening on it.
            try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                closed = s.getLocalPort();
            }
            mailSettings("127.0.0.1", closed, "ds@localhost");
            Path log = TestServer.get().home().resolve("var/log/deployserver.out");
            // Counts the send errors already in the log, so the wait below looks only for new
            // ones.
            int errors = errors(log);
            run(app);
            // Two new errors mean the mail was tried at least twice, and each attempt failed on
            // the closed port.
            waitFor("two send errors in the log", 60000, () -> errors(log) >= errors + 2);
            String text = Files.readString(log);
            assertTrue(text.contains("Sending email to 1 recipients [" + user + "@example.com]"));
            assertTrue(text.contains("Couldn't connect to host, port: 127.0.0.1, " + closed), "no connect error logged");
            Path spool = TestServer.get().home().resolve("var/email/spooled-email");
            // Exactly one spooled message names the user: the success mail of the run just above.
            assertEquals(1, spooled(spool, user), "the mail is not spooled");
            mailSettings("127.0.0.1", smtp.getSmtp().getPort(), "ds@localhost");
            // With the working port back, the spooled mail is the fourth to arrive.
            assertTrue(smtp.waitForIncomingEmail(60000, 4), "the spooled mail was not sent");
            waitFor("the sent mail to leave the spool", 10000, () -> spooled(spool, user) == 0);
            // The two SUCCEEDED mails for quick are the first run's and the spooled one; a third
            // would mean the spooled mail went out twice.
            assertEquals(2, Stream.of(smtp.getReceivedMessages()).filter(m -> subject(m).equals("Process quick of "
                + app + " in DEV: SUCCEEDED")).count(), "the spooled mail is sent once");
        }
        finally {
            // Writes back the settings read at the start, with port 25 used when the configuration
            // held no port.
            mailSettings(before.optString("deployMailHost"), before.optInt("deployMailPort", 25),
                before.optString("deployMailSender"));
            smtp.stop();
        }
    }

    /**
     * Wraps the checked exception of getSubject so the method can be used inside stream lambdas,
     * such as the count of SUCCEEDED mails.
     */
    private static String subject(MimeMessage m) {
        try {
            return m.getSubject();
        }
        catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the first received mail whose subject starts with the prefix, and fails the test if
     * none does.
     */
    private static MimeMessage mail(GreenMail smtp, String subject) throws Exception {
        for (MimeMessage m : smtp.getReceivedMessages()) {
            if (subject(m).startsWith(subject)) {
                return m;
            }
        }
        throw new AssertionError("no mail " + subject);
    }

    /** Spooled mails (message files) addressed to the user. */
    private static long spooled(Path spool, String user) throws Exception {
        // Each folder in the spool is taken to hold one message file; a missing or unreadable file
        // counts as not addressed to the user, and Files.list throws if the spool folder itself is
        // missing.
        try (Stream<Path> dirs = Files.list(spool)) {
            return dirs.map(d -> d.resolve("message")).filter(m -> {
                try {
                    return Files.readString(m).contains(user + "@example.com");
                }
                catch (Exception e) {
                    return false;
                }
            }).count();
        }
    }

    private static int errors(Path log) throws Exception {
        // With limit -1 a trailing empty piece is kept, so the number of pieces minus one equals
        // the number of matches even when the log ends on one; for example, two matches give three
        // pieces and a count of 2.
        return Files.readString(log).split("Error sending email", -1).length - 1;
    }

    @Test
    void entriesAreRefusedWithoutSchemeOrWithAWrongResourceRole() throws Exception {
        // Neither notificationSchemeId nor existingId is given, so the server answers 400 with
        // that message.
        HttpResponse<String> noScheme = raw("PUT", "/rest/notification/notificationEntry", new JSONObject()
            .put("type", "PROCESS_FAILURE").put("resourceTypeName", "Application").put("resourceRoleId", "")
            .put("roleId", "Administrator").put("templateName", "ProcessCompleted").toString());
        assertEquals(400, noScheme.statusCode());
        assertTrue(noScheme.body().contains("Either notificationSchemeId or existingId must be provided."), noScheme.body());
        HttpResponse<String> noType = raw("PUT", "/rest/notification/notificationEntry", new JSONObject()
            .put("type", "PROCESS_FAILURE").put("resourceTypeName", "no-such-type").put("resourceRoleId", "")
            .put("roleId", "Administrator").toString());
        // Any 4xx status is accepted, since integer division by 100 maps 400 to 499 to 4.
        assertTrue(noType.statusCode() / 100 == 4, noType.statusCode() + " " + noType.body());
    }

    /**
     * Each call starts a new request of the quick process in DEV, so each success adds one more
     * SUCCEEDED mail.
     */
    private static void run(String app) throws Exception {
        obj("PUT", "/cli/applicationProcessRequest/request", new JSONObject().put("application", app)
            .put("applicationProcess", "quick").put("environment", "DEV").put("onlyChanged", "false").toString());
    }


    private static void mailSettings(String host, int port, String sender) throws Exception {
        // Host, port and sender are sent together in one configuration update, and then the method
        // pauses for a second before the caller goes on.
        ok("PUT", "/rest/system/configuration", new JSONObject().put("deployMailHost", host).put("deployMailPort", port)
            .put("deployMailSender", sender).toString());
        Thread.sleep(1000);
    }
}
