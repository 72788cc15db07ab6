/*
 * REST endpoints under "authtoken" list, create or update, fetch and delete auth tokens, going to
 * the auth token factory through FactoryLookup for each operation. saveAuthToken parses the
 * submitted JSON, checks the expiration, then either edits an existing token or builds a new one
 * with an optional verb-to-URL restriction list that is resolved through atrFactory and required
 * when systemConfiguration demands it. Creation and deletion each write a Success or Failure entry
 * through SecurityAuditHelper. getCommonJson holds the shared JSON shape, used both by
 * getBasicJSON and by saveAuthToken's response. The two list endpoints first call
 * assertCurrentUserCanManageSecurity.
 */
package com.torrotix.security.rest.token;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.commons.web.util.TableFilter;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthToken;
import com.torrotix.security.SecurityAuditHelper;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.AuthTokenRestrictionFactory;
import com.torrotix.security.token.AuthTokenRestriction;
import com.torrotix.security.token.VerbToUrl;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Represents the authtoken resource
 *
 */
@Path("authtoken")
public class AuthTokenResource extends AbstractResource<AuthToken> {

    /**
     * Read only for isRequireTokenRestriction when a new token is created.
     */
    private final SystemConfiguration systemConfiguration;
    /**
     * Resolves the submitted restriction name or id when a new token is created.
     */
    private final AuthTokenRestrictionFactory atrFactory;

    public AuthTokenResource() {
        this(SystemConfiguration.getInstance(), FactoryLookup.getAuthTokenRestrictionFactory());
    }

    /**
     * Lets both collaborators be supplied directly instead of taken from the singleton and
     * FactoryLookup.
     */
    public AuthTokenResource(SystemConfiguration systemConfiguration, AuthTokenRestrictionFactory atrFactory) {
        this.systemConfiguration = systemConfiguration;
        this.atrFactory = atrFactory;
    }

    /**
     * Delegates to getCommonJson, so the JSON built by the inherited toJSON calls never includes
     * the token value itself.
     */
    @Override
    protected JSONObject getBasicJSON(AuthToken token) throws Exception {
        return getCommonJson(token);
    }

    /**
     * Paged listing: TableFilter reads its criteria from the request, and the reply pairs the
     * total match count with the page of records rendered with JSONOutputType.ALL.
     */
    @GET
    @Path("table")
    @Produces({ MediaType.APPLICATION_JSON })
    public JSONObject getTokenListTable(@Context HttpServletRequest request) throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();

        TableFilter filter = new TableFilter(request);
        QueryResult<AuthToken> tokens = FactoryLookup.getAuthTokenFactory().getAuthTokensByFilter(filter);
        JSONObject result = new JSONObject();
        result.put("totalRecords", tokens.getTotalRecords());
        result.put("records", toJSON(tokens.getResults(), JSONOutputType.ALL));

        return result;
    }

    /**
     * Keeps only tokens whose system user is null or empty, as StringUtils.isEmpty is true for
     * both; tokens with system users "" and "agent" yield a one-element array.
     */
    @GET
    @Produces({ MediaType.APPLICATION_JSON })
    public JSONArray getTokenList() throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();

        List<AuthToken> tokenList = FactoryLookup.getAuthTokenFactory().getAllAuthTokens();
        List<AuthToken> newList = new ArrayList<AuthToken>();
        for (AuthToken token : tokenList) {
            if (StringUtils.isEmpty(token.getSystemUser())) {
                newList.add(token);
            }
        }

        return toJSON(newList);
    }

    /**
     * Creates a token when existingId is absent, otherwise edits one; the reply adds the token
     * value to the common fields.
     */
    @PUT
    @Produces({ MediaType.APPLICATION_JSON })
    public JSONObject saveAuthToken(String input) throws Exception {
        JSONObject submittedJson = new JSONObject(input);
        String existingId = JSONUtilities.getStringFromJsonObject(submittedJson, "existingId");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        Long expiration = JSONUtilities.getLongFromJsonObject(submittedJson, "expiration");
        String host = JSONUtilities.getStringFromJsonObject(submittedJson, "host");
        String sysName = JSONUtilities.getStringFromJsonObject(submittedJson, "sysUser");
        String userId = JSONUtilities.getStringFromJsonObject(submittedJson, "userId");
        // The null default makes a missing key look the same as no restriction, instead of
        // yielding an empty string.
        String tokenRestriction = submittedJson.optString("restriction", null);

        // The comparison is strict, so an expiration equal to the current millisecond is still
        // accepted.
        if (System.currentTimeMillis() > expiration) {
            throw new TranslatableException("The expiration date must be after the current date");
        }

        AuthToken result;
        // Updating changes only description and expiration; host, sysUser, userId and restriction
        // are ignored and no audit entry is written on this path.
        if (existingId != null) {
            result = FactoryLookup.getAuthTokenFactory().getAuthTokenById(existingId);
            if (result == null) {
                throw new WebApplicationException(Response.Status.NOT_FOUND);
            }
            result.setDescription(description);
            result.setExpiration(expiration);
        }
        else {
            try {
                List<VerbToUrl> restrictions = null;
                // An empty restriction string is treated as absent, the same as a missing key.
                if (tokenRestriction != null && !tokenRestriction.isEmpty()) {
                    AuthTokenRestriction restriction = atrFactory.getAuthTokenRestrictionByIdOrName(tokenRestriction);
                    if (restriction == null) {
                        throw new TranslatableException("Token not found for id or name: %s", tokenRestriction);
                    }
                    restrictions = restriction.getRestrictionList();
                }
                // restrictions == null means auth token is unrestricted.
                else if (systemConfiguration.isRequireTokenRestriction()) {
                    // With restrictions required by configuration, creating a token without a
                    // restriction name or id is refused.
                    throw new TranslatableException("Name or id of auth token restriction is required.");
                }

                SecurityUser user = FactoryLookup.getUserFactory().getUserById(userId);
                result = FactoryLookup.getAuthTokenFactory()
                                      .createAuthToken(user, expiration, description, sysName, host, restrictions);
            }
            catch (AirSecurityException e) {
                SecurityAuditHelper.saveCreateAuditEntry("Failure", AuthToken.class, null, null);
                throw e;
            }
            SecurityAuditHelper.saveCreateAuditEntry("Success", AuthToken.class, result.toString(), result.getId());
        }


        JSONObject responseJson = getCommonJson(result);
        // The secret token value is returned only here, in the save response, and not in other
        // JSON built from getCommonJson.
        responseJson.put("token", result.getToken());
        return responseJson;
    }

    /**
     * Tries the path value as a token value first and falls back to treating it as an id; a null
     * or empty value or no match gives 404.
     */
    @GET
    @Path("{token}")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getAuthToken(@PathParam("token") String token) throws Exception {
        AuthToken authToken = null;
        if (!StringUtils.isEmpty(token)) {
            authToken = FactoryLookup.getAuthTokenFactory().getAuthTokenByToken(token);
            if (authToken == null) {
                authToken = FactoryLookup.getAuthTokenFactory().getAuthTokenById(token);
            }
        }

        if (authToken == null) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }

        return Response.ok().entity(toJSON(authToken)).type(MediaType.APPLICATION_JSON).build();
    }

    @DELETE
    @Path("{token}")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response deleteAuthToken(@PathParam("token") AuthTokenParam authTokenParam) throws Exception {
        // AuthTokenParam has already resolved the token before this method runs, so lookup
        // failures never reach the audit calls below.
        AuthToken token = authTokenParam.getValue();
        try {
            FactoryLookup.getAuthTokenFactory().deleteAuthToken(token);
        }
        catch (AirSecurityException e) {
            SecurityAuditHelper.saveDeleteAuditEntry(
                    "Failure", AuthToken.class, token.toString(), token.getId());
            throw e;
        }
        SecurityAuditHelper.saveDeleteAuditEntry("Success", AuthToken.class, token.toString(), token.getId());
        return Response.ok().build();
    }

    /**
     * Expects token.getUser() to be non-null, as its id and display name are read directly.
     */
    private JSONObject getCommonJson(AuthToken token) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("id", token.getId());
        result.put("expiration", token.getExpiration());
        result.put("sysUser", token.getSystemUser());
        result.put("host", token.getHost());
        result.put("description", token.getDescription());
        result.put("userId", token.getUser().getId());
        result.put("userName", token.getUser().getDisplayName());
        result.put("createdDate", token.getDateCreated());

        return result;
    }
}
