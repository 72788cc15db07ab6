/*
 * Exercises the system configuration endpoints, whose settings are shared by the whole test
 * server, so any test that writes restores what it found. One test reads the settings, writes mail
 * and password values, checks them through REST, and writes the saved values back in a finally
 * block. Another checks that bad values are refused with a 400 and the server's message. The third
 * edits the logging configuration and waits for the server to rewrite its generated log4j2.xml on
 * disk.
 */
package com.torrotix.ds.web.rest.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.ds.TestServer;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

/** System settings over /rest/system/configuration and /cli/systemConfiguration. */
class SystemConfigurationIT {

    /**
     * Any 2xx status passes through integer division, for example 204 / 100 == 2, so the helper
     * fits endpoints that answer either 200 or 204. The failure message names the call and repeats
     * the body.
     */
    private static HttpResponse<String> ok(String method, String path, String body) throws Exception {
        HttpResponse<String> r = TestServer.get().call(method, path, body);
        assertTrue(r.statusCode() / 100 == 2, method + " " + path + ": " + r.statusCode() + " " + r.body());
        return r;
    }

    @Test
    void settingsAreReadChangedAndRestored() throws Exception {
        // The snapshot is taken before any change so that the finally block can write back the
        // original values.
        JSONObject before = new JSONObject(ok("GET", "/cli/systemConfiguration", null).body());
        try {
            ok("PUT", "/rest/system/configuration", "{\"deployMailHost\":\"mail.it.example\",\"deployMailPort\":2525,"
                + "\"deployMailSender\":\"ds@it.example\",\"minimumPasswordLength\":9,\"requireDigits\":true}");
            JSONObject after = new JSONObject(ok("GET", "/rest/system/configuration", null).body());
            assertEquals("mail.it.example", after.getString("deployMailHost"));
            assertEquals(2525, after.getInt("deployMailPort"));
            JSONObject rules = new JSONObject(ok("GET", "/rest/system/configuration/passwordRequirements", null).body());
            assertEquals(9, rules.getInt("minimumPasswordLength"));
            assertTrue(rules.getBoolean("requireDigits"));
        }
        finally {
            // Only the five keys written in the try are copied back, so the other settings are not
            // resent.
            JSONObject restore = new JSONObject();
            for (String key : new String[] {"deployMailHost", "deployMailPort", "deployMailSender",
                                            "minimumPasswordLength", "requireDigits"}) {
                restore.put(key, before.get(key));
            }
            ok("PUT", "/cli/systemConfiguration", restore.toString());
        }
        // The thread dump is checked for a quoted "main" thread name. The diagnostics file is
        // checked for the "PK" bytes that open a zip archive.
        assertTrue(ok("GET", "/rest/system/configuration/threadDump", null).body().contains("\"main\""));
        assertTrue(ok("GET", "/rest/system/configuration/diagnosticsFile", null).body().startsWith("PK"));
    }

    @Test
    void invalidValuesAreRefusedWithTheCodesMessage() throws Exception {
        HttpResponse<String> r = TestServer.get().call("PUT", "/rest/system/configuration", "{\"minimumPasswordLength\":0}");
        assertEquals(400, r.statusCode());
        assertTrue(r.body().contains("Minimum password length must be at least 1."), r.body());
        r = TestServer.get().call("PUT", "/rest/system/configuration", "{\"trustedProxyIPs\":\"(unclosed\"}");
        assertEquals(400, r.statusCode());
        assertTrue(r.body().contains("Invalid regular expression"), r.body());
        // The logconfig path is refused, and the message points the caller to the loggingConfig
        // endpoint instead.
        r = TestServer.get().call("PUT", "/rest/system/configuration/logconfig", "x");
        assertEquals(400, r.statusCode());
        assertTrue(r.body().contains("/cli/systemConfiguration/loggingConfig"), r.body());
    }

    @Test
    void loggingLevelsRewriteTheGeneratedLog4j2Configuration() throws Exception {
        // The generated file's exact text is saved before the change so the finally block can put
        // it back.
        Path file = TestServer.get().home().resolve("conf/server/log4j2.xml");
        String originalFile = Files.readString(file);
        String original = ok("GET", "/cli/systemConfiguration/loggingConfig", null).body();
        JSONObject config = new JSONObject(original);
        JSONObject main = null;
        JSONArray logs = config.getJSONArray("logs");
        // Picks the log flagged main; the assertion that follows expects it to be the deployserver
        // log.
        for (int i = 0; i < logs.length(); i++) {
            if (logs.getJSONObject(i).getBoolean("main")) {
                main = logs.getJSONObject(i);
            }
        }
        assertEquals("deployserver", main.getString("name"));
        try {
            // main is the live object inside config, so adding a logger here changes what config
            // serializes to in the next call.
            main.getJSONArray("loggers").put(new JSONObject().put("name", "com.torrotix.ds.it.logging").put("level", "DEBUG"));
            ok("PUT", "/cli/systemConfiguration/loggingConfig", config.toString());
            // The file is rewritten after the PUT returns, so the test polls until its text
            // differs from the saved copy.
            String generated = waitForChange(file, originalFile);
            assertTrue(generated.contains("<Logger name=\"com.torrotix.ds.it.logging\" level=\"DEBUG\"/>"), generated);
            assertTrue(generated.contains("name=\"cleanup\""), generated);

            // the main log may not be removed, and a file count must lie in 1..99
            JSONObject noMain = new JSONObject(original);
            // noMain keeps the original settings, but its logs are replaced with only the entries
            // not flagged main.
            JSONArray others = new JSONArray();
            for (int i = 0; i < logs.length(); i++) {
                if (!logs.getJSONObject(i).getBoolean("main")) {
                    others.put(logs.getJSONObject(i));
                }
            }
            noMain.put("logs", others);
            HttpResponse<String> r = TestServer.get().call("PUT", "/cli/systemConfiguration/loggingConfig", noMain.toString());
            assertEquals(400, r.statusCode());
            assertTrue(r.body().contains("cannot delete log: log=[deployserver]"), r.body());
            // main is still the entry inside config, so resending config now carries fileCount 0.
            main.put("fileCount", 0);
            r = TestServer.get().call("PUT", "/cli/systemConfiguration/loggingConfig", config.toString());
            assertEquals(400, r.statusCode());
            assertTrue(r.body().contains("invalid file count"), r.body());
        }
        finally {
            // Restores the server-side settings first. The one-second pause lets a rewrite caused
            // by that restore finish before the saved file text is written over it.
            ok("PUT", "/cli/systemConfiguration/loggingConfig", original);
            Thread.sleep(1000);
            Files.writeString(file, originalFile);
        }
    }

    /**
     * Polls up to 50 times at 200 ms, about 10 seconds in all, and returns as soon as the text
     * changes. On timeout it returns the unchanged text, and the caller's contains assertion then
     * fails while showing that text.
     */
    private static String waitForChange(Path file, String old) throws Exception {
        for (int i = 0; i < 50; i++) {
            String now = Files.readString(file);
            if (!now.equals(old)) {
                return now;
            }
            Thread.sleep(200);
        }
        return Files.readString(file);
    }
}
