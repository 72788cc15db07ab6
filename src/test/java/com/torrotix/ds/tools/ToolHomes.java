package com.torrotix.ds.tools;

import com.torrotix.ds.TestServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * Server homes for the command-line tool tests: one home laid out by {@code server.sh install}
 * (database created, no server started) per test JVM, copied for each test; the tools run as their
 * users run them, as a separate java process with the home's class path and -Dproduct.home.
 */
public final class ToolHomes {
    private static Path pristine;
    private static final List<Path> ROOTS = new ArrayList<>();

    static {
        System.setProperty("derby.stream.error.file", "target/derby.log");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            for (Path root : ROOTS) {
                try {
                    new ProcessBuilder("rm", "-rf", root.toString()).start().waitFor();
                }
                catch (Exception e) {
                    // left in the temp folder
                }
            }
        }));
    }

    private ToolHomes() {
    }

    public record Result(int exit, String out) {
    }

    /** A fresh copy of an installed server home. */
    public static synchronized Path newHome() throws Exception {
        if (pristine == null) {
            Path home = tempRoot().resolve("home");
            List<String> args = new ArrayList<>(List.of("install", home.toString(), "--admin-password", "tools-pw"));
            String[] flags = {"--port", "--https-port", "--agent-port", "--derby-port"};
            for (String flag : flags) {
                try (ServerSocket s = new ServerSocket(0)) {
                    args.add(flag);
                    args.add("" + s.getLocalPort());
                }
            }
            TestServer.Scripts.run("server.sh", args.toArray(new String[0]));
            pristine = home;
        }
        Path copy = tempRoot().resolve("home");
        Process p = new ProcessBuilder("cp", "-a", pristine.toString(), copy.toString()).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IOException("cp failed");
        }
        return copy;
    }

    private static Path tempRoot() throws IOException {
        Path root = Files.createTempDirectory("ds-tools");
        ROOTS.add(root);
        return root;
    }

    /** Runs a tool's main in <home>/bin with -Dproduct.home=<home> and the given -D settings. */
    public static Result run(Path home, String mainClass, String... sysProps) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(
            Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Dproduct.home=" + home,
            "-Dderby.system.home=" + home.resolve("var/db"),
            "-Dlog4j2.configurationFactory=" + ToolXmlConfigurationFactory.class.getName()));
        for (String p : sysProps) {
            cmd.add("-D" + p);
        }
        StringBuilder cp = new StringBuilder();
        try (var jars = Files.newDirectoryStream(home.resolve("lib"), "*.jar")) {
            jars.forEach(j -> cp.append(j).append(':'));
        }
        cp.append(Files.readString(home.resolve("lib/classpath.txt")).trim());
        cmd.addAll(List.of("-cp", cp.toString(), mainClass));
        Process p = new ProcessBuilder(cmd).directory(home.resolve("bin").toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!p.waitFor(180, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new IllegalStateException(mainClass + " did not end:\n" + out);
        }
        return new Result(p.exitValue(), out);
    }

    /** A property of conf/server/secured-installed.properties (plain text: no server has run). */
    public static String securedProperty(Path home, String key) throws IOException {
        Properties props = new Properties();
        try (var in = Files.newInputStream(home.resolve("conf/server/secured-installed.properties"))) {
            props.load(in);
        }
        return props.getProperty(key);
    }

    /** An embedded connection to the home's database; call {@link #shutdownDb} before a tool runs. */
    public static Connection db(Path home) throws SQLException {
        return DriverManager.getConnection("jdbc:derby:" + home.resolve("var/db/data"), "ds", "");
    }

    public static void shutdownDb(Path home) {
        try {
            DriverManager.getConnection("jdbc:derby:" + home.resolve("var/db/data") + ";shutdown=true").close();
        }
        catch (SQLException expected) {
            // 08006: the database was shut down
        }
    }
}
