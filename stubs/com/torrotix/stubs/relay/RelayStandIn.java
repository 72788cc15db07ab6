/*
 * Stand-in for the agent relay program, which is not part of this code. It plays the relay's two
 * sides with the project's own classes:
 * - to the server: a TLS WebSocket to <server>/agent-api/v1/wss/relay-event with a client
 *   certificate CN=ucd-agentRelay-<id> (CertificateStore), the agent client's SslContext and
 *   public key pin handler; it sends a RelayInitMessage, keeps the link alive with NOIDLE and
 *   answers what the server sends: RelayServerInit (records the server id), RelayConnectionTest
 *   (downloads the test file and posts the result with ApiClient.setRelayCommTestResult),
 *   RelayLogUploadRequest (uploads its var/log/jms-relay.log with ApiClient.uploadRelayLog),
 *   RelayRestart (reconnects as a new invocation) and RelayUpgrade (downloads the jar, then
 *   reconnects);
 * - to agents: an HTTP CONNECT proxy on a loopback port whose 200 answer carries X-UCD-Relay-ID,
 *   which agents with agentcomm.proxy.uri report in their init message.
 * A lost link is opened again after 5 seconds.
 * Run: RelayStandIn <server wss URI> <name> [home]; the relay id and key stay in home/conf.
 */
package com.torrotix.stubs.relay;

import com.torrotix.air.agent.comm.AgentPublicKeyPinHandlerFactory;
import com.torrotix.air.agent.comm.UCDAttrKeys;
import com.torrotix.air.agent.comm.api.ApiClientFactory;
import com.torrotix.air.devilfish.PlatformHelper;
import com.torrotix.air.devilfish.agentcomm.NoIdleMessage;
import com.torrotix.air.devilfish.agentcomm.PublicKeyMultiPinDirectory;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinHelperFactory;
import com.torrotix.air.devilfish.agentcomm.RelayFeatures;
import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.air.devilfish.agentcomm.ServerConnectionInfo;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.agentcomm.api.ApiClient;
import com.torrotix.air.devilfish.agentcomm.api.SetRelayCommTestResultRequest;
import com.torrotix.air.devilfish.agentcomm.api.UploadRelayLogRequest;
import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.agentcomm.proto.RecvHelper;
import com.torrotix.air.devilfish.agentcomm.proto.SendHelper;
import com.torrotix.air.devilfish.agentcomm.proto.http.ApiPath;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayConnectionTestMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayInitMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayLogUploadRequestMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayRestartMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayServerInitMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayUpgradeMessage;
import com.torrotix.air.devilfish.jms.secure.registration.CertificateKeyPair;
import com.torrotix.air.devilfish.jms.secure.registration.CertificateStore;
import com.torrotix.commons.util.ssl.SSLConfigDetector;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolHandler;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;

public class RelayStandIn implements AutoCloseable {
    private static final String VERSION = "7.0.0.0";

    private final URI serverUri;
    private final String name;
    private final Path home;
    private final RelayId relayId;
    private final CertificateKeyPair certKeyPair;
    private final SslContext sslContext;
    private final ApiClient apiClient;
    private final ProtocolSerializer serializer = new ProtocolSerializer();
    private final PlatformHelper platform = new PlatformHelper();
    private final EventLoopGroup group = new NioEventLoopGroup(1);
    private final ExecutorService work = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "relay-stand-in");
        t.setDaemon(true);
        return t;
    });
    private ServerSocket proxySocket;
    private volatile Channel channel;
    private volatile ServerId serverId;
    private volatile boolean closed;

    public RelayStandIn(URI serverUri, String name, Path home) throws Exception {
        this.serverUri = serverUri;
        this.name = name;
        this.home = home;
        Path conf = Files.createDirectories(home.resolve("conf"));
        Files.createDirectories(home.resolve("var/log"));
        Path idFile = conf.resolve("relay.id");
        if (!Files.exists(idFile)) {
            Files.write(idFile, ("agentRelay-" + UUID.randomUUID()).getBytes(StandardCharsets.UTF_8));
        }
        relayId = new RelayId(new String(Files.readAllBytes(idFile), StandardCharsets.UTF_8).trim());
        CertificateStore store = new CertificateStore(conf.resolve("relay.keystore").toFile(), "changeit", "ucd");
        CertificateKeyPair pair = store.getCertificateKeyPair(relayId.getId());
        certKeyPair = pair != null ? pair : store.generateSelfSignedCertificate(relayId.getId());
        sslContext = SslContextBuilder.forClient()
            .protocols(SSLConfigDetector.getEnabledProtocols(SSLConfigDetector.SSLMode.CLIENT))
            .ciphers(SSLConfigDetector.getEnabledCipherSuites(SSLConfigDetector.SSLMode.CLIENT))
            .keyManager(certKeyPair.getKeyManagerFactory())
            .trustManager(InsecureTrustManagerFactory.INSTANCE)
            .build();
        apiClient = new ApiClientFactory().create(
            new ServerConnectionInfo(Collections.singletonList(serverUri), Collections.emptyList()),
            certKeyPair, PublicKeyMultiPinDirectory.createDummyInstance(), true,
            InsecureTrustManagerFactory.INSTANCE, 2, 2);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: RelayStandIn <server wss URI> <name> [home]");
            System.exit(2);
        }
        Path home = args.length > 2 ? Paths.get(args[2]) : Files.createTempDirectory("relay-home");
        RelayStandIn relay = new RelayStandIn(new URI(args[0]), args[1], home);
        relay.start();
        System.out.println("relay " + relay.relayId() + " proxy port " + relay.proxyPort());
        Thread.currentThread().join();
    }

    public RelayId relayId() {
        return relayId;
    }

    public ServerId serverId() {
        return serverId;
    }

    public int proxyPort() {
        return proxySocket.getLocalPort();
    }

    /** Opens the agent proxy port and connects to the server. */
    public void start() throws Exception {
        proxySocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        work.execute(this::acceptAgents);
        connect();
    }

    private void connect() throws Exception {
        URI wsUri = new URI("wss", null, serverUri.getHost(), serverUri.getPort(), ApiPath.RELAY_WEBSOCKET_PATH, null, null);
        AgentPublicKeyPinHandlerFactory pins = new AgentPublicKeyPinHandlerFactory(
            PublicKeyMultiPinDirectory.createDummyInstance(), new PublicKeyPinHelperFactory(true), false);
        Bootstrap b = new Bootstrap().group(group).channel(NioSocketChannel.class)
            .handler(new ChannelInitializer<SocketChannel>() {
                @Override
                protected void initChannel(SocketChannel ch) {
                    ch.attr(UCDAttrKeys.ServerUri).set(wsUri);
                    ch.pipeline().addLast("SSL", sslContext.newHandler(ch.alloc(), wsUri.getHost(), wsUri.getPort()));
                    ch.pipeline().addLast(pins.create(wsUri.getHost()));
                    ch.pipeline().addLast(new HttpClientCodec(), new HttpObjectAggregator(65536));
                    ch.pipeline().addLast(new WebSocketClientProtocolHandler(WebSocketClientHandshakerFactory
                        .newHandshaker(wsUri, WebSocketVersion.V13, null, true, new DefaultHttpHeaders())));
                    ch.pipeline().addLast(new IdleStateHandler(0, 10_000, 0, java.util.concurrent.TimeUnit.MILLISECONDS));
                    ch.pipeline().addLast(new FrameHandler());
                }
            });
        channel = b.connect(wsUri.getHost(), wsUri.getPort()).sync().channel();
        log("connecting to " + wsUri);
    }

    /** Closes the current link and connects again, every 5 seconds until it succeeds. */
    private void reconnect() {
        Channel old = channel;
        channel = null;
        if (old != null) {
            old.close().syncUninterruptibly();
        }
        while (!closed) {
            try {
                connect();
                return;
            }
            catch (Exception e) {
                log("reconnect failed: " + e);
            }
            try {
                Thread.sleep(5000);
            }
            catch (InterruptedException e) {
                return;
            }
        }
    }

    @Override
    public void close() throws Exception {
        closed = true;
        if (proxySocket != null) {
            proxySocket.close();
        }
        Channel ch = channel;
        if (ch != null) {
            ch.close().syncUninterruptibly();
        }
        group.shutdownGracefully().syncUninterruptibly();
        work.shutdownNow();
        apiClient.close();
    }

    private RelayInitMessage initMessage(Channel ch) {
        InetSocketAddress local = (InetSocketAddress) ch.localAddress();
        InetSocketAddress remote = (InetSocketAddress) ch.remoteAddress();
        RelayInitMessage msg = new RelayInitMessage();
        msg.setId(relayId);
        msg.setName(name);
        msg.setVersion(VERSION);
        msg.setInvocationId(UUID.randomUUID());
        msg.setInvocationTime(System.currentTimeMillis());
        msg.setHardwareFingerprint(platform.getNetworkHardwareFingerprint());
        msg.setIp(local.getAddress().getHostAddress());
        msg.setPort(local.getPort());
        msg.setRemoteIp(remote.getAddress().getHostAddress());
        msg.setRemotePort(remote.getPort());
        msg.setHostName(platform.getSystemHostName());
        String mac = platform.getMacForIp(local.getAddress());
        msg.setHardwareAddress(mac == null ? "" : mac);
        msg.setRelayHome(home.toAbsolutePath().toString());
        msg.setPid(platform.getPid());
        msg.setChannelId(ch.id().toString());
        msg.setFeatures(new RelayFeatures(RelayFeatures.COMM_2017));
        return msg;
    }

    private final class FrameHandler extends SimpleChannelInboundHandler<TextWebSocketFrame> {
        private SendHelper sender;
        private RecvHelper recver;

        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            if (evt == WebSocketClientProtocolHandler.ClientHandshakeStateEvent.HANDSHAKE_COMPLETE) {
                sender = SendHelper.forContext(ctx, serializer);
                recver = RecvHelper.forContext(ctx, serializer);
                sender.send(initMessage(ctx.channel()));
            }
            else if (evt instanceof IdleStateEvent && ((IdleStateEvent) evt).state() == IdleState.WRITER_IDLE) {
                if (sender != null) {
                    sender.send(NoIdleMessage.INSTANCE);
                }
            }
            else {
                ctx.fireUserEventTriggered(evt);
            }
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, TextWebSocketFrame frame) throws Exception {
            String text = frame.text();
            if (text.startsWith("NOIDLE")) {
                recver.recvNoIdle(text);
                return;
            }
            RelayMessage msg = recver.recv(RelayMessage.class, text);
            log("received " + msg);
            if (msg instanceof RelayServerInitMessage) {
                serverId = ((RelayServerInitMessage) msg).getId();
            }
            else if (msg instanceof RelayConnectionTestMessage) {
                RelayConnectionTestMessage m = (RelayConnectionTestMessage) msg;
                work.execute(() -> connectionTest(m.getTestFileDownloadUrl(), m.getServerTestStart()));
            }
            else if (msg instanceof RelayLogUploadRequestMessage) {
                work.execute(RelayStandIn.this::uploadLog);
            }
            else if (msg instanceof RelayRestartMessage) {
                work.execute(RelayStandIn.this::reconnect);
            }
            else if (msg instanceof RelayUpgradeMessage) {
                String url = ((RelayUpgradeMessage) msg).getUpgradeJarUrl();
                work.execute(() -> upgrade(url));
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            log("disconnected from server");
            // a link lost without a restart or close is opened again, as the relay program does
            if (!closed && ctx.channel() == channel) {
                work.execute(() -> {
                    try {
                        Thread.sleep(5000);
                    }
                    catch (InterruptedException e) {
                        return;
                    }
                    reconnect();
                });
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            log("channel error: " + cause);
            ctx.close();
        }
    }

    private void connectionTest(String url, long serverTestStart) {
        long start = System.currentTimeMillis();
        SetRelayCommTestResultRequest req = new SetRelayCommTestResultRequest();
        req.setRelayId(relayId);
        req.setApiTestUrl(url);
        req.setWebsocketTestResult("OK");
        req.setApiTestResult(apiClient.testRelayFileDownload(relayId, url, null, 0));
        req.setRelayApiTestResult("OK");
        req.setServerTestStart(serverTestStart);
        req.setRelayTestStart(start);
        req.setRelayTestEnd(System.currentTimeMillis());
        try {
            apiClient.setRelayCommTestResult(req);
            log("connection test result sent: api=" + req.getApiTestResult());
        }
        catch (Exception e) {
            log("connection test result not sent: " + e);
        }
    }

    private void uploadLog() {
        Path log = home.resolve("var/log/jms-relay.log");
        try {
            // a copy taken under the log's lock, so lines written meanwhile don't change its length
            Path copy = Files.createDirectories(home.resolve("var/upload")).resolve(log.getFileName());
            synchronized (this) {
                Files.copy(log, copy, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            UploadRelayLogRequest req = new UploadRelayLogRequest();
            req.setRelayId(relayId);
            req.setFilename(copy.getFileName().toString());
            req.setLogContent(new FileEntity(copy.toFile(), ContentType.TEXT_PLAIN));
            apiClient.uploadRelayLog(req);
        }
        catch (IOException e) {
            log("log upload failed: " + e);
        }
    }

    private void upgrade(String url) {
        try (InputStream in = URI.create(url).toURL().openStream()) {
            Path jar = Files.createDirectories(home.resolve("var/upgrade")).resolve("air-agentrelay-upgrade.jar");
            Files.copy(in, jar, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            log("upgrade downloaded to " + jar + "; restarting");
            reconnect();
        }
        catch (IOException e) {
            log("upgrade download failed: " + url + ": " + e);
        }
    }

    /** HTTP CONNECT proxy for agents: answers 200 with the relay id and pipes both ways. */
    private void acceptAgents() {
        while (!proxySocket.isClosed()) {
            try {
                Socket client = proxySocket.accept();
                work.execute(() -> tunnel(client));
            }
            catch (IOException e) {
                return;
            }
        }
    }

    private void tunnel(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            String request = readHead(in);
            String[] line = request.split("\r\n", 2)[0].split(" ");
            OutputStream out = c.getOutputStream();
            if (line.length < 2 || !"CONNECT".equals(line[0])) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            int colon = line[1].lastIndexOf(':');
            try (Socket target = new Socket(line[1].substring(0, colon), Integer.parseInt(line[1].substring(colon + 1)))) {
                out.write(("HTTP/1.1 200 Connection established\r\nX-UCD-Relay-ID: " + relayId.getId() + "\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
                out.flush();
                log("agent tunnel to " + line[1] + " from " + c.getRemoteSocketAddress());
                work.execute(() -> pipe(target, c));
                pipe(c, target);
            }
        }
        catch (IOException e) {
            log("agent tunnel ended: " + e);
        }
    }

    private static String readHead(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int b;
        while ((b = in.read()) != -1) {
            sb.append((char) b);
            if (sb.length() >= 4 && sb.lastIndexOf("\r\n\r\n") == sb.length() - 4) {
                break;
            }
        }
        return sb.toString();
    }

    private static void pipe(Socket from, Socket to) {
        byte[] buf = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        }
        catch (IOException e) {
            // either side closed
        }
    }

    private synchronized void log(String line) {
        try {
            Files.write(home.resolve("var/log/jms-relay.log"),
                (Instant.now() + " " + relayId + " " + line + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        catch (IOException e) {
            System.err.println(line);
        }
    }
}
