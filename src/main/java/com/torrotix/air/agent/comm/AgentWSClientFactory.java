/*
 * Assembles an AgentWSClient. The constructor keeps the resources that every client it creates
 * will share: the thread pools, the event loop group, the command and plugin runtimes, the HTTP
 * connection limits, the trust manager and the platform details. Each create call builds new
 * per-client parts around those resources. These are an API client, a command state machine
 * service, a TLS client context, and a chain of frame, message-handler, frame-handler,
 * client-handler, pin-handler, initializer and channel factories that ends in the
 * ClientChannelFactory given to the client. The message API client is built before the client
 * exists and is linked to it only at the end.
 */
package com.torrotix.air.agent.comm;

import com.torrotix.air.agent.AgentControl;
import com.torrotix.air.agent.AgentNetworkInfoLookup;
import com.torrotix.air.agent.AgentVersion;
import com.torrotix.air.agent.ConnectionConfigurationMigrater;
import com.torrotix.air.agent.WebAgentCommConfig;
import com.torrotix.air.agent.cmd.CommandControllerFactory;
import com.torrotix.air.agent.cmd.CommandStateMachineFactory;
import com.torrotix.air.agent.cmd.CommandStateMachineRegistry;
import com.torrotix.air.agent.cmd.CommandStateMachineService;
import com.torrotix.air.agent.cmd.LegacyRecoveryDirectory;
import com.torrotix.air.agent.cmd.external.ExternalCommandFactory;
import com.torrotix.air.agent.cmd.internal.InternalCommandFactory;
import com.torrotix.air.agent.codestation.CodestationConfig;
import com.torrotix.air.agent.codestation.CodestationHelper;
import com.torrotix.air.agent.comm.api.ApiClientFactory;
import com.torrotix.air.agent.comm.handler.AgentMessageHandlerFactory;
import com.torrotix.air.agent.comm.test.WebSocketConfigTestVerifyIdLookup;
import com.torrotix.air.agent.javahome.JavaHomeHelper;
import com.torrotix.air.devilfish.PlatformHelper;
import com.torrotix.air.devilfish.agentcomm.AgentFeatures;
import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.PublicKeyMultiPinDirectory;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinHelperFactory;
import com.torrotix.air.devilfish.agentcomm.ServerConnectionInfo;
import com.torrotix.air.devilfish.agentcomm.api.AgentProperties;
import com.torrotix.air.devilfish.agentcomm.api.ApiClient;
import com.torrotix.air.devilfish.agentcomm.api.IOHelper;
import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.agentcomm.proto.RecvHelperFactory;
import com.torrotix.air.devilfish.agentcomm.proto.SendHelperFactory;
import com.torrotix.air.devilfish.apps.agentcontrol.PropertiesCollector;
import com.torrotix.air.devilfish.jms.secure.registration.CertificateKeyPair;
import com.torrotix.air.devilfish.log.Log4jLogFileRetriever;
import com.torrotix.air.plugin_command.runtime.AutomationPluginRuntime;
import com.torrotix.air.plugin_command.runtime.ShellHelper;
import com.torrotix.air.securedata.FingerPrinter;
import com.torrotix.commons.util.ssl.SSLConfigDetector;
import com.torrotix.jpackfp.CPU;
import com.torrotix.jpackfp.OS;

import io.netty.buffer.ByteBufAllocator;
import io.netty.channel.EventLoopGroup;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.Logger;

public class AgentWSClientFactory {
    private static final Logger log = Logger.getLogger(AgentWSClientFactory.class);
    private final ExecutorService csmPool;
    private final ExecutorService csmProcessPool;
    private final ExecutorService commPool;
    private final ScheduledExecutorService reconnectTimerPool;
    private final ServerConnectionInfo serverConnectionInfo;
    private final PlatformHelper platformHelper;
    private final EventLoopGroup group;
    private final ExternalCommandFactory externalCommandFactory;
    private final AutomationPluginRuntime pluginRuntime;
    private final int maxHttpConnections;
    private final int maxHttpConnectionsPerRoute;
    private final AgentFeatures features;
    private final TrustManagerFactory trustManagerFactory;
    private final Path upgradeFile;
    private final JavaHomeHelper javaHomeHelper;
    private final PathUtils pathUtils;
    private final OS os;
    private final CPU cpu;
    
    /**
     * Every reference argument except trustManagerFactory goes through requireNonNull, so a
     * missing one fails here with NullPointerException. The two HTTP connection limits are stored
     * without a range check and passed as they are to the API client factory.
     */
    public AgentWSClientFactory(ExecutorService csmPool, ExecutorService csmProcessPool,
            ExecutorService commPool, ScheduledExecutorService reconnectTimerPool,
            ServerConnectionInfo serverConnectionInfo, PlatformHelper platformHelper,
            EventLoopGroup group, ExternalCommandFactory externalCommandFactory,
            AutomationPluginRuntime pluginRuntime,
            int maxHttpConnections, int maxHttpConnectionsPerRoute, AgentFeatures features,
            TrustManagerFactory trustManagerFactory, Path upgradeFile,
            JavaHomeHelper javaHomeHelper, PathUtils pathUtils, OS os, CPU cpu) {
        this.csmPool = Objects.requireNonNull(csmPool);
        this.csmProcessPool = Objects.requireNonNull(csmProcessPool);
        this.commPool = Objects.requireNonNull(commPool);
        this.reconnectTimerPool = Objects.requireNonNull(reconnectTimerPool);
        this.serverConnectionInfo = Objects.requireNonNull(serverConnectionInfo);
        this.platformHelper = Objects.requireNonNull(platformHelper);
        this.group = Objects.requireNonNull(group);
        this.externalCommandFactory = Objects.requireNonNull(externalCommandFactory);
        this.pluginRuntime = Objects.requireNonNull(pluginRuntime);
        this.features = Objects.requireNonNull(features);
        this.maxHttpConnections = maxHttpConnections;
        this.maxHttpConnectionsPerRoute = maxHttpConnectionsPerRoute;
        this.trustManagerFactory = trustManagerFactory;
        this.upgradeFile = Objects.requireNonNull(upgradeFile);
        this.javaHomeHelper = Objects.requireNonNull(javaHomeHelper);
        this.pathUtils = Objects.requireNonNull(pathUtils);
        this.os = Objects.requireNonNull(os);
        this.cpu = Objects.requireNonNull(cpu);
    }
    
    /**
     * Builds a new client on every call. Two calls give two separate API clients, state machine
     * services and SSL contexts, which still share this factory's pools, event loop group and
     * plugin runtime. The SSL context build can throw SSLException, which is an IOException, and
     * then no client is returned.
     */
    public AgentWSClient create(WebAgentCommConfig commConfig, String name,
            AgentControl agentControl, ConnectionConfigurationMigrater confMigrater,
            File agentHome, File workDir, PropertiesCollector propertiesCollector,
            AgentNetworkInfoLookup agentIpLookup, LegacyRecoveryDirectory legacyRecoveryDirectory,
            boolean publicKeyPinCheckEnabled) throws IOException, GeneralSecurityException {
        AgentId agentId = commConfig.getAgentId();
        CertificateKeyPair certKeyPair = commConfig.getCertificateKeyPair();
        PublicKeyMultiPinDirectory pinDirectory = commConfig.getPublicKeyMultiPinDirectory();
        // The test is by reference. Identity verification counts as off only when the trust
        // manager is the shared InsecureTrustManagerFactory.INSTANCE; any other factory leaves it
        // true.
        boolean verifyServerIdentity = (trustManagerFactory != InsecureTrustManagerFactory.INSTANCE);
        // The pin handler factory and the API client both follow the same publicKeyPinCheckEnabled
        // flag.
        PublicKeyPinHelperFactory publicKeyPinHelperFactory = new PublicKeyPinHelperFactory(publicKeyPinCheckEnabled);
        ProtocolSerializer serializer = new ProtocolSerializer();
        // This one API client is shared by the state machine factory and service, the message
        // handler factory, the plugin purge worker factory and the client itself.
        ApiClient apiClient = new ApiClientFactory().create(
                serverConnectionInfo, certKeyPair, pinDirectory, publicKeyPinCheckEnabled,
                trustManagerFactory, maxHttpConnections, maxHttpConnectionsPerRoute);
        AgentProperties props = new AgentProperties(propertiesCollector);
        
        // Created without its message service, because that service comes from the client built at
        // the end of this method. It is given to the internal command factory now and completed
        // below.
        MessageApiClient messageApiClient = new MessageApiClient();
        InternalCommandFactory internalCommandFactory = new InternalCommandFactory(
                features, pathUtils, javaHomeHelper, messageApiClient,
                new CodestationHelper(new CodestationConfig()),
                commConfig.getPublicKeyMultiPinDirectory());
        
        // The state machine factory gets csmProcessPool, while the service gets csmPool and
        // commPool. The registry created inline belongs to this factory alone.
        CommandStateMachineService csmService = new CommandStateMachineService(
                agentId,
                new CommandStateMachineFactory(agentId, csmProcessPool,
                        new CommandStateMachineRegistry(),
                        new CommandControllerFactory(externalCommandFactory, ShellHelper.getInstance(),
                                internalCommandFactory),
                        apiClient),
                csmPool, commPool, apiClient);
        
        // Create an SslContext as a client using the client certificate as the key
        // manager.
        List<String> protocols = SSLConfigDetector.getEnabledProtocols(SSLConfigDetector.SSLMode.CLIENT);
        // Both lists come from SSLConfigDetector in client mode, not from the library defaults.
        List<String> ciphers = SSLConfigDetector.getEnabledCipherSuites(SSLConfigDetector.SSLMode.CLIENT);
        // The context trusts whatever the injected trust manager factory accepts and keeps up to
        // 1000 sessions in its cache.
        SslContext sslContext = SslContextBuilder.forClient()
                .protocols(protocols)
                .ciphers(ciphers)
                .keyManager(certKeyPair.getKeyManagerFactory())
                .sessionCacheSize(1000)
                .trustManager(trustManagerFactory)
                .build();
        // Runs only after build succeeds, so a context that fails to build logs nothing.
        logSslConfig("client", sslContext, certKeyPair);
        
        // The random UUID and the current time are taken once here. They stay fixed for this
        // client's frame factory, and each create call gets a new pair.
        WebSocketFrameFactory webSocketFrameFactory = new WebSocketFrameFactory(
                agentId, name, agentControl.getVersion(), props,
                UUID.randomUUID(), System.currentTimeMillis(),
                agentHome, workDir, features, commConfig.getServerURIs(),
                commConfig.getProxyAddresses(),
                commConfig.getPublicKeyMultiPinDirectory(),
                commConfig.isVerifyServerIdentityEnabled(),
                platformHelper, javaHomeHelper, os, cpu);
        
        // Message handlers get the same csmService that is given to the client, so both work
        // against one state machine service.
        AgentMessageHandlerFactory agentMessageHandlerFactory = new AgentMessageHandlerFactory(
                features, new IOHelper(), new Log4jLogFileRetriever(), apiClient, agentId,
                confMigrater, upgradeFile, agentControl, AgentVersion.getInstance(),
                props, csmService);
        
        // commPool is passed to the frame handlers, which use it for message handlers that must
        // leave the I/O thread and for plugin purges.
        AgentWebSocketFrameHandlerFactory webSocketFrameHandlerFactory = new AgentWebSocketFrameHandlerFactory(
                commPool, webSocketFrameFactory, agentMessageHandlerFactory,
                new WebSocketConfigTestVerifyIdLookup(), pluginRuntime,
                new PluginPurgeWorkerFactory(agentId, pluginRuntime, apiClient));
        
        WebSocketClientHandlerFactory webSocketClientHandlerFactory =
                new WebSocketClientHandlerFactory(
                        agentIpLookup, webSocketFrameHandlerFactory);
        
        // Whether identity is verified is decided here from the trust manager, and the pins come
        // from the configuration's pin directory.
        AgentPublicKeyPinHandlerFactory publicKeyPinHandlerFactory = new AgentPublicKeyPinHandlerFactory(
                pinDirectory, publicKeyPinHelperFactory, verifyServerIdentity);
        WebSocketInitializerFactory webSocketInitializerFactory = new WebSocketInitializerFactory(
                sslContext, publicKeyPinHandlerFactory);
        
        // The send and receive helper factories share one ProtocolSerializer instance.
        ClientChannelFactory clientChannelFactory = new ClientChannelFactory(
                group, webSocketClientHandlerFactory, webSocketInitializerFactory,
                new SendHelperFactory(serializer),
                new RecvHelperFactory(serializer));

        AgentWSClient client = new AgentWSClient(agentId, clientChannelFactory,
                serverConnectionInfo, reconnectTimerPool, commPool,
                csmService, apiClient, legacyRecoveryDirectory);
        
        // Links the message API client to the client's message service. create returns only after
        // this line, so a caller never receives a client whose message API client has no service.
        messageApiClient.setAgentMessageService(client.asAgentMessageService());
        return client;
    }

    /**
     * Reads protocols and ciphers from a new engine of the built context, so the log shows what
     * that engine has enabled rather than the requested lists. The engine is only inspected and is
     * never used for a connection.
     */
    private void logSslConfig(String mode, SslContext sslContext, CertificateKeyPair certKeyPair) {

        SSLEngine sslEngine = sslContext.newEngine(ByteBufAllocator.DEFAULT);

        String[] ciphers = sslEngine.getEnabledCipherSuites();
        // Sorted alphabetically so every log entry lists the ciphers in the same order.
        Arrays.sort(ciphers);

        // principal is the certificate's subject name, and pubkeyfp is FingerPrinter.hexSHA256's
        // fingerprint of the public key, so the identity can be matched without logging the key.
        String msg = String.format("Web Agent Communication %s SSL config: protocols=%s ciphers=%s principal=%s pubkeyfp=%s",
                                        mode,
                                        Arrays.toString(sslEngine.getEnabledProtocols()),
                                        Arrays.toString(ciphers),
                                        certKeyPair.getSubjectPrincipal().getName(),
                                        FingerPrinter.hexSHA256().fingerprint(certKeyPair.getPublicKey()));

        log.info(msg);
    }
}
