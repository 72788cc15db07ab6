/*
 * REST endpoints under /authTokenRestriction manage named restrictions, each holding a list of
 * verb-to-URL pairs that auth tokens can be limited to. getBasicJSON supplies name, id and
 * description and getLinkedJSON supplies the pair list; the inherited toJSON and toResponse
 * combine them according to the requested output types. saveRestriction creates or updates the
 * name and description, writes an audit entry, then replaces the whole pair list through
 * setRestrictionsFromJson. Each create, update and delete records a Success or Failure audit entry
 * with the restriction's name and id.
 */
package com.torrotix.security.rest.token;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.web.util.DeployTableFilter;
import com.torrotix.security.SecurityAuditHelper;
import com.torrotix.security.persistence.AuthTokenRestrictionFactory;
import com.torrotix.security.token.AuthTokenRestriction;
import com.torrotix.security.token.Verb;
import com.torrotix.security.token.VerbToUrl;

import java.util.UUID;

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
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Represents the authTokenRestriction resource
 *
 */
@Path("/authTokenRestriction")
public class AuthTokenRestrictionResource extends AbstractResource<AuthTokenRestriction> {

    @Override
    protected JSONObject getBasicJSON(AuthTokenRestriction restriction) throws Exception {
        JSONObject json = new JSONObject();

        json.put("name", restriction.getName());
        json.put("id", restriction.getId());
        json.put("description", restriction.getDescription());

        return json;
    }

    /**
     * The LINKED view: one {verb, url} object per entry of the restriction list, in list order.
     */
    @Override
    protected JSONObject getLinkedJSON(AuthTokenRestriction restriction) throws Exception {
        JSONObject json = new JSONObject();

        JSONArray array = new JSONArray();
        for (VerbToUrl verbToUrl : restriction.getRestrictionList()) {
            array.put(getVerbToUrlJson(verbToUrl));
        }
        json.put("restrictions", array);

        return json;
    }

    /**
     * DeployTableFilter takes its query and the requested output types from the URI and request,
     * so the client chooses both filtering and which JSON sections appear.
     */
    @GET
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getRestrictions(@Context HttpServletRequest request,
                                    @Context UriInfo uriInfo) throws Exception {
        DeployTableFilter<AuthTokenRestriction> filter =
                new DeployTableFilter<>(uriInfo, request, AuthTokenRestriction.class);

        return toResponse(filter.getResult(), filter.getRequestedOutputTypes());
    }

    /**
     * The path value is resolved by AuthTokenRestrictionParam as a UUID or a name; the reply
     * includes both the basic fields and the verb-to-URL list.
     */
    @GET
    @Path("/{restrictionId}")
    @Produces({ MediaType.APPLICATION_JSON })
    public JSONObject getRestriction(@PathParam("restrictionId") AuthTokenRestrictionParam restrictionParam) throws Exception {
        AuthTokenRestriction restriction = restrictionParam.getValue();
        return toJSON(restriction, JSONOutputType.BASIC, JSONOutputType.LINKED);
    }

    @PUT
    @Produces({ MediaType.APPLICATION_JSON })
    public JSONObject saveRestriction(String input) throws Exception {
        JSONObject submittedJson = new JSONObject(input);

        // existingId is read as a UUID; when it is present the restriction is updated, otherwise a
        // new one is created under the given name.
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "existingId");
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        JSONArray verbToUrls = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "restrictions");
        AuthTokenRestriction restriction = null;

        if (existingId != null) {
            try {
                restriction = getAuthTokenRestrictionFactory().getAuthTokenRestrictionForId(existingId);
                // An unknown id is logged as a Failure with an empty id and answered with 400
                // instead of 404.
                if (restriction == null) {
                    SecurityAuditHelper.saveUpdateAuditEntry("Failure", AuthTokenRestriction.class, name, "");
                    throw new WebApplicationException(Response.Status.BAD_REQUEST);
                }
                restriction.setName(name);
                restriction.setDescription(description);
            }
            catch (TranslatableException e) {
                SecurityAuditHelper.saveUpdateAuditEntry("Failure", AuthTokenRestriction.class, name, "");
                throw e;
            }
            // On success the id comes from the loaded restriction, not from the submitted value.
            SecurityAuditHelper.saveUpdateAuditEntry("Success", AuthTokenRestriction.class, name, restriction.getId().toString());
        }
        else {
            try {
                restriction = getAuthTokenRestrictionFactory().createAuthTokenRestriction(name, description);
            }
            catch (TranslatableException e) {
                SecurityAuditHelper.saveCreateAuditEntry("Failure", AuthTokenRestriction.class, name, "");
                throw e;
            }
            SecurityAuditHelper.saveCreateAuditEntry("Success", AuthTokenRestriction.class, name, restriction.getId().toString());
        }

        // Runs for both branches after the audit entry, replacing all pairs; the reply is BASIC
        // only, so it omits the pairs just saved.
        setRestrictionsFromJson(restriction, verbToUrls);
        return toJSON(restriction, JSONOutputType.BASIC);
    }

    /**
     * Takes the id as a UUID, so names are not accepted here; an unknown id returns 400 without an
     * audit entry.
     */
    @DELETE
    @Path("/{restrictionId}")
    @Produces({ MediaType.TEXT_PLAIN })
    public Response deleteRestriction(@PathParam("restrictionId") UUID id) {
        AuthTokenRestriction restriction = getAuthTokenRestrictionFactory().getAuthTokenRestrictionForId(id);
        if (restriction != null) {
            // Name and id are captured before deletion so both audit entries can still report them
            // afterwards.
            String restrictionName = restriction.getName();
            String restrictionId = restriction.getId().toString();
            try {
                getAuthTokenRestrictionFactory().deleteAuthTokenRestriction(id);
            }
            catch (TranslatableException e) {
                SecurityAuditHelper.saveDeleteAuditEntry(
                        "Failure", AuthTokenRestriction.class, restrictionName, restrictionId);
                throw e;
            }
            SecurityAuditHelper.saveDeleteAuditEntry(
                    "Success", AuthTokenRestriction.class, restrictionName, restrictionId);
            return Response.ok().build();
        }

        return Response.status(Response.Status.BAD_REQUEST).build();
    }

    /**
     * Clears the existing pairs, then creates one VerbToUrl per array element; an empty array
     * leaves the restriction with no pairs, and a two-element array gives two pairs. An element
     * without "url" makes getString throw JSONException after the clear.
     */
    private void setRestrictionsFromJson(AuthTokenRestriction restriction, JSONArray array) throws JSONException {
        restriction.clearRestrictions();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            Verb verb = JSONUtilities.getEnumFromJsonObject(json, Verb.class, "verb");
            String url = json.getString("url");

            getAuthTokenRestrictionFactory().createVerbToUrl(restriction, verb, url);
        }
    }

    private JSONObject getVerbToUrlJson(VerbToUrl verbToUrl) throws JSONException {
        JSONObject json = new JSONObject();
        // The Verb value is put as is, leaving its JSON form to Jettison's conversion.
        json.put("verb", verbToUrl.getVerb());
        json.put("url", verbToUrl.getUrl());

        return json;
    }

    /**
     * Looked up through FactoryLookup on each call instead of being held in a field.
     */
    private AuthTokenRestrictionFactory getAuthTokenRestrictionFactory() {
        return FactoryLookup.getAuthTokenRestrictionFactory();
    }
}
