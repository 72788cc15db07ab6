/*
 * Each getter reads one string field of the request JSON and tries to parse it as a UUID through
 * attemptUUIDConversion. When parsing works, the getter looks the object up by id; otherwise it
 * looks it up by name, then passes the outcome to Validation.assertResolved along with the field
 * name. Getters for objects that belong to an application or a component first call getApplication
 * or getComponent, so those parent fields are resolved again on every call. Nothing is cached
 * between calls, so repeated calls hit the factories each time.
 */
package com.torrotix.ds.web.cli;

import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.SnapshotFactory;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionFactory;
import com.torrotix.ds.subsys.deploy.config.VersionMapping;
import com.torrotix.ds.subsys.deploy.config.VersionMappingImpl;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;
import com.torrotix.ds.web.util.Validation;

import java.util.UUID;

import org.codehaus.jettison.json.JSONObject;

/**
 * Resolves objects referenced in a JSON object, either by id or by name,
 * and validates that each referenced object could be resolved.
 */
public class JSONResolver{
    
    /**
     * This is the source of every field the getters read, and it is never replaced after
     * construction.
     */
    private final JSONObject json;
    
    private final ApplicationProcessFactory applicationProcessFactory;
    private final ResourceFactory resourceFactory;
    private final ComponentFactory componentFactory;
    private final SnapshotFactory snapshotFactory;
    private final ApplicationFactory applicationFactory;
    
    public JSONResolver(JSONObject json){
        this.json = json;
        
        // These five factories are fetched once here, while the environment, status and version
        // factories come from FactoryLookup on each use.
        applicationProcessFactory = 
                FactoryLookup.getApplicationProcessFactory();
        resourceFactory = FactoryLookup.getResourceFactory();
        componentFactory = FactoryLookup.getComponentFactory();
        applicationFactory = FactoryLookup.getApplicationFactory();
        snapshotFactory = FactoryLookup.getSnapshotFactory();
    }
    
    public Application getApplication(){
        Application result = null;
        
        String applicationString =
            JSONUtilities.getStringFromJsonObject(json, "application");
        // A parsable id takes precedence over a name. A string that is not a UUID falls through to
        // a name lookup, and an absent field returns null without any check.
        UUID applicationID = attemptUUIDConversion(applicationString);
        if (applicationID != null) {
            result = applicationFactory.getApplicationForId(applicationID);
            Validation.assertResolved(result, "application", applicationID);
        }
        else if (applicationString != null) {
            result = applicationFactory.getApplicationForName(applicationString);
            Validation.assertResolved(result, "application", applicationString);
        }
        
        return result;
    }
    
    public ResourceTemplate getResourceTemplate(){
        ResourceTemplate result = null;
        // The application is resolved before the blueprint is read, so the application field is
        // looked up and checked even when the blueprint is given by id.
        Application application = getApplication();
        
        String blueprintString =
            JSONUtilities.getStringFromJsonObject(json, "blueprint");
        UUID blueprintID = attemptUUIDConversion(blueprintString);
        if (blueprintID != null) {
            result = FactoryLookup.getResourceTemplateFactory()
                .getResourceTemplateForId(blueprintID);
            Validation.assertResolved(result, "blueprint", blueprintID);
        }
        else if (blueprintString != null && application != null) {
            result = application.getBlueprint(blueprintString);
            Validation.assertResolved(result, "blueprint", blueprintString);
        }
        
        return result;
    }
    
    public ApplicationProcess getApplicationProcess(){
        ApplicationProcess result = null;
        Application application = getApplication();
        // Here the application gates both branches: without an application field, not even an
        // applicationProcess id is looked up.
        if (application != null) {
            String applicationProcessString =
                JSONUtilities.getStringFromJsonObject(json, "applicationProcess");
            UUID applicationProcessID = attemptUUIDConversion(applicationProcessString);
            if (applicationProcessID != null) {
                result = applicationProcessFactory.getApplicationProcessForId(applicationProcessID);
                Validation.assertResolved(result, "applicationProcess", applicationProcessID);
            }
            else if (applicationProcessString != null) {
                // The name is looked up together with the resolved application rather than on its
                // own.
                result = applicationProcessFactory.getApplicationProcessForName(application, applicationProcessString);
                Validation.assertResolved(result, "applicationProcess", applicationProcessString);
            }
        }
        
        return result;
    }
    
    public Environment getEnvironment(){
        Environment result = null;
        Application application = getApplication();
        
        String environmentString =
            JSONUtilities.getStringFromJsonObject(json, "environment");
        UUID environmentID = attemptUUIDConversion(environmentString);
        if (environmentID != null) {
            result = getEnvironmentFactory().getEnvironmentForId(environmentID);
            Validation.assertResolved(result, "environment", environmentID);
            
        }
        else if (environmentString != null && application != null) {
            result = application.getEnvironment(environmentString);
            Validation.assertResolved(result, "environment", environmentString);
        }
        
        return result;
    }
    
    public Status getStatusForSnapshot(){
        Status result = null;
        
        String statusString =
            JSONUtilities.getStringFromJsonObject(json, "status");
        UUID statusID = attemptUUIDConversion(statusString);
        if (statusID != null) {
            result = getStatusFactory().getStatus(statusID);
            Validation.assertResolved(result, "status", statusID);
        }
        else{
            result = getStatusFactory().getSnapshotStatus(statusString);
            Validation.assertResolved(result, "status", statusString);
        }
        
        return result;
    }
    
    public Snapshot getSnapshot(){
        Snapshot result = null;
        Application application = getApplication();
        
        String snapshotString =
            JSONUtilities.getStringFromJsonObject(json, "snapshot");
        UUID snapshotID = attemptUUIDConversion(snapshotString);
        if (snapshotID != null) {
            result = snapshotFactory.getSnapshotForId(snapshotID);
            Validation.assertResolved(result, "snapshot", snapshotID);
        }
        else if (snapshotString != null && application != null) {
            result = application.getSnapshot(snapshotString);
            Validation.assertResolved(result, "snapshot", snapshotString);
        }
        
        return result;
    }
    
    /**
     * Components are looked up by name without any application involved.
     */
    public Component getComponent(){
        Component result = null;
        
        String componentString =
            JSONUtilities.getStringFromJsonObject(json, "component");
        UUID componentID = attemptUUIDConversion(componentString);
        if (componentID != null) {
            result = componentFactory.getComponentForId(componentID);
            Validation.assertResolved(result, "component", componentID);
        }
        else if (componentString != null) {
            result = componentFactory.getComponentForName(componentString);
            Validation.assertResolved(result, "component", componentString);
        }
        
        return result;
    }
    
    public Version getVersion(){
        Version result = null;
    
        String versionString =
            JSONUtilities.getStringFromJsonObject(json, "version");
        String componentString =
            JSONUtilities.getStringFromJsonObject(json, "component");

        UUID versionID = attemptUUIDConversion(versionString);
        if (versionID != null) {
            result = getVersionFactory().getVersionForId(versionID);
            Validation.assertResolved(result, "version", versionID);
        }
        else if (versionString != null && componentString != null) {
            Component component = getComponent();
            result = component.getVersion(versionString);
            Validation.assertResolved(result, "version", versionString);
        }
        
        return result;
    }
    
    /**
     * This resolves exactly as getVersion does, except that the name path asks ComponentFactory
     * for a locked version of the component. Both factories come from FactoryLookup directly.
     */
    public Version getLockedVersion(){
        Version result = null;
        
        String versionString =
            JSONUtilities.getStringFromJsonObject(json, "version");
        String componentString =
            JSONUtilities.getStringFromJsonObject(json, "component");
        UUID versionID = attemptUUIDConversion(versionString);
        if (versionID != null) {
            result = FactoryLookup.getVersionFactory().getVersionForId(versionID);
            Validation.assertResolved(result, "version", versionID);
        }
        else if (versionString != null && componentString != null) {
            Component component = getComponent();
            result = FactoryLookup.getComponentFactory().
                getLockedVersionForComponentAndName(component, versionString);
            Validation.assertResolved(result, "version", versionString);
        }
        
        return result;
    }
    
    public ResourceRole getRole(){
        ResourceRole result = null;
        
        String roleString = JSONUtilities.getStringFromJsonObject(
            json, "role");
        UUID roleID = attemptUUIDConversion(roleString);
        if (roleID != null) {
            result = resourceFactory.getResourceRoleForId(roleID);
            
            // should ignore if ghosted
            if (result != null && result.getGhostedDate().longValue() != 0L) {
                return null;
            }
            Validation.assertResolved(result, "role", roleID);
        }
        else if (roleString != null) {
            // A role given by name goes straight to the factory, with no ghosted-date check here.
            result = resourceFactory.getResourceRoleForName(roleString, false);
            Validation.assertResolved(result, "role", roleString);
        }
        
        return result;
    }
    
    /**
     * The mapping is built from the version field alone. Validation.require receives null when
     * neither a version id nor a version name plus a component is present.
     */
    public VersionMapping getVersionMapping(){
        Version version = getVersion();
        Validation.require(version, "version");
        return new VersionMappingImpl(version);
    }
    
    /**
     * Returns null for null input or for any string that UUIDUtil.fromString rejects with
     * IllegalArgumentException. For example, "Production" yields null and sends callers to a name
     * lookup, whereas a name that parses as a UUID is only ever tried as an id.
     */
    private UUID attemptUUIDConversion(String string){
        UUID result = null;
        if (string != null) {
            try {
                result = UUIDUtil.fromString(string);
            } 
            // the string isn't a UUID
            catch (IllegalArgumentException e) {
                // no op 
            }
        }
        return result;
    }
    
    /**
     * These private getters fetch their factory from FactoryLookup on every call instead of
     * keeping it in a field.
     */
    private EnvironmentFactory getEnvironmentFactory(){
        return FactoryLookup.getEnvironmentFactory();
    }
    
    private StatusFactory getStatusFactory(){
        return FactoryLookup.getStatusFactory();
    }
    
    private VersionFactory getVersionFactory(){
        return FactoryLookup.getVersionFactory();
    }
}
