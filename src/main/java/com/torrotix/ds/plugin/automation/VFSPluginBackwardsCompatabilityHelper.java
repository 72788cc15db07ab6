/*
 * Rewrites the stored properties of steps written for an old VFS plugin into the form the current
 * commands read, choosing by exact command name. "Sync Artifacts" swaps its repository and
 * component keys for server URL and resource ID placeholders. The other commands resolve a
 * repository ID, or a component ID, and a label to a component Version, drop the old keys, and
 * store versionId and a server URL placeholder. Repository IDs map to components through a static
 * table built once from every component's "code_station" property sheet.
 */
package com.torrotix.ds.plugin.automation;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.workflow.activity.ActivityPropertyHelper;
import com.torrotix.security.SecurityUser;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

public class VFSPluginBackwardsCompatabilityHelper {

    //This will be populated the first time we need it
    private static Map<String, UUID> repositoryToComponentMap = null;
    
    /**
     * The properties map is edited in place. An unknown command name raises RuntimeException, and
     * a version that cannot be found raises TranslatableException.
     */
    public void adjustPropertiesForOldVFSSteps(
            Command command, 
            Map<String, String> properties, 
            ActivityPropertyHelper propertyHelper) {
        if (command.getName().equals("Sync Artifacts")) {
            //serverUrl and resId need to be modified.
            properties.put("serverUrl", "${p:server.url}");
            properties.put("resId", "${p:resource.id}");        
            
            properties.remove("repositoryUrl");
            properties.remove("repositoryId");
            properties.remove("compId");            
        }
        else {
            // Both values are resolved before their keys are removed on the next lines, since the
            // removal would discard them.
            String repositoryId = propertyHelper.getResolvedProperty(properties.get("repositoryId"));
            String label = propertyHelper.getResolvedProperty(properties.get("label"));
            
            properties.remove("repositoryUrl");
            properties.remove("repositoryId");
            properties.remove("label");
            
            Version version;
            // Upload and Verify look the version up through the repository-to-component table.
            // Download uses the step's own component ID instead.
            if (command.getName().equals("Upload Artifacts")) {
                version = getVersionForRepositoryIdAndVersionName(
                        repositoryId, 
                        label, 
                        getComponentFactory());
                //Remove unused parameters
                properties.remove("changeUser");
                properties.remove("changeComment");
                properties.remove("update");
            }
            else if (command.getName().equals("Download Artifacts")) {
                version = null;
                String componentIdString = propertyHelper.getResolvedProperty(properties.get("compId"));  
                // An empty or missing component ID leaves version null, which leads to the
                // exception below.
                if (!StringUtils.isEmpty(componentIdString)) {
                    UUID componentId = UUIDUtil.fromString(componentIdString);
                    Component component = getComponentFactory().getComponentForId(componentId);
                    version = component.getVersion(label);
                }
                if (version == null) {
                    throw new TranslatableException(
                            "Could not find a version for component ID %s and version name %s.",
                            componentIdString, 
                            label);
                }
            }
            else if (command.getName().equals("Verify Local Artifacts")) {
                version = getVersionForRepositoryIdAndVersionName(
                        repositoryId, 
                        label, 
                        getComponentFactory());
            }
            else {
                //Shouldn't happen
                throw new RuntimeException("Unimplemented VFS command: " + 
                        command.getName());
            }

            //set version ID
            properties.put("versionId", version.getId().toString());
            //Add in server.url
            properties.put("serverUrl", "${p:server.url}");
        }
    }
    
    /**
     * The lookup runs as the system user, and the previous user is restored in finally. The method
     * never returns null: a repository ID with no mapped component, or no version of that name,
     * throws TranslatableException.
     */
    private Version getVersionForRepositoryIdAndVersionName(String repositoryId, String versionName, ComponentFactory deployConfigFactory) {
        Version result = null;
        
        SecurityUser currentUser = UserLookup.getUser();
        try {
            // Temporarily assume the system user for permission to perform actions.
            UserLookup.setUser(UserLookup.getSystemUser());
            
            UUID componentId = getRepositoryToComponentMap(deployConfigFactory).get(repositoryId);
            if (componentId != null) {
                Component component = deployConfigFactory.getComponentForId(componentId);
                result = deployConfigFactory.getVersionForComponentAndName(component, versionName);
            } 
        }
        finally { 
            UserLookup.setUser(currentUser);
        }
        
        if (result == null) {
            throw new TranslatableException(
                    "Could not find a version using repository ID %s and version name %s. This step is using an old version of the Torrotix VFS plugin, and must be replaced with the latest version of that plugin.",
                    repositoryId,
                    versionName);
        }
        
        return result;
    }
    
    private static ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }
    
    /**
     * Static and synchronized, so only one thread builds the table. It is filled on the first call
     * and reused unchanged afterwards. Only components with a "code_station" sheet holding a
     * non-null "repository" value are added; if two components name the same repository, the one
     * iterated later wins.
     */
    private static synchronized Map<String, UUID> getRepositoryToComponentMap(ComponentFactory deployConfigFactory) {
        if (repositoryToComponentMap == null) {
            repositoryToComponentMap = new HashMap<>();
            
            for (Component component : deployConfigFactory.getAllComponents(true)) {
                PropSheetGroup propSheetGroup = component.getPropSheetGroup();
                
                if (propSheetGroup != null) {
                    PropSheet propSheet = propSheetGroup.getPropSheet("code_station");
                    
                    if (propSheet != null) {
                        String componentRepositoryId = propSheet.getPropValue("repository");
                        if (componentRepositoryId != null) {
                            repositoryToComponentMap.put(componentRepositoryId, component.getId());
                        }
                    }
                }
            }
        }
        
        return repositoryToComponentMap;
    }
}
