/*
 * Inspects the first HTTP request on a new connection and rebuilds the pipeline for it. The three
 * WebSocket event paths, for agents, relays and peer servers, each get an aggregator, a WebSocket
 * protocol handler and a frame handler from the matching factory. Any other path gets a request
 * timeout handler and the HTTP API switch. The new handlers are inserted right after this one,
 * which then removes itself and passes the same request on so they handle it. A request that
 * failed to decode instead gets a JSON 400 response, the connection is closed, and closingChannel
 * makes later reads be dropped.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server;

import com.torrotix.air.devilfish.agentcomm.ACLoggers;
import com.torrotix.air.devilfish.agentcomm.EndpointIdAttrs;
import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.agentcomm.proto.http.ErrorMessage;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.AttrHelper;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.ServerTimeouts;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.server.api.ApiSwitchHandlerFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.server.api.HttpRequestHelper;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.server.api.HttpRequestTimeoutHandler;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.concurrent.ScheduledFuture;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * A request switch that upgrades a new client connection to a WebSocket connection or plain HTTP.
 * The handler sets up the pipeline for the request in channelRead, then removes itself from
 * the pipeline.
 */
public class ServerSwitchHandler extends ChannelInboundHandlerAdapter {

	private static final Logger log = Logger.getLogger(ServerSwitchHandler.class);

	private final ApiSwitchHandlerFactory apiSwitchHandlerFactory;
	private final A2SServerChannelHandlerFactory a2sServerChannelHandlerFactory;
	private final S2SServerChannelHandlerFactory s2sServerChannelHandlerFactory;
	private final R2SServerChannelHandlerFactory r2sServerChannelHandlerFactory;
	private final ProtocolSerializer serializer;
	private final AttrHelper attrHelper;

	private ScheduledFuture<?> initialRequestTimerFuture;

	/**
	 * Set once a 400 response is being sent; from then on channelRead releases every message
	 * instead of routing it.
	 */
	private boolean closingChannel;

	public ServerSwitchHandler(ApiSwitchHandlerFactory apiSwitchHandlerFactory,
	        A2SServerChannelHandlerFactory a2sServerChannelHandlerFactory,
	        S2SServerChannelHandlerFactory s2sServerChannelHandlerFactory,
	        R2SServerChannelHandlerFactory r2sServerChannelHandlerFactory,
	        ProtocolSerializer serializer, AttrHelper attrHelper) {
		this.apiSwitchHandlerFactory = Objects.requireNonNull(apiSwitchHandlerFactory);
		this.a2sServerChannelHandlerFactory = Objects.requireNonNull(a2sServerChannelHandlerFactory);
		this.s2sServerChannelHandlerFactory = Objects.requireNonNull(s2sServerChannelHandlerFactory);
		this.r2sServerChannelHandlerFactory = Objects.requireNonNull(r2sServerChannelHandlerFactory);
		this.serializer = Objects.requireNonNull(serializer);
		this.attrHelper = Objects.requireNonNull(attrHelper);
	}

	ScheduledFuture<?> getInitialRequestTimer() {
		return initialRequestTimerFuture;
	}

	void setInitialRequestTimer(ScheduledFuture<?> initialRequestTimer) {
		initialRequestTimerFuture = initialRequestTimer;
	}

	/**
	 * If true, the channel is closing and new reads should be ignored.
	 */
	boolean isClosingChannel() {
		return closingChannel;
	}

	void setClosingChannel(boolean closingChannel) {
		this.closingChannel = closingChannel;
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		Channel ch = ctx.channel();

		// the client disconnected before its connection was switched to a WebSocket or the HTTP API
		if (log.isDebugEnabled()) {
			log.debug(String.format("Unknown client disconnected: ch=%s local=%s remote=%s remoteId=%s",
			        ch.id(),
			        ACLoggers.formatSocketAddress(ch.localAddress()),
			        ACLoggers.formatSocketAddress(ch.remoteAddress()),
			        EndpointIdAttrs.getFormattedRemoteId(ch)));
		}

		// let the rest of the pipeline handle the disconnect too
		ctx.fireChannelInactive();
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		// Messages here are reference counted, so those dropped rather than passed on must be
		// released here or their buffers are never freed.
		if (closingChannel) {
			// release the message and ignore any other calls to channelRead while we're closing the channel
			ReferenceCountUtil.release(msg);
			return;
		}
		else {
			// Only an HTTP request triggers a switch; any other message that arrives while not
			// closing passes straight through.
			if (msg instanceof HttpRequest) {
				HttpRequest req = (HttpRequest) msg;

				// A request the HTTP decoder could not parse is answered with 400 and never
				// routed; it is released here because it will not be passed on.
				if (req.decoderResult().isFailure()) {
					closingChannel = true;
					ReferenceCountUtil.release(msg);
					send400BadRequest(ctx, req, req.decoderResult().cause());
					return;
				}

				// A request URI that java.net.URI cannot parse makes this throw URISyntaxException
				// out of channelRead, before the pipeline is changed.
				URI uri = new URI(req.uri());
				ChannelPipeline pipeline = ctx.pipeline();
				Channel ch = ctx.channel();

				// Paths are compared exactly using getPath, so a query string does not affect
				// routing but a trailing slash does.
				if (uri.getPath().equals("/agent-api/v1/wss/event")) {
					// this is an agent incoming
					if (log.isDebugEnabled()) {
						log.debug(String.format(
						        "Switching to agent websocket: ch=%s local=%s remote=%s peer=%s uri={%s}",
						        ch.id(),
						        ACLoggers.formatSocketAddress(
						                ch.localAddress()),
						        ACLoggers.formatSocketAddress(
						                ch.remoteAddress()),
						        attrHelper.getPeerName(ch),
						        req.uri()));
					}
					// The new handlers are named after this one, e.g. a handler named sw produces
					// sw-aggregator, sw-websocket and sw-frame, each added after the previous one
					// so they run in that order.
					String injectorName = ctx.name();
					String aggregatorName = injectorName + "-aggregator";
					String websocketName = injectorName + "-websocket";
					String frameName = injectorName + "-frame";
					// The aggregator builds full HTTP messages with up to 65536 bytes of content,
					// which the WebSocket protocol handler needs for the handshake request.
					pipeline.addAfter(injectorName, aggregatorName, new HttpObjectAggregator(65536));
					// Given the path just matched, no subprotocols, and extensions allowed.
					pipeline.addAfter(aggregatorName, websocketName,
					        new WebSocketServerProtocolHandler("/agent-api/v1/wss/event", null, true));
					pipeline.addAfter(websocketName, frameName, a2sServerChannelHandlerFactory.create());
					// After removal, later messages skip this handler; the current request still
					// reaches the new handlers through ctx.fireChannelRead at the end of the
					// method.
					pipeline.remove(this);
				}
				else if (uri.getPath().equals("/agent-api/v1/wss/relay-event")) {
					if (log.isDebugEnabled()) {
						log.debug(String.format(
						        "Switching to relay websocket: ch=%s local=%s remote=%s peer=%s uri={%s}",
						        ch.id(),
						        ACLoggers.formatSocketAddress(
						                ch.localAddress()),
						        ACLoggers.formatSocketAddress(
						                ch.remoteAddress()),
						        attrHelper.getPeerName(ch),
						        req.uri()));
					}
					String injectorName = ctx.name();
					String aggregatorName = injectorName + "-aggregator";
					String websocketName = injectorName + "-websocket";
					String frameName = injectorName + "-frame";
					// Same layout as the agent path, with the relay-event path and a handler from
					// r2sServerChannelHandlerFactory.
					pipeline.addAfter(injectorName, aggregatorName, new HttpObjectAggregator(65536));
					pipeline.addAfter(aggregatorName, websocketName,
					        new WebSocketServerProtocolHandler("/agent-api/v1/wss/relay-event", null, true));
					pipeline.addAfter(websocketName, frameName, r2sServerChannelHandlerFactory.create());
					pipeline.remove(this);
				}
				else if (uri.getPath().equals("/agent-api/v1/wss/server-event")) {
					// this is a new or returning peer server incoming
					if (log.isDebugEnabled()) {
						log.debug(String.format(
						        "Switching to server websocket: ch=%s local=%s remote=%s peer=%s uri={%s}",
						        ch.id(),
						        ACLoggers.formatSocketAddress(
						                ch.localAddress()),
						        ACLoggers.formatSocketAddress(
						                ch.remoteAddress()),
						        attrHelper.getPeerName(ch),
						        req.uri()));
					}
					String injectorName = ctx.name();
					String aggregatorName = injectorName + "-aggregator";
					String websocketName = injectorName + "-websocket";
					String frameName = injectorName + "-frame";
					// Same layout again, with the server-event path and a handler from
					// s2sServerChannelHandlerFactory.
					pipeline.addAfter(injectorName, aggregatorName, new HttpObjectAggregator(65536));
					pipeline.addAfter(aggregatorName, websocketName,
					        new WebSocketServerProtocolHandler("/agent-api/v1/wss/server-event", null, true));
					pipeline.addAfter(websocketName, frameName, s2sServerChannelHandlerFactory.create());
					pipeline.remove(this);
				}
				else {
					// non-WebSocket request
					if (log.isDebugEnabled()) {
						log.debug(String.format("Switching to HTTP API: ch=%s local=%s remote=%s peer=%s uri={%s}",
						        ch.id(),
						        ACLoggers.formatSocketAddress(ch.localAddress()),
						        ACLoggers.formatSocketAddress(ch.remoteAddress()),
						        attrHelper.getPeerName(ch),
						        req.uri()));
					}
					// no HttpObjectAggregator for the HTTP API
					String injectorName = ctx.name();
					String switchName = injectorName + "-switch";
					String timeoutName = injectorName + "-request-timeout";
					// The timeout handler sits ahead of the API switch, so each message of the
					// request passes through it first; its limit comes from
					// ServerTimeouts.getHTTPRequestCompleteMillis.
					pipeline.addAfter(injectorName, timeoutName,
					        new HttpRequestTimeoutHandler(attrHelper,
					                ServerTimeouts.getHTTPRequestCompleteMillis()));
					pipeline.addAfter(timeoutName, switchName, apiSwitchHandlerFactory.create());
					pipeline.remove(this);
				}
			}
		}
		// pass the message on down the pipeline
		ctx.fireChannelRead(msg);
	}

	/**
	 * The response is written and flushed, a failed write is fired into the pipeline as an
	 * exception, and the CLOSE listener closes the channel once the write completes, whether or
	 * not it succeeded.
	 */
	protected void send400BadRequest(ChannelHandlerContext ctx, HttpRequest request, Throwable cause) {
		ctx.writeAndFlush(create400BadRequest(ctx, request, cause))
		        .addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE)
		        .addListener(ChannelFutureListener.CLOSE);
	}

	/**
	 * Builds a 400 response whose JSON body is the serialized ErrorMessage and logs it at info
	 * level; with a null cause the message is null, which createError replaces.
	 */
	private FullHttpResponse create400BadRequest(ChannelHandlerContext ctx, HttpRequest request, Throwable cause) {
		HttpResponseStatus status = HttpResponseStatus.BAD_REQUEST;
		String message = null;
		if (cause != null) {
			message = cause.getMessage();
		}
		ErrorMessage msg = createError(request, status.code(), message);

		{
			Channel ch = ctx.channel();
			log.info(String.format("HTTP bad request error: ch=%s local=%s remote=%s peer=%s req=%s:%d errId=%s message={%s}",
			        ch.id(), ACLoggers.formatSocketAddress(ch.localAddress()),
			        ACLoggers.formatSocketAddress(ch.remoteAddress()), attrHelper.getPeerName(ch), msg.getRequestId(),
			        msg.getRequestAttempt(), msg.getErrorId(), msg.getMessage()));
		}

		FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, encodeError(msg));
		response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=UTF-8");
		// Content-Length is the byte count of the UTF-8 encoded body, not the character count of
		// the JSON string, so non-ASCII text is counted correctly.
		response.headers().set(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());

		return response;
	}

	private ByteBuf encodeError(ErrorMessage msg) {
		String json = serializer.serialize(msg);
		return Unpooled.copiedBuffer(json, StandardCharsets.UTF_8);
	}

	private ErrorMessage createError(HttpRequest request, int status, String message) {
		HttpRequestHelper helper = new HttpRequestHelper(request);

		// The message is trimmed in place, and a null or whitespace-only message, e.g. two spaces,
		// becomes unknown cause.
		if (message == null || (message = message.trim()).isEmpty()) {
			message = "unknown cause";
		}

		ErrorMessage msg = new ErrorMessage();
		msg.setRequestId(helper.safeGetRequestId());
		msg.setRequestAttempt(helper.safeGetRequestAttempt());
		msg.setMessage(message);
		return msg;
	}
}
