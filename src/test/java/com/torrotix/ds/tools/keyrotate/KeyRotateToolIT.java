/*
 * End-to-end test of key rotation. It stores two secure property values encrypted under the
 * original primary key, creates a new key and makes it the primary alias in installed.properties.
 * It then runs the rotate tool first as a dry run and then for real. Between steps it reads the
 * stored values straight from ps_prop_value. Before CryptStringUtil encrypts or checks anything,
 * keys are loaded through EncryptionKeyStoreUtil with a chosen primary alias. Finally the server
 * script starts on the rotated home, and a CLI endpoint must answer 200.
 */
package com.torrotix.ds.tools.keyrotate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.ds.TestServer;
import com.torrotix.ds.tools.ToolHomes;
import com.torrotix.ds.tools.keycreate.KeyCreateTool;
import com.torrotix.encryption.keystore.EncryptionKeyStoreUtil;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class KeyRotateToolIT {
    /**
     * Property sheet id written into both inserted rows.
     */
    private static final String SHEET = "00000000-0000-0000-0000-000000000001";
    private static final String ID1 = "6b657972-6f74-6174-652d-69742d310001";
    private static final String ID2 = "6b657972-6f74-6174-652d-69742d310002";

    @Test
    void reEncryptsSecureValuesWithPrimaryKey() throws Exception {
        Path home = ToolHomes.newHome();
        // Loads keys with aes128key as primary, so both encrypt calls below use the original key.
        loadKeys(home, "aes128key");
        String short1 = CryptStringUtil.encrypt("short secret");
        String long1 = CryptStringUtil.encrypt("long secret");
        try (Connection c = ToolHomes.db(home);
             PreparedStatement ps = c.prepareStatement("INSERT INTO ps_prop_value (id, version, name, secure, value,"
                 + " long_value, prop_sheet_id) VALUES (?, 0, ?, 'Y', ?, ?, ?)")) {
            // Each row fills parameters 1 to 4 with id, name, value and long_value. One secret
            // sits in value and the other in long_value, so rotation must cover both columns; null
            // is bound through setObject.
            Object[][] rows = {{ID1, "it.short", short1, null}, {ID2, "it.long", null, long1}};
            for (Object[] row : rows) {
                for (int i = 0; i < row.length; i++) {
                    ps.setObject(i + 1, row[i]);
                }
                // Parameter 5, the sheet id, is the same for both rows.
                ps.setString(5, SHEET);
                ps.executeUpdate();
            }
        }
        // Closes the database after the inserts, before any tool runs on this home.
        ToolHomes.shutdownDb(home);

        Matcher m = Pattern.compile("Key created: (\\S+)").matcher(ToolHomes.run(home, KeyCreateTool.class.getName()).out());
        assertTrue(m.find());
        String newKey = m.group(1);
        Path props = home.resolve("conf/server/installed.properties");
        // Pointing the alias at the new key makes it primary, so the two rows, still under
        // aes128key, become due for replacement.
        Files.writeString(props, Files.readString(props)
            .replace("encryption.keystore.alias=aes128key", "encryption.keystore.alias=" + newKey));

        // Without tool.dryrun the tool only counts: it reports 2 replacements, and the stored
        // ciphertexts must stay identical.
        ToolHomes.Result dry = ToolHomes.run(home, KeyRotateTool.class.getName());
        assertEquals(0, dry.exit(), dry.out());
        assertTrue(dry.out().contains("Key replacements=2 (dry run -- no rows updated)"), dry.out());
        assertEquals(short1, value(home, ID1));
        assertEquals(long1, value(home, ID2));

        ToolHomes.Result r = ToolHomes.run(home, KeyRotateTool.class.getName(), "tool.dryrun=false");
        assertEquals(0, r.exit(), r.out());
        // reads=2 updates=2 replaced=2 decryptfails=0 means both rows were read, decrypted and
        // written back.
        assertTrue(r.out().contains("table=[ps_prop_value] reads=2 updates=2 replaced=2 decryptfails=0"), r.out());
        // Reloads the keystore, which now holds the key KeyCreateTool added, with that key as
        // primary so the decrypt calls below can read the rotated values.
        loadKeys(home, newKey);
        String short2 = value(home, ID1);
        String long2 = value(home, ID2);
        // keyName reads the alias carried in each new ciphertext; both must name the new key.
        assertEquals(newKey, CryptStringUtil.keyName(short2));
        assertEquals(newKey, CryptStringUtil.keyName(long2));
        assertEquals("short secret", CryptStringUtil.decrypt(short2));
        assertEquals("long secret", CryptStringUtil.decrypt(long2));

        // the server starts on the rotated home (new primary key) and answers
        Properties installed = new Properties();
        // Reads installed.properties after the alias edit to learn the web port the started server
        // listens on.
        try (var in = Files.newInputStream(props)) {
            installed.load(in);
        }
        // The server starts on this home, so it must read the rotated values with the new primary
        // key.
        TestServer.Scripts.run("server.sh", "start", home.toString());
        try {
            String auth = Base64.getEncoder().encodeToString("admin:tools-pw".getBytes(StandardCharsets.UTF_8));
            HttpResponse<String> resp = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
                    "http://localhost:" + installed.getProperty("install.server.web.port") + "/cli/systemConfiguration"))
                .header("Authorization", "Basic " + auth).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, resp.statusCode(), resp.body());
        }
        finally {
            // Stops the server even when the request or an assertion fails.
            TestServer.Scripts.run("server.sh", "stop", home.toString());
        }
    }

    /**
     * Sets the alias, keystore path and keystore password for this home, then loads the keys with
     * the given alias as primary.
     */
    private static void loadKeys(Path home, String primary) throws Exception {
        Properties p = new Properties();
        p.put("encryption.keystore.alias", primary);
        p.put("encryption.keystore", home.resolve("conf/encryption.keystore").toString());
        p.put("encryption.keystore.password", ToolHomes.securedProperty(home, "encryption.keystore.password"));
        new EncryptionKeyStoreUtil(p).loadEncryptionKeys();
    }

    /**
     * Returns value, or long_value when value is null, for the row with this id after asserting
     * the row exists; finally shuts the database down even if that assertion fails.
     */
    private static String value(Path home, String id) throws Exception {
        try (Connection c = ToolHomes.db(home);
             PreparedStatement ps = c.prepareStatement("SELECT value, long_value FROM ps_prop_value WHERE id = ?")) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                assertTrue(rs.next());
                return rs.getString(1) != null ? rs.getString(1) : rs.getString(2);
            }
        }
        finally {
            ToolHomes.shutdownDb(home);
        }
    }
}
