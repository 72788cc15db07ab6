package com.torrotix.ds;

import com.torrotix.commons.util.crypto.CryptStringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * One server for the whole test run, installed and started the way the README does it
 * (src/main/dist/server.sh start) in a temporary home on free loopback ports, and stopped with
 * server.sh stop when the test JVM exits.
 */
public final class TestServer {
    public static final String ADMIN = "admin";
    public static final String ADMIN_PASSWORD = "it-admin-pw";

    private static TestServer instance;

    private final Path home;
    private final int port;
    private final int agentPort;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    public static synchronized TestServer get() throws Exception {
        if (instance == null) {
            instance = new TestServer();
        }
        return instance;
    }

    private TestServer() throws Exception {
        home = Files.createTempDirectory("ds-server-home");
        int[] ports = freePorts(4);
        port = ports[0];
        agentPort = ports[2];
        run("start", home.toString(), "--port", "" + ports[0], "--https-port", "" + ports[1],
            "--agent-port", "" + ports[2], "--derby-port", "" + ports[3],
            "--admin-password", ADMIN_PASSWORD, "--user-id-auth");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                run("stop", home.toString());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }));
    }

    /** Runs src/main/dist/server.sh with the given arguments and fails unless it exits 0. */
    public static String run(String... args) throws IOException, InterruptedException {
        return Scripts.run("server.sh", args);
    }

    public Path home() {
        return home;
    }

    public int port() {
        return port;
    }

    public int agentPort() {
        return agentPort;
    }

    public String url(String path) {
        return "http://localhost:" + port + path;
    }

    public HttpResponse<String> call(String method, String path, String body) throws Exception {
        return call(method, path, body, ADMIN, ADMIN_PASSWORD);
    }

    public HttpResponse<String> call(String method, String path, String body, String user, String password)
    throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url(path)))
            .timeout(Duration.ofSeconds(60))
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                                         : HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
        if (body != null) {
            b.header("Content-Type", "application/json");
        }
        if (user != null) {
            String auth = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
            b.header("Authorization", "Basic " + auth);
        }
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** A JDBC connection to the server's Derby database through its network server. */
    public Connection database() throws Exception {
        Properties installed = properties("installed.properties");
        String password = CryptStringUtil.unscrambleOnce(
            properties("secured-installed.properties").getProperty("hibernate.connection.password"));
        return DriverManager.getConnection("jdbc:derby://localhost:" + installed.getProperty("database.derby.port")
            + "/data", installed.getProperty("hibernate.connection.username"), password);
    }

    /** Runs one statement with its values as parameters on the connection, which it then closes. */
    public static int update(Connection connection, String statement, Object... values) throws Exception {
        try (connection; PreparedStatement s = connection.prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++) {
                s.setObject(i + 1, values[i]);
            }
            return s.executeUpdate();
        }
    }

    private Properties properties(String name) throws IOException {
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(home.resolve("conf/server/" + name))) {
            p.load(in);
        }
        return p;
    }

    /** Free loopback ports, all different. */
    public static int[] freePorts(int count) throws IOException {
        List<ServerSocket> sockets = new ArrayList<>();
        int[] result = new int[count];
        try {
            for (int i = 0; i < count; i++) {
                ServerSocket s = new ServerSocket(0);
                sockets.add(s);
                result[i] = s.getLocalPort();
            }
        }
        finally {
            for (ServerSocket s : sockets) {
                s.close();
            }
        }
        return result;
    }

    /** Runs the project's scripts in src/main/dist. */
    public static final class Scripts {
        private Scripts() {
        }

        public static String run(String script, String... args) throws IOException, InterruptedException {
            return run(Map.of(), script, args);
        }

        /** Runs the script with these variables added to its environment. */
        public static String run(Map<String, String> env, String script, String... args)
        throws IOException, InterruptedException {
            List<String> cmd = new ArrayList<>();
            cmd.add("bash");
            cmd.add(Paths.get("src/main/dist", script).toAbsolutePath().toString());
            cmd.addAll(List.of(args));
            ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
            pb.environment().putAll(env);
            Process p = pb.start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) {
                throw new IllegalStateException(String.join(" ", cmd) + " failed:\n" + out);
            }
            return out;
        }
    }
}
