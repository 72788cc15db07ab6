/*
 * Runs PrintEnvironment in a child JVM on the test's own class path, decodes its output as UTF-8
 * and checks that it holds one name=value entry per variable, each ended by a NUL.
 */
package com.torrotix.air.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** PrintEnvironment, run as its own process, prints the environment as NUL-ended name=value entries. */
class PrintEnvironmentTest {

    @Test
    void printsEachVariableNulTerminated() throws Exception {
        ProcessBuilder pb = new ProcessBuilder(
            Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), PrintEnvironment.class.getName());
        // The value holds a space, an equals sign and a non-ASCII letter, so an entry that lost or
        // altered any of them would not match.
        pb.environment().put("IT_PRINT_ENV", "a b=\u00e9");
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor());
        assertTrue(out.endsWith("\0"), out);
        // The final NUL is stripped before splitting, and the entry count must then equal the
        // child's environment size, so no variable may be missing or extra.
        List<String> entries = Arrays.asList(out.substring(0, out.length() - 1).split("\0"));
        assertTrue(entries.contains("IT_PRINT_ENV=a b=\u00e9"), out);
        assertEquals(pb.environment().size(), entries.size());
    }
}
