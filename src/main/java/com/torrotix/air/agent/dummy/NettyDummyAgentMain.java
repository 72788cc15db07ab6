/*
 * Starts a configurable number of simulated agents, or only creates their certificate keystores,
 * from settings in an optional properties file. main reads the settings, builds the server and
 * proxy lists, and then either runs one certificate task per agent id on a pool or, for each id,
 * builds an AgentWSClient and starts it. Every task captures the same final locals, the static
 * loggers and NCPU. A single AgentWSClientFactory serves all agents when thread pools are shared;
 * otherwise each agent builds its own. In agent mode the main thread never returns, and any
 * failure in a task ends the whole process.
 */
package com.torrotix.air.agent.dummy;

import com.torrotix.air.agent.AgentNetworkInfoLookup;
import com.torrotix.air.agent.AgentVersion;
import com.torrotix.air.agent.DaemonThreadFactory;
import com.torrotix.air.agent.cmd.external.ExternalCommandFactory;
import com.torrotix.air.agent.comm.AgentWSClient;
import com.torrotix.air.agent.comm.AgentWSClientFactory;
import com.torrotix.air.agent.comm.PathUtils;
import com.torrotix.air.devilfish.PlatformHelper;
import com.torrotix.air.devilfish.agentcomm.AgentFeatures;
import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.ProxyAddress;
import com.torrotix.air.devilfish.agentcomm.ServerConnectionInfo;
import com.torrotix.air.devilfish.jms.secure.registration.CertificateKeyPair;
import com.torrotix.air.devilfish.jms.secure.registration.CertificateStore;
import com.torrotix.commons.util.IO;
import com.torrotix.jpackfp.CPU;
import com.torrotix.jpackfp.CPUUtils;
import com.torrotix.jpackfp.OS;
import com.torrotix.jpackfp.OSUtils;

import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.log4j.Logger;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.AppenderComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.api.LayoutComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.RootLoggerComponentBuilder;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;
import org.apache.logging.log4j.core.config.plugins.util.PluginManager;

/**
 * Start dummy agents;
 */
public class NettyDummyAgentMain {

    /**
     * Its level comes from the logLevel property in main, while log is pinned to INFO so the start
     * and finish messages still print when logLevel is ERROR.
     */
    private static final Logger root;
    private static final Logger log;

    /**
     * Read once at class load and used to size the shared reconnect pool and the start and
     * certificate pools, and as the multiplier in newExecutorService.
     */
    private static final int NCPU;

    static {
        // Runs before the configuration below is built so that log4j plugin lookup also scans this
        // package.
        PluginManager.addPackage("com.torrotix.air.agent");
        root = Logger.getRootLogger();
        log = Logger.getLogger(NettyDummyAgentMain.class);

        // Console appender
        ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory
                .newConfigurationBuilder();
        // Each line holds a timestamp with time zone, the level padded to five characters, the
        // thread name, the logger name and the message.
        LayoutComponentBuilder layout = builder.newLayout("PatternLayout")
                .addAttribute("pattern", "%d{yyyy-MM-dd HH:mm:ss,SSS zzz} %-5p %t %c - %m%n");
        AppenderComponentBuilder consoleAppenderBuilder = builder.newAppender("STDOUT", "Console")
                .addAttribute("target", "SYSTEM_OUT")
                .add(layout);
        // INFO is only the starting level; main replaces it with the logLevel setting.
        RootLoggerComponentBuilder rootLoggerBuilder = builder.newRootLogger(Level.INFO)
                .add(builder.newAppenderRef("STDOUT"));
        builder.add(consoleAppenderBuilder);
        builder.add(rootLoggerBuilder);
        Configurator.reconfigure(builder.build());

        NCPU = Runtime.getRuntime().availableProcessors();
    }

    /**
     * Every argument except the flag "--generate-certs-only" is taken as the config file path, so
     * with several paths the last one wins; with no arguments all defaults apply and one agent is
     * started.
     */
    public static void main(String[] args) throws Exception {
        boolean generateCertsOnly = false;
        File configFile = null;
        for (String arg : args) {
            if (arg.equals("--generate-certs-only")) {
                generateCertsOnly = true;
            }
            else {
                configFile = new File(arg);
            }
        }

        Properties props = new Properties();
        if (configFile != null) {
            // The finally block closes the stream even when parsing the properties fails.
            BufferedInputStream in = IO.openInput(configFile);
            try {
                props.load(in);
            }
            finally {
                in.close();
            }
        }

        // A non-numeric value in any numeric setting throws NumberFormatException out of main
        // before anything starts.
        int count = Integer.parseInt(props.getProperty("count", "1"));
        int countStart = Integer.parseInt(props.getProperty("countStart", "0"));
        // Milliseconds, since it is passed to Thread.sleep; zero or less switches to concurrent
        // starts on a pool.
        long startSpacing = Long.parseLong(props.getProperty("startSpacing", "0"));
        String serverHost = props.getProperty("serverHost", "localhost");
        String serverPort = props.getProperty("serverPort", "7919");
        String servers = props.getProperty("servers", "wss://" + serverHost + ":" + serverPort);
        String proxies = props.getProperty("proxies");
        String agentIdPrefix = props.getProperty("agentIdPrefix", "abcdef-");
        String agentNamePrefix = props.getProperty("agentNamePrefix", "dummy-comm2017-");
        String agentHomePrefix = props.getProperty("agentHomePrefix", "/tmp/ucd/agent-");
        String agentVersion = props.getProperty("agentVersion", "6.3.99.99.99999999");
        String agentUser = props.getProperty("agentUser", defaulted(System.getenv("USER"), "root"));
        String agentPathPrefix = props.getProperty("agentPath", defaulted(System.getenv("PATH"), "/usr/local/bin:/usr/bin:/bin"));
        int maxHttpConnections = Integer.parseInt(props.getProperty("maxHttpConnections", "2"));
        // True makes every agent use one factory and its pools; false gives each agent its own
        // cached pools.
        boolean shareThreadPools = Boolean.parseBoolean(props.getProperty("shareThreadPools", "true"));
        // Zero selects cached pools and a positive value fixed pools of scale times NCPU; negative
        // values are rejected just below.
        int sharedThreadPoolScale = Integer.parseInt(props.getProperty("sharedThreadPoolScale", "2"));
        String logLevel = props.getProperty("logLevel", "ERROR");
        double commandDuration = Double.parseDouble(props.getProperty("commandDuration", "0"));
        boolean publicKeyPinCheckEnabled = Boolean.parseBoolean(props.getProperty("publicKeyPinCheckEnabled", "true"));

        if (sharedThreadPoolScale < 0) {
            throw new RuntimeException("bad sharedThreadPoolScale: " + sharedThreadPoolScale);
        }

        log.setLevel(org.apache.log4j.Level.INFO);
        // log4j's toLevel falls back to DEBUG for a name it does not recognise.
        root.setLevel(org.apache.log4j.Level.toLevel(logLevel));

        List<URI> serverList = new ArrayList<URI>();
        for (String s : servers.split(",")) {
            if (!(s = s.trim()).isEmpty()) {
                serverList.add(new URI(s));
            }
        }
        List<ProxyAddress> proxyList = new ArrayList<ProxyAddress>();
        if (proxies != null) {
            // Each entry must be host:port, split at the first colon, so "proxy:3128" gives host
            // proxy and port 3128. A missing colon, an empty host, a host that does not resolve or
            // a non-numeric port all end in a RuntimeException quoting the whole setting.
            for (String p : proxies.split(",")) {
                if (!(p = p.trim()).isEmpty()) {
                    try {
                        int i = p.indexOf(':');
                        if (i == -1) {
                            throw new RuntimeException("invalid proxies: " + proxies);
                        }
                        String host = p.substring(0, i);
                        if (host.isEmpty()) {
                            throw new RuntimeException("invalid proxies: " + proxies);
                        }
                        // The host is resolved once here, and the resolved address is stored next
                        // to the URI.
                        InetAddress addr = InetAddress.getByName(host);
                        int port = Integer.parseInt(p.substring(i + 1));
                        URI uri = new URI("http://" + host + ":" + port);
                        proxyList.add(new ProxyAddress(uri, new InetSocketAddress(addr, port)));
                    }
                    catch (UnknownHostException | NumberFormatException e) {
                        throw new RuntimeException("invalid proxies: " + proxies, e);
                    }
                }
            }
        }

        // Set on the process-wide instance before any client is created.
        AgentVersion.getInstance().setVersion(agentVersion);

        // These objects are created once and shared by every agent, whether or not the thread
        // pools are shared.
        final PlatformHelper platformHelper = new PlatformHelper();
        final ExternalCommandFactory externalCommandFactory = new DummyExternalCommandFactory(commandDuration);
        final DummyAutomationPluginRuntime pluginRuntime = new DummyAutomationPluginRuntime();
        final ServerConnectionInfo connInfo = new ServerConnectionInfo(serverList, proxyList);
        final OS os = new OSUtils().getCurrent();
        final CPU cpu = new CPUUtils().getCurrent();
        final AgentWSClientFactory sharedFactory;
        if (shareThreadPools) {
            // The three worker pools are sized by newExecutorService, the reconnect scheduler gets
            // NCPU threads, and a Netty group size of 0 lets Netty choose its default thread
            // count.
            sharedFactory = new AgentWSClientFactory(
                    newExecutorService(sharedThreadPoolScale, new DaemonThreadFactory("csm-pool")),
                    newExecutorService(sharedThreadPoolScale, new DaemonThreadFactory("csm-process-pool")),
                    newExecutorService(sharedThreadPoolScale, new DaemonThreadFactory("ws-comm-pool")),
                    Executors.newScheduledThreadPool(NCPU, new DaemonThreadFactory("reconnect-timer-pool")),
                    connInfo,
                    platformHelper,
                    new NioEventLoopGroup(0, new DaemonThreadFactory("netty-pool")),
                    externalCommandFactory,
                    pluginRuntime,
                    maxHttpConnections,
                    maxHttpConnections,
                    new AgentFeatures(new String[] {"comm-2017", "dummy-agent", "compact", "compact-capable"}),
                    InsecureTrustManagerFactory.INSTANCE,
                    Paths.get("upgrade-placeholder-path.jar"),
                    new DummyJavaHomeHelper(),
                    PathUtils.INSTANCE,
                    os,
                    cpu);
        }
        else {
            // A null factory tells each start task to build its own.
            sharedFactory = null;
        }

        // Created lazily, because spaced starts in agent mode run on the main thread and need no
        // pool.
        ExecutorService clientStartExecutor = null;
        if (generateCertsOnly) {
            log.info("Generating " + count + " certs...");
            clientStartExecutor = Executors.newFixedThreadPool(NCPU);
            // Counted down in a finally block, so the wait below ends even when a task fails.
            final CountDownLatch doneLatch = new CountDownLatch(count);
            for (int i = 0; i < count; ++i) {
                // Ids are zero-padded to six digits: i 0 with countStart 42 gives "000042". Values
                // above 999999 simply take more digits.
                final String id = String.format("%06d", i + countStart);
                Runnable generateCertRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The returned key pair is discarded; only the keystore file written
                            // as a side effect matters in this mode.
                            generateCert(agentIdPrefix + id);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            // One failed certificate stops the whole process with status 1.
                            System.exit(1);
                        }
                        finally {
                            doneLatch.countDown();
                        }
                    }
                };
                clientStartExecutor.execute(generateCertRunnable);
            }
            doneLatch.await();
            // The default pool threads are not daemon threads, so without shutdown the JVM would
            // keep running after main returns.
            clientStartExecutor.shutdown();
            log.info("Done.");
        }
        else {
            log.info("Starting " + count + " agents...");

            for (int i = 0; i < count; ++i) {
                final String id = String.format("%06d", i + countStart);
                Runnable clientStartRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // When pools are not shared, each agent gets cached pools, a
                            // one-thread reconnect scheduler and its own Netty group, all with
                            // thread names ending in the id.
                            AgentWSClientFactory factory = sharedFactory;
                            if (factory == null) {
                                factory = new AgentWSClientFactory(
                                        Executors.newCachedThreadPool(new DaemonThreadFactory("csm-pool-" + id)),
                                        Executors.newCachedThreadPool(new DaemonThreadFactory("csm-process-pool-" + id)),
                                        Executors.newCachedThreadPool(new DaemonThreadFactory("ws-comm-pool-" + id)),
                                        Executors.newScheduledThreadPool(1, new DaemonThreadFactory("reconnect-timer-pool-" + id)),
                                        connInfo,
                                        platformHelper,
                                        new NioEventLoopGroup(0, new DaemonThreadFactory("netty-pool-" + id)),
                                        externalCommandFactory,
                                        pluginRuntime,
                                        maxHttpConnections,
                                        maxHttpConnections,
                                        new AgentFeatures(new String[] {"comm-2017", "dummy-agent", "compact", "compact-capable"}),
                                        InsecureTrustManagerFactory.INSTANCE,
                                        Paths.get("upgrade-placeholder-path.jar"),
                                        new DummyJavaHomeHelper(),
                                        PathUtils.INSTANCE,
                                        os,
                                        cpu);
                            }

                            String agentId = agentIdPrefix + id;
                            String agentName = agentNamePrefix + id;
                            AgentNetworkInfoLookup ipLookup = new AgentNetworkInfoLookup();
                            DummyPropertiesCollector collector = new DummyPropertiesCollector(ipLookup);
                            String agentHome = agentHomePrefix + id;
                            collector.setAgentHome(agentHome);
                            collector.setAgentId(agentId);
                            collector.setAgentName(agentName);
                            // The agent id is appended directly to the configured path value.
                            collector.setAgentPath(agentPathPrefix + id);
                            collector.setAgentUser(agentUser);
                            collector.setServerHost(serverHost);
                            collector.setServerPort(serverPort);

                            // Reuses a keystore made earlier by --generate-certs-only when one
                            // exists, so a second run keeps the same certificates.
                            CertificateKeyPair certKeyPair = generateCert(agentId);
                            // Both directories are made absolute from the home prefix plus id,
                            // e.g. /tmp/ucd/agent-000001 and /tmp/ucd/agent-000001/var/work.
                            AgentWSClient client = factory.create(
                                    new DummyWebAgentCommConfig(new AgentId(agentId), certKeyPair),
                                    agentName,
                                    new DummyAgentControl(agentVersion),
                                    new DummyConfigurationConnectionMigrater(),
                                    new File(agentHome).getAbsoluteFile(),
                                    new File(new File(agentHome, "var"), "work").getAbsoluteFile(),
                                    collector,
                                    ipLookup,
                                    new DummyRecoveryDirectory(),
                                    publicKeyPinCheckEnabled);
                            client.start();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            // A failure while starting any one agent stops the whole process with
                            // status 1.
                            System.exit(1);
                        }
                    }
                };
                // With spacing, starts run one after another on the main thread with a sleep after
                // each, the last included: count 3 and spacing 1000 add three seconds of sleep.
                if (startSpacing > 0) {
                    // start on this thread and wait before the next one
                    clientStartRunnable.run();
                    Thread.sleep(startSpacing);
                }
                else {
                    // just schedule the runnable
                    if (clientStartExecutor == null) {
                        // Created on the first scheduled start, then reused for the rest.
                        clientStartExecutor = Executors.newFixedThreadPool(NCPU);
                    }
                    clientStartExecutor.execute(clientStartRunnable);
                }
            }
            if (clientStartExecutor != null) {
                // Already queued starts still run; only new submissions are refused.
                clientStartExecutor.shutdown();
            }

            log.info("Started. Waiting for shutdown...");
            // Keeps main alive forever, so the process ends only through System.exit or from
            // outside.
            while (true) {
                Thread.sleep(5000);
            }
        }
    }

    /**
     * Keeps one keystore per agent under certs relative to the working directory, e.g.
     * abcdef-000007 maps to certs/abcdef-000007.keystore. Returns the pair stored under the agent
     * id, or generates a self-signed one when none is found.
     */
    static CertificateKeyPair generateCert(String agentId) throws Exception {
        File certFile = new File(String.format("certs/%s.keystore", agentId));
        CertificateStore certStore = new CertificateStore(certFile, "changeit");
        CertificateKeyPair certKeyPair = certStore.getCertificateKeyPair(agentId);
        if (certKeyPair == null) {
            certKeyPair = certStore.generateSelfSignedCertificate(agentId);
        }
        return certKeyPair;
    }

    /**
     * Scale 0 gives an unbounded cached pool; otherwise a fixed pool of scale times NCPU threads,
     * e.g. scale 2 on 4 processors gives 8.
     */
    static ExecutorService newExecutorService(int scale, ThreadFactory factory) {
        if (scale == 0) {
            return Executors.newCachedThreadPool(factory);
        }
        else {
            return Executors.newFixedThreadPool(scale * NCPU, factory);
        }
    }

    /**
     * Only null is replaced, so an empty environment value is passed through as is.
     */
    static String defaulted(String val, String def) {
        if (val == null) {
            return def;
        }
        return val;
    }
}
