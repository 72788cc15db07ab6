/*
 * Integration tests for the key-deletion tool, each on a keystore that first gains a second key
 * from KeyCreateTool. The target alias and the dry-run switch are passed to ToolHomes.run as
 * tool.target and tool.dryrun arguments. A real deletion must remove only that alias and leave one
 * keydelete backup that still holds it. Refused targets and a dry run must leave the keystore
 * bytes unchanged and write no backup.
 */
package com.torrotix.ds.tools.keydelete;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.ds.tools.ToolHomes;
import com.torrotix.ds.tools.keycreate.KeyCreateTool;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class KeyDeleteToolIT {
    /**
     * Fully qualified class name handed to ToolHomes.run as the tool to start.
     */
    private static final String TOOL = KeyDeleteTool.class.getName();

    @Test
    void deletesNonPrimaryKeyWithBackup() throws Exception {
        Path home = ToolHomes.newHome();
        String alias = createKey(home);

        // tool.dryrun=false is passed explicitly; the second test shows that without it the tool
        // only reports a dry run.
        ToolHomes.Result r = ToolHomes.run(home, TOOL, "tool.target=" + alias, "tool.dryrun=false");

        assertEquals(0, r.exit(), r.out());
        // The trailing newline makes the match end right after the alias, so a longer alias
        // sharing the same prefix would not satisfy it.
        assertTrue(r.out().contains("Key deleted: " + alias + "\n"), r.out());
        assertFalse(keyStore(home, "encryption.keystore").containsAlias(alias));
        assertTrue(keyStore(home, "encryption.keystore").containsAlias("aes128key"));
        List<String> backups = backups(home, "encryption.keystore.keydelete-backup-");
        assertEquals(1, backups.size());
        // The backup opens with the same password and still holds the deleted alias, so it was
        // taken before the deletion.
        assertTrue(keyStore(home, backups.get(0)).containsAlias(alias));
    }

    @Test
    void refusesPrimaryAndUnknownKeysAndDryRunChangesNothing() throws Exception {
        Path home = ToolHomes.newHome();
        String alias = createKey(home);
        Path ks = home.resolve("conf/encryption.keystore");
        byte[] before = Files.readAllBytes(ks);

        // The primary alias is refused in lower and upper case alike, so the tool compares it
        // without regard to case.
        for (String primary : new String[] {"aes128key", "AES128KEY"}) {
            ToolHomes.Result r = ToolHomes.run(home, TOOL, "tool.target=" + primary, "tool.dryrun=false");
            assertEquals(1, r.exit(), r.out());
            assertTrue(r.out().contains("Cannot delete primary key."), r.out());
        }
        ToolHomes.Result r = ToolHomes.run(home, TOOL, "tool.target=nosuchkey", "tool.dryrun=false");
        assertEquals(1, r.exit(), r.out());
        assertTrue(r.out().contains("Cannot find key."), r.out());

        // With no tool.dryrun argument the run is a dry run; the upper-cased alias of the created
        // key is still accepted and exits 0.
        r = ToolHomes.run(home, TOOL, "tool.target=" + alias.toUpperCase());
        assertEquals(0, r.exit(), r.out());
        assertTrue(r.out().contains("(dry run -- no files or keys modified, created, or deleted)"), r.out());

        // After three refusals and one dry run, the keystore bytes must match those read at the
        // start, and no backup may exist.
        assertArrayEquals(before, Files.readAllBytes(ks));
        assertTrue(backups(home, "encryption.keystore.keydelete-backup-").isEmpty());
    }

    /**
     * Runs KeyCreateTool and returns the alias it prints: the first run of non-space characters
     * after "Key created: ".
     */
    private static String createKey(Path home) throws Exception {
        ToolHomes.Result r = ToolHomes.run(home, KeyCreateTool.class.getName());
        Matcher m = Pattern.compile("Key created: (\\S+)").matcher(r.out());
        assertTrue(m.find(), r.out());
        return m.group(1);
    }

    /**
     * The name is resolved under conf, so this opens both the live keystore and backup files by
     * their file names.
     */
    private static KeyStore keyStore(Path home, String name) throws Exception {
        char[] pw = ToolHomes.securedProperty(home, "encryption.keystore.password").toCharArray();
        return KeyStore.getInstance(home.resolve("conf").resolve(name).toFile(), pw);
    }

    /**
     * Returns bare file names under conf that start with the prefix; try-with-resources closes the
     * directory listing.
     */
    private static List<String> backups(Path home, String prefix) throws Exception {
        try (var files = Files.list(home.resolve("conf"))) {
            return files.map(f -> f.getFileName().toString()).filter(n -> n.startsWith(prefix))
                .collect(Collectors.toList());
        }
    }
}
