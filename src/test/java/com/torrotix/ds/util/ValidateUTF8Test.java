/*
 * Calls ValidateUTF8.main directly on files written into a JUnit temporary folder. Valid files
 * pass. A top-level file with a malformed byte sequence makes main throw a RuntimeException whose
 * message starts with that file's absolute path. A missing path throws FileNotFoundException.
 */
package com.torrotix.ds.util;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the tool's main the way a user does: on a folder, and on single files. */
class ValidateUTF8Test {

    @Test
    void namesTheFirstBadFileOfAFolder(@TempDir Path dir) throws Exception {
        // The umlauts, sharp s and check mark are multi-byte in UTF-8, so valid multi-byte input
        // must pass.
        Path good = Files.writeString(dir.resolve("good.txt"), "gr\u00fc\u00dfe \u2713", StandardCharsets.UTF_8);
        Files.createDirectory(dir.resolve("sub"));
        // 0xC3 must be followed by a continuation byte and 0x28 is not one, so this file is
        // invalid; the folder still passes, so the check of a folder does not look inside sub.
        Files.write(dir.resolve("sub/ignored.txt"), new byte[] {(byte) 0xC3, 0x28});

        assertDoesNotThrow(() -> ValidateUTF8.main(new String[] {dir.toString()}));
        assertDoesNotThrow(() -> ValidateUTF8.main(new String[] {good.toString()}));

        // The same invalid pair, now between two ASCII letters in a file at the top of the folder,
        // so the folder check must fail.
        Path bad = Files.write(dir.resolve("bad.txt"), new byte[] {'a', (byte) 0xC3, 0x28, 'b'});
        RuntimeException e = assertThrows(RuntimeException.class,
            () -> ValidateUTF8.main(new String[] {dir.toString()}));
        // Only the start of the message is fixed: the bad file's absolute path.
        assertTrue(e.getMessage().startsWith(bad.toAbsolutePath().toString()), e.getMessage());
    }

    @Test
    void refusesAMissingPath(@TempDir Path dir) {
        assertThrows(FileNotFoundException.class,
            () -> ValidateUTF8.main(new String[] {dir.resolve("absent").toString()}));
    }
}
