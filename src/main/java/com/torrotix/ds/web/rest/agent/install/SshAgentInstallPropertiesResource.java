/*
 * Serves REST endpoints under /agent/installprops/ssh that list, fetch, create or update, and
 * delete SSH agent install property sets. Every operation goes through the factory returned by
 * FactoryLookup. getBasicJSON defines the JSON shape that the inherited toJSON methods return. The
 * PUT handler reads that same shape back, and it updates an existing record only when the
 * submitted id resolves to one.
 */
package com.torrotix.ds.web.rest.agent.install;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputFormatter;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.agent.install.AgentInstallProperties;
import com.torrotix.ds.subsys.deploy.agent.install.SshAgentInstallProperties;
import com.torrotix.ds.subsys.deploy.agent.install.SshAgentInstallPropertiesFactory;

import java.util.List;
import java.util.UUID;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("/agent/installprops/ssh")
public class SshAgentInstallPropertiesResource extends AbstractResource<SshAgentInstallProperties> {

    /**
     * Builds a new resource object on each call rather than returning a shared instance.
     */
    static public SshAgentInstallPropertiesResource getInstance() {
        return new SshAgentInstallPropertiesResource();
    }

    @Override
    protected JSONObject getBasicJSON(SshAgentInstallProperties target) throws Exception {
        // These keys are the contract with saveAgentInstallProperties, which reads the same names
        // back. A key renamed here must also be renamed there, or a fetch-edit-save round trip
        // loses that field.
        return new JSONObject()
            .put("id", target.getId().toString())
            .put("name", target.getName())
            .put("description", target.getDescription())
            .put("agentDir", target.getAgentDir())
            .put("javaHomePath", target.getJavaHomePath())
            .put("tempDirPath", target.getTempDirPath())
            .put("agentConfigTemplate", target.getAgentConfigTemplate());
    }

    @GET
    @Produces("application/json")
    public JSONArray getAllSshAgentInstallProperties() throws Exception {
        List<SshAgentInstallProperties> allProperties = getSshAgentInstallPropertiesFactory()
                .getAllSshAgentInstallProperties();
        return toJSON(allProperties, new JSONOutputFormatter[0]);
    }

    @GET
    @Path("{propsId}")
    @Produces("application/json")
    public JSONObject getSshAgentInstallProperties(@PathParam("propsId") UUID id) throws Exception {
        SshAgentInstallProperties props = getSshAgentInstallPropertiesFactory()
                .getSshAgentInstallProperties(id);
        // An unknown id returns a null entity rather than the 404 that
        // deleteAgentInstallProperties sends for the same case.
        if (props == null) {
            return null;
        }
        return toJSON(props);
    }

    @PUT
    @Produces("application/json")
    public JSONObject saveAgentInstallProperties(String input) throws Exception {
        // The whole request body must be one JSON object. Malformed input fails here, before
        // anything is looked up or changed.
        JSONObject submittedJson = new JSONObject(input);

        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        String agentDir = JSONUtilities.getStringFromJsonObject(submittedJson, "agentDir");
        String javaHomePath = JSONUtilities.getStringFromJsonObject(submittedJson, "javaHomePath");
        String tempDirPath = JSONUtilities.getStringFromJsonObject(submittedJson, "tempDirPath");
        UUID agentConfigTemplate = JSONUtilities.getUUIDFromJsonObject(submittedJson, "agentConfigTemplate");
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "id");

        SshAgentInstallProperties props = null;
        // A missing id and an id with no matching record both fall through to creation. For
        // example, a body carrying the id of a deleted record produces a new record instead of an
        // error.
        if (existingId != null) {
            props = getSshAgentInstallPropertiesFactory().getSshAgentInstallProperties(existingId);
        }

        if (props == null) {
            props = getSshAgentInstallPropertiesFactory()
                    .createAgentInstallProperties(
                            name, description, agentDir, javaHomePath, tempDirPath, agentConfigTemplate);
        }
        else {
            // All six fields are replaced unconditionally, not merged, so a client has to send the
            // complete object even when it changes one field.
            props.setName(name);
            props.setDescription(description);
            props.setAgentDir(agentDir);
            props.setJavaHomePath(javaHomePath);
            props.setTempDirPath(tempDirPath);
            props.setAgentConfigTemplate(agentConfigTemplate);
        }

        // Returns the stored state in the same JSON shape as the GET endpoints, so a client can
        // replace its copy with the response.
        return toJSON(props);
    }

    @DELETE
    @Path("{propsId}")
    public void deleteAgentInstallProperties(@PathParam("propsId") UUID id) {
        // Typed as the base AgentInstallProperties because only delete() is needed.
        AgentInstallProperties props = getSshAgentInstallPropertiesFactory()
                .getSshAgentInstallProperties(id);
        if (props == null) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        props.delete();
    }

    private SshAgentInstallPropertiesFactory getSshAgentInstallPropertiesFactory() {
        // The factory is looked up again on every call instead of being cached in a field.
        return FactoryLookup.getSshAgentInstallPropertiesFactory();
    }
}
