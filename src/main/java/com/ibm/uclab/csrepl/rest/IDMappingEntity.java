/*
 * Streams every ID mapping from the artifact set manager's reader into the response body as UTF-8
 * text, one mapping's toString per CRLF-terminated line, until read returns null. The writer is
 * closed before the reader, each in its own finally, so both are closed even when writing fails. A
 * security exception becomes 403, and an IOException is logged and rethrown.
 */
package com.ibm.uclab.csrepl.rest;

import com.ibm.uclab.csrepl.asm.ArtifactSetManager;
import com.ibm.uclab.csrepl.exceptions.CodestationSecurityException;
import com.ibm.uclab.csrepl.ptrstore.IDMapping;
import com.ibm.uclab.csrepl.ptrstore.IDMappingReader;
import com.torrotix.commons.util.IO;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.StreamingOutput;

import org.apache.log4j.Logger;

class IDMappingEntity implements StreamingOutput {

	private static final Logger log = Logger.getLogger(IDMappingEntity.class);
	private static final Errors errors = new Errors(log);
	
	private final ArtifactSetManager asm;
	
	IDMappingEntity(ArtifactSetManager asm) {
		this.asm = asm;
	}
	
	@Override
	public void write(OutputStream out) throws IOException, WebApplicationException {
		try {
			// Obtained before the inner try blocks, so a failure here leaves nothing open to
			// close.
			IDMappingReader rd = asm.getMappingReader();
			try {
				OutputStreamWriter wr = IO.writer(out, StandardCharsets.UTF_8);
				try {
					IDMapping m;
					while ((m = rd.read()) != null) {
						wr.append(m.toString());
						wr.append("\r\n");
					}
				}
				finally {
					wr.close();
				}
			}
			finally {
				rd.close();
			}
		}
		catch (CodestationSecurityException e) {
			throw errors.forbidden(e.getMessage(), e);
		}
		catch (IOException e) {
			log.error("IO exception", e);
			
			throw e;
		}
	}
}
