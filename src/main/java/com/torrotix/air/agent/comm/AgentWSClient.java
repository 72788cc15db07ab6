/*
 * Keeps the agent's websocket connection to the server alive, reconnecting with a randomized,
 * growing delay after each close. start prepares the legacy recovery directory and starts the
 * first connect. Each connect takes the current path from ServerConnectionInfo, creates a client
 * channel and listens on its close, TCP-connect, handshake and first-message futures. When the
 * first application message arrives, that channel's SendHelper becomes the active sender, the path
 * is marked good, the backoff resets, and in-flight commands are fetched and fed to the command
 * state machine on commPool. On close the sender is cleared, a path that closed before any message
 * is marked bad, and a reconnect is queued on the channel's event loop.
 */
package com.torrotix.air.agent.comm;

import com.torrotix.air.agent.cmd.CommandStateMachineService;
import com.torrotix.air.agent.cmd.LegacyRecoveryDirectory;
import com.torrotix.air.agent.cmd.LegacyRecoveryObject;
import com.torrotix.air.devilfish.agentcomm.ACLoggers;
import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.ProxyAddress;
import com.torrotix.air.devilfish.agentcomm.ServerConnectionInfo;
import com.torrotix.air.devilfish.agentcomm.ServerConnectionPath;
import com.torrotix.air.devilfish.agentcomm.api.ApiClient;
import com.torrotix.air.devilfish.agentcomm.api.GetCommandsRequest;
import com.torrotix.air.devilfish.agentcomm.api.GetCommandsResult;
import com.torrotix.air.devilfish.agentcomm.proto.SendHelper;
import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandStateSummary;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelId;
import io.netty.channel.EventLoop;

import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class AgentWSClient {

    private static final Logger log = Logger.getLogger(AgentWSClient.class);

    private final AgentId agentId;

    private final ClientChannelFactory clientChannelFactory;
    private final ServerConnectionInfo serverConnectionInfo;
    private final ScheduledExecutorService reconnectTimerPool;
    private final Executor commPool;
    private final CommandStateMachineService commandStateMachineService;
    private final ApiClient apiClient;
    private final Random random;
    /**
     * Flips to true once, on the first successful command fetch, so legacy recovery objects are
     * handed out only once per client.
     */
    private final AtomicBoolean legacyRecoveryStarted;
    private final LegacyRecoveryDirectory recoveryDirectory;

    /**
     * The current backoff ceiling in ms; 0 means connect immediately. It is guarded by the
     * instance monitor.
     */
    private int timeout;
    /**
     * The SendHelper of the channel that most recently received its first message. It is null
     * while no connection is ready.
     */
    private SendHelper sender;

    public AgentWSClient(
        AgentId agentId,
        ClientChannelFactory clientChannelFactory,
        ServerConnectionInfo serverConnectionInfo,
        ScheduledExecutorService reconnectTimerPool,
        Executor commPool,
        CommandStateMachineService commandStateMachineService,
        ApiClient apiClient,
        LegacyRecoveryDirectory recoveryDirectory
    ) {
        this.agentId = Objects.requireNonNull(agentId);
        this.clientChannelFactory = Objects.requireNonNull(clientChannelFactory);
        this.serverConnectionInfo = Objects.requireNonNull(serverConnectionInfo);
        this.reconnectTimerPool = Objects.requireNonNull(reconnectTimerPool);
        this.commPool = Objects.requireNonNull(commPool);
        this.commandStateMachineService = Objects.requireNonNull(commandStateMachineService);
        this.apiClient = Objects.requireNonNull(apiClient);
        this.recoveryDirectory = Objects.requireNonNull(recoveryDirectory);

        this.random = new Random();
        this.legacyRecoveryStarted = new AtomicBoolean();
    }

    public void start() throws Exception {
        // Legacy: only used to retrieve legacy recovery objects
        this.recoveryDirectory.createDiskDirectory();

        // timeout starts at 0, so this first connect runs on the calling thread with no delay.
        this.reconnect(null);
    }

    public void send(Object msg) {
        SendHelper sender = this.getSender();
        // With no ready connection the message is dropped without error.
        if (sender != null) {
            sender.send(msg);
        }
    }

    public AgentMessageService asAgentMessageService() {
        return this::send;
    }

    private synchronized void resetTimeout() {
        this.timeout = 0;
    }

    /**
     * The ceiling goes from 0 to 5000, then doubles to 10000, 20000 and 40000. The next doubling,
     * 80000, is capped at 60000, where it stays.
     */
    private synchronized void increaseTimeout() {
        if (this.timeout == 0) {
            this.timeout = 5_000;
        }
        else {
            this.timeout *= 2;
        }

        if (this.timeout > 60_000) {
            this.timeout = 60_000;
        }
    }

    /**
     * Picks a delay uniformly below the current ceiling, then raises the ceiling for the next
     * attempt. Example: with the ceiling at 5000, the delay falls in 0..4999 and the ceiling
     * becomes 10000. A delay of 0 runs the task at once on the current thread.
     */
    private void doTimeout(Runnable runnable) {
        int t;

        synchronized (this) {
            // Random delay below the current ceiling
            t = this.timeout;
            if (t > 0) {
                t = this.random.nextInt(t);
            }
            this.increaseTimeout();
        }

        if (t > 0) {
            log.info(String.format("Reconnecting in %d ms", t));
            this.reconnectTimerPool.schedule(runnable, t, TimeUnit.MILLISECONDS);
        }
        else {
            runnable.run();
        }
    }

    private void connectComplete(ChannelFuture future) {
        Channel ch = future.channel();
        if (future.isSuccess()) {
            log.info(this.makeChannelMessage("TCP connection complete", ch));
        }
        else {
            log.info(this.makeChannelMessage("TCP connection failed", ch));
        }
    }

    private void handshakeComplete(ChannelFuture future) {
        Channel ch = future.channel();
        if (future.isSuccess()) {
            log.info(this.makeChannelMessage("Websocket handshake complete", ch));
        }
        else {
            log.info(this.makeChannelMessage("Websocket handshake failed", ch));
        }
    }

    /**
     * Only channels that carry a connection-path attribute are reported.
     */
    private void pathIsBad(Channel ch, Throwable reason) {
        ServerConnectionPath path = UCDAttrKeys.getServerConnectionPath(ch);
        if (path != null) {
            this.serverConnectionInfo.pathIsBad(path, reason);
        }
    }

    private void pathIsGood(Channel ch) {
        ServerConnectionPath path = UCDAttrKeys.getServerConnectionPath(ch);
        if (path != null) {
            this.serverConnectionInfo.pathIsGood(path);
        }
    }

    /**
     * Given a loop, this reposts itself onto that loop with null, so the path lookup and
     * scheduling run as a later task. The path is read before the backoff delay, so any change to
     * the path during the wait is not seen by that attempt.
     */
    private synchronized void reconnect(final EventLoop loop) {
        if (loop != null) {
            loop.execute(new Runnable() {
                public void run() {
                    AgentWSClient.this.reconnect(null);
                }
            });
        }
        else {
            ServerConnectionPath path = this.serverConnectionInfo.getPath();
            this.doTimeout(new Runnable() {
                public void run() {
                    AgentWSClient.this.connect(path);
                }
            });
        }
    }

    /**
     * The four listeners handle logging, path health, the sender and the next reconnect;
     * channelClosed is what keeps the reconnect cycle going.
     */
    private void connect(ServerConnectionPath path) {
        ClientChannel clientChannel = this.clientChannelFactory.create(path);
        log.info(String.format("Connecting to server: ch=%s uri=%s proxy=%s",
            clientChannel.getChannel().id(), path.getWebSocketURI(), this.toString(path.getProxy(), "<none>")));

        clientChannel.getCloseFuture().addListener(future -> this.channelClosed((ChannelFuture)future));
        clientChannel.getConnectionFuture().addListener(future -> this.connectComplete((ChannelFuture)future));
        clientChannel.getWebSocketHandshakeFuture().addListener(future -> this.handshakeComplete((ChannelFuture)future));
        clientChannel.getFirstMessageFuture().addListener(future -> this.firstMessageReceived((ChannelFuture)future));
    }

    private synchronized SendHelper getSender() {
        return this.sender;
    }

    private synchronized void setSender(SendHelper sender) {
        this.sender = sender;
    }

    /**
     * This compares identity, so a late close of an old channel cannot clear the sender of a newer
     * connection.
     */
    private synchronized void clearSender(SendHelper sender) {
        if (this.sender == sender) {
            this.sender = null;
        }
    }

    private String makeChannelMessage(String msg, Channel ch) {
        ChannelId id = null;
        SocketAddress local = null;
        SocketAddress remote = null;
        URI uri = null;
        ProxyAddress proxy = null;

        if (ch != null) {
            id = ch.id();
            local = ch.localAddress();
            remote = ch.remoteAddress();
            uri = ch.attr(UCDAttrKeys.ServerUri).get();
            proxy = ch.attr(UCDAttrKeys.ProxyAddress).get();
        }

        return String.format("%s: ch=%s local=%s remote=%s uri=%s proxy=%s",
            msg,
            this.toString(id, "<none>"),
            ACLoggers.formatSocketAddress(local),
            ACLoggers.formatSocketAddress(remote),
            this.toString(uri, "<none>"),
            this.toString(proxy, "<none>"));
    }

    private String toString(Object o, String defaultValue) {
        if (o == null) {
            return defaultValue;
        }

        return o.toString();
    }

    /**
     * For each command the server reports, this passes the command's state, its state version and
     * any matching recovery object (null if none) to the state machine. It then marks every
     * recovery object complete, including ones that matched no command. A result that is not a
     * success is skipped without logging, and exceptions are logged and swallowed.
     */
    private void resumeInflightCommands() {
        try {
            GetCommandsRequest request = new GetCommandsRequest();
            request.setAgentId(this.agentId);

            GetCommandsResult result = this.apiClient.getCommands(request);
            if (result.isSuccess()) {
                Map<UUID, LegacyRecoveryObject> recoveryObjects = this.getRecoveryObjects();

                for (AgentCommandStateSummary cmd : result.getCommands()) {
                    LegacyRecoveryObject ro = recoveryObjects.get(cmd.getId());

                    this.commandStateMachineService.updateStateMachine(
                            cmd.getId(), cmd.getState(), cmd.getStateVersion(), ro);
                }

                // Mark recovery complete for every legacy recovery object
                for (LegacyRecoveryObject ro : recoveryObjects.values()) {
                    ro.recoveryComplete();
                }
            }
        }
        catch (Exception e) {
            log.error("Failed to resume inflight commands", e);
        }
    }

    private Map<UUID, LegacyRecoveryObject> getRecoveryObjects() {
        // getAndSet makes only the first call ever receive the directory's objects. Every later
        // call, whichever connection makes it, gets an empty map.
        if (this.legacyRecoveryStarted.getAndSet(true)) {
            // Only do it once!
            return Collections.<UUID, LegacyRecoveryObject>emptyMap();
        }

        return this.recoveryDirectory.getLegacyRecoveryObjects();
    }

    private void channelClosed(ChannelFuture future) {
        Channel ch = future.channel();
        this.clearSender(ch.attr(UCDAttrKeys.Sender).get());

        log.info(this.makeChannelMessage("Connection closed", ch));
        // A connection that delivered at least one message is not blamed for closing. For one that
        // did not, the cause is null when the close future succeeded.
        if (!UCDAttrKeys.isFirstMessageReceived(ch)) {
            Throwable cause = null;
            if (!future.isSuccess()) {
                cause = future.cause();
            }

            this.pathIsBad(ch, cause);
        }

        this.reconnect(ch.eventLoop());
    }

    /**
     * Runs on the first message of each connection. It publishes the sender before marking the
     * path good and resetting the backoff, so the next reconnect after this connection starts with
     * no delay.
     */
    private void firstMessageReceived(ChannelFuture future) {
        Channel ch = future.channel();
        this.setSender(ch.attr(UCDAttrKeys.Sender).get());

        if (log.isDebugEnabled()) {
            log.debug(this.makeChannelMessage("Application handshake complete", ch));
        }

        UCDAttrKeys.setFirstMessageReceived(ch, true);
        this.pathIsGood(ch);
        this.resetTimeout();

        // getCommands runs on commPool, not on the thread that completed the future.
        this.commPool.execute(this::resumeInflightCommands);
    }
}
