package com.torrotix.ds.web.rest.token;

import static com.torrotix.ds.web.rest.config.Calls.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.torrotix.ds.TestServer;
import com.torrotix.ds.web.rest.approval.ApprovalIT;

import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Job 3: the approval task's e-mail carries a link; its token answers the task as its user, without a login. */
class TaskResponseResourceIT {
    private static final String TEMPLATE = "<template><name>ApprovalCreated</name><description>approval</description>"
        + "<content-type>text/plain</content-type><body><![CDATA[## BEGIN SECTION Subject\nApproval needed\n"
        + "## END SECTION Subject\n## BEGIN SECTION Body\nRespond at $respondUrl\n## END SECTION Body\n]]></body></template>\n";

    @Test
    void approverRespondsFromTheEmailedLink() throws Exception {
        TestServer server = TestServer.get();
        Path template = server.home().resolve("conf/server/notification-templates/ApprovalCreated.xml");
        if (!Files.exists(template)) {
            Files.writeString(template, TEMPLATE);
        }
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        GreenMail mail = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
        mail.start();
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
            ok("PUT", "/cli/environment/teams?application=" + q(app) + "&environment=E&team=" + q(team), null);
            String request = ApprovalIT.request(app, null);

            String[] token = new String[1];
            Pattern link = Pattern.compile("/token/([A-Za-z0-9_=.-]+)");
            waitFor("the approval e-mail", 60000, () -> {
                for (MimeMessage m : mail.getReceivedMessages()) {
                    Object content = m.getContent();
                    if (content instanceof Multipart) {
                        content = ((Multipart) content).getBodyPart(0).getContent();
                    }
                    Matcher matcher = link.matcher(String.valueOf(content));
                    if (m.getAllRecipients()[0].toString().equals(user + "@example.test") && matcher.find()) {
                        token[0] = matcher.group(1);
                    }
                }
                return token[0] != null;
            });

            HttpResponse<String> task = server.call("GET", "/token-api/approval/task/" + token[0], null, null, null);
            assertEquals(200, task.statusCode(), task.body());
            JSONObject json = new JSONObject(task.body());
            assertEquals("OPEN", json.getString("status"));
            assertEquals(user, json.getJSONObject("respondingUser").getString("name"));
            HttpResponse<String> respond = server.call("POST", "/token-api/approval/task/" + token[0] + "/respond",
                new JSONObject().put("comment", "by mail").put("passFail", "passed").toString(), null, null);
            assertEquals(204, respond.statusCode(), respond.body());
            waitFor("the approved request to run", 60000, () -> "SUCCEEDED".equals(ApprovalIT.status(request)));

            // a used token answers no more; a forged one is refused
            HttpResponse<String> again = server.call("POST", "/token-api/approval/task/" + token[0] + "/respond",
                new JSONObject().put("passFail", "passed").toString(), null, null);
            assertTrue(again.statusCode() >= 400, again.body());
            HttpResponse<String> forged = server.call("GET", "/token-api/approval/task/AAAA.BBBB.CCCC", null, null, null);
            assertEquals(400, forged.statusCode());
            assertEquals("Token is invalid.", forged.body().trim());
        }
        finally {
            ok("PUT", "/cli/systemConfiguration", new JSONObject().put("deployMailHost", before.getString("deployMailHost"))
                .put("deployMailPort", before.getInt("deployMailPort"))
                .put("deployMailSender", before.getString("deployMailSender")).toString());
            mail.stop();
        }
    }
}
