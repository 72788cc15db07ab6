/*
 * Serves one JSON array listing every user's direct team role mappings, followed by every mapping
 * the user holds through a group. Only callers with the "Manage Security" action get it. The GET
 * handler checks that action and returns a response whose body is a TMRStreamer. The framework
 * later calls the streamer's write method, which pulls both mapping lists from the factories and
 * writes each entry to the output stream as its own JSON object. User and group entries share the
 * same team, role and user keys, and group entries add groupId and groupName.
 */
package com.torrotix.security.rest.user;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.security.persistence.UserGroupTeamMappingsFactory;
import com.torrotix.security.persistence.UserTeamMappingsFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("userteammappings")
public class AllUserTeamMappingsResource {

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTeamMapping() {
        // The action check comes before the response is built, so the mapping lists are only read
        // after it returns.
        SecuritySchemaHelper.getInstance().assertAction("Manage Security");
        return Response.ok(new TMRStreamer(), MediaType.APPLICATION_JSON).build();
    }
    
    protected class TMRStreamer implements StreamingOutput {

        /**
         * Builds one user entry. The email key is left out entirely when the mapping has no email,
         * rather than written as a null value.
         */
        private JSONObject getUserObject(UserTeamMappingsFactory.UserTeamMapping mapping) throws JSONException {
            JSONObject result = new JSONObject();
            result.put("teamId", mapping.getTeamId());
            result.put("teamName", mapping.getTeamName());
            result.put("roleId", mapping.getRoleId());
            result.put("roleName", mapping.getRoleName());
            result.put("userId", mapping.getUserId());
            result.put("userName", mapping.getUserName());
            if (mapping.getEmail() != null) {
                result.put("email", mapping.getEmail());
            }
            return result;
        }

        private JSONObject getGroupObject(UserGroupTeamMappingsFactory.UserGroupTeamMapping mapping) throws JSONException {
            JSONObject result = new JSONObject();
            result.put("teamId", mapping.getTeamId());
            result.put("teamName", mapping.getTeamName());
            result.put("roleId", mapping.getRoleId());
            result.put("roleName", mapping.getRoleName());
            result.put("userId", mapping.getUserId());
            result.put("userName", mapping.getUserName());
            if (mapping.getEmail() != null) {
                result.put("email", mapping.getEmail());
            }
            result.put("groupId", mapping.getGroupId());
            result.put("groupName", mapping.getGroupName());
            return result;
        } 
        /**
         * The array is written by hand, one piece at a time, so only one entry object exists at
         * any moment; the brackets and commas are written around the two loops.
         */
        @Override
        public void write(OutputStream os) throws IOException, WebApplicationException {
            Charset utf8 = StandardCharsets.UTF_8;
            os.write("[".getBytes(utf8));            
            UserTeamMappingsFactory.UserTeamMappings userMappings = getUserTeamMappings();
            // One flag spans both loops, so the first group entry gets a leading comma whenever a
            // user entry came before it. With no mappings at all, the output is just "[]".
            boolean first = true;
            for (UserTeamMappingsFactory.UserTeamMapping utm : userMappings) {
                if (first) {
                    first = false;
                } else {
                    os.write(",".getBytes(utf8));
                }
                try {
                    os.write(getUserObject(utm).toString().getBytes(utf8));
                } catch (JSONException e) {
                    // A JSONException while building an entry is rethrown as an HTTP 500 error.
                    throw new WebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR);
                }
            }
            UserGroupTeamMappingsFactory.UserGroupTeamMappings groupMappings = getUserGroupTeamMappings();
            for (UserGroupTeamMappingsFactory.UserGroupTeamMapping utgm : groupMappings) {
                if (first) {
                    first = false;
                } else {
                    os.write(",".getBytes(utf8));
                }
                try {
                    os.write(getGroupObject(utgm).toString().getBytes(utf8));
                } catch (JSONException e) {
                    throw new WebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR);
                }
            }
            os.write("]".getBytes(utf8));
        }
    }
    
    /**
     * Both helpers ask the factory for a fresh list on each call, so each write reflects the
     * current mappings.
     */
    private UserTeamMappingsFactory.UserTeamMappings getUserTeamMappings() {
        return FactoryLookup.getUserTeamMappingsFactory().getUserTeamMappings();
    }
    
    private UserGroupTeamMappingsFactory.UserGroupTeamMappings getUserGroupTeamMappings() {
        return FactoryLookup.getUserGroupTeamMappingsFactory().getUserGroupTeamMappings();
    }
}
