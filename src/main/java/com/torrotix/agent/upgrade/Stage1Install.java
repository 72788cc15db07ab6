package com.torrotix.agent.upgrade;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * First stage of an agent install on the target host, run by SshAgentInstaller as
 * {@code java -cp <bundle> com.torrotix.agent.upgrade.Stage1Install <bundle> <install.properties>}
 * from the directory the two files were copied to. The bundle (the server's opt/air-agentupgrade.jar)
 * is the agent jar with the project's agent.sh, the dependency jars and their class path
 * (classpath.txt, relative to the bundle) under agent-install/. This puts the dependency jars into the
 * agent home install.agent.dir, lays it out with "agent.sh install" (the bundle as the agent jar, the
 * class path naming those jars) and then puts the further install properties (server URIs,
 * server.url, ...) into its conf/agent/installed.properties. Uses JDK classes only: the bundle is its
 * only class path.
 */
public final class Stage1Install {
    static final String BUNDLE_DIR = "agent-install/";
    static final String INSTALL_DIR = "install.agent.dir";
    static final String JAVA_HOME = "IBM TorroTix Deploy/java.home";

    private Stage1Install() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: Stage1Install <bundle jar> <install.properties>");
            System.exit(2);
        }
        System.exit(install(Paths.get(args[0]).toAbsolutePath(), Paths.get(args[1])));
    }

    static int install(Path bundle, Path propsFile) throws IOException, InterruptedException {
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(propsFile)) {
            props.load(in);
        }
        String dir = props.getProperty(INSTALL_DIR, "").trim();
        if (dir.isEmpty()) {
            System.err.println(INSTALL_DIR + " is not set in " + propsFile);
            return 1;
        }
        Path home = Paths.get(dir).toAbsolutePath().normalize();
        String javaHome = props.getProperty(JAVA_HOME, "").trim();
        if (javaHome.isEmpty()) {
            javaHome = System.getProperty("java.home");
        }

        // agent.sh, the dependency jars and their class path (PROJECT_DIR/target/classpath.txt, made
        // absolute) stay in the agent home: its bin/agent runs that agent.sh
        Path dist = home.resolve("opt/agent-install");
        Path classpath = dist.resolve("target/classpath.txt");
        Files.createDirectories(dist.resolve("target"));
        try (JarFile jar = new JarFile(bundle.toFile())) {
            extract(jar, "agent.sh", dist.resolve("agent.sh"));
            extract(jar, "classpath.txt", classpath);
            List<String> jars = new ArrayList<>();
            for (String entry : Files.readString(classpath).trim().split(":")) {
                String name = entry.substring(BUNDLE_DIR.length());
                Path target = dist.resolve(name);
                Files.createDirectories(target.getParent());
                extract(jar, name, target);
                jars.add(target.toString());
            }
            Files.writeString(classpath, String.join(":", jars));
        }
        dist.resolve("agent.sh").toFile().setExecutable(true);

        List<String> cmd = new ArrayList<>();
        cmd.add("bash");
        cmd.add(dist.resolve("agent.sh").toString());
        cmd.add("install");
        cmd.add(home.toString());
        cmd.add("--server-uri");
        cmd.add(firstServerUri(props.getProperty("agentcomm.server.uri", "")));
        cmd.add("--java-home");
        cmd.add(javaHome);
        cmd.add("--jar");
        cmd.add(bundle.toString());
        addOption(cmd, "--name", props.getProperty("locked/agent.name"));
        addOption(cmd, "--id", props.getProperty("locked/agent.id"));
        ProcessBuilder pb = new ProcessBuilder(cmd).inheritIO();
        pb.environment().put("PROJECT_DIR", dist.toString());
        int rc = pb.start().waitFor();
        if (rc != 0) {
            return rc;
        }

        // the remaining install properties go into the agent's installed.properties as they are
        Path installed = home.resolve("conf/agent/installed.properties");
        Properties agentProps = new Properties();
        try (InputStream in = Files.newInputStream(installed)) {
            agentProps.load(in);
        }
        for (String key : props.stringPropertyNames()) {
            String value = props.getProperty(key).trim();
            if (!value.isEmpty() && !key.equals(INSTALL_DIR) && !key.equals(JAVA_HOME)) {
                agentProps.setProperty(key, value);
            }
        }
        try (OutputStream out = Files.newOutputStream(installed)) {
            agentProps.store(out, null);
        }
        System.out.println("installed agent in " + home);
        return 0;
    }

    /** agent.sh install takes one wss://host:port; "random:(a,b)" gives a (all of it is kept later). */
    static String firstServerUri(String uri) {
        String u = uri.trim();
        if (u.startsWith("random:(") && u.endsWith(")")) {
            u = u.substring("random:(".length(), u.length() - 1).split(",")[0].trim();
        }
        return u;
    }

    private static void addOption(List<String> cmd, String option, String value) {
        if (value != null && !value.trim().isEmpty()) {
            cmd.add(option);
            cmd.add(value.trim());
        }
    }

    private static void extract(JarFile jar, String name, Path target) throws IOException {
        ZipEntry entry = jar.getEntry(BUNDLE_DIR + name);
        if (entry == null) {
            throw new IOException("no " + BUNDLE_DIR + name + " in " + jar.getName());
        }
        try (InputStream in = jar.getInputStream(entry)) {
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
