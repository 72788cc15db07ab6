/*
 * Serves a GET endpoint that, for a security resource type named by the "type" query parameter,
 * streams a JSON array of resource-to-team mappings, each with team, role and resource details.
 * The caller must first pass the "Manage Security" action check, and only then is the type id
 * resolved. A missing id gives 400 and an unknown id gives 404. For a known type, the body is an
 * RFTStreamer, which fetches the mappings only when the container writes the response and renders
 * each one with the enclosing class's toJsonObject.
 */
package com.torrotix.security.rest.resource;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.persistence.ResourceTeamMappingsFactory.ResourceTeamMapping;
import com.torrotix.security.persistence.ResourceTeamMappingsFactory.ResourceTeamMappings;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.StreamingOutput;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/resourceforteam")
public class ResourceForTeamResource {

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getResourceForTeams(
            @QueryParam("type") String securityTypeId) {
        // This check comes first, before the type id is checked for null or looked up.
        SecuritySchemaHelper.getInstance().assertAction("Manage Security");

        if (securityTypeId != null) {
            SecurityResourceType type = FactoryLookup
                    .getResourceTypeFactory()
                    .getResourceTypeById(securityTypeId);

            if (type != null) {
                // The entity is written lazily, so the mapping query and any JSON failure happen
                // while the body is streamed, after the 200 status has already been chosen.
                return Response.ok(new RFTStreamer(type), MediaType.APPLICATION_JSON).build();
            }
            else {
                return Response
                        .status(Status.NOT_FOUND)
                        .entity(TranslateUtil.i18n("Security type with id %s not found", securityTypeId))
                        .build();
            }
        }
        else {
            return Response
                    .status(Status.BAD_REQUEST)
                    .entity(TranslateUtil.i18n("No security type specified.", securityTypeId))
                    .build();
        }
    }

    /**
     * It is a non-static inner class so that write can call the enclosing resource's private
     * toJsonObject.
     */
    protected class RFTStreamer implements StreamingOutput {
        private SecurityResourceType type;

        private  RFTStreamer(SecurityResourceType type) {
            this.type = type;
        }

        @Override
        public void write(OutputStream os) throws IOException,
                WebApplicationException {

            Charset utf8 = StandardCharsets.UTF_8;
            // The array is assembled by hand as UTF-8 bytes: "[", then the objects separated by
            // commas, then "]". With no mappings the output is "[]", and with two it is
            // "[{...},{...}]".
            os.write("[".getBytes(utf8));
            ResourceTeamMappings mappings = FactoryLookup.getResourceTeamMappingsFactory()
                    .getResourceTeamMappingsBySecurityType(type);

            // The flag puts a comma before every element except the first.
            boolean first = true;
            for (ResourceTeamMapping mapping : mappings) {
                if (first) {
                    first = false;
                }
                else {
                    os.write(",".getBytes(utf8));
                }
                try {
                    os.write(toJsonObject(mapping).toString().getBytes(utf8));
                }
                catch (JSONException e) {
                    // A JSONException becomes a 500, but the bytes for earlier elements may
                    // already be in the output stream.
                    throw new WebApplicationException(e,
                            Status.INTERNAL_SERVER_ERROR);
                }
            }
            os.write("]".getBytes(utf8));
        }
    }

    /**
     * Each mapping becomes a flat object with the keys teamId, teamName, roleId, roleName and
     * resourceId, holding whatever the mapping getters return.
     */
    private JSONObject toJsonObject(ResourceTeamMapping mapping) throws JSONException {

        JSONObject jsonobj = new JSONObject();

        jsonobj.put("teamId", mapping.getTeamId());
        jsonobj.put("teamName", mapping.getTeamName());

        jsonobj.put("roleId", mapping.getRoleId());
        jsonobj.put("roleName", mapping.getRoleName());

        jsonobj.put("resourceId", mapping.getResourceId());
        return jsonobj;
    }
}
