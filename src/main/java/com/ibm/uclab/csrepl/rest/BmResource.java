/*
 * Exposes a JAX-RS resource under "bm" that reports status, streams stored blobs (whole or a
 * single byte range, from any source or local only) and accepts new blob uploads. Each endpoint
 * takes a sequence number from the shared counter to tag its trace lines, then delegates. Reads go
 * through doGetBlob, which checks for the blob manager, the read permission and the Range header
 * before opening the blob and building the headers. Failures become HTTP error responses through
 * the package's Errors.mapException, and a missing blob manager answers 501.
 */
package com.ibm.uclab.csrepl.rest;

import com.ibm.uclab.csrepl.blobstore.OpenBlobResponse;
import com.ibm.uclab.csrepl.bm.BlobManager;
import com.ibm.uclab.csrepl.bm.BlobManagerLookup;
import com.ibm.uclab.csrepl.bm.security.BmResourceSecurity;
import com.ibm.uclab.csrepl.bm.security.BmResourceSecurityLookup;
import com.ibm.uclab.csrepl.exceptions.CodestationSecurityException;
import com.ibm.uclab.csrepl.http.range.ByteRange;
import com.ibm.uclab.csrepl.streams.HashCheckingInputStream;
import com.ibm.uclab.csrepl.streams.HashInjectingInputStream;

import java.io.InputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.log4j.Logger;

@Path("bm")
public class BmResource {
	
	static final int PARTIAL_CONTENT = 206;
	
	private static final Logger log = Logger.getLogger(BmResource.class);
	private static final Errors errors = new Errors(log);
	
	/**
	 * Static, so op numbers are unique across all instances, letting the request line and the
	 * Complete line of one call be matched in the trace log.
	 */
	private static final AtomicLong counter = new AtomicLong();
	
	private final BlobManager bm;
	private final BmResourceSecurity security;
	
	public BmResource() {
		this(
				BlobManagerLookup.get(), 
				BmResourceSecurityLookup.get());
	}
	
	/**
	 * A null security object disables permission checks, and a null blob manager makes every
	 * endpoint answer 501 through getBM.
	 */
	public BmResource(BlobManager bm, BmResourceSecurity security) {
		this.bm = bm;
		this.security = security;
	}
	
	@GET
	@Path("status")
	@Produces(MediaType.TEXT_PLAIN)
	public String getStatus() {
		long op = counter.getAndIncrement();
		if (log.isTraceEnabled()) {
			log.trace(String.format(
					"[op=%d] GET .../bm/status",
					op));
		}
		try {
			// Only verifies that a blob manager is configured; when it is not, getBM throws and
			// the request answers 501 instead of OK.
			getBM();
			return "OK";
		}
		finally {
			if (log.isTraceEnabled()) {
				log.trace(String.format(
						"[op=%d] Complete",
						op));
			}
		}
	}
	
	@GET
	@Path("blob/{blobId}")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public Response getBlob(
			@PathParam("blobId") UUIDParam blobId, 
			@HeaderParam("X-Codestation-Digest-Algorithm") DigestParam digest,
			@HeaderParam("Range") ByteRangeHeaderParam rangeHeader) throws Exception {
		long op = counter.getAndIncrement();
		if (log.isTraceEnabled()) {
			log.trace(String.format(
					"[op=%d] GET .../bm/blob/%s",
					op, 
					blobId));
			
			log.trace(String.format(
					"[op=%d] Header: %s=%s", 
					op, 
					"X-Codestation-Digest-Algorithm", 
					digest));
		}
		try {
			return doGetBlob(blobId, digest, rangeHeader, false);
		}
		finally {
			if (log.isTraceEnabled()) {
				log.trace(String.format(
						"[op=%d] Complete",
						op));
			}
		}
	}
	
	@GET
	@Path("localBlob/{blobId}")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public Response getLocalBlob(
			@PathParam("blobId") UUIDParam blobId, 
			@HeaderParam("X-Codestation-Digest-Algorithm") DigestParam digest,
			@HeaderParam("Range") ByteRangeHeaderParam rangeHeader) throws Exception {
		long op = counter.getAndIncrement();
		if (log.isTraceEnabled()) {
			log.trace(String.format(
					"[op=%d] GET .../bm/localBlob/%s",
					op, 
					blobId));
			
			log.trace(String.format(
					"[op=%d] Header: %s=%s", 
					op, 
					"X-Codestation-Digest-Algorithm", 
					digest));
		}
		try {
			// Differs from getBlob only in passing true, which makes doGetBlob call openBlobLocal
			// instead of openBlob.
			return doGetBlob(blobId, digest, rangeHeader, true);
		}
		finally {
			if (log.isTraceEnabled()) {
				log.trace(String.format(
						"[op=%d] Complete",
						op));
			}
		}
	}
	
	
	
	@POST
	@Path("addBlob")
	@Consumes(MediaType.APPLICATION_OCTET_STREAM)
	@Produces(MediaType.TEXT_PLAIN)
	public Response addBlob(
			InputStream in, 
			@HeaderParam("X-Codestation-Digest-Algorithm") DigestParam digest) throws Exception {
		long op = counter.getAndIncrement();
		if (log.isTraceEnabled()) {
			log.trace(String.format(
					"[op=%d] POST .../bm/addBlob",
					op));
			
			log.trace(String.format(
					"[op=%d] Header: %s=%s", 
					op, 
					"X-Codestation-Digest-Algorithm", 
					digest));
		}
		try {
			BlobManager bm = getBM();
			// Runs after the blob-manager check, so an unconfigured server answers 501 before any
			// permission failure.
			assertCanCreateBlob();
			
			MessageDigest dig = null;
			// A digest header that yields no MessageDigest leaves the upload unwrapped, so
			// bm.addBlob reads the raw stream.
			if (digest != null) {
				dig = digest.getDigest();
				if (dig != null) {
					in = new HashCheckingInputStream(in, dig);
				}
			}
			
			try {
				UUID id = bm.addBlob(in);
				
				// Fills the getBlob path template with the new id, e.g. .../bm/blob/<id>, and
				// Response.created makes the status 201.
				URI location = UriBuilder.fromResource(BmResource.class).path(BmResource.class, "getBlob").build(id);
				
				Response.ResponseBuilder resb = Response.created(location);
				resb.header("X-Codestation-Blob-ID", id.toString());
				return resb.build();
			}
			catch (Exception e) {
				// mapException throws for known failure types and returns anything else, which is
				// rethrown here unchanged.
				throw errors.mapException(e);
			}
		}
		finally {
			if (log.isTraceEnabled()) {
				log.trace(String.format(
						"[op=%d] Complete",
						op));
			}
		}
	}
	
	
	Response doGetBlob(UUIDParam blobIdParam, DigestParam digestHeader, ByteRangeHeaderParam rangeHeader, boolean localOnly) throws Exception {
		BlobManager bm = getBM();
		
		UUID blobId = blobIdParam.getUUID();
		// Runs before the try, so its failures are mapped only inside assertCanReadBlob, and
		// before opening, so a refused caller never triggers a blob read.
		assertCanReadBlob(blobId);
		
		try {
			MessageDigest digest = null;
			if (digestHeader != null) {
				digest = digestHeader.getDigest();
			}
			
			// Clearing digest here also drops the extra digest length from the size and the
			// digest-algorithm header further down.
			ByteRange range = getRange(rangeHeader);
			if (range != null) {
				// disable digest for ranged content
				digest = null;
			}
			
			OpenBlobResponse blobResp;
			if (localOnly) {
				blobResp = bm.openBlobLocal(blobId, range);
			}
			else {
				blobResp = bm.openBlob(blobId, range);
			}
			
			// The 404 WebApplicationException built here passes through the catch's mapException
			// unchanged.
			if (blobResp == null) {
				throw errors.notFound("Blob not found: " + blobId);
			}
			
			if (digest != null) {
				// wrap blob so that we can intercept and hash blob as it is read
				blobResp.setContent(new HashInjectingInputStream(blobResp.getContent(), digest));
			}
			
			// wrap blob so that IOExceptions while reading are logged
			blobResp.setContent(new IOExceptionLoggingInputStream(blobResp.getContent()));
			
			// A value of -1 means the length is unknown, and the full-content branch then sends no
			// Content-Length.
			long blobLength = blobResp.getBlobLength();
			
			Response.ResponseBuilder resb;
			
			if (range != null) {
				resb = Response.status(PARTIAL_CONTENT).entity(blobResp.getContent());
				
				// The Content-Range value comes from the blob response, and status 206 marks the
				// body as partial content.
				resb.header("Content-Range", blobResp.getContentRange());
				
				// calculate entity length when range is applied
				long rangeLength = range.getAbsoluteLength(blobLength);
				
				// when ranged size is exactly 1, allow implementation to respond without length otherwise set the length
				if (rangeLength != 1) {
					resb.header("Content-Length", rangeLength);
				}
			}
			else {
				resb = Response.ok(blobResp.getContent());
				
				if (blobLength != -1L) {
					long contentLength = blobLength;
					
					// digest bytes are sent in addition to the blob content
					if (digest != null) {
						// E.g. a 1000-byte blob with a SHA-256 digest, whose length is 32, gives
						// Content-Length 1032.
						contentLength += digest.getDigestLength();
					}
					
					resb.header("Content-Length", contentLength);
				}
			}
			
			resb.type(MediaType.APPLICATION_OCTET_STREAM_TYPE);
			
			resb.header("X-Codestation-Blob-ID", blobId.toString());
			// Advertised on every successful read so that clients know a single-range Range header
			// is accepted.
			resb.header("Accept-Ranges", "bytes");
			
			if (digest != null) {
				resb.header("X-Codestation-Digest-Algorithm", digest.getAlgorithm());
			}
			
			return resb.build();
		}
		catch (Exception e) {
			throw errors.mapException(e);
		}
	}
	
	/**
	 * No header or an empty range list means full content and returns null; more than one range
	 * answers 400; exactly one is returned as it is.
	 */
	private ByteRange getRange(ByteRangeHeaderParam header) {
		ByteRange range = null;
		if (header != null) {
			List<ByteRange> ranges = header.getRanges();
			if (!ranges.isEmpty()) {
				if (ranges.size() > 1) {
					throw errors.badRequest("Multiple byte ranges not supported");
				}
				
				range = ranges.get(0);
			}
		}
		return range;
	}
	
	private BlobManager getBM() {
		if (bm == null) {
			throw errors.notImplemented("Blob manager unavailable");
		}
		
		return bm;
	}
	
	synchronized BmResourceSecurity getSecurity() {
		return security;
	}
	
	/**
	 * Skips the check when security is null. A CodestationSecurityException goes through
	 * mapException, which throws 403 for it unless an earlier instanceof branch there matches
	 * first.
	 */
	private synchronized void assertCanReadBlob(UUID blobId) {
		try {
			BmResourceSecurity security = getSecurity();
			if (security != null) {
				security.assertCanReadBlob(blobId);
			}
		}
		catch (CodestationSecurityException e) {
			throw errors.mapException(e);
		}
	}
	
	private synchronized void assertCanCreateBlob() {
		try {
			BmResourceSecurity security = getSecurity();
			if (security != null) {
				security.assertCanCreateBlob();
			}
		}
		catch (CodestationSecurityException e) {
			throw errors.mapException(e);
		}
	}
}
