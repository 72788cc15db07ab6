/*
 * Logs channel-related exceptions with the channel id, local and remote address and peer name. The
 * level drops to DEBUG when the cause chain holds a closed-channel or discarded-write exception,
 * or, with onlyLogFirstException, for every exception after the first logged one. At ERROR or
 * INFO, connection, routing, host-lookup and SSL failures are reduced to one line with the cause
 * class name and the joined messages, and the stack trace goes to a separate DEBUG entry. Callers
 * can add format arguments that fill the message text after its last colon.
 */
package com.torrotix.air.devilfish.agentcomm;

import static com.torrotix.air.devilfish.agentcomm.ACLoggers.formatSocketAddress;
import static com.torrotix.air.devilfish.agentcomm.PinAttrs.getPeerName;
import static java.util.Objects.requireNonNull;

import io.netty.channel.Channel;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.nio.channels.ClosedChannelException;

import javax.net.ssl.SSLException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ChannelExceptionLoggingHelper {

    /**
     * Matched anywhere in the cause chain with isInstance, so subclasses also count.
     */
    static final Class<?>[] exceptionSuppressed = new Class<?>[]{
            ClosedChannelException.class, DiscardedWriteException.class };

    /**
     * Checked in array order across the whole chain, so an earlier class wins even when it sits
     * deeper in the chain.
     */
    static final Class<?>[] stackTraceSuppressed = new Class<?>[] {
            ConnectException.class, NoRouteToHostException.class,
            UnknownHostException.class, SSLException.class };

    /**
     * Shared empty argument array, so the two-argument overloads skip the lazy formatting in
     * LogInfo.
     */
    static final Object[] noVals = new Object[0];

    /**
     * Joins the messages of the exception and its causes with ": ", skipping null messages and any
     * message already contained in the text so far. "Connect failed" caused by "refused" gives
     * "Connect failed: refused", and a null exception gives "".
     */
    public static String compileMessage(Throwable exception) {
        Throwable cause = exception == null ? null : exception.getCause();

        StringBuilder sb = new StringBuilder();
        while (exception != null) {
            String m = exception.getMessage();
            if (m != null && sb.indexOf(m) == -1) {
                if (sb.length() > 0) {
                    sb.append(": ");
                }
                sb.append(m);
            }
            exception = exception.getCause();
        }
        return sb.toString();
    }

    /**
     * Logger to write to.
     */
    private final Logger logger;

    /**
     * For getting channel id to log.
     */
    private final Channel channel;

    private final boolean onlyLogFirstException;

    /**
     * Set and read only inside the synchronized isExceptionSuppressed.
     */
    boolean firstExceptionLogged;

    /**
     * Throws NullPointerException for a null logger or channel.
     */
    public ChannelExceptionLoggingHelper(Logger logger, Channel channel,
            boolean onlyLogFirstException) {

        this.logger = logger;
        requireNonNull(logger);

        this.channel = channel;
        requireNonNull(channel);

        this.onlyLogFirstException = onlyLogFirstException;
    }

    /**
     * Notice that always logs the cause and will use DEBUG level if applicable
     * when filtering for exception class and/or whether first has been logged
     * already.
     * <p>
     * Trace and debug logs always have the full stack logged (but still not the
     * message compilation).
     */
    public void error(String message, Throwable cause, Object... vals) {

        Level level = Level.ERROR;
        // Classification happens before the enabled check, so the first-exception flag can be set
        // even when ERROR output is disabled.
        if (isExceptionSuppressed(cause)) {
            level = Level.DEBUG;
        }

        if (!logger.isEnabledFor(level)) {
            return;
        }

        LogInfo info = new LogInfo(message, vals);

        Throwable suppressingCause = getStackTraceSuppressingCause(cause);
        // The DEBUG level never takes this branch, so debug output always carries the full stack
        // trace.
        if (suppressingCause != null && !isDebugOrTrace(level)) {
            String msg = String
                .format(
                    "%s: ch=%s local=%s remote=%s peer=%s cause=%s message={%s}%s",
                    info.head, info.channelId, info.localAddress,
                    info.remoteAddress, info.peer, suppressingCause
                        .getClass().getSimpleName(),
                    compileMessage(cause), info.tail);
            logger.log(level, msg);
            // The stack trace appears only when DEBUG is enabled.
            logger.debug("Stack Trace", cause);
        }
        else {
            logger.log(level, String.format(
                "%s: ch=%s local=%s remote=%s peer=%s%s", info.head,
                info.channelId, info.localAddress, info.remoteAddress, info.peer,
                info.tail), cause);
        }
    }

    /**
     * Defaults log level to ERROR if the exception isn't suppressed. Uses DEBUG
     * level if the exception is suppressed.
     */
    public void error(String message, Throwable cause) {
        error(message, cause, noVals);
    }

    /**
     * Defaults log level to INFO if the exception isn't suppressed. Uses DEBUG
     * level if the exception is suppressed.
     */
    public void info(String message, Throwable cause, Object... vals) {

        Level level = Level.INFO;
        if (isExceptionSuppressed(cause)) {
            level = Level.DEBUG;
        }

        if (!logger.isEnabledFor(level)) {
            return;
        }

        LogInfo info = new LogInfo(message, vals);

        // At INFO, every cause is reduced to its joined messages, with the stack at DEBUG; a null
        // cause gives an empty message.
        if (!isDebugOrTrace(level)) {
            String msg = String.format(
                "%s: ch=%s local=%s remote=%s peer=%s message={%s}%s",
                info.head, info.channelId, info.localAddress, info.remoteAddress,
                info.peer, compileMessage(cause), info.tail);
            logger.log(level, msg);
            logger.debug("Stack Trace", cause);
        }
        else {
            logger.log(level, String.format(
                "%s: ch=%s local=%s remote=%s peer=%s%s", info.head,
                info.channelId, info.localAddress, info.remoteAddress, info.peer,
                info.tail), cause);
        }
    }

    /**
     * Defaults log level to INFO if the exception isn't suppressed. Uses DEBUG
     * level if the exception is suppressed.
     */
    public void info(String message, Throwable cause) {
        info(message, cause, noVals);
    }

    class LogInfo {

        String head;

        String tail;

        String channelId;

        String localAddress;

        String remoteAddress;

        String peer;

        /**
         * With arguments, the message is split at its last colon. "Write failed: n=%d" with 3
         * gives head "Write failed" and tail " n=3", logged as "Write failed: ch=... n=3". Without
         * arguments, or without a colon, the whole message is the head.
         */
        LogInfo(String message, Object... vals) {

            head = message;
            tail = "";

            if (vals != null && vals.length > 0) {
                // Handle any lazy formatting.
                int colon = message.lastIndexOf(':');
                if (colon >= 0) {
                    head = message.substring(0, colon);
                    tail = message.substring(colon + 1);
                    if (tail.length() > 0) {
                        if (tail.charAt(0) != ' ')
                            tail = " " + tail;
                        tail = String.format(tail, vals);
                    }
                }
            }

            channelId = "<none>";
            localAddress = "<none>";
            remoteAddress = "<none>";
            peer = "<unknown>";

            if (channel != null) {
                channelId = channel.id().toString();
                localAddress = formatSocketAddress(channel.localAddress());
                remoteAddress = formatSocketAddress(channel.remoteAddress());
                peer = getPeerName(channel);
            }
        }

    }

    /**
     * Once the flag is set, every later call returns true whatever the exception type. Exceptions
     * suppressed by cause do not set it, so the first non-suppressed exception counts as the
     * first.
     */
    private synchronized boolean isExceptionSuppressed(Throwable exception) {
        if (onlyLogFirstException && firstExceptionLogged) {
            return true;
        }

        boolean suppressed = isExceptionSuppressedByCause(exception);

        if (!suppressed && onlyLogFirstException && !firstExceptionLogged) {
            firstExceptionLogged = true;
        }

        return suppressed;
    }

    /**
     * For an SSLException caused by a ConnectException, ConnectException is returned because it
     * comes first in the array.
     */
    private Throwable getStackTraceSuppressingCause(Throwable exception) {
        Throwable suppressingCause;

        for (Class<?> cls : stackTraceSuppressed) {
            if ((suppressingCause = getCauseInstanceOf(exception, cls)) != null) {
                return suppressingCause;
            }
        }

        return null;
    }

    private boolean isExceptionSuppressedByCause(Throwable exception) {
        for (Class<?> cls : exceptionSuppressed) {
            if (getCauseInstanceOf(exception, cls) != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Includes the exception itself, not only its causes.
     */
    private Throwable getCauseInstanceOf(Throwable exception, Class<?> instanceType) {
        while (exception != null) {
            if (instanceType.isInstance(exception)) {
                return exception;
            }

            exception = exception.getCause();
        }

        return null;
    }

    private boolean isDebugOrTrace(Level level) {
        // In Log4j a lower int means more verbose, so both DEBUG and TRACE pass.
        return level.toInt() <= Level.DEBUG.toInt();
    }
}
