/*
 * Base JAX-RS exception mapper that logs each exception and then lets the subclass build the
 * response. toResponse always logs first, choosing message-only, debug-only or full error logging
 * by the exception's type, and then calls generateResponse. Helpers give subclasses a plain-text
 * response that carries a translated message when one exists. Another helper checks for a database
 * timeout that occurs inside an active transaction with a session timeout set.
 */
package com.torrotix.ds.web.util;

import com.ibm.uclab.csrepl.exceptions.AuthorizationException;
import com.torrotix.air.i18n.I18nException;
import com.torrotix.ds.persistence.DuplicateNameException;
import com.torrotix.ds.persistence.database.DatabaseUtil;
import com.torrotix.ds.persistence.database.UDTxManagerReference;
import com.torrotix.ds.web.tasks.TaskResponseToken;
import com.torrotix.persistence.hibernate.SessionTimeout;
import com.torrotix.persistence.hibernate.TxManagerReference;

import java.util.ConcurrentModificationException;
import java.util.Objects;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.apache.log4j.Logger;

public abstract class UCDExceptionMapper<T extends Throwable> implements ExceptionMapper<T> {
    /**
     * Not final, because it may start null and is filled in on first use by getLog.
     */
    private Logger log;

    private final DatabaseUtil dbUtil;
    private final UDTxManagerReference txman;

    protected UCDExceptionMapper() {
        this(null, new DatabaseUtil(), UDTxManagerReference.INSTANCE);
    }

    /**
     * Constructor with explicit dependencies. A {@code null} logger is created lazily.
     */
    protected UCDExceptionMapper(Logger log, DatabaseUtil dbUtil, UDTxManagerReference txman) {
        this.log = log;
        this.dbUtil = Objects.requireNonNull(dbUtil);
        this.txman = Objects.requireNonNull(txman);
    }

    @Override
    public Response toResponse(T exception) {
        logException(exception);
        return generateResponse(exception);
    }

    protected abstract Response generateResponse(T exception);

    /**
     * Logs the exception in a way chosen by its type.
     */
    protected void logException(T exception) {
        // Checked before isNotLogged, so a type in both sets is logged by its message. For
        // example, a JAX-RS NotFoundException, which is a WebApplicationException, gets an error
        // line rather than a debug one.
        if (isOnlyMessageLogged(exception)) {
            logExceptionWithoutStackTrace(exception);
        }
        else if (isNotLogged(exception)) {
            logExceptionAtDebug(exception);
        }
        else {
            // Every other type is logged at error level with its stack trace.
            getLog().error(getMessage(exception), exception);
        }
    }

    protected void logExceptionWithoutStackTrace(T exception) {
        Logger log = getLog();
        String message = getMessage(exception);
        // With debug enabled, the stack trace is logged as well, still at error level.
        if (log.isDebugEnabled()) {
            log.error(message, exception);
        }
        else {
            log.error(message);
        }
    }

    protected void logExceptionAtDebug(T exception) {
        Logger log = getLog();
        // Nothing is written unless debug logging is enabled.
        if (log.isDebugEnabled()) {
            log.debug(getMessage(exception), exception);
        }
    }

    protected boolean isNotLogged(T exception) {
        return exception instanceof WebApplicationException
                || exception instanceof ConcurrentModificationException
                || exception instanceof TaskResponseToken.InvalidUrlTokenException
                || exception instanceof TextareaWrappedException;
    }

    /**
     * Set of exceptions for which only the message is logged, not the stack trace,
     * unless debug logging is enabled.
     */
    protected boolean isOnlyMessageLogged(T exception) {
        // Both the product's SecurityException and java.lang.SecurityException are listed, since
        // they are distinct types.
        return exception instanceof com.torrotix.security.SecurityException
                || exception instanceof SecurityException
                || exception instanceof I18nException
                || exception instanceof AuthorizationException
                || exception instanceof DuplicateNameException
                || exception instanceof NotFoundException
                || exception instanceof UnsupportedOperationException;
    }

    protected String getResponseMessage(T exception) {
        // The response carries the translated text of an I18nException, while the log uses
        // getMessage.
        if (exception instanceof I18nException) {
            I18nException i18nEx = (I18nException) exception;
            return i18nEx.getTranslatedMessage();
        }
        else {
            return getMessage(exception);
        }
    }

    protected String getMessage(T exception) {
        return exception.getMessage();
    }

    protected Response createSimpleResponse(Response.Status status, T exception) {
        return Response.status(status)
                    .entity(getResponseMessage(exception))
                    .type(MediaType.TEXT_PLAIN_TYPE)
                    .build();
    }

    /**
     * Checks whether the session timeout mapper is appropriate to map the specified
     * exception to a response.
     */
    protected boolean isMappableBySessionTimeoutMapper(Throwable exception) {
        // All three conditions must hold. Because of short-circuiting, the session timeout and the
        // exception are examined only while a transaction is active.
        return getTxManager().isActive()
                && getSessionTimeout().isTimeoutSet()
                && getDbUtil().isDatabaseTimeoutException(exception);
    }

    protected TxManagerReference getTxManager() {
        return txman;
    }

    protected DatabaseUtil getDbUtil() {
        return dbUtil;
    }

    protected SessionTimeout getSessionTimeout() {
        return getTxManager().getSessionTimeout();
    }

    protected Logger getLog() {
        Logger logger = log;
        if (logger == null) {
            // Named after the runtime subclass, so each concrete mapper logs under its own class
            // name.
            log = logger = Logger.getLogger(getClass());
        }
        return logger;
    }
}
