/*
 * Turns a failed HTTP response from a remote artifact-set or blob call into a typed IOException.
 * The two public switches pass an id, a label and a CallResult to defaultErrorSwitch0, which picks
 * an exception type by status code. Each factory builds a two-line message from the id, method and
 * URL. When debug logging is on, each also logs the status line and any text/plain body that
 * getErrorMessage reads from the response entity.
 */
package com.ibm.uclab.csrepl.exceptions;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class Errors {
	
	/**
	 * Bundles what the error factories need about one finished call; res must be non-null, since
	 * every path reads its status line.
	 */
	public static class CallResult {
		public final String method;
		public final String reqUrl;
		public final HttpRequestBase req;
		public final HttpResponse res;
		
		public CallResult(String method, String reqUrl, HttpRequestBase req, HttpResponse res) {
			this.method = method;
			this.reqUrl = reqUrl;
			this.req = req;
			this.res = res;
		}
	}
	
	private final Logger log;
	
	public Errors(Logger log) {
		// Dereferences log so that a null logger fails here with NullPointerException rather than
		// at the first error.
		log.getClass();
		
		this.log = log;
	}
	
	public IOException defaultArtifactSetErrorSwitch(UUID artifactSetId, CallResult result) {
		return defaultErrorSwitch0(artifactSetId, "Artifact set", result);
	}
	
	public IOException defaultBlobErrorSwitch(UUID blobId, CallResult result) {
		return defaultErrorSwitch0(blobId, "Blob", result);
	}
	
	/**
	 * Status codes with their own exception type are matched first. Any other 5xx becomes a
	 * ServerFailedException, so 500 and 599 both reach serverFailed. Everything else becomes a
	 * plain IOException through unacceptableResponse: 4xx codes other than 401, 403 and 404 (for
	 * example 400 or 409), and even 2xx or 3xx.
	 */
	private IOException defaultErrorSwitch0(UUID id, String object, CallResult result) {
		int status = result.res.getStatusLine().getStatusCode();
		switch (status) {
		case 401:
			return notAuthenticated(id, result);
		case 403:
			return notAuthorized(id, result);
		case 404:
			return notFound(id, object, result);
		case 502:
			return upstreamServerFailed(id, result);
		case 503:
			return serverUnavailable(id, result);
		case 504:
			return upstreamServerUnavailable(id, result);
		}
		if (status >= 500 && status < 600) {
			return serverFailed(id, result);
		}
		
		return unacceptableResponse(result);
	}
	
	private ServerFailedException serverFailed(UUID artifactSetId, CallResult result) {
		return new ServerFailedException(formatErrorMessage("Server failed", artifactSetId, result));
	}
	
	private UpstreamServerFailedException upstreamServerFailed(UUID artifactSetId, CallResult result) {
		return new UpstreamServerFailedException(formatErrorMessage("Upstream server failed", artifactSetId, result));
	}
	
	private UpstreamServerUnavailableException upstreamServerUnavailable(UUID artifactSetId, CallResult result) {
		return new UpstreamServerUnavailableException(formatErrorMessage("Upstream server unavailable", artifactSetId, result));
	}
	
	private ServerUnavailableException serverUnavailable(UUID artifactSetId, CallResult result) {
		return new ServerUnavailableException(formatErrorMessage("Server unavailable", artifactSetId, result));
	}
	
	private AuthenticationException notAuthenticated(UUID artifactSetId, CallResult result) {
		return new AuthenticationException(formatErrorMessage("Authentication failed", artifactSetId, result));
	}
	
	private AuthorizationException notAuthorized(UUID artifactSetId, CallResult result) {
		return new AuthorizationException(formatErrorMessage("Not authorized. Check permissions and Version Integrity settings", artifactSetId, result));
	}
	
	/**
	 * Unlike the other factories, this returns the JDK FileNotFoundException and names the object
	 * type passed in, e.g. "Blob not found: <id>" followed on a new line by "GET URL: <url>"; the
	 * body is read only when debug is on.
	 */
	private FileNotFoundException notFound(UUID artifactSetId, String object, CallResult result) {
		if (log.isDebugEnabled()) {
			StatusLine status = result.res.getStatusLine();
			String error = getErrorMessage(result.res);
			if (error == null) { error = ""; }
			else { error = ": " + error; }
			log.debug(String.format(
					"Request failed with not found: %s %s: %03d %s%s",
					result.method,
					result.reqUrl,
					status.getStatusCode(),
					status.getReasonPhrase(),
					error));
		}
		
		return new FileNotFoundException(String.format(
				"%s not found: %s%n%s URL: %s",
				object,
				artifactSetId,
				result.method,
				result.reqUrl));
	}
	
	/**
	 * Reads the body whatever the log level, because the status code (zero-padded to three
	 * digits), the reason phrase and any text/plain error text become part of the exception
	 * message itself, e.g. "Unacceptable response: PUT <url>: 409 <reason>: <body>".
	 */
	private IOException unacceptableResponse(CallResult result) {
		String error = getErrorMessage(result.res);
		if (error == null) { error = ""; }
		else { error = ": " + error; }
		StatusLine status = result.res.getStatusLine();
		
		String message = String.format(
				"Unacceptable response: %s %s: %03d %s%s",
				result.method,
				result.reqUrl,
				status.getStatusCode(),
				status.getReasonPhrase(),
				error);
		
		log.debug(message);
		
		return new IOException(message);
	}
	
	/**
	 * Returns the body text only when the entity declares a text/plain MIME type, compared
	 * case-insensitively. A missing entity, header or value, or any other type, yields null so
	 * callers add no suffix. Parse or read failures are logged at debug and also yield null.
	 */
	private String getErrorMessage(HttpResponse res) {
		try {
			HttpEntity ent = res.getEntity();
			if (ent == null) { return null; }
			
			Header hd = ent.getContentType();
			if (hd == null) { return null; }
			
			String val = hd.getValue();
			if (val == null) { return null; }
			
			ContentType ct = ContentType.parse(val);
			if (ct == null) { return null; }
			
			String t = ct.getMimeType();
			if (!"text/plain".equalsIgnoreCase(t)) { return null; }
			
			return EntityUtils.toString(ent);
		}
		catch (ParseException | IOException e) {
			log.debug("Failed to extract error message from response", e);
			return null;
		}
	}
	
	/**
	 * Returns the short message (label and id, then method and URL on the next line), while the
	 * fuller diagnostic with status code, reason phrase and body goes only to the debug log.
	 */
	private String formatErrorMessage(String message, UUID artifactSetId, CallResult result) {
		if (log.isDebugEnabled()) {
			StatusLine status = result.res.getStatusLine();
			String error = getErrorMessage(result.res);
			if (error == null) { error = ""; }
			else { error = ": " + error; }
			log.debug(String.format(
					"Request failed: %s: %s %s: %03d %s%s",
					message,
					result.method,
					result.reqUrl,
					status.getStatusCode(),
					status.getReasonPhrase(),
					error));
		}
		
		return String.format(
				"%s: %s%n%s URL: %s",
				message,
				artifactSetId,
				result.method,
				result.reqUrl);
	}
}
