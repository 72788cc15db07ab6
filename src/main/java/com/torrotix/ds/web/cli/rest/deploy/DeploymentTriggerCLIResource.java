/*
 * Exposes deployment triggers over REST for the CLI, and converts them to and from JSON for
 * environment export and import. Each trigger ties together an environment, a component, an
 * application process (held only by ID) and an executing user. Reads fetch triggers from the
 * deployment trigger factory, look up process names in a batch, and serialize them with toJSON.
 * Import turns a name-based JSON array into ImportedDeploymentTrigger values, keeps the existing
 * triggers that match, deletes the rest and then creates the new ones. All persistence goes
 * through factories fetched from FactoryLookup on each call, so the resource keeps no state of its
 * own.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessFactory;
import com.torrotix.ds.subsys.deploy.config.environment.DeploymentTrigger;
import com.torrotix.ds.subsys.deploy.config.environment.DeploymentTriggerFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.web.cli.CLIUtilities;
import com.torrotix.ds.web.param.deploy.ApplicationProcessParam;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.param.deploy.EnvironmentParam;
import com.torrotix.ds.web.rest.config.EnvironmentResource;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.ds.web.wadl.annotation.Template;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.UserFactory;
import com.torrotix.security.rest.user.UserParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/deploymentTrigger")
@Summary("Resources for reading, creating, and deleting deployment triggers.")
public class DeploymentTriggerCLIResource {
    public static final JSONObject CREATE_JSON_TEMPLATE;

    static {
        // JSONObject.put declares the checked JSONException, which a static initializer cannot
        // throw. Rethrowing it unchecked makes any failure stop class initialization instead of
        // leaving the template null.
        try {
            CREATE_JSON_TEMPLATE = new JSONObject()
                .put("environment", "Required. ID of the environment.")
                .put("component", "Required. Name or ID of the component.")
                .put("applicationProcess", "Required. ID of the application process.")
                .put("executingUser", "Required. Name or ID of the user to execute the deployment.");
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * A trigger that has been resolved during import but not yet stored. Any lookup that found
     * nothing leaves a null field here, which isValid then reports.
     */
    private static class ImportedDeploymentTrigger {
        public final Environment environment;
        public final Component component;
        public final ApplicationProcess applicationProcess;
        public final SecurityUser executingUser;
        
        public ImportedDeploymentTrigger(Environment environment,
                Component component, ApplicationProcess applicationProcess,
                SecurityUser executingUser) {
            this.environment = environment;
            this.component = component;
            this.applicationProcess = applicationProcess;
            this.executingUser = executingUser;
        }
        
        public boolean isValid() {
            return environment != null && component != null
                    && applicationProcess != null && executingUser != null;
        }
        
        /**
         * Compares this value with a stored trigger field by field. The application process is
         * compared by ID because a stored trigger only holds the process ID. The stored trigger's
         * environment, component and user must be non-null, since equals is called on each of
         * them.
         */
        public boolean matches(DeploymentTrigger deploymentTrigger) {
            return deploymentTrigger.getEnvironment().equals(environment)
                    && deploymentTrigger.getComponent().equals(component)
                    && deploymentTrigger.getApplicationProcessId().equals(applicationProcess.getId())
                    && deploymentTrigger.getExecutingUser().equals(executingUser);
        }
    }

    /**
     * Returns a new instance on every call, which works because the class keeps no per-instance
     * state.
     */
    public static DeploymentTriggerCLIResource getInstance() {
        return new DeploymentTriggerCLIResource();
    }

    /**
     * Builds the full read representation: the environment through EnvironmentResource, plus
     * id/name pairs for the component, the process and the user. The process name is passed in
     * because the trigger stores only the process ID, which lets callers look names up in bulk.
     * The user's "name" here is the display name.
     */
    private JSONObject toJSON(DeploymentTrigger deploymentTrigger, String applicationProcessName) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", deploymentTrigger.getId());
        Environment environment = deploymentTrigger.getEnvironment();
        result.put("environment", EnvironmentResource.getInstance().toJSON(environment));
        Component component = deploymentTrigger.getComponent();
        JSONObject componentJSON = new JSONObject();
        componentJSON.put("id", component.getId());
        componentJSON.put("name", component.getName());
        result.put("component", componentJSON);
        JSONObject applicationProcessJSON = new JSONObject();
        applicationProcessJSON.put("id", deploymentTrigger.getApplicationProcessId());
        applicationProcessJSON.put("name", applicationProcessName);
        result.put("applicationProcess", applicationProcessJSON);
        SecurityUser executingUser = deploymentTrigger.getExecutingUser();
        JSONObject executingUserJSON = new JSONObject();
        executingUserJSON.put("id", executingUser.getId());
        executingUserJSON.put("name", executingUser.getDisplayName());
        result.put("executingUser", executingUserJSON);
        return result;
    }
    
    /**
     * Produces the portable form read by importDeploymentTriggersFromJSON: only the names of the
     * component, process and executing user, with no IDs and no environment. The import resolves
     * these names against whatever environment it is given. Process names come from one batch
     * lookup keyed by ID, so an ID absent from that map gives a null name.
     */
    public JSONArray getExportJSON(List<DeploymentTrigger> deploymentTriggers)
            throws Exception {
        JSONArray result = new JSONArray();
        List<UUID> applicationProcessIds = deploymentTriggers.stream().map(dt -> dt.getApplicationProcessId()).collect(Collectors.toList());
        HashMap<UUID, String> applicationProcessNames = getApplicationProcessFactory().getApplicationProcessNamesForIds(applicationProcessIds);
        for (DeploymentTrigger deploymentTrigger : deploymentTriggers) {
            JSONObject deploymentTriggerJSON = new JSONObject();
            deploymentTriggerJSON.put("component", deploymentTrigger.getComponent().getName());
            deploymentTriggerJSON.put("applicationProcess", applicationProcessNames.get(deploymentTrigger.getApplicationProcessId()));
            deploymentTriggerJSON.put("executingUser",
                    deploymentTrigger.getExecutingUser().getName());
            result.put(deploymentTriggerJSON);
        }
        return result;
    }
    
    /**
     * Makes the environment's triggers match the given array. Example: existing triggers A and B,
     * input A and C. A is matched and dropped from the delete list, C is queued for creation, B is
     * deleted, and only C is returned. The result therefore lists just the newly created triggers,
     * not the kept ones.
     */
    public List<DeploymentTrigger> importDeploymentTriggersFromJSON(
            JSONArray deploymentTriggers, Environment environment)
                    throws Exception {
        List<ImportedDeploymentTrigger> deploymentTriggersToCreate = new ArrayList<>();
        // Starts as every current trigger. Each matched import removes its match, so what remains
        // after the loop is exactly what the input no longer mentions.
        List<DeploymentTrigger> deploymentTriggersToDelete = getDeploymentTriggerFactory().getDeploymentTriggers(environment);
        for (int i = 0; i < deploymentTriggers.length(); i++) {
            JSONObject deploymentTriggerJSON = deploymentTriggers.getJSONObject(i);
            String[] requiredProperties = new String[] {
                "component",
                "applicationProcess",
                "executingUser"
            };
            CLIUtilities.checkRequiredJsonProperties(deploymentTriggerJSON, requiredProperties);
            String componentName = deploymentTriggerJSON.getString("component");
            String applicationProcessName = deploymentTriggerJSON.getString("applicationProcess");
            String executingUserName = deploymentTriggerJSON.getString("executingUser");
            // Components are looked up by name alone, while the process name is resolved within
            // the environment's application, so the same process name in another application is
            // not picked up.
            Component component = getComponentFactory().getComponentForName(componentName);
            ApplicationProcess applicationProcess = getApplicationProcessFactory().getApplicationProcessForName(
                    environment.getApplication(), applicationProcessName);
            SecurityUser executingUser = getUserFactory().getUserByName(executingUserName);
            ImportedDeploymentTrigger intermediate = new ImportedDeploymentTrigger(
                    environment, component, applicationProcess, executingUser);
            // Import stops at the first entry that does not resolve. Deletes and creates only run
            // after the loop, so such a failure leaves the stored triggers unchanged.
            if (!intermediate.isValid()) {
                throw new TranslatableException("A deployment trigger could not be imported."
                        + " Could not find component \"%s\", application process \"%s\","
                        + " and/or user \"%s\".",
                        componentName, applicationProcessName, executingUserName);
            }
            // Existing triggers that match an imported one are kept; the remaining ones are deleted below
            boolean isPreexisting = deploymentTriggersToDelete.removeIf(intermediate::matches);
            // Once the first copy of a repeated input entry has claimed its match, later copies
            // find nothing to remove and are queued for creation too.
            if (!isPreexisting) {
                deploymentTriggersToCreate.add(intermediate);
            }
        }
        // All stale triggers are removed in one call before any new trigger is created.
        getDeploymentTriggerFactory().deleteDeploymentTriggersForEnvironment(deploymentTriggersToDelete, environment);
        List<DeploymentTrigger> result = new ArrayList<>();
        for (ImportedDeploymentTrigger intermediate : deploymentTriggersToCreate) {
            DeploymentTrigger deploymentTrigger = getDeploymentTriggerFactory().createDeploymentTrigger(
                    intermediate.environment, intermediate.component,
                    intermediate.applicationProcess, intermediate.executingUser);
            result.add(deploymentTrigger);
        }
        return result;
    }
    
    @GET
    @Path("/{deploymentTriggerId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get information about a single deployment trigger.")
    @Description("This command returns a JSON representation of a single deployment trigger.")
    public JSONObject getDeploymentTrigger(
            @Required
            @Description("ID of the deployment trigger.")
            @PathParam("deploymentTriggerId") UUID deploymentTriggerId)
                    throws Exception {
        // The process name needs its own lookup because the trigger carries only the process ID.
        DeploymentTrigger deploymentTrigger = getDeploymentTriggerFactory().getDeploymentTrigger(deploymentTriggerId);
        UUID applicationProcessId = deploymentTrigger.getApplicationProcessId();
        String applicationProcessName = getApplicationProcessFactory().getApplicationProcessNameForId(applicationProcessId);
        return toJSON(deploymentTrigger, applicationProcessName);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get information about all deployment triggers for an environment.")
    @Description("This command returns a JSON representation of all deployment triggers for an environment.")
    public JSONArray getDeploymentTriggers(
            @Required
            @Description("ID of the environment.")
            @QueryParam("environment") EnvironmentParam environmentParam)
            throws Exception {
        JSONArray result = new JSONArray();
        List<DeploymentTrigger> deploymentTriggers = getDeploymentTriggerFactory().getDeploymentTriggers(environmentParam.getValue());
        // An environment with no triggers returns an empty array and skips the batch name lookup
        // altogether.
        if (!deploymentTriggers.isEmpty()) {
            List<UUID> applicationProcessIds = deploymentTriggers.stream().map(dt -> dt.getApplicationProcessId()).collect(Collectors.toList());
            HashMap<UUID, String> applicationProcessNames = getApplicationProcessFactory().getApplicationProcessNamesForIds(applicationProcessIds);
            for (DeploymentTrigger deploymentTrigger : deploymentTriggers) {
                UUID applicationProcessId = deploymentTrigger.getApplicationProcessId();
                String applicationProcessName = applicationProcessNames.get(applicationProcessId);
                result.put(toJSON(deploymentTrigger, applicationProcessName));
            }
        }
        return result;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Create a deployment trigger.")
    @Description("This command creates a deployment trigger for the given environment, component, application process, and user.")
    @Template("CREATE_JSON_TEMPLATE")
    public JSONObject createDeploymentTrigger(String input) throws Exception {
        CLIUtilities.assertNonEmptyInput(input);
        JSONObject submittedJSON = new JSONObject(input);
        String[] requiredProperties = new String[] {
            "environment",
            "component",
            "applicationProcess",
            "executingUser"
        };
        CLIUtilities.checkRequiredJsonProperties(submittedJSON, requiredProperties);
        String environmentString = submittedJSON.getString("environment");
        String componentString = submittedJSON.getString("component");
        String applicationProcessString = submittedJSON.getString("applicationProcess");
        String executingUserString = submittedJSON.getString("executingUser");
        
        // Each param object turns the submitted string into an entity. Per the template, the
        // component and user may be given by name or ID, while the environment and process are
        // IDs.
        EnvironmentParam environmentParam = new EnvironmentParam(environmentString);
        ComponentParam componentParam = new ComponentParam(componentString);
        ApplicationProcessParam applicationProcessParam = new ApplicationProcessParam(applicationProcessString);
        UserParam executingUserParam = new UserParam(executingUserString);
        
        ApplicationProcess applicationProcess = applicationProcessParam.getValue();
        DeploymentTrigger deploymentTrigger = getDeploymentTriggerFactory().createDeploymentTrigger(
                environmentParam.getValue(), componentParam.getValue(), applicationProcess, executingUserParam.getValue());
        // The process entity is already loaded, so its name is used directly instead of a second
        // lookup by ID.
        return toJSON(deploymentTrigger, applicationProcess.getName());
    }

    @DELETE
    @Path("/{deploymentTriggerId}")
    @Summary("Delete a deployment trigger.")
    @Description("This command deletes a deployment trigger with the given ID.")
    public void deleteDeploymentTrigger(
            @Required
            @Description("ID of the deployment trigger.")
            @PathParam("deploymentTriggerId") UUID deploymentTriggerId) {
        // Delegates straight to the factory. The method returns void, so the response has no body.
        getDeploymentTriggerFactory().deleteDeploymentTrigger(deploymentTriggerId);
    }

    @GET
    @Path("/executingUsers/{environment}")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get all users that can run deployment triggers.")
    @Description("This command returns a JSON representation of all users that can run deployment triggers.")
    public JSONArray getUsersThatCanRunDeploymentTriggers(
            @Required
            @Description("ID of the environment.")
            @PathParam("environment") EnvironmentParam environmentParam)
            throws Exception {
        // Builds id, name and displayName for each user. The name field carries the login name
        // and displayName carries the display name.
        Environment environment = environmentParam.getValue();
        List<SecurityUser> executingUsers = getDeploymentTriggerFactory().getUsersThatCanRunDeploymentTriggers(environment);
        JSONArray result = new JSONArray();
        for (SecurityUser user : executingUsers) {
            JSONObject userJSON = new JSONObject();
            userJSON.put("id", user.getId());
            userJSON.put("name", user.getName());
            userJSON.put("displayName", user.getDisplayName());
            result.put(userJSON);
        }
        return result;
    }

    /**
     * Each of these getters fetches its factory from FactoryLookup on every call instead of
     * caching it in the resource.
     */
    private DeploymentTriggerFactory getDeploymentTriggerFactory() {
        return FactoryLookup.getDeploymentTriggerFactory();
    }
    
    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }
    
    private ApplicationProcessFactory getApplicationProcessFactory() {
        return FactoryLookup.getApplicationProcessFactory();
    }
    
    private UserFactory getUserFactory() {
        return FactoryLookup.getUserFactory();
    }
}
