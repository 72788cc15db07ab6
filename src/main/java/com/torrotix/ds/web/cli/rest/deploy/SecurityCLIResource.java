/*
 * Serves command-line endpoints under /teamsecurity: two pass team membership changes straight to
 * TeamCLIResource, and one creates an authorization token. Token creation parses the expiry,
 * checks the optional CIDR range, and either resolves the named restriction or refuses when the
 * system configuration requires one. Only then does it create the token, writing a failure audit
 * entry before rethrowing a security error, or a success entry afterwards. The configuration and
 * restriction factory are held in final fields set by the constructor, and the no-argument
 * constructor fills them from the global instances.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.util.NetUtils;
import com.torrotix.ds.web.cli.rest.security.TeamCLIResource;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthToken;
import com.torrotix.security.SecurityAuditHelper;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.AuthTokenRestrictionFactory;
import com.torrotix.security.rest.group.GroupParam;
import com.torrotix.security.rest.role.RoleParam;
import com.torrotix.security.rest.team.TeamParam;
import com.torrotix.security.rest.user.UserParam;
import com.torrotix.security.token.AuthTokenRestriction;
import com.torrotix.security.token.VerbToUrl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONObject;

@Path("/teamsecurity")
@Summary(value = "Resources for adding users and groups to teams and for creating authorization tokens.")
public class SecurityCLIResource {
    public static SecurityCLIResource getInstance() {
        return new SecurityCLIResource();
    }
    
    @Context
    UriInfo uriInfo;
    /**
     * Consulted only during token creation, to decide whether a restriction is mandatory.
     */
    private final SystemConfiguration systemConfiguration;
    private final AuthTokenRestrictionFactory atrFactory;
    
    public SecurityCLIResource() {
        // The no-argument constructor takes the global configuration and the factory registry's
        // restriction factory; the two-argument form accepts any substitutes.
        this(SystemConfiguration.getInstance(), FactoryLookup.getAuthTokenRestrictionFactory());
    }
    
    /**
     * Creates the resource with the given dependencies.
     * @param systemConfiguration The SystemConfiguration instance to use.
     * @param atrFactory The AuthTokenRestrictionFactory instance to use.
     */
    public SecurityCLIResource(SystemConfiguration systemConfiguration, AuthTokenRestrictionFactory atrFactory) {
        this.systemConfiguration = systemConfiguration;
        this.atrFactory = atrFactory;
    }
    
    @PUT
    @Path("/users")
    @Summary(value = "Add a user to a role on a team")
    @Produces(MediaType.TEXT_PLAIN)
    public Response addUserToTeam(
            @Required @Description("Name or ID of the user") @QueryParam("user") UserParam userParam,
            @Required @Description("Name or ID of the team") @QueryParam("team") TeamParam teamParam,
            @Required @Description("Name or ID of the role to give to the user") @QueryParam("role") RoleParam roleParam) throws Exception {
        // Resolution of the user, team and role happens in the params; this method returns
        // TeamCLIResource's response unchanged.
        return TeamCLIResource.getInstance().addUserToTeam(userParam, teamParam, roleParam);
    }
    
    @PUT
    @Path("/groups")
    @Summary(value = "Add a group to a role on a team")
    @Produces(MediaType.TEXT_PLAIN)
    public Response addGroupToTeam(
            @Required @Description("Name or ID of the group") @QueryParam("group") GroupParam groupParam,
            @Required @Description("Name or ID of the team") @QueryParam("team") TeamParam teamParam,
            @Required @Description("Name or ID of the role to give to the group") @QueryParam("role") RoleParam roleParam) throws Exception {
        return TeamCLIResource.getInstance().addGroupToTeam(groupParam, teamParam, roleParam);
    }

    @PUT
    @Path("/tokens")
    @Summary(value = "Create an authorization token")
    @Description(value = "Tokens provide authorization for agents, users, and external systems or applications. ")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject createAuthToken(
            @Required @Description("The user this token is associated with") @QueryParam("user") UserParam userParam,
            @Required @Description("Expiration date and time of the token, in the format MM-DD-YYYY-HH:mm") 
            @QueryParam("expireDate") String expireDateParam,
            @Description("Description of the authorization token") 
            @QueryParam("description") String description,
            @Description("Allowed IP addresses in CIDR notation, such as 203.0.113.0/24") 
            @QueryParam("allowedIps") String allowedIpsParam,
            @Description(value="Name of id of auth token restrictions to apply to created auth token."
                    +"Required if set by administrator.")
            @QueryParam("restriction") String tokenRestriction) throws Exception{
        // Only the parsed instant matters: the pattern is read in the server's default time zone,
        // and SimpleDateFormat is lenient by default, so a month of 13 rolls into month 1 of the
        // following year instead of failing.
        Date date = new SimpleDateFormat("MM-dd-yyyy-HH:mm").parse(expireDateParam);
        long time = date.getTime();
        SecurityUser user = userParam.getValue();
        // A null value skips the check and goes to the factory as null; a non-null value that is
        // not valid CIDR, such as a bare address without a /prefix, is refused.
        if (allowedIpsParam != null && !NetUtils.isValidCidr(allowedIpsParam)) {
            throw new TranslatableException("Allowed IPs must be in CIDR notation: x.x.x.x/x - %s", allowedIpsParam);
        }
        
        List<VerbToUrl> restrictions = null;
        // A named restriction is looked up by id or name and must exist; its verb-to-URL list is
        // handed to the token.
        if (tokenRestriction != null) {
            AuthTokenRestriction restriction = atrFactory
                    .getAuthTokenRestrictionByIdOrName(tokenRestriction);
            if (restriction == null) {
                throw new TranslatableException("Token not found for id or name: %s", tokenRestriction);
            }
            
            restrictions = restriction.getRestrictionList();
        } else if (systemConfiguration.isRequireTokenRestriction()) {
            throw new TranslatableException("Name or id of auth token restriction is required.");
        }

        AuthToken token = null;
        try {
            // The null argument between the description and the allowed IPs is passed through
            // unchanged.
            token = FactoryLookup.getAuthTokenFactory().createAuthToken(user, time, description,
                    null, allowedIpsParam, restrictions);
        } catch (AirSecurityException e) {
            // Only AirSecurityException is audited as a failure, with null name and id because no
            // token exists; other exceptions propagate without an audit entry.
            SecurityAuditHelper.saveCreateAuditEntry("Failure", AuthToken.class, null, null);
            throw e;
        }
        SecurityAuditHelper.saveCreateAuditEntry("Success", AuthToken.class, token.toString(), token.getId());
        // Only the token string is returned; the expiry, restrictions and id are not echoed back.
        return new JSONObject().put("token", token.getToken());
    }
}
