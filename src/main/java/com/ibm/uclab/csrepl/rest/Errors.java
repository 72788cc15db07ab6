/*
 * Builds JAX-RS WebApplicationExceptions that carry a plain-text error response, and maps internal
 * and HTTP-client exceptions to them. Every named helper funnels into createException, which trims
 * the message, ends it with CRLF, sets text/plain with nosniff and wraps the built Response with
 * the cause. mapException is meant to be used as "throw mapException(e)". Known types are thrown
 * from inside it, while WebApplicationExceptions and unmapped types are returned for the caller to
 * rethrow unchanged.
 */
package com.ibm.uclab.csrepl.rest;

import com.ibm.uclab.csrepl.blobstore.UnsatisfiableRangeException;
import com.ibm.uclab.csrepl.exceptions.AuthenticationException;
import com.ibm.uclab.csrepl.exceptions.AuthorizationException;
import com.ibm.uclab.csrepl.exceptions.CodestationSecurityException;
import com.ibm.uclab.csrepl.exceptions.CorruptStreamException;
import com.ibm.uclab.csrepl.exceptions.ServerFailedException;
import com.ibm.uclab.csrepl.exceptions.ServerUnavailableException;
import com.ibm.uclab.csrepl.exceptions.UpstreamServerFailedException;
import com.ibm.uclab.csrepl.exceptions.UpstreamServerUnavailableException;
import com.ibm.uclab.csrepl.http.range.ByteContentRange;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.log4j.Logger;

public final class Errors {
	
	private final Logger log;
	
	public Errors(Logger log) {
		// Fails fast with NullPointerException on a null logger.
		log.getClass();
		
		this.log = log;
	}
	
	WebApplicationException notFound(String message) {
		return notFound(message, null);
	}

	WebApplicationException notFound(String message, Throwable cause) {
		return createException(Response.Status.NOT_FOUND, message, cause);
	}

	WebApplicationException badRequest(String message) {
		return badRequest(message, null);
	}

	WebApplicationException badRequest(String message, Throwable cause) {
		return createException(Response.Status.BAD_REQUEST, message, cause);
	}

	WebApplicationException serviceUnavailable(String message) {
		return serviceUnavailable(message, null);
	}

	WebApplicationException serviceUnavailable(String message, Throwable cause) {
		return createException(Response.Status.SERVICE_UNAVAILABLE, message, cause);
	}

	WebApplicationException unauthorized(String message) {
		return unauthorized(message, null);
	}

	WebApplicationException unauthorized(String message, Throwable cause) {
		return createException(Response.Status.UNAUTHORIZED, message, cause);
	}

	WebApplicationException forbidden(String message) {
		return forbidden(message, null);
	}

	WebApplicationException forbidden(String message, Throwable cause) {
		return createException(Response.Status.FORBIDDEN, message, cause);
	}

	WebApplicationException internalServerError(String message) {
		return internalServerError(message, null);
	}

	WebApplicationException internalServerError(String message, Throwable cause) {
		return createException(Response.Status.INTERNAL_SERVER_ERROR, message, cause);
	}

	public WebApplicationException notImplemented(String message) {
		return notImplemented(message, null);
	}

	WebApplicationException notImplemented(String message, Throwable cause) {
		// Passes status 501 as a number through the int overload of createException, as badGateway
		// and gatewayTimeout do with 502 and 504.
		return createException(501, message, cause);
	}

	public WebApplicationException badGateway(String message) {
		return badGateway(message, null);
	}

	WebApplicationException badGateway(String message, Throwable cause) {
		return createException(502, message, cause);
	}

	WebApplicationException gatewayTimeout(String message) {
		return gatewayTimeout(message, null);
	}

	WebApplicationException gatewayTimeout(String message, Throwable cause) {
		return createException(504, message, cause);
	}

	/**
	 * Adds a Content-Range header built from the real entity length, so a 416 answer still tells
	 * the client the blob size.
	 */
	WebApplicationException requestedRangeNotSatisfiable(String message, long entityLength, Throwable cause) {
		Response.ResponseBuilder builder = initExceptionResponseBuilder(416, message);
		builder.header("Content-Range", ByteContentRange.forUnsatisfiedRange(entityLength));
		return createException(builder.build(), cause);
	}
	
	<T extends Throwable> T mapException(T e) {
		// Branches are tested in order, so an exception matching several types takes the first
		// one. The generic return type lets callers rethrow whatever comes back without a cast.
		if (e instanceof WebApplicationException) {
			return e;
		}
		else if (e instanceof UnsatisfiableRangeException) {
			long actualBlobLength = ((UnsatisfiableRangeException)e).getActualBlobLength();
			// A negative length means the blob size is unknown, so no valid Content-Range can be
			// sent and the answer becomes 500 instead of 416.
			if (actualBlobLength < 0) { throw internalServerError("Entity length unavailable: " + e.getMessage(), e); }
			
			throw requestedRangeNotSatisfiable("Range not satisfiable: " + e.getMessage(), actualBlobLength, e);
		}
		else if (e instanceof ConnectionPoolTimeoutException) {
			throw serviceUnavailable("Connection pool exhausted: " + e.getMessage(), e);
		}
		else if (e instanceof ConnectTimeoutException) {
			throw gatewayTimeout("Connection to upstream server timed out: " + e.getMessage(), e);
		}
		else if (e instanceof AuthenticationException) {
			throw unauthorized("Cannot authenticate with peer: " + e.getMessage(), e);
		}
		else if (e instanceof AuthorizationException) {
			throw forbidden("Not authorized: " + e.getMessage(), e);
		}
		else if (e instanceof ServerUnavailableException) {
			// Both ServerUnavailableException and UpstreamServerUnavailableException become 504,
			// and both failed types become 502, so a remote server's failure reaches the client as
			// a gateway error.
			throw gatewayTimeout("Upstream server unavailable: " + e.getMessage(), e);
		}
		else if (e instanceof UpstreamServerFailedException) {
			throw badGateway("Upstream server failed: " + e.getMessage(), e);
		}
		else if (e instanceof UpstreamServerUnavailableException) {
			throw gatewayTimeout("Upstream server unavailable: " + e.getMessage(), e);
		}
		else if (e instanceof ServerFailedException) {
			throw badGateway("Upstream server failed: " + e.getMessage(), e);
		}
		else if (e instanceof CorruptStreamException) {
			// A CorruptStreamException is answered with 400, marking the failed transfer as a bad
			// request.
			throw badRequest("Transfer aborted: " + e.getMessage(), e);
		}
		else if (e instanceof UnsupportedOperationException) {
			throw forbidden("Unsupported operation: " + e.getMessage(), e);
		}
		else if (e instanceof CodestationSecurityException) {
			throw forbidden(e.getMessage(), e);
		}
		
		return e;
	}

	
	private WebApplicationException createException(Response.Status status, String message, Throwable cause) {
		return createException(createExceptionResponse(status, message).build(), cause);
	}

	private WebApplicationException createException(int status, String message, Throwable cause) {
		return createException(initExceptionResponseBuilder(status, message).build(), cause);
	}

	/**
	 * The exception's own message is the cause's message, or null without a cause, while the
	 * client sees the formatted text in the response body; the stack trace is logged only at
	 * debug.
	 */
	private WebApplicationException createException(Response response, Throwable cause) {
		String message = null;
		if (cause != null) { message = cause.getMessage(); }
		
		WebApplicationException e = new WebApplicationException(message, cause, response);
		
		if (log.isDebugEnabled()) {
			log.debug("Created WebApplicationException", e);
		}
		
		return e;
	}

	/**
	 * A null message leaves the body empty; otherwise " Not found " becomes "Not found\r\n".
	 */
	private Response.ResponseBuilder createExceptionResponse(Response.Status status, String message) {
		if (message != null) { message = message.trim() + "\r\n"; }
		
		return Response
				.status(status)
				.type(MediaType.TEXT_PLAIN_TYPE)
				.header("X-Content-Type-Options", "nosniff")
				.entity(message);
	}

	/**
	 * Builds the same response as createExceptionResponse but takes a numeric status.
	 */
	private Response.ResponseBuilder initExceptionResponseBuilder(int status, String message) {
		if (message != null) { message = message.trim() + "\r\n"; }
		
		return Response
				.status(status)
				.type(MediaType.TEXT_PLAIN_TYPE)
				.header("X-Content-Type-Options", "nosniff")
				.entity(message);
	}
}
