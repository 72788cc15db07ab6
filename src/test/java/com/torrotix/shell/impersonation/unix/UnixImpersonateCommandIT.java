/*
 * Tests the step in a Unix impersonation run that starts a pre-execute action, with the current
 * user as the target. Both tests expect an IOException from this step. When the configured action
 * fails, execute must throw and the generated script must be gone from the script directory. When
 * the calling thread is already interrupted, runPreExecuteAction must throw and leave the
 * interrupt flag set.
 */
package com.torrotix.shell.impersonation.unix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.torrotix.process.jdk7.ProcessBuilder.Redirect;
import com.torrotix.shell.impersonation.ImpersonationToken;

/** Running a command as a Unix user through the su script, up to the point where su would start. */
class UnixImpersonateCommandIT {
    /**
     * Prefix of the system property keys set below.
     */
    private static final String PREFIX = "com.torrotix.shell.impersonation.unix.";

    @TempDir
    Path dir;

    @Test
    void failedPreExecuteActionRemovesTheScript() throws Exception {
        // Points script creation at the temporary directory, so the final check can see whether a
        // script was left behind.
        System.setProperty(PREFIX + "scriptLocation", dir.toString());
        // /bin/false exits with a non-zero status, so the pre-execute action fails.
        System.setProperty(PREFIX + "scriptPreExecuteAction", "/bin/false");
        try {
            UnixImpersonateCommand command = new UnixImpersonateCommand(
                new ImpersonationToken(System.getProperty("user.name")), Arrays.asList("echo", "hi"),
                dir.toString(), new HashMap<String, String>(), Redirect.PIPE, Redirect.PIPE, null);
            assertThrows(IOException.class, command::execute);
        }
        finally {
            // Cleared in finally so the properties never leak into other tests, even when the
            // assertion fails.
            System.clearProperty(PREFIX + "scriptLocation");
            System.clearProperty(PREFIX + "scriptPreExecuteAction");
        }
        // Checked after the properties are cleared; an empty listing means the script written for
        // the run was removed.
        assertArrayEquals(new String[0], dir.toFile().list());
    }

    @Test
    void interruptedPreExecuteActionFails() throws Exception {
        // exec replaces the shell with sleep, so the action would run for 30 seconds if nothing
        // stopped it.
        Path action = Files.writeString(dir.resolve("action.sh"), "#!/bin/sh\nexec sleep 30\n");
        action.toFile().setExecutable(true);
        File script = Files.createFile(dir.resolve("script.sh")).toFile();
        // Setting the interrupt before the call lets the pending interrupt make the wait fail at
        // once, without lasting 30 seconds.
        Thread.currentThread().interrupt();
        try {
            assertThrows(IOException.class, () -> NativeProcessActions.runPreExecuteAction(
                script, action.toString(), System.getProperty("user.name"), dir.toFile(), dir.toString()));
            // The interrupt status must be restored, not swallowed.
            assertTrue(Thread.currentThread().isInterrupted());
        }
        finally {
            // Clears the flag so the test thread is not left interrupted for later tests.
            Thread.interrupted();
        }
    }
}
