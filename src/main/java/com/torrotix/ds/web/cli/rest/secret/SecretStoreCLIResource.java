/*
 * Serves CLI REST calls that list, show, create, update and delete secret stores, with storage
 * handled by a SecretStoreFactory and JSON output and team security by the SecuredResource base. A
 * store named in a request is found through the "store" query parameter, whose SecretStoreParam
 * resolves a name or id on getValue. Create parses the JSON body, builds team mappings, then asks
 * the factory for a Vault store. Update applies the body to an existing store and replaces team
 * mappings only when the body carries them. The static block builds the templates that the
 * @Template annotations name.
 */
package com.torrotix.ds.web.cli.rest.secret;

import com.torrotix.commons.util.json.JettisonUtils;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.persistence.DuplicateNameException;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.secret.SecretStore;
import com.torrotix.ds.secret.SecretStoreFactory;
import com.torrotix.ds.secret.vault.VaultSecretStore;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.web.param.secret.SecretStoreParam;
import com.torrotix.ds.web.rest.security.SecuredResource;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.ds.web.wadl.annotation.Template;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.TeamSpace;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/secretstore")
@Summary("Resources for managing secret stores.")
public class SecretStoreCLIResource
        extends SecuredResource<SecretStore> {

    static {
      JSONObject temp;
      try {
        // TEAMMAPPINGS_TEMPLATE must be assigned before the Vault template is built, because that
        // template embeds it under "teamMappings".
        temp = new JSONObject().put("teamId", "ID of a team, either this field or teamLabel are needed to specify a team")
          .put("teamLabel",  "Name of the team to map the environment to, either this field or teamId are needed to specify a team")
          .put("resourceRoleId", "Id of Resource Type to apply to this team mapping (optional, can specify either this or resourceRoleLabel")
          .put("resourceRoleLabel", "Name of Resource Type to apply to this team mapping (optional, can specify either this or resourceRoleId");

        TEAMMAPPINGS_TEMPLATE = temp;

        temp =  new JSONObject()
          .put("type", "vault")
          .put("name", "Secret Store name")
          .put("description", "Secret Store description")
          .put("url", "Vault Server URL")
          .put("namespace", "Vault Server Namespace (optional)")
          .put("teamMappings", SecretStoreCLIResource.TEAMMAPPINGS_TEMPLATE);

        VAULT_JSON_TEMPLATE = temp;

      }
      catch(JSONException e) {
        // Rethrowing unchecked makes class initialization fail with ExceptionInInitializerError,
        // so the resource cannot load without its templates.
        throw new RuntimeException(e);
      }
    }

    
    public static final JSONObject TEAMMAPPINGS_TEMPLATE;
    public static final JSONObject VAULT_JSON_TEMPLATE;

    private final SecretStoreFactory ssFact;

    public SecretStoreCLIResource(SecretStoreFactory ssFact) {
        this.ssFact = ssFact;
        // The field is assigned first, but a null factory still fails construction here with a
        // NullPointerException.
        Objects.requireNonNull(ssFact);
    }

    public SecretStoreCLIResource() {
        this(FactoryLookup.getSecretStoreFactory());
    }

    @Override
    protected UDSecured getSecuredById(UUID id) {
        // Uses the same name-or-id lookup as the query parameters, with the UUID in string form.
        return new SecretStoreParam(id.toString()).getValue();
    }

    @Override
    protected JSONObject getBasicJSON(SecretStore target)
            throws Exception {
        return target.getBasicJSON();
    }


    @Override
    protected JSONObject getExtendedJSON(SecretStore target)
            throws Exception {
        JSONObject json = target.getExtendedJSON();
        // Adds the team security details from the base class to the store's own extended JSON.
        json.put("extendedSecurity", getExtendedSecurityJSON(target));
        return json;
    }

    @GET
    @Path("/info")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get information about a secret store.")
    @Description("This command returns a JSON representation of a secret store.")
    public JSONObject getSecretStore(@Required
    @Description("Name or id of the secret store.")
    @QueryParam("store") SecretStoreParam store) throws Exception {
        // ALL output here, while the listing below uses BASIC to keep each entry small.
        return toJSON(store.getValue(), JSONOutputType.ALL);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get information about all secret stores.")
    @Description("This command returns a JSON representation of all secret stores.")
    public JSONArray getSecretStores()
            throws Exception {
        return toJSON(ssFact.getSecretStores(), JSONOutputType.BASIC);
    }

    @POST
    @Path("/vault/create")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Create a secret store.")
    @Template("VAULT_JSON_TEMPLATE")
    public JSONObject createVaultSecretStore(String input)
            throws Exception {
        JSONObject obj = new JSONObject(input);
        VaultSecretStore s = null;
        try {
            Map<TeamSpace, List<SecurityResourceRole>> mappings;
            // optJSONArray yields null when the body has no "teamMappings" key.
            mappings = getTeamSpaceMap(obj.optJSONArray("teamMappings"), SecretStore.class);
            JettisonUtils utils = JettisonUtils.INSTANCE;
            // name and url are read with getString, while description and namespace use optString;
            // the template marks namespace as optional.
            s = ssFact.createVaultSecretStore(
                utils.getString(obj, "name"),
                utils.optString(obj, "description"),
                utils.getString(obj, "url"),
                utils.optString(obj, "namespace"),
                mappings
            );
        } catch (DuplicateNameException dup) {
            // A duplicate name becomes HTTP 409 with the message as plain text; any other
            // exception propagates unchanged.
            throw new WebApplicationException(
                Response.status(Response.Status.CONFLICT)
                    .entity(dup.getMessage())
                    .type(MediaType.TEXT_PLAIN_TYPE)
                    .build()
            );
        }
        // s is set here, because the only failure the catch handles ends in a throw.
        return toJSON(s, JSONOutputType.ALL);
    }

    @POST
    @Path("/vault/update")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Update a secret store.")
    @Template("VAULT_JSON_TEMPLATE")
    public JSONObject updateVaultSecretStore(@Required
    @Description("Name or id of the secret store.")
    @QueryParam("store") SecretStoreParam store, String input) throws Exception {
        SecretStore s = store.getValue();
        JSONObject obj = new JSONObject(input);
        // The store is updated before mappings are saved; if "teamMappings" is absent, the
        // existing mappings stay as they are.
        s.update(obj);

        JSONArray teams = obj.optJSONArray("teamMappings");
        if (teams != null) {
          saveTeamMappings(s, teams);
        }

        return toJSON(s, JSONOutputType.ALL);
    }
    
    @DELETE
    @Path("/deleteSecretStore")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Delete a secret store.")
    public Response deleteSecretStore(@Required
    @Description("Name or id of the secret store.")
    @QueryParam("store") SecretStoreParam store) {
        ssFact.deleteSecretStore(store.getValue());

        // Answers 204 No Content with an empty body.
        return Response.noContent().build();
    }
}
