/*
 * Launches WorkerImplLauncher in a child JVM with arguments it must refuse. Each refusal should
 * print an ERROR line and exit with the FATAL_ERROR shutdown code. The run helper merges stderr
 * into stdout, so the message is found on either stream.
 */
package com.torrotix.air.mw.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.air.mw.common.ShutdownReason;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** WorkerImplLauncher, run as the monitor runs it, refuses a start it cannot carry out. */
class WorkerImplLauncherTest {

    @Test
    void refusesTooFewArgumentsAndAClassThatIsNoWorker() throws Exception {
        // With no arguments at all, the launcher gives the too-few-arguments refusal.
        String out = run();
        assertTrue(out.startsWith("ERROR: Too few arguments"), out);

        // With three arguments, the first naming a real but empty file, the launcher gets past the
        // argument count and refuses java.lang.Object as the worker class.
        Path cpConf = Files.createTempFile("classpath", ".conf");
        out = run(cpConf.toString(), "5000", "java.lang.Object");
        assertTrue(out.startsWith("ERROR: Worker class (java.lang.Object) is not an instance of Worker"), out);
    }

    private static String run(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(
            Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), WorkerImplLauncher.class.getName()));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Every run here must exit with FATAL_ERROR's code, and the output is passed as the
        // failure message so a wrong exit shows what was printed.
        assertEquals(ShutdownReason.FATAL_ERROR.getCode(), p.waitFor(), out);
        return out;
    }
}
