/*
 * Accepts posted Content Security Policy violation reports and either logs each body at debug
 * level or discards it. isReportEnabled exposes the same debug switch to callers.
 */
package com.torrotix.ds.web.rest;

import com.torrotix.commons.util.IO;

import java.io.IOException;
import java.io.InputStream;

import javax.ws.rs.POST;
import javax.ws.rs.Path;

import org.apache.log4j.Logger;

/**
 * Receives reports of Content Security Policy violations.
 */
@Path("/csp")
public class CSPResource {
    static final Logger log = Logger.getLogger(CSPResource.class);

    public static boolean isReportEnabled() {
        return log.isDebugEnabled();
    }

    /**
     * If debug logging is enabled for this class, log the
     * violations. Otherwise, just eat them.
     */
    @POST
    @Path("/report")
	public void report(InputStream data) throws IOException {
    	if (log.isDebugEnabled()) {
            String value = IO.readText(data);
    		log.debug(value);
    	}
    	else {
    		IO.copy(data, IO.NULL);
    	}

    	// The body is read fully on both branches and then closed.
    	IO.close(data);
	}
}
