/*
 * Wraps JAX-RS entity writing so that failures caused by the client dropping the connection are
 * logged at debug level instead of propagating.
 */
package com.torrotix.ds.web.rest;

import java.io.IOException;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.ext.WriterInterceptor;
import javax.ws.rs.ext.WriterInterceptorContext;

import org.apache.catalina.connector.ClientAbortException;
import org.apache.log4j.Logger;

/**
 * When the client breaks early from a response, we don't really care. For any
 * other exceptions, we can't just eat them unconditionally since they could be
 * useful. Instead, we check to see if some part of the exception trace has a
 * {@link ClientAbortException} and, if so, we log it at debug level and carry on.
 */
public class ClientAbortExceptionWriterInterceptor implements WriterInterceptor {
    private static final Logger log = Logger.getLogger(ClientAbortExceptionWriterInterceptor.class);

    @Override
    public void aroundWriteTo(final WriterInterceptorContext context) throws IOException, WebApplicationException {
        try {
            context.proceed();
        }
        catch (Throwable t) {
            Throwable cause = t;

            // Walks the cause chain from the thrown object; a ClientAbortException at any depth
            // ends the write quietly.
            while (cause != null) {
                if (cause instanceof ClientAbortException) {
                    log.debug("Intercepted client abort", cause);
                    return;
                }

                cause = cause.getCause();
            }

            // Everything else is rethrown unchanged. Java's precise rethrow lets a Throwable pass
            // the throws clause here, because proceed declares only IOException and
            // WebApplicationException.
            throw t;
        }
    }
}
