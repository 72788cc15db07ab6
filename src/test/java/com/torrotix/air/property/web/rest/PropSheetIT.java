/*
 * Exercises property sheets and property definitions through the /property REST endpoints, acting
 * as the admin user. Sheets and definitions are addressed by handle(), which encodes the owner
 * path and a version. The tests pass -1 where they work on the latest version and a number for an
 * earlier one. Writes go through send(), which adds the version header; the server answers 409
 * when that version is stale. Reads and other writes use server.call. One test also opens the
 * server home's keystore to show that secure values are stored encrypted.
 */
package com.torrotix.air.property.web.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.ds.TestServer;

import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Properties;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Property sheets and property definitions over /property, on an application and a component. */
class PropSheetIT {

    private final TestServer server;

    PropSheetIT() throws Exception {
        server = TestServer.get();
    }

    @Test
    void sheetValuesAreSetMaskedEncryptedAndVersioned() throws Exception {
        String app = "ps-app-" + UUID.randomUUID();
        String appId = json(server.call("PUT", "/cli/application/create", "{\"name\":\"" + app + "\"}")).getString("id");
        // The application's own sheet, addressed by its latest handle.
        String sheet = "/property/propSheet/" + handle("applications/" + appId + "/propSheet", -1);

        // Each write names the version it modifies. The new sheet is version 1, this write makes
        // version 2, and the next write (header 2) makes version 3, hence versionCount 3.
        send("PUT", sheet + "/propValues", "{\"name\":\"plain\",\"value\":\"v1\"}", "1");
        JSONObject secure = json(send("PUT", sheet + "/propValues",
            "{\"name\":\"pw\",\"value\":\"top-secret\",\"secure\":true}", "2"));
        // Secure values are masked in the response.
        assertEquals("****", secure.getString("value"));

        JSONObject current = json(server.call("GET", sheet, null));
        assertEquals(3, current.getInt("versionCount"));
        JSONArray values = current.getJSONArray("properties");
        assertEquals("v1", values.getJSONObject(0).getString("value"));
        assertEquals("****", values.getJSONObject(1).getString("value"));
        // an earlier version keeps its own values
        assertEquals(0, json(server.call("GET", "/property/propSheet/"
            + handle("applications/" + appId + "/propSheet", 1), null)).getJSONArray("properties").length());

        // the stored value is encrypted with the key of conf/encryption.keystore: export copies an
        // encrypted value as stored and would encrypt a plain one afresh (random IV) on each export
        String stored = exportedValue(app, 1);
        assertEquals(stored, exportedValue(app, 1));
        assertFalse(stored.contains("top-secret"), stored);
        assertEquals("top-secret", decryptWithServerKey(stored));

        // definitions: the component's environment property definitions, versioned
        JSONObject comp = json(server.call("PUT", "/cli/component/create", "{\"name\":\"ps-comp-" + UUID.randomUUID()
            + "\",\"sourceConfigPlugin\":\"\",\"importAutomatically\":false,\"useVfs\":true,\"defaultVersionType\":\"FULL\"}"));
        // The component's environment definition sheet, addressed by its latest handle.
        String def = "/property/propSheetDef/" + handle("components/" + comp.getString("id") + "/environmentPropSheetDef", -1);
        // Header 1 makes version 2 holding port=8080. dbpw then makes version 3 and the port edit
        // makes version 4, hence versionCount 4 below.
        send("PUT", def + "/propDefs", "{\"name\":\"port\",\"type\":\"TEXT\",\"value\":\"8080\",\"pattern\":\"[0-9]+\",\"required\":true}", "1");
        // SECURE definitions mask their default value, just as secure sheet values are masked.
        assertEquals("****", json(send("PUT", def + "/propDefs", "{\"name\":\"dbpw\",\"type\":\"SECURE\",\"value\":\"s3\"}", "2")).getString("value"));
        assertEquals("9090", json(send("PUT", def + "/propDefs/port", "{\"value\":\"9090\"}", "3")).getString("value"));
        assertEquals(4, json(server.call("GET", def, null)).getInt("versionCount"));
        // Version 2 predates both dbpw and the port edit, so it lists one definition that still
        // holds 8080.
        JSONArray v2 = new JSONArray(server.call("GET", "/property/propSheetDef/"
            + handle("components/" + comp.getString("id") + "/environmentPropSheetDef", 2) + "/propDefs", null).body());
        assertEquals(1, v2.length());
        assertEquals("8080", v2.getJSONObject(0).getString("value"));
    }

    @Test
    void staleVersionsAndBadDefinitionsAreRefused() throws Exception {
        String appId = json(server.call("PUT", "/cli/application/create", "{\"name\":\"ps-app-" + UUID.randomUUID() + "\"}")).getString("id");
        String sheet = "/property/propSheet/" + handle("applications/" + appId + "/propSheet", -1);
        send("PUT", sheet + "/propValues", "{\"name\":\"a\",\"value\":\"1\"}", "1");
        // Version 1 has already been moved on by the first write, so writing against it again is
        // refused with 409.
        assertEquals(409, send("PUT", sheet + "/propValues/a", "{\"name\":\"a\",\"value\":\"2\"}", "1").statusCode());
        // A random id matches no sheet and gives 404.
        assertEquals(404, server.call("GET", "/property/propSheet/" + UUID.randomUUID(), null).statusCode());

        // A free-standing definition sheet. The writes below go through server.call, with no
        // version header.
        String defId = json(server.call("PUT", "/property/propSheetDef", "{\"name\":\"defs\"}")).getString("id");
        String def = "/property/propSheetDef/" + defId;
        server.call("PUT", def + "/propDefs", "{\"name\":\"a\",\"type\":\"TEXT\"}");
        server.call("PUT", def + "/propDefs", "{\"name\":\"b\",\"type\":\"TEXT\"}");
        // Renaming b to a clashes with the existing definition a.
        assertRefused(server.call("PUT", def + "/propDefs/b", "{\"name\":\"a\"}"), "A PropDef named a already exists");
        assertRefused(server.call("PUT", def + "/propDefs/nope", "{\"value\":\"x\"}"), "No property definition named 'nope'");
        // An allowed value made only of whitespace counts as empty.
        assertRefused(server.call("PUT", def + "/propDefs", "{\"name\":\"c\",\"type\":\"SELECT\",\"allowedValues\":[{\"value\":\" \"}]}"),
            "Allowed value cannot be empty");
    }

    /**
     * Exports the application by name and returns the value of the property at the given index, in
     * the exported form that the first test decrypts.
     */
    private String exportedValue(String app, int index) throws Exception {
        return json(server.call("GET", "/cli/application/export?application=" + app, null))
            .getJSONObject("propSheet").getJSONArray("properties").getJSONObject(index).getString("value");
    }

    /**
     * Bad input must come back as 400 with the reason somewhere in the body.
     */
    private static void assertRefused(HttpResponse<String> response, String message) {
        assertEquals(400, response.statusCode(), response.body());
        assertTrue(response.body().contains(message), response.body());
    }

    /** A versioned object's handle as the path parameter: path with '&' for '/', then ".version". */
    private static String handle(String path, int version) {
        // Example: applications/42/propSheet with version -1 becomes applications&42&propSheet.-1.
        // URL encoding then turns each '&' into %26, so the handle stays a single path segment.
        return URLEncoder.encode(path.replace('/', '&') + "." + version, StandardCharsets.UTF_8);
    }

    /**
     * Sends the body as JSON with the given version header and the admin user's basic
     * authentication.
     */
    private HttpResponse<String> send(String method, String path, String body, String version) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(server.url(path)))
            .method(method, HttpRequest.BodyPublishers.ofString(body))
            .header("Content-Type", "application/json")
            .header("version", version)
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (TestServer.ADMIN + ":" + TestServer.ADMIN_PASSWORD).getBytes(StandardCharsets.UTF_8)))
            .build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Any status but 200 fails the test with the body as the message; otherwise the body is parsed
     * as a JSON object.
     */
    private static JSONObject json(HttpResponse<String> response) throws Exception {
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body());
    }

    /** Decrypts crypt_v1{cipher|alias|iv|data} with the key of the server home's encryption keystore. */
    private String decryptWithServerKey(String value) throws Exception {
        Properties secured = new Properties();
        try (InputStream in = Files.newInputStream(server.home().resolve("conf/server/secured-installed.properties"))) {
            secured.load(in);
        }
        // The keystore password is read from secured-installed.properties through
        // CryptStringUtil.unscrambleOnce. The same password opens the PKCS12 store and the key
        // inside it.
        char[] password = CryptStringUtil.unscrambleOnce(secured.getProperty("encryption.keystore.password")).toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(server.home().resolve("conf/encryption.keystore"))) {
            keyStore.load(in, password);
        }
        // Drops everything up to '{' and the trailing '}', then splits on '|'. parts[0] is the
        // transformation given to Cipher.getInstance, parts[1] the key alias, parts[2] the Base64
        // IV and parts[3] the Base64 data.
        String[] parts = value.substring(value.indexOf('{') + 1, value.length() - 1).split("\\|");
        Key key = keyStore.getKey(parts[1], password);
        Cipher cipher = Cipher.getInstance(parts[0]);
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(Base64.getDecoder().decode(parts[2])));
        return new String(cipher.doFinal(Base64.getDecoder().decode(parts[3])), StandardCharsets.UTF_8);
    }
}
