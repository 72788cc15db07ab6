/*
 * Builds the agent communication stack from a WebAgentCommConfig and returns it as an
 * AgentCommunicationSystem. It first loads the server and client TLS key material and reads the
 * enabled protocols and ciphers, then creates two Netty event loop groups. Inside a guarded block
 * it builds one serializer, send and receive helpers, and the status, communication and command
 * managers. These feed server-side handler factories for API, agent, relay and server-to-server
 * channels, and client-side factories for outgoing server-to-server channels. The shared
 * AgentCommunicationManager is the hub that most of these receive. If anything fails after the
 * groups exist, both groups are shut down and the failure is rethrown.
 */
package com.torrotix.ds.subsys.deploy.agent.comm;

import com.torrotix.air.devilfish.agentcomm.PublicKeyPinHelperFactory;
import com.torrotix.air.devilfish.agentcomm.ServerFeatures;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.agentcomm.proto.RecvHelperFactory;
import com.torrotix.air.devilfish.agentcomm.proto.SendHelperFactory;
import com.torrotix.air.devilfish.jms.secure.registration.CertificateKeyPair;
import com.torrotix.air.devilfish.jms.secure.registration.CertificateStore;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.securedata.FingerPrinter;
import com.torrotix.air.workflow.WorkflowRuntime;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.clock.NanoTimeClock;
import com.torrotix.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.util.ssl.SSLConfigDetector;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.IOOperator;
import com.torrotix.ds.persistence.database.UDTxManagerReference;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.plugin.automation.AutomationPluginFactory;
import com.torrotix.ds.repl.halock.UDHALockManagerLookup;
import com.torrotix.ds.subsys.deploy.agent.cmd.AgentCommandListenerFactory;
import com.torrotix.ds.subsys.deploy.agent.cmd.AgentCommandManager;
import com.torrotix.ds.subsys.deploy.agent.cmd.AgentCommandService;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.AgentCommunicationManager;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.AgentConnectionFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.AgentStatusManager;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.ConnectivityState;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.MissedAgentCommandResender;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.RelayConnectionFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.S2SClientConnectionFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.S2SServerConnectionFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.ServerStateFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.AttrHelper;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.client.S2SClientChannelFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.client.S2SClientChannelHandlerFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.client.S2SClientChannelManager;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.client.S2SClientFrameListenerFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.client.S2SClientPublicKeyPinHandlerFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.server.A2SServerChannelHandlerFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.server.AgentMessageHandlerFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.server.R2SServerChannelHandlerFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.server.S2SServerChannelHandlerFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.server.ServerChannelInitializer;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.server.ServerPublicKeyPinHandlerFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.server.ServerSwitchHandlerFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.server.SslHandlerFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.server.api.ApiHandlerChainFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.server.api.ApiSwitchHandlerFactory;
import com.torrotix.ds.subsys.deploy.logs.AgentLogFileService;
import com.torrotix.ds.subsys.deploy.server.ServerFactory;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.util.CryptStringUtilWrapper;
import com.torrotix.persistence.hibernate.TxManagerReference;

import io.netty.buffer.ByteBufAllocator;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.Logger;

public class AgentCommunicationSystemFactory {
        
    /**
     * Used only by logSslConfig, at info level.
     */
    private static final Logger
    log = Logger.getLogger(AgentCommunicationSystemFactory.class);
    
    
    public AgentCommunicationSystemFactory() {
    }
    
    
    /**
     * Key material is loaded before the event loop groups are created, so a failure there leaves
     * nothing to shut down. Everything from the group creation onward is inside the try, including
     * trust store loading. The host and port come from the config URI, and haEnabled is passed
     * only to the topology manager.
     */
    public AgentCommunicationSystem create(
            WebAgentCommConfig config,
            ServerId serverId,
            ServerFeatures serverFeatures,
            KnownServerSet knownServerSet,
            DBOperator dbOperator,
            boolean haEnabled)
    throws IOException, GeneralSecurityException {
        // A URI without a host cannot be bound, so it is rejected before any key store is opened
        // or any thread is created.
        String host = config.getURI().getHost();
        
        if (host == null)
            throw new TranslatableException("Agentcomm uri is invalid");
        
        int port = config.getURI().getPort();
        // Shared by the server-side and client-side pin handlers through the
        // PublicKeyPinHelperFactory built below.
        boolean publicKeyPinCheckEnabled =
                config.isPublicKeyPinCheckEnabled();
        boolean suppressLoadBalancerProbesEnabled =
                config.isSupressLoadBalancerProbesEnabled();
        // This flag is read twice. It is passed to the client pin handler and, through
        // getClientTrustManagerFactory, it also decides whether the client trust store is loaded
        // at all.
        boolean verifyServerIdentityEnabled =
                config.isVerifyServerIdentityEnabled();
        
        // The client key store password is decrypted up front, while the two server passwords are
        // decrypted inline in the next call.
        String clientCertFilePassword =
                CryptStringUtil.decrypt(
                        config.getClientCertFilePasswordCrypt());
        
        // Either finds this server's existing client certificate in the client store or creates a
        // self-signed one.
        CertificateKeyPair clientCertificateKeyPair =
                getClientCertificateKeyPair(
                        serverId,                        
                        config.getClientCertFile(),
                        clientCertFilePassword);
        
        // The store password and the key password are passed separately because
        // getServerCertificateKeyPair opens the key store with the first and reads the key entry
        // with the second.
        CertificateKeyPair serverCertificateKeyPair =
                getServerCertificateKeyPair(
                        config.getServerKeyAlias(),
                        config.getServerCertFile(),
                        CryptStringUtil.decrypt(
                                config.getServerCertFilePasswordCrypt()),
                        CryptStringUtil.decrypt(
                                config.getServerKeyPasswordCrypt()));
        
        // The protocol and cipher lists come in separate client and server variants, and each pair
        // is applied only to the SslContext of the same mode.
        List<String> clientProtocols =
                SSLConfigDetector.getEnabledProtocols(
                        SSLConfigDetector.SSLMode.CLIENT);
        
        List<String> serverProtocols =
                SSLConfigDetector.getEnabledProtocols(
                        SSLConfigDetector.SSLMode.SERVER);
        
        List<String> clientCiphers =
                SSLConfigDetector.getEnabledCipherSuites(
                        SSLConfigDetector.SSLMode.CLIENT);
        
        List<String> serverCiphers =
                SSLConfigDetector.getEnabledCipherSuites(
                        SSLConfigDetector.SSLMode.SERVER);
        
        // Event loop threads for I/O.
        //
        EventLoopGroup bossGroup = new NioEventLoopGroup(2,
                new NamedThreadFactory("ac2017-accepter",
                        NamedThreadFactory.ThreadMode.DAEMON));
        // A thread count of 0 makes Netty pick its default size. This group also runs scheduled
        // work for the command resender, the topology manager and the client channel manager,
        // which is why its shutdown in the catch matters.
        EventLoopGroup workerGroup = new NioEventLoopGroup(0,
                new NamedThreadFactory("ac2017-worker",
                        NamedThreadFactory.ThreadMode.DAEMON));
        // Covers every step that runs after the two groups exist, so a failure anywhere below
        // cannot leak their threads.
        try {
        
        // Operators.
        //
        TxManagerReference txman = UDTxManagerReference.INSTANCE;
        // The same plugin factory instance goes to both the command manager and the API handler
        // chain.
        AutomationPluginFactory automationPluginFactory =
                FactoryLookup.getAutomationPluginFactory();
        // Only the API handler chain receives this operator.
        IOOperator ioOperator = new IOOperator();
        
        // One serializer instance is shared by the helper factories, ServerStateFactory, the API
        // factories and the server switch handler, so every channel encodes and decodes through
        // the same instance.
        ProtocolSerializer serializer = new ProtocolSerializer();
        
        // Protocol helpers.
        //
        SendHelperFactory sendHelperFactory =
                new SendHelperFactory(serializer);
        // This receive helper factory, like the send helper factory, is handed to every
        // server-side and client-side handler factory below.
        RecvHelperFactory recvHelperFactory =
                new RecvHelperFactory(serializer);
        
        // Status manager.
        //
        AgentStatusManager agentStatusManager =
                new AgentStatusManager(
                        SystemConfiguration.getInstance(),
                        FactoryLookup.getAgentFactory(),
                        FactoryLookup.getRelayFactory(),
                        UserLookupWrapper.INSTANCE,
                        dbOperator,
                        serverId);
        
        // Communications manager.
        //
        AgentCommunicationManager agentCommunicationManager =
                new AgentCommunicationManager(
                        new ServerStateFactory(serializer),
                        agentStatusManager);
        
        // Missed command resender.
        //
        MissedAgentCommandResender missedCommandResender =
                                new MissedAgentCommandResender(dbOperator,
                                FactoryLookup.getAgentCommandFactory(),
                                agentCommunicationManager,
                                workerGroup);
        
        // Command manager.
        //
        AgentCommandManager agentCommandManager =
                new AgentCommandManager(
                        FactoryLookup.getAgentCommandFactory(),
                        agentCommunicationManager.asAgentMessageService(),
                        automationPluginFactory,
                        new AgentCommandListenerFactory(
                                FactoryLookup.getAuthTokenFactory(),
                                FactoryLookup.getAgentFactory(),
                                UserLookupWrapper.INSTANCE),
                        txman,
                        CryptStringUtilWrapper.INSTANCE,
                        ServiceRegistry.getInstance().getInstance(
                                WorkflowRuntime.class));
        
        // API handlers.
        //
        ApiHandlerChainFactory apiHandlerChainFactory =
                new ApiHandlerChainFactory(
                        FactoryLookup.getAgentCommandFactory(),
                        dbOperator,
                        ioOperator,
                        automationPluginFactory,
                        FactoryLookup.getSourceConfigPluginFactory(),
                        agentCommandManager,
                        FactoryLookup.getDeployRuntimeFactory(),
                        FactoryLookup.getAgentFactory(),
                        FactoryLookup.getTeamFactory(),
                        FactoryLookup.getResourceTypeFactory(),
                        FactoryLookup.getResourceRoleFactory(),
                        ServiceRegistry.getInstance().getInstance(
                                AgentLogFileService.class),
                        serializer,
                        FactoryLookup.getFileFactory(),
                        FactoryLookup.getRelayFactory(),
                        SystemConfiguration.getInstance()
                            .isPropValueTableNameColumnCaseSensitive());
        
        // Wraps the API handler chain and becomes one of the four handler factories given to
        // ServerSwitchHandlerFactory.
        ApiSwitchHandlerFactory apiSwitchHandlerFactory =
                new ApiSwitchHandlerFactory(apiHandlerChainFactory,
                        serializer);
        
        // Each agent connection is tied to this server's id and sends through the shared send
        // helpers.
        AgentConnectionFactory agentConnectionFactory =
                new AgentConnectionFactory(
                        serverId,
                        sendHelperFactory);
        
        AgentMessageHandlerFactory agentMessageHandlerFactory =
                new AgentMessageHandlerFactory(
                        new AttrHelper(),
                        FactoryLookup.getAgentFactory(),
                        dbOperator);
        
        // Combines the agent connection factory, the agent message handler factory and the
        // communication manager, which receive the agent traffic. This server's id and features
        // are passed through as well.
        A2SServerChannelHandlerFactory a2sServerChannelHandlerFactory =
                new A2SServerChannelHandlerFactory(
                        serverId,
                        serverFeatures,
                        agentCommunicationManager,
                        agentConnectionFactory,
                        agentMessageHandlerFactory,
                        recvHelperFactory,
                        sendHelperFactory);
        
        // Same shape as the agent handler factory, but its connections come from
        // RelayConnectionFactory.
        R2SServerChannelHandlerFactory r2sServerChannelHandlerFactory =
                new R2SServerChannelHandlerFactory(
                        serverId,
                        agentCommunicationManager,
                        new RelayConnectionFactory(sendHelperFactory),
                        recvHelperFactory,
                        sendHelperFactory);
        
        // Handles server connections accepted by this process. The outgoing side is built further
        // down through S2SClientFrameListenerFactory.
        S2SServerChannelHandlerFactory s2sServerChannelHandlerFactory =
                new S2SServerChannelHandlerFactory(
                        serverId,
                        agentCommunicationManager,
                        new S2SServerConnectionFactory(sendHelperFactory),
                        recvHelperFactory,
                        sendHelperFactory);
        
        // Receives all four handler factories plus the serializer. Choosing among them per channel
        // happens inside the switch handler.
        ServerSwitchHandlerFactory serverSwitchHandlerFactory =
                new ServerSwitchHandlerFactory(
                        apiSwitchHandlerFactory,
                        a2sServerChannelHandlerFactory,
                        s2sServerChannelHandlerFactory,
                        r2sServerChannelHandlerFactory,
                        serializer);
        
        // One instance is shared by the server pin handler, the client pin handler and the
        // returned system, so a single config flag drives pin checking everywhere.
        PublicKeyPinHelperFactory publicKeyPinHelperFactory =
                    new PublicKeyPinHelperFactory(publicKeyPinCheckEnabled);
        
        // Reused by both pin handler factories and the client channel manager.
        ServerFactory serverFactory = FactoryLookup.getServerFactory();
        // The known-server set given here is the same instance the client channel manager and the
        // returned system receive. The load balancer probe flag reaches only this factory.
        ServerPublicKeyPinHandlerFactory serverPublicKeyPinHandlerFactory =
                new ServerPublicKeyPinHandlerFactory(serverFactory,
                        FactoryLookup.getRelayFactory(),
                        FactoryLookup.getAgentFactory(),
                        dbOperator,
                        knownServerSet, publicKeyPinHelperFactory,
                        suppressLoadBalancerProbesEnabled);
        
        // Clients must present a certificate (ClientAuth.REQUIRE). Up to 125000 sessions are
        // cached, each for 60 seconds. When client identity verification is off, the trust manager
        // is Netty's InsecureTrustManagerFactory, which accepts any client certificate. When any
        // trust store setting is missing, null is passed.
        SslContext serverSslContext =
                SslContextBuilder.forServer(
                        serverCertificateKeyPair.getKeyManagerFactory())
                    .ciphers(serverCiphers)
                    .protocols(serverProtocols)
                    .sessionCacheSize(125000L)
                    .sessionTimeout(60L)
                    .clientAuth(ClientAuth.REQUIRE)
                    .trustManager(getServerTrustManagerFactory(config))
                    .build();
        
        // Logged after build so the reported protocols and ciphers are the ones the context
        // actually enables, not the requested lists.
        logSslConfig("server", serverSslContext, serverCertificateKeyPair);
    
        // Bundles the TLS handler, the switch handler factory and the server pin handler factory
        // that the server side uses for incoming channels.
        ServerChannelInitializer serverChannelInitializer =
                new ServerChannelInitializer(
                        serverId,
                        new SslHandlerFactory(serverSslContext),
                        serverSwitchHandlerFactory,
                        serverPublicKeyPinHandlerFactory,
                        new AttrHelper());
        
        
        // The client side is built bottom-up: connection factory, then frame listener factory,
        // then channel handler factory, then channel factory. Each step takes the previous one.
        S2SClientConnectionFactory s2sClientConnectionFactory =
                new S2SClientConnectionFactory(sendHelperFactory);
    
        S2SClientFrameListenerFactory s2sClientFrameListenerFactory =
                new S2SClientFrameListenerFactory(
                        serverId,
                        agentCommunicationManager,
                        s2sClientConnectionFactory,
                        recvHelperFactory,
                        sendHelperFactory);
        
        S2SClientChannelHandlerFactory s2sClientChannelHandlerFactory =
                new S2SClientChannelHandlerFactory(
                        s2sClientFrameListenerFactory, sendHelperFactory);
        
        // With verifyServerIdentityEnabled off, the client trust manager below also accepts any
        // server certificate.
        S2SClientPublicKeyPinHandlerFactory
        s2sClientPublicKeyPinHandlerFactory =
                new S2SClientPublicKeyPinHandlerFactory(
                        serverFactory,
                        dbOperator,
                        publicKeyPinHelperFactory,
                        verifyServerIdentityEnabled);
        
        // The client presents the certificate from getClientCertificateKeyPair. The client trust
        // manager follows the same three cases as the server one.
        SslContext clientSslContext =
                SslContextBuilder.forClient()
                    .ciphers(clientCiphers)
                    .protocols(clientProtocols)
                    .keyManager(clientCertificateKeyPair.getKeyManagerFactory())
                    .trustManager(getClientTrustManagerFactory(config))
                    .build();
        
        logSslConfig("client", clientSslContext, clientCertificateKeyPair);
        
        S2SClientChannelFactory s2sClientChannelFactory =
                new S2SClientChannelFactory(
                        s2sClientChannelHandlerFactory,
                        s2sClientPublicKeyPinHandlerFactory,
                        clientSslContext);
        
        WebAgentTopologyManager topologyManager = null;
        // The synchronizer is keyed by this server's id and exists only to be handed to the
        // topology manager.
        WebAgentTopologySynchronizer topologySynchronizer =
                new WebAgentTopologySynchronizer(serverId);
        // Runs on the shared worker group and uses the HA lock manager and a nanosecond clock.
        // haEnabled from the caller is passed through unchanged.
        topologyManager =
                new WebAgentTopologyManager(topologySynchronizer, dbOperator,
                        workerGroup, UDHALockManagerLookup.get(),
                        NanoTimeClock.INSTANCE, haEnabled);
        
        // Opens outgoing server connections using the server records, the known-server set and the
        // topology manager. It is also registered below as the ConnectivityState service.
        S2SClientChannelManager clientChannelManager =
                new S2SClientChannelManager(
                        s2sClientChannelFactory,
                        serverFactory,
                        dbOperator,
                        workerGroup,
                        serverId,
                        knownServerSet,
                        topologyManager);
        
        // Both the client channel manager and the missed-command resender are attached as server
        // connection listeners of the communication manager. They must be attached before the
        // system is returned so no connection events are missed.
        agentCommunicationManager.addServerConnectionListener(
                clientChannelManager);
        
        agentCommunicationManager.
            addServerConnectionListener(
                    missedCommandResender);
        
        // Services are registered only after every component has been built. A failure earlier in
        // the method leaves the registry untouched.
        ServiceRegistry.getInstance().registerService(AgentCommandService.class,
                agentCommandManager.asAgentCommandService());
        // Both message services are views of the same communication manager, so agent and relay
        // sends share its connection state.
        ServiceRegistry.getInstance().registerService(AgentMessageService.class,
                agentCommunicationManager.asAgentMessageService());
        ServiceRegistry.getInstance().registerService(RelayMessageService.class,
                agentCommunicationManager.asRelayMessageService());
        ServiceRegistry.getInstance().registerService(
                ConnectivityState.class, clientChannelManager);
        
        // The returned system receives both event loop groups, the two certificates, the pin
        // helper factory and the topology manager. The factory keeps no reference to any of them.
        return new AgentCommunicationSystem(
                port,
                host,
                serverId,
                serverChannelInitializer,
                clientChannelManager,
                knownServerSet,
                dbOperator,
                bossGroup,
                workerGroup,
                serverCertificateKeyPair.getCertificate(),
                clientCertificateKeyPair.getCertificate(),
                publicKeyPinHelperFactory,
                topologyManager);
        } catch (Throwable t) {
            // Shut down on any Throwable, not just the declared exceptions, because the threads
            // exist regardless of what failed.
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
            // Rethrowing the caught Throwable keeps the original exception. Java's precise rethrow
            // lets this compile with only IOException and GeneralSecurityException declared.
            throw t;
        }
    }
    
    
    // The key password may differ from the keystore password, so the entry
    // is read with PasswordProtection.
    //
    CertificateKeyPair getServerCertificateKeyPair(
            String alias, File certFile,
            String certFilePassword, String certKeyPassword)
    throws IOException, GeneralSecurityException {
        // The server key store type is fixed to JKS, unlike the trust stores, whose type comes
        // from the config.
        KeyStore ks = KeyStore.getInstance("JKS");
        
        try (InputStream in = new FileInputStream(certFile)) {
            // A wrong store password fails here as an IOException from load. The stream is closed
            // right after loading by the try-with-resources block.
            ks.load(in, certFilePassword.toCharArray());
        }
        
        KeyStore.PasswordProtection password =
                new KeyStore.PasswordProtection(certKeyPassword.toCharArray());
        
        try {
            // entryInstanceOf also returns false when the alias does not exist, so a missing alias
            // and a non-key entry both end up in this exception.
            if (!ks.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) {
                throw new RuntimeException(
                        "server.keystore entry does not store a private key: "
                                + "alias=" + alias);
            }
            
            // A wrong key password makes getEntry throw UnrecoverableEntryException, which the
            // catch below turns into an unchecked exception.
            KeyStore.Entry entry = ks.getEntry(alias, password);
            
            KeyStore.PrivateKeyEntry pke = (KeyStore.PrivateKeyEntry) entry;
            Certificate[] chain = pke.getCertificateChain();
            // The chain is copied element by element, so any certificate that is not X.509 fails
            // with a ClassCastException.
            X509Certificate[] x509Chain = new X509Certificate[chain.length];
            
            for (int i = 0; i < chain.length; i++) {
                x509Chain[i] = (X509Certificate) chain[i];
            }
            
            // The public key is taken from the first chain element, the certificate matching the
            // private key, and paired with that private key.
            return new CertificateKeyPair(
                    alias,
                    x509Chain,
                    new KeyPair(
                            x509Chain[0].getPublicKey(),
                            pke.getPrivateKey()));
        } catch (NoSuchAlgorithmException | UnrecoverableEntryException e) {
            // Only these two exception types are wrapped. A KeyStoreException from entryInstanceOf
            // or getEntry propagates as a GeneralSecurityException.
            throw new RuntimeException(
                    "server.keystore entry unloadable: alias=" + alias, e);
        }
    }
    
    /**
     * Looks up the entry for this server's broker id in the client store and generates a
     * self-signed certificate for that same id when none is found. The result is therefore never
     * null unless generation returns null.
     */
    private CertificateKeyPair getClientCertificateKeyPair(
            ServerId serverId,
            File certFile, String certFilePassword)
    throws GeneralSecurityException, IOException {
        CertificateStore certificateStore =
                new CertificateStore(certFile, certFilePassword,
                        "ucd-server");
        CertificateKeyPair certKeyPair =
                certificateStore.getCertificateKeyPair(
                        serverId.getBrokerId());
        if (certKeyPair == null) {
            certKeyPair = certificateStore.generateSelfSignedCertificate(
                    serverId.getBrokerId());
        }
        return certKeyPair;
    }
    
    
    /**
     * The server side trusts or verifies clients, so it uses the client-identity flag with the
     * server trust store settings.
     */
    private TrustManagerFactory getServerTrustManagerFactory(
            WebAgentCommConfig config)
    throws GeneralSecurityException, IOException {
        return getTrustManagerFactory(
                config.isVerifyClientIdentityEnabled(),
                config.getServerTruststoreType(),
                config.getServerTruststoreFile(),
                config.getServerTruststorePasswordCrypt());
    }
    
    /**
     * The mirror case: outgoing connections check servers, so this uses the server-identity flag
     * with the client trust store settings.
     */
    private TrustManagerFactory getClientTrustManagerFactory(
            WebAgentCommConfig config)
    throws GeneralSecurityException, IOException {
        return getTrustManagerFactory(
                config.isVerifyServerIdentityEnabled(),
                config.getClientTruststoreType(),
                config.getClientTruststoreFile(),
                config.getClientTruststorePasswordCrypt());
    }
    
    /**
     * Has three outcomes: an accept-everything factory when verification is off, null when any
     * trust store setting is missing, and otherwise a default-algorithm factory loaded from the
     * configured store.
     */
    private TrustManagerFactory getTrustManagerFactory(
            boolean verifyIdentity,
            String type,
            File file,
            String encryptedPassword)
    throws GeneralSecurityException, IOException {
        // Checked first, so with verification off the trust store settings are never read, even if
        // they are incomplete.
        if ( !verifyIdentity) {
            return InsecureTrustManagerFactory.INSTANCE;
        }
        
        // Returning null rather than failing means SslContextBuilder.trustManager gets null,
        // leaving the builder without an explicit trust manager.
        if (type == null || file == null || encryptedPassword == null) {
            return null;
        }
        
        TrustManagerFactory factory = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
        KeyStore ks = KeyStore.getInstance(type);
        
        // Opened through IO.openInput and closed once the store is loaded. The password is
        // decrypted only at this point.
        try (InputStream in = IO.openInput(file)) {
            ks.load(in,
                    CryptStringUtil.decrypt(encryptedPassword).toCharArray());
        }
        
        // The factory trusts the certificate entries of the loaded store.
        factory.init(ks);
        return factory;
    }
    
    
    /**
     * Creates a throwaway SSLEngine from the built context so the log shows the protocols and
     * cipher suites actually enabled. It also logs the certificate's subject and a hex SHA-256
     * fingerprint of its public key.
     */
    private void logSslConfig(String mode, SslContext context,
            CertificateKeyPair keypair) {
        SSLEngine engine = context.newEngine(ByteBufAllocator.DEFAULT);
        String[] ciphers = engine.getEnabledCipherSuites();
        // Sorted so that the logged cipher list is stable and comparable between runs.
        Arrays.sort(ciphers);
        
        log.info(String.format(
                "Web Agent Communication %s SSL config: "
                        + "protocols=%s ciphers=%s principal=%s pubkeyfp=%s",
                mode,
                Arrays.toString(engine.getEnabledProtocols()),
                Arrays.toString(ciphers),
                keypair.getSubjectPrincipal().getName(),
                FingerPrinter.hexSHA256().fingerprint(
                        keypair.getPublicKey())));
    }
    
}
