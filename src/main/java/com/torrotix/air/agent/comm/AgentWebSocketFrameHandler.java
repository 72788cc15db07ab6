/*
 * Handles the text WebSocket frames of one agent connection. Once the WebSocket handshake is done
 * it sends the agent's init message, and it then requires the server's first parsed message to be
 * an AgentServerInitMessage carrying a server id. A valid init does several things: it records the
 * config test verify id, may start a plugin purge, stores the server id, completes the
 * first-message promise, fires ApplicationHandshakeCompleteEvent and adds an idle-state handler.
 * After that, each message becomes a Runnable that runs either inline or on commPool. A bad init
 * marks the channel insecure and closes it, and later frames are discarded. The send and receive
 * helpers are read lazily from channel attributes.
 */
package com.torrotix.air.agent.comm;

import com.torrotix.air.agent.comm.handler.AgentMessageHandlerFactory;
import com.torrotix.air.agent.comm.handler.SafeForIOThread;
import com.torrotix.air.agent.comm.test.WebSocketConfigTestVerifyIdLookup;
import com.torrotix.air.devilfish.agentcomm.ApplicationHandshakeCompleteEvent;
import com.torrotix.air.devilfish.agentcomm.PinAttrs;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.agentcomm.proto.RecvHelper;
import com.torrotix.air.devilfish.agentcomm.proto.SendHelper;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentServerInitMessage;
import com.torrotix.air.plugin_command.runtime.AutomationPluginRuntime;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class AgentWebSocketFrameHandler {
    private static final Logger log = Logger.getLogger(AgentWebSocketFrameHandler.class);
    
    private final Executor commPool;
    private final WebSocketFrameFactory webSocketFrameFactory;
    private final AgentMessageHandlerFactory agentMessageHandlerFactory;
    private final WebSocketConfigTestVerifyIdLookup verifyIdLookup;
    private final AutomationPluginRuntime pluginRuntime;
    private final PluginPurgeWorkerFactory pluginPurgeWorkerFactory;
    /**
     * Created lazily by getFirstMessageFuture and marked successful only when a valid server init
     * arrives. A failed init closes the channel without completing it here.
     */
    private ChannelPromise firstMessageFuture; // only written to once
    private SendHelper sender;
    private RecvHelper recver;
    
    /**
     * Set when the server's first message is not a proper init. From then on every frame is
     * dropped unread, NOIDLE frames included.
     */
    protected boolean channelInsecure;
    /**
     * Becomes true only after a valid init message, so the init branch below completes at most
     * once per handler.
     */
    protected boolean initialized;
    
    /**
     * @see AgentWebSocketFrameHandlerFactory#create
     */
    public AgentWebSocketFrameHandler(Executor commPool,
            WebSocketFrameFactory webSocketFrameFactory,
            AgentMessageHandlerFactory agentMessageHandlerFactory,
            WebSocketConfigTestVerifyIdLookup verifyIdLookup,
            AutomationPluginRuntime pluginRuntime,
            PluginPurgeWorkerFactory pluginPurgeWorkerFactory) {
        this.commPool = Objects.requireNonNull(commPool);
        this.webSocketFrameFactory = Objects.requireNonNull(webSocketFrameFactory);
        this.agentMessageHandlerFactory = Objects.requireNonNull(agentMessageHandlerFactory);
        this.verifyIdLookup = Objects.requireNonNull(verifyIdLookup);
        this.pluginRuntime = Objects.requireNonNull(pluginRuntime);
        this.pluginPurgeWorkerFactory = Objects.requireNonNull(pluginPurgeWorkerFactory);
    }

    /**
     * getSender reads the Sender channel attribute, which must already be set on the channel when
     * this runs.
     */
    public void handshakeComplete(ChannelHandlerContext ctx) {
        Channel ch = ctx.channel();
        // send the agent init message once the websocket handshake is done
        getSender(ctx).send(webSocketFrameFactory.createAgentInitMessage(ch));
    }
    
    public void frameReceived(ChannelHandlerContext ctx, TextWebSocketFrame textFrame) throws Exception {
        Channel ch = ctx.channel();
        
        // Checked before any parsing, so frames that arrive after a failed init but before the
        // close finishes are ignored.
        if (channelInsecure) {
            if (log.isDebugEnabled()) {
                log.debug(String.format("Discarding message on insecure channel: ch=%s local=%s remote=%s peer=%s",
                        ch.id(), ch.localAddress(), ch.remoteAddress(), PinAttrs.getPeerName(ch)));
            }
            return;
        }
        
        String text = textFrame.text();
        
        // NOIDLE frames skip parsing and the init check, so they are handled even before the
        // server init message arrives.
        if (text.startsWith("NOIDLE")) {
            getRecver(ctx).recvNoIdle(text);
            return;
        }
        
        AgentMessage msg = getRecver(ctx).recv(AgentMessage.class, text);
        if (log.isDebugEnabled()) {
            log.debug(String.format("Received message: ch=%s local=%s remote=%s peer=%s class=%s",
                    ch.id(), ch.localAddress(), ch.remoteAddress(),
                    PinAttrs.getPeerName(ch), msg.getClass().getSimpleName()));
        }
        
        // The first parsed message must be the server init. Anything else ends the connection.
        if (!initialized) {
            if (!(msg instanceof AgentServerInitMessage)) {
                log.error(String.format("Server failed to send proper initial: ch=%s local=%s remote=%s peer=%s",
                        ch.id(), ch.localAddress(), ch.remoteAddress(), PinAttrs.getPeerName(ch)));
                // The flag is set before closing, so frames still being delivered are dropped by
                // the check at the top.
                channelInsecure = true;
                ch.close();
                return;
            }
            
            AgentServerInitMessage initMsg = (AgentServerInitMessage) msg;
            
            ServerId serverId = initMsg.getId();
            if (serverId == null) {
                log.error(String.format("Server failed to identify itself: ch=%s local=%s remote=%s peer=%s",
                        ch.id(), ch.localAddress(), ch.remoteAddress(), PinAttrs.getPeerName(ch)));
                channelInsecure = true;
                ch.close();
                return;
            }
            
            // An init without a config test verify id stores an empty Optional. The lookup is the
            // same instance for every handler the factory creates, so this replaces any earlier
            // value.
            verifyIdLookup.setVerifyId(Optional.ofNullable(initMsg.getConfigTestVerifyId()));
            
            // A purge is attempted only while isSystemUnlocked is false. It uses the features the
            // server advertised and runs on commPool, and tryBeginPluginPurge decides whether it
            // actually starts.
            if (!pluginRuntime.isSystemUnlocked()) {
                PluginPurgeWorker pluginPurgeWorker
                        = pluginPurgeWorkerFactory.create(initMsg.getFeatures());
                pluginRuntime.tryBeginPluginPurge(commPool, pluginPurgeWorker);
            }
            
            log.info(String.format("Connected to server: ch=%s local=%s remote=%s peer=%s server=%s",
                    ch.id(), ch.localAddress(), ch.remoteAddress(),
                    PinAttrs.getPeerName(ch), serverId));
            
            // Stores the server id on the channel context so later code can read which server this
            // channel reached.
            UCDAttrKeys.setServerId(ctx, serverId);
            
            // mark handshake as successful
            getFirstMessageFuture(ch).setSuccess();
            
            // notify the pipeline that the application handshake is complete
            ch.pipeline().fireUserEventTriggered(new ApplicationHandshakeCompleteEvent());
            
            // add the idle state handler.
            ch.pipeline().addFirst(new IdleStateHandler(
                    AgentTimeouts.getWSAgentReadIdleMillis(),
                    AgentTimeouts.getWSAgentWriteIdleMillis(),
                    0, TimeUnit.MILLISECONDS));
            
            // Set only after the promise, the event and the idle handler, so every later frame
            // takes the dispatch path. Idle detection starts only now, and the all-idle time of 0
            // leaves that timer off.
            initialized = true;
            return;
        }
        
        // Handlers marked SafeForIOThread run inline on the thread calling frameReceived, in
        // arrival order. All others go to commPool, where the pool decides their order.
        Runnable handler = agentMessageHandlerFactory.create(msg);
        if (handler instanceof SafeForIOThread) {
            handler.run();
        }
        else {
            commPool.execute(handler);
        }
    }

    /**
     * Synchronized so that concurrent callers get one promise, created at most once from the first
     * caller's channel. Later calls ignore their ch argument.
     */
    synchronized ChannelPromise getFirstMessageFuture(Channel ch) {
        if (firstMessageFuture != null)
            return firstMessageFuture;
        return firstMessageFuture = ch.newPromise();
    }
    
    /**
     * Cached after the first non-null read. If the attribute is still unset, the next call reads
     * it again.
     */
    private SendHelper getSender(ChannelHandlerContext ctx) {
        if (sender == null)
            sender = ctx.channel().attr(UCDAttrKeys.Sender).get();
        return sender;
    }
    
    /**
     * Same lazy caching as getSender, using the Recver attribute.
     */
    private RecvHelper getRecver(ChannelHandlerContext ctx) {
        if (recver == null)
            recver = ctx.channel().attr(UCDAttrKeys.Recver).get();
        return recver;
    }
}
