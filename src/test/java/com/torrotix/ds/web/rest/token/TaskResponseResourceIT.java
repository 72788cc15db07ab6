/*
 * Sends an approval e-mail through a local GreenMail SMTP server and answers the approval task
 * from the link in it, as a browser without a login would. The test writes the ApprovalCreated
 * template if the install lacks one and points the server's mail settings at the local port. It
 * builds a user, role, team and application that needs approval through ApprovalIT helpers, then
 * submits a request. It then polls received mail for the token link, opens the page and posts its
 * form, waits for the request to succeed, and checks that a used link and a forged token are
 * refused. The finally block restores the three mail settings and stops the mail server.
 */
package com.torrotix.ds.web.rest.token;

import static com.torrotix.ds.web.rest.config.Calls.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.torrotix.ds.TestServer;
import com.torrotix.ds.web.rest.approval.ApprovalIT;

import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The approval task's e-mail carries a link; its page answers the task as the token's user, without a login. */
class TaskResponseResourceIT {
    /**
     * A plain-text template whose Subject and Body sections are bounded by the BEGIN and END
     * SECTION markers. The $respondUrl in the body is where the link the test searches for
     * appears.
     */
    private static final String TEMPLATE = "<template><name>ApprovalCreated</name><description>approval</description>"
        + "<content-type>text/plain</content-type><body><![CDATA[## BEGIN SECTION Subject\nApproval needed\n"
        + "## END SECTION Subject\n## BEGIN SECTION Body\nRespond at $respondUrl\n## END SECTION Body\n]]></body></template>\n";

    @Test
    void approverRespondsFromTheEmailedLink() throws Exception {
        TestServer server = TestServer.get();
        Path template = server.home().resolve("conf/server/notification-templates/ApprovalCreated.xml");
        // The template is written only when missing, so one already in the install is left as it
        // is.
        if (!Files.exists(template)) {
            Files.writeString(template, TEMPLATE);
        }
        int port;
        // Binding port 0 lets the operating system pick a free port. The socket closes at once so
        // GreenMail can bind that same number.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        GreenMail mail = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
        mail.start();
        // Saved so the finally block can put back the mail host, port and sender.
        JSONObject before = obj("GET", "/cli/systemConfiguration", null);
        try {
            ok("PUT", "/cli/systemConfiguration", new JSONObject().put("deployMailHost", "127.0.0.1")
                .put("deployMailPort", port).put("deployMailSender", "ds@example.test").toString());
            String user = unique("mailer");
            String role = ApprovalIT.approver(user);
            String app = ApprovalIT.appNeedingApproval(role);
            // mail goes to the environment's teams other than the System Team
            String team = unique("mailteam");
            ok("PUT", "/cli/team/create?team=" + q(team) + "&description=it", null);
            ok("PUT", "/cli/teamsecurity/users?user=" + q(user) + "&team=" + q(team) + "&role=" + q(role), null);
            // Adds the new team to environment E. Following the note above, the user receives the
            // mail as a member of this team.
            ok("PUT", "/cli/environment/teams?application=" + q(app) + "&environment=E&team=" + q(team), null);
            String request = ApprovalIT.request(app, null);

            // the link is the install's externalUserURL (http://localhost:<port>) and the token
            String[] link = new String[1];
            // Matches a run of non-space characters ending in /token/ and a token of letters,
            // digits, underscores, equals signs, dots and hyphens. The one-element array lets the
            // lambda below store the match, because captured locals must be effectively final.
            Pattern linkPattern = Pattern.compile("(\\S+/token/[A-Za-z0-9_=.-]+)");
            waitFor("the approval e-mail", 60000, () -> {
                // Each poll scans every received message. A multipart message is reduced to its
                // first part's content before matching.
                for (MimeMessage m : mail.getReceivedMessages()) {
                    Object content = m.getContent();
                    if (content instanceof Multipart) {
                        content = ((Multipart) content).getBodyPart(0).getContent();
                    }
                    Matcher matcher = linkPattern.matcher(String.valueOf(content));
                    // Only a message whose first recipient is the test user's address counts, so
                    // other mail in the inbox is ignored.
                    if (m.getAllRecipients()[0].toString().equals(user + "@example.test") && matcher.find()) {
                        link[0] = matcher.group(1);
                    }
                }
                return link[0] != null;
            });
            assertTrue(link[0].startsWith(server.url("/token/")), link[0]);

            // a browser without a login: it opens the link and submits the page's form (posted to its own URL)
            HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
            HttpResponse<String> page = browser.send(HttpRequest.newBuilder(URI.create(link[0])).build(), BodyHandlers.ofString());
            assertEquals(200, page.statusCode(), page.body());
            assertTrue(page.body().contains("<form method=\"post\"") && page.body().contains("value=\"approve\""), page.body());
            // The form is posted back to the link's own URL, as the page's form does, with the
            // approve response and a comment.
            HttpResponse<String> answered = browser.send(HttpRequest.newBuilder(URI.create(link[0]))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(BodyPublishers.ofString("comment=by+mail&response=approve")).build(), BodyHandlers.ofString());
            assertEquals(200, answered.statusCode(), answered.body());
            assertTrue(answered.body().contains("Your response has been recorded."), answered.body());
            waitFor("the approved request to run", 60000, () -> "SUCCEEDED".equals(ApprovalIT.status(request)));

            // a used link says so; a forged token is refused
            HttpResponse<String> again = browser.send(HttpRequest.newBuilder(URI.create(link[0])).build(), BodyHandlers.ofString());
            assertTrue(again.body().contains("its status is CLOSED") && !again.body().contains("<form"), again.body());
            // The token page refuses the made-up token with 404 and a readable message, while the
            // token API answers 400 with plain text.
            HttpResponse<String> forgedPage = server.call("GET", "/token/AAAA.BBBB.CCCC", null, null, null);
            assertEquals(404, forgedPage.statusCode());
            assertTrue(forgedPage.body().contains("This link is not valid"), forgedPage.body());
            HttpResponse<String> forged = server.call("GET", "/token-api/approval/task/AAAA.BBBB.CCCC", null, null, null);
            assertEquals(400, forged.statusCode());
            assertEquals("Token is invalid.", forged.body().trim());
        }
        finally {
            // Only the three mail settings were changed, so only those are written back.
            ok("PUT", "/cli/systemConfiguration", new JSONObject().put("deployMailHost", before.getString("deployMailHost"))
                .put("deployMailPort", before.getInt("deployMailPort"))
                .put("deployMailSender", before.getString("deployMailSender")).toString());
            mail.stop();
        }
    }
}
