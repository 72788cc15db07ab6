/*
 * Reports the scan state of the repository's record metadata generators as JSON for users allowed
 * to manage diagnostics. The GET endpoint checks that permission, loads every generator state
 * through a RecordMetadataService over the current repository, and serializes the list with the
 * inherited toJSON. For each state, getBasicJSON reads the stored fields and asks the repository
 * configuration for the matching generator to get a display name.
 */
package com.torrotix.ds.web.rest.vc;

import com.torrotix.air.vc.Repository;
import com.torrotix.air.vc.Session;
import com.torrotix.air.vc.VCConfiguration;
import com.torrotix.air.vc.metadata.RecordMetadataGenerator;
import com.torrotix.air.vc.metadata.RecordMetadataGeneratorState;
import com.torrotix.air.vc.metadata.RecordMetadataService;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.security.SecuritySchemaHelper;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONObject;

@Path("/vc/metadataGeneratorState")
public class MetadataGeneratorStateResource extends AbstractResource<RecordMetadataGeneratorState>{
    @Context
    UriInfo uriInfo;
    
    /** 
     * {@inheritDoc}
     * @see com.torrotix.commons.webext.util.AbstractResource#getBasicJSON(java.lang.Object)
     */
    @Override
    protected JSONObject getBasicJSON(RecordMetadataGeneratorState target) throws Exception {
        // {"generatorClassName":"...", "generatorVersion": "1",
        //  "newestScannedCommit":"2", "scanEndCommit":"1", "displayName":"..."}
        JSONObject result = new JSONObject();
        
        // The session, repository and configuration are looked up again for every state, so
        // serializing N states repeats this chain N times.
        Session session = VCUtil.getInstance().getSession();
        Repository repository = session.getRepository();
        VCConfiguration configuration = repository.getConfiguration();
        
        result.put("generatorClassName", target.getMetadataGeneratorName());
        result.put("generatorVersion", target.getMetadataGeneratorVersion());
        result.put("newestScannedCommit", target.getNewestScannedCommit());
        result.put("scanEndCommit", target.getScanEndCommit());
        
        // The configuration maps a stored state back to its generator; when none matches,
        // displayName is left out and the stored fields are still returned.
        RecordMetadataGenerator generator = configuration.getMetadataGeneratorForState(target);
        if (generator != null) {
            result.put("displayName", generator.getGeneratorDisplayName());
        }
        
        return result;
    }
    
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    /**
     * Gets the states of all metadata generators.
     * @return Response
     * @throws Exception
     */
    public Response getAllRecordMetadataGeneratorState() throws Exception {
        Response.ResponseBuilder response = Response.ok();
        // The permission check comes before any session or repository access, so a caller without
        // "Manage Diagnostics" never reaches the metadata service.
        SecuritySchemaHelper.getInstance().assertAction("Manage Diagnostics");
        
        Session session = VCUtil.getInstance().getSession();
        Repository repository = session.getRepository();
        // A new RecordMetadataService is built over the repository on each request.
        RecordMetadataService metadataService = new RecordMetadataService(repository);
        List<RecordMetadataGeneratorState> allGeneratorState = metadataService.getAllMetadataGeneratorState();

        // The whole list is serialized into one entity, and an empty list still returns 200 with
        // an empty result.
        response.entity(toJSON(allGeneratorState));

        return response.build();
    }
}
