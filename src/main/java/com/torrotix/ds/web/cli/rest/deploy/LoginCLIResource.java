/*
 * REST endpoints that the command-line client uses to log in and out. Login takes the caller's
 * JSON and adds the authenticated user's id, a 24-hour expiration and the caller's remote address.
 * It hands that to AuthTokenResource to store a token and returns the token string as plain text.
 * Logout parses the submitted token, deletes it through the same resource, and records an audit
 * entry about the user the token belonged to.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.commons.util.IO;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.audit.AuditFactory;
import com.torrotix.ds.web.wadl.annotation.CLIOnly;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.rest.token.AuthTokenParam;
import com.torrotix.security.rest.token.AuthTokenResource;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path(value="/login")
@Summary("Resources for logging in and out of the server.")
@CLIOnly
public class LoginCLIResource {

    @Context
    UriInfo uriInfo;

    /**
     * Returns a new resource on each call, and an instance built this way has no uriInfo, since
     * that field is only filled by container injection.
     */
    public static LoginCLIResource getInstance() {
        // Create a resource Instance

        return new LoginCLIResource();
    }

    @PUT
    @Summary("Log in to the server")
    @Description("This command creates an authentication token on the server. Subsequent udclient commands "
            + "that you run use this token, so you do not have to specify credentials. The token is recorded "
            + "locally in the user's home directory in the file .ucd/authToken. The token expires 24 hours "
            + "after it was created. Use the logout command to delete the token and the authtoken file.")
    @CLIOnly
    @Produces("text/plain")
    public String login(String input, @Context HttpServletRequest request) throws Exception {
        // get the currently authenticated user
        SecurityUser user = UserLookup.getUser();

        // token is valid for 24 hours
        Long currentTime = System.currentTimeMillis();
        // 86400000 ms is 24 × 60 × 60 × 1000, so a login at time t stores an expiration of t +
        // 86400000, written as a string.
        Long duration = Long.valueOf(86400000L);
        Long expiration = currentTime + duration;

        JSONObject submittedJson = null;
        try {
            // A body that is not a JSON object fails here with a RuntimeException. The caller's
            // own fields are kept, and userId, expiration and host then overwrite any values
            // already under those keys.
            submittedJson = new JSONObject(input.trim());
        } catch (JSONException e) {
            throw new RuntimeException("Error Parsing json!", e);
        }
        submittedJson.put("userId", user.getId());
        submittedJson.put("expiration",expiration.toString());
        submittedJson.put("host",request.getRemoteAddr());

        JSONObject jsonToken = new AuthTokenResource().saveAuthToken(submittedJson.toString());

        // Only the token string goes back to the client, not the rest of the saved JSON.
        return jsonToken.getString("token");

    }

    @PUT
    @Summary("Log out of the server")
    @Description("This command deletes the authentication token that is currently in use, and deletes "
            + "the local file that contains information about this token.")
    @CLIOnly
    @Path(value="/logout")
    public void logout(String input) throws Exception {
        // The body is passed through IO.reader and readText before it is parsed. A JSON object
        // without a token key makes getString throw.
        String submittedText = IO.readText(IO.reader(input));
        JSONObject submittedJson = null;
        try {
            submittedJson = new JSONObject(submittedText.trim());
        }
        catch (JSONException e) {
            throw new RuntimeException("Error Parsing json!", e);
        }
        String token = submittedJson.getString("token");

        AuthTokenParam tokenParam = new AuthTokenParam(token);

        new AuthTokenResource().deleteAuthToken(tokenParam);

        SecurityUser user = tokenParam.getValue().getUser();
        // The audit actor is the currently authenticated user from UserLookup. The subject fields
        // name the user the token belonged to, read from the token parameter after the token has
        // been deleted.
        getAuditFactory().createAuditEntry(UserLookup.getUser(), "Logout", "CLI Logout", user.getClass().getSimpleName() , user.getName(), user.getId(), "Success");
    }

    private AuditFactory getAuditFactory() {
        return FactoryLookup.getAuditFactory();
    }
}
