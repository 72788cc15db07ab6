/*
 * Response body that writes a whole codestation artifact set as a zip archive, entry names
 * relative to the set's root. An optional encoding names the charset of the entry names.
 */
package com.torrotix.ds.web.rest.config;

import com.ibm.uclab.csrepl.codestation.CodestationService;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.Objects;
import java.util.UUID;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class CodestationZipStreamingOutput implements StreamingOutput {
    private static final Logger log = Logger.getLogger(CodestationZipStreamingOutput.class);

    private final CodestationService codestation;
    private final UUID artifactSetId;
    private final String encoding;

    /**
     * @param encoding charset name for the zip entry names, or null/blank for the zip default
     *                 (UTF-8); an unknown name is refused with 400 before anything is written
     */
    public CodestationZipStreamingOutput(CodestationService codestation, UUID artifactSetId,
            String encoding) {
        this.codestation = Objects.requireNonNull(codestation);
        this.artifactSetId = Objects.requireNonNull(artifactSetId);
        boolean supported;
        try {
            supported = StringUtils.isBlank(encoding) || Charset.isSupported(encoding.trim());
        }
        catch (IllegalCharsetNameException e) {
            supported = false;
        }
        if (!supported) {
            throw new WebApplicationException("Unsupported encoding: " + encoding,
                    Response.Status.BAD_REQUEST);
        }
        this.encoding = StringUtils.isBlank(encoding) ? null : encoding.trim();
    }

    @Override
    public void write(OutputStream output) throws IOException, WebApplicationException {
        ZipArchiveOutputStream zip = new ZipArchiveOutputStream(output);
        if (encoding != null) {
            zip.setEncoding(encoding);
        }
        try {
            codestation.addToZip(artifactSetId, zip, "");
            zip.finish();
            zip.flush();
        }
        catch (IOException e) {
            log.error("Failed to write artifacts as zip: artifactSetId=" + artifactSetId, e);
            throw e;
        }
    }
}
