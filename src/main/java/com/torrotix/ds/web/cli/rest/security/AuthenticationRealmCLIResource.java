/*
 * Exposes authentication realms to a command-line client over REST. One GET lists every realm as
 * basic JSON, and one PUT makes a named realm update its users. Each handler runs a security check
 * before it touches any realm. The listing reads realms through the factory from FactoryLookup and
 * hands serialization to AuthenticationRealmResource.
 */
package com.torrotix.ds.web.cli.rest.security;

import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.persistence.AuthenticationRealmFactory;
import com.torrotix.security.rest.authenticationrealm.AuthenticationRealmParam;
import com.torrotix.security.rest.authenticationrealm.AuthenticationRealmResource;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;

@Path("/authenticationRealm")
@Summary("Resources for editing authentication realms.")
public class AuthenticationRealmCLIResource {
    @GET
    @Path("/info")
    @Produces("application/json")
    @Summary("Get information about all authentication realms on the server")
    @Description("This command returns a JSON representation of all authentication realms.")
    public JSONArray getAuthenticationRealms() throws Exception {
        // The permission check runs before the factory read, so if it throws, no realm data is
        // loaded or returned.
        SecuritySchemaHelper.getInstance().assertAction("Manage Security");
        List<AuthenticationRealm> allAuthenticationRealms = getAuthenticationRealmFactory().getAllAuthenticationRealms();
        // Serialization is handed to the shared realm resource with BASIC output. The CLI listing
        // therefore matches that resource's basic JSON form rather than a shape built here.
        return new AuthenticationRealmResource().toJSON(allAuthenticationRealms, JSONOutputType.BASIC);
    }
    
    @PUT
    @Path("/{authenticationRealm}/updateUsers")
    @Produces("application/json")
    @Summary("Update all users in an authentication realm")
    @Description("This command updates all users in an authentication realm")
    public Response updateUsersInAuthRealm(@Required
                                           @Description("Name of the authentication realm")
                                           @PathParam("authenticationRealm")AuthenticationRealmParam authRealm) throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        // The path segment has already been turned into an AuthenticationRealmParam, and getValue
        // yields the realm that updateUsers acts on.
        AuthenticationRealm realm = authRealm.getValue();
        realm.updateUsers();
        // The reply carries no body; only the 200 status reports success.
        return Response.ok().build();
    }
    
    /**
     * Fetches the factory from FactoryLookup each time it is called instead of keeping it in a
     * field.
     */
    private AuthenticationRealmFactory getAuthenticationRealmFactory() {
        return FactoryLookup.getAuthenticationRealmFactory();
    }
}
