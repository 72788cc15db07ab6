/*
 * Integration tests for the key-creation tool, each run in a fresh ToolHomes home. After the run,
 * conf/encryption.keystore is opened with the password from the secured properties to inspect the
 * new key. One test also checks that the keystore as it was before the run was copied to a single
 * backup file. The other shows the tool accepts the primary alias written in upper case.
 */
package com.torrotix.ds.tools.keycreate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.ds.tools.ToolHomes;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyStore;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class KeyCreateToolIT {

    @Test
    void addsAes256KeyToKeystoreAndKeepsBackup() throws Exception {
        Path home = ToolHomes.newHome();
        Path ks = home.resolve("conf/encryption.keystore");
        // Raw keystore bytes from before the run, compared with the backup at the end.
        byte[] before = Files.readAllBytes(ks);

        ToolHomes.Result r = ToolHomes.run(home, KeyCreateTool.class.getName());

        assertEquals(0, r.exit(), r.out());
        // The reported alias is aes256key followed by four lowercase letters or digits; group 1
        // captures it for the lookup below.
        Matcher m = Pattern.compile("Key created: (aes256key[a-z0-9]{4})").matcher(r.out());
        assertTrue(m.find(), r.out());
        char[] pw = ToolHomes.securedProperty(home, "encryption.keystore.password").toCharArray();
        KeyStore store = KeyStore.getInstance(ks.toFile(), pw);
        Key key = store.getKey(m.group(1), pw);
        assertEquals("AES", key.getAlgorithm());
        // 32 encoded bytes is a 256-bit AES key.
        assertEquals(32, key.getEncoded().length);
        assertTrue(store.containsAlias("aes128key"), "the primary key stays");

        List<Path> backups;
        try (var files = Files.list(ks.getParent())) {
            // Backups sit beside the keystore under this prefix; exactly one must exist, and it
            // must hold the keystore bytes from before the run.
            backups = files.filter(f -> f.getFileName().toString().startsWith("encryption.keystore.keycreate-backup-"))
                .collect(Collectors.toList());
        }
        assertEquals(1, backups.size());
        assertArrayEquals(before, Files.readAllBytes(backups.get(0)));
    }

    @Test
    void runsWithThePrimaryKeyAliasWrittenInUpperCase() throws Exception {
        Path home = ToolHomes.newHome();
        Path props = home.resolve("conf/server/installed.properties");
        // Only the case of the alias value changes; the tool must still run and create the new
        // key.
        Files.writeString(props, Files.readString(props)
            .replace("encryption.keystore.alias=aes128key", "encryption.keystore.alias=AES128KEY"));

        ToolHomes.Result r = ToolHomes.run(home, KeyCreateTool.class.getName());

        assertEquals(0, r.exit(), r.out());
        assertTrue(r.out().contains("Key created: aes256key"), r.out());
    }
}
