/*
 * Serves GET /diagnostics/latency, which first checks the "Settings Tab" permission and then runs
 * the database latency diagnostic, returning its result as JSON. The security helper and
 * diagnostic factory are held as fields: the no-argument constructor pulls the shared instances,
 * and the second constructor lets a caller inject its own.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.system.DatabaseLatencyDiagnostic;
import com.torrotix.ds.subsys.system.DiagnosticFactory;
import com.torrotix.ds.web.wadl.annotation.Summary;

import java.util.Objects;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONObject;

/**
 * RESTful resources for the database latency
 */
@Path("/diagnostics/latency")
public class DatabaseLatencyDiagnosticCLIResource {
    private SecuritySchemaHelper security;
    private DiagnosticFactory diagnostics;
    
    public DatabaseLatencyDiagnosticCLIResource() {
        this(SecuritySchemaHelper.getInstance(), FactoryLookup.getDiagnosticFactory());
    }
    
    /**
     * requireNonNull makes a missing dependency fail at construction with a NullPointerException,
     * not later inside a request.
     */
    public DatabaseLatencyDiagnosticCLIResource(SecuritySchemaHelper security, DiagnosticFactory diagnostics) {
        this.security = Objects.requireNonNull(security);
        this.diagnostics = Objects.requireNonNull(diagnostics);
    }
    
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    
    @Summary("Gather statistics by runnning a database latency test. Result times are in milliseconds. This may take several seconds.")
    public Response getDatabaseLatency() throws Exception {
        // The check comes first, so the slow latency test only starts once it has passed.
        security.assertAction("Settings Tab");

        DatabaseLatencyDiagnostic.LatencyResult latency = diagnostics.getDatabaseLatencyDiagnosticResult();
        JSONObject result = latency.toJSON();
        // The JSON is returned with status 200.
        return Response.ok(result).build();
    }
}
