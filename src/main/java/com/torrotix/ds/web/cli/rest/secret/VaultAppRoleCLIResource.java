/*
 * Serves CLI REST calls for Vault AppRoles, each of which belongs to one Vault secret store, with
 * storage in a VaultAppRoleFactory and JSON output and team security from the SecuredResource
 * base. The single-role endpoints take an optional "store" and a required "vaultAppRole" query
 * parameter, and they must pass the store parameter to the role parameter through
 * setSecretStoreParam before calling getValue, so the role is looked up with that store. Create
 * takes the store from the JSON body instead, builds a security resource from its team mappings,
 * and then has the factory create the role. Update changes only the fields present in the body.
 * Export output hides the secret ID.
 */
package com.torrotix.ds.web.cli.rest.secret;

import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.secret.vault.VaultAppRole;
import com.torrotix.ds.secret.vault.VaultAppRoleFactory;
import com.torrotix.ds.secret.vault.VaultSecretStore;
import com.torrotix.ds.web.param.secret.vault.VaultAppRoleParam;
import com.torrotix.ds.web.param.secret.vault.VaultSecretStoreParam;
import com.torrotix.ds.web.rest.security.SecuredResource;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.ds.web.wadl.annotation.Template;
import com.torrotix.security.SecurityResource;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * CLI Resource
 */
@Path("/vault/appRole")
public class VaultAppRoleCLIResource extends SecuredResource<VaultAppRole> {

    static {
        try {
            // Create template: store, name and roleId are listed as required.
            CREATE_VAULT_APPROLE_TEMPLATE = new JSONObject()
                .put("store", "Name/ID of the Vault store (Required)")
                .put("name", "The Vault App Role Name (Required, Unique per Vault store)")
                .put("roleId", "The Vault Role ID (Required)")
                .put("secretId", "The Vault Secret ID (Optional)");
            // Update template: every field is optional and is applied only when present; see
            // updateString.
            UPDATE_VAULT_APPROLE_TEMPLATE = new JSONObject()
                .put("name", "The Vault App Role Name (Optional, Unique per Vault store)")
                .put("roleId", "The Vault Role ID (Optional)")
                .put("secretId", "The Vault Secret ID (Optional)");
        }
        catch(JSONException e) {
            // A failure here aborts class initialization, so the resource cannot load without its
            // templates.
            throw new RuntimeException(e);
        }
    }

    public static final JSONObject CREATE_VAULT_APPROLE_TEMPLATE;
    public static final JSONObject UPDATE_VAULT_APPROLE_TEMPLATE;
    
    /**
     * set up in constructors
     */
    private VaultAppRoleFactory appRoleFactory = null;

    /**
     * Constructor
     */
    public VaultAppRoleCLIResource() {
        this(FactoryLookup.getVaultAppRoleFactory());
    }

    /**
     * Constructor
     *
     * @param appRoleFactory
     *            VaultAppRoleFactory to use for data retrieval
     */
    public VaultAppRoleCLIResource(VaultAppRoleFactory appRoleFactory) {
        this.appRoleFactory = appRoleFactory;
        // The field is assigned first, but a null factory still fails construction here with a
        // NullPointerException.
        Objects.requireNonNull(appRoleFactory);
    }

    @Override
    public JSONObject getBasicJSON(VaultAppRole target) throws Exception {
        return target.toJSON();
    }

    @Override
    protected JSONObject getExtendedJSON(VaultAppRole target) throws Exception {
        // Unlike the basic JSON, this object holds only the "extendedSecurity" key and no role
        // data.
        JSONObject json = new JSONObject();
        json.put("extendedSecurity", getExtendedSecurityJSON(target));
        return json;
    }

    @Override
    protected JSONObject getExportJSON(VaultAppRole target) throws Exception {
        JSONObject result = super.getExportJSON(target);
        // The secret ID stays null when the role has none, and becomes the fixed text "****"
        // otherwise, so export never carries the real value while still showing whether one is
        // set.
        String secretId = null;
        if (target.getSecretId() != null) {
            // obfuscate the secret id
            secretId = "****";
        }
        // Starts from the base export JSON and adds id, name, roleId, the masked secretId and the
        // owning store's id.
        result.put("id", target.getId().toString())
            .put("name", target.getName())
            .put("roleId", target.getRoleId())
            .put("secretId", secretId)
            .put("storeId", target.getVaultSecretStore().getId());
        return result;
    }

    /**
     * Return a list of the Vault App Roles within the given Vault server store as a JSON Array
     *
     * @return JSONArray with the vault app roles
     * @throws Exception if there are issues generating the list
     */
    @GET
    @Path("/appRolesInStore")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("List the Vault AppRoles for a Vault store")
    @Description("This command returns a list of app roles within the given"
                    + " Vault store represented as a JSON Array.")
    public JSONArray getVaultAppRoles(@Required
                                            @Description("Name or ID of the Vault AppRole to retrieve")
                                            @QueryParam("store") VaultSecretStoreParam vaultParam)
                                            throws Exception {
        VaultSecretStore vault = vaultParam.getValue();
        List<VaultAppRole> appRoles = appRoleFactory.getVaultAppRoles(vault);
        // Each role in the store is rendered with BASIC output, which comes from
        // VaultAppRole.toJSON.
        return toJSON(appRoles, JSONOutputType.BASIC);
    }


    /**
     * Create a new Vault App Role
     *
     * @param input
     *            JSON representation of the newly created VaultAppRole
     * @return the newly created VaultAppRole as a JSON
     * @throws Exception for any incorrect/missing information
     */    
    @POST
    @Path("/create")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Create a new Vault App Role")
    @Template(value = "CREATE_VAULT_APPROLE_TEMPLATE")
    public JSONObject createVaultAppRole(String input) throws Exception {
        JSONObject submittedJson = new JSONObject(input);
        
        // The store comes from the body's "store" field here, not from a query parameter as on the
        // other endpoints.
        VaultSecretStoreParam vaultParam =
                new VaultSecretStoreParam(getString(submittedJson,"store"));
        VaultSecretStore vault = vaultParam.getValue();
        String name = getString(submittedJson,"name");
        String roleId = getString(submittedJson, "roleId");
        // secretId is read with the same helper as the fields the template marks as required.
        String secretId = getString(submittedJson, "secretId");

        // The security resource is built before the role and uses the body's "teamMappings"
        // together with the role name.
        SecurityResource secres =
                createSecurityResource(VaultAppRole.class,
                                       appRoleFactory,
                                       submittedJson,
                                       "teamMappings",
                                       name);

        VaultAppRole vaultAppRole = appRoleFactory.createVaultAppRole(vault, name, roleId, secretId, secres);
        return toJSON(vaultAppRole, JSONOutputType.ALL);
    }


    /**
     * Get Vault App Role information based on given Vault Server
     *
     * @param vaultParam - query parameter for VaultSecretStoreParam
     *            Name or ID of the Vault Secret Store the role lives in
     * @param vaultAppRoleParam - query parameter for VaultAppRoleParam
     *            Name or ID of the Vault Role
     */    
    @GET
    @Path("/info")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get information about a Vault AppRole")
    public JSONObject getVaultAppRole(@Description("Store ID/Name") @QueryParam("store") VaultSecretStoreParam vaultParam,
    @Required @Description("Name or ID of the Vault App Role") @QueryParam("vaultAppRole") VaultAppRoleParam vaultAppRoleParam) throws Exception {
        // The store parameter is not marked @Required, so vaultParam may be null when the query
        // omits it; it must be set before getValue.
        vaultAppRoleParam.setSecretStoreParam(vaultParam);
        return toJSON(vaultAppRoleParam.getValue(), JSONOutputType.ALL);
    }

    
    /**
     * Update a Vault App Role with new information from a JSON object,
     * @param storeParam - query parameter for VaultSecretStoreParam
     * @param appRoleParam - query parameter for VaultAppRoleParam
     *            Name or ID of the Vault Role
     * @param input of description about Vault App Role
     *
     * @return VaultAppRole JSONObject updated
     */    
    @POST
    @Path("/update")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Update a Vault AppRole")
    @Template(value = "UPDATE_VAULT_APPROLE_TEMPLATE")
    public JSONObject updateVaultAppRole(
    @Description("Vault ID/Name") @QueryParam("store") VaultSecretStoreParam storeParam,
    @Required @Description("Name or ID of the Vault App Role") @QueryParam("vaultAppRole") VaultAppRoleParam appRoleParam,
    String input) throws Exception {
        // The store must be set before getValue resolves the role.
        appRoleParam.setSecretStoreParam(storeParam);
        JSONObject submittedJson = new JSONObject(input);
        VaultAppRole vaultAppRole = appRoleParam.getValue();
        // Each setter runs only when its key is present; for example, a body of {"roleId":"r2"}
        // changes roleId and leaves name and secretId as they were.
        updateString(submittedJson, "name", vaultAppRole::setName);
        updateString(submittedJson, "roleId", vaultAppRole::setRoleId);
        updateString(submittedJson, "secretId", vaultAppRole::setSecretId);

        JSONArray teams = submittedJson.optJSONArray("teamMappings");
        // Team mappings are replaced only when the body has a "teamMappings" array.
        if (teams != null) {
          saveTeamMappings(vaultAppRole, teams);
        }

        return toJSON(vaultAppRole, JSONOutputType.ALL);
    }
        
    /**
     * Delete existing Vault AppRole
     * @param vaultParam - query parameter for VaultSecretStoreParam
     * @param vaultAppRoleParam - query parameter for VaultAppRoleParam
     *            Name or ID of the Vault Role
     */    
    @DELETE
    @Summary("Delete a Vault AppRole")
    public void deleteVaultAppRole(@Description("Vault ID/Name") @QueryParam("store") VaultSecretStoreParam vaultParam,
    @Required @Description("Name or ID of the Vault App Role") @QueryParam("vaultAppRole") VaultAppRoleParam vaultAppRoleParam) {
        // The store is set before the role is resolved, as in the lookup and update endpoints.
        vaultAppRoleParam.setSecretStoreParam(vaultParam);
        VaultAppRole vaultAppRole = vaultAppRoleParam.getValue();
        appRoleFactory.deleteVaultAppRole(vaultAppRole);
    }

    @Override
    protected VaultAppRole getSecuredById(UUID id) {
        // Resolves by UUID alone, with no store parameter set.
        return new VaultAppRoleParam(id).getValue();
    }

    private String getString(JSONObject json, String attr) {
        // Delegates to the inherited getStringFromJsonObject so that every read of the body goes
        // through one helper.
        return getStringFromJsonObject(json, attr);
    }

    /**
     * Applies the value of the given attribute only when it is present.
     */
    private void updateString(JSONObject obj, String name, Consumer<String> func) {
      // The has check is what turns a missing key into "leave unchanged" rather than a write.
      if (obj.has(name)) {
        String value = getString(obj, name);
        func.accept(value);
      }
    }


}
