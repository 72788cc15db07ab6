/*
 * Builds the rows of a snapshot's configuration tree for one tree path as JSON objects. A call
 * first restores the versioned persistents stored under the path, each tagged with its commit, the
 * snapshot's lock on it and the caller's read access. It then appends synthetic folder rows,
 * chosen by which top-level section the path begins with. The snapshot and its application are
 * fixed at construction, and the path helper maps between tree paths and domain objects in both
 * directions. Lookups run as the system user, and the caller's user is put back in finally blocks
 * and used only for the read-access check.
 */
package com.torrotix.ds.subsys.deploy.config;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.vc.Commit;
import com.torrotix.air.vc.Persistent;
import com.torrotix.ds.persistence.versioned.VCPathHelper;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.task.domain.approval_process.ApprovalProcess;
import com.torrotix.ds.web.rest.vc.CommitResource;
import com.torrotix.ds.web.rest.vc.PersistentResource;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class SnapshotConfigurationBuilder {
    /**
     * Key of each row's tree path. Every section constant below is a path segment, and
     * APP_PROC_PATH and COMP_PROC_PATH hold the same segment, told apart only by the parent path
     * they are appended to.
     */
    static final String TREE_PATH = "treePath";
    private static String SYS_PATH = "system";
    private static String APP_PATH = "applications";
    private static String COMP_PATH = "components";
    private static String COMP_TEMPLATE_PATH = "componentTemplates";
    private static String RES_PATH = "resources";
    private static String ENV_PATH = "environments";
    private static String APP_PROC_PATH = "processes";
    private static String COMP_PROC_PATH = "processes";
    private static String COMP_PROP_PATH = "properties";
    private static String VER_PATH = "versions";
    static final String CONF_FILE_TEMPLATES_PATH = "configTemplates";
    
    private Snapshot snapshot = null;
    private Application application = null;
    private VCPathHelper pathHelper;
    
    public SnapshotConfigurationBuilder(Snapshot snapshot) {
        this(snapshot, VCPathHelper.getInstance());
    }
    
    public SnapshotConfigurationBuilder(Snapshot snapshot, VCPathHelper helper) {
        this.snapshot = snapshot;
        // The application is read once here, so every folder listing shows only this snapshot's
        // application, its environments and its components.
        this.application = snapshot.getApplication();
        this.pathHelper = helper;
    }
    
    /**
     * Returns persistent rows first, then folder rows. Sections are matched by prefix, so a path
     * such as an application's environment list is routed to the application branch.
     */
    public JSONArray getSnapshotConfigurationForPath(String path) throws Exception {
        List<JSONObject> rowsUnderPath = getPersistentsForPath(path);
        
        SecurityUser user = UserLookup.getUser();
        // Folder lookups run as the system user so that domain lookups are not limited by the
        // caller's permissions. The finally block puts the caller back even when a lookup throws.
        UserLookup.setUser(UserLookup.getSystemUser());
        
        try {
            if (path == null) {
                throw new IllegalArgumentException("path must be provided to build snapshot configuration");
            } else if (path.startsWith(APP_PATH)) {
                rowsUnderPath.addAll(getApplicationPathFolders(path));
            } else if (path.startsWith(COMP_PATH)) {
                rowsUnderPath.addAll(getComponentPathFolders(path));
            } else if (path.startsWith(RES_PATH)) {
                rowsUnderPath.addAll(getResourcePathFolders(path));
            } else if (!(path.startsWith(SYS_PATH) || path.startsWith(COMP_TEMPLATE_PATH))) {
                rowsUnderPath.addAll(generateTopLevelFolders());
            }
        }
        finally {
            UserLookup.setUser(user);
        }
        
        return new JSONArray(rowsUnderPath);
    }
    
    /**
     * Fixed root rows in display order: Applications, Resources, Components, System.
     */
    private List<JSONObject> generateTopLevelFolders() throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        
        JSONObject applications = new JSONObject();
        applications.put(TREE_PATH, APP_PATH);
        applications.put("name", "Applications");
        result.add(applications);
        
        JSONObject resources = new JSONObject();
        resources.put(TREE_PATH, RES_PATH);
        resources.put("name", "Resources");
        result.add(resources);
        
        JSONObject components = new JSONObject();
        components.put(TREE_PATH, COMP_PATH);
        components.put("name", "Components");
        result.add(components);
        
        JSONObject system = new JSONObject();
        system.put(TREE_PATH, SYS_PATH);
        system.put("name", "System");
        result.add(system);
        
        return result;
    }

    /**
     * A property sheet group becomes one row per contained sheet, property sheet definitions get
     * no row, and every other persistent gives exactly one row.
     */
    private List<JSONObject> getPersistentsForPath(String path) throws Exception {
        List<JSONObject> result = new ArrayList<>();
        
        // The caller is captured before the switch so that it can be passed on for the read-access
        // check below.
        SecurityUser user = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getSystemUser());
        
        try {
            // Restores every persistent whose stored path lies under the given path, in whatever
            // order the session returns them.
            List<Persistent> persistents = VCUtil.getInstance().getSession().restoreAllInPath(Persistent.class, path);
            
            for (Persistent computedPersistent : persistents) {
                if (computedPersistent instanceof PropSheetGroup) {
                    for (PropSheet propSheet : ((PropSheetGroup) computedPersistent).getPropSheetSet()) {
                        JSONObject json = getPersistentDataForSnapshotTree(propSheet, user);
                        // The group's own path is used to name each sheet, because the name
                        // depends on where in the tree the listing was requested.
                        json.put("name", getPropSheetName(propSheet, path));
                        result.add(json);
                    }
                } else if (!(computedPersistent instanceof PropSheetDef)) {
                    JSONObject json = getPersistentDataForSnapshotTree(computedPersistent, user);
                    
                    if (computedPersistent instanceof ApprovalProcess) {
                        // Approval processes always get this fixed display name in place of the
                        // one from the persistent's JSON.
                        json.put("name", "Approval Process");
                    }
                    if (computedPersistent instanceof PropSheet) {
                        json.put("name", getPropSheetName(computedPersistent, path));
                    }
                    
                    result.add(json);
                }
            }
        }
        finally {
            UserLookup.setUser(user);
        }
        
        return result;
    }
    
    /**
     * Path rules come before the sheet's own name. For a path split on "/" into a, b, versions, c,
     * the third segment is "versions", which gives "Properties for Component". For applications,
     * app, environments, env, properties, the third segment is "environments" and the fifth is
     * "properties", so the sheet is labelled with the component resolved from its own stored path.
     */
    private String getPropSheetName(Persistent persistent, String path) {
        PropSheet propSheet = (PropSheet) persistent;
        
        String result = null;
        String pathParts[] = path.split("/");
        
        if ((pathParts.length > 2) && (pathParts[2].equals(VER_PATH))) {
            result = "Properties for Component";
        } else if ((pathParts.length > 4) && pathParts[2].equals(ENV_PATH) && pathParts[4].equals(COMP_PROP_PATH)) {
            Component component = pathHelper.getComponentForPath(persistent.getPersistenceData().getPath());
            result = component.getName();
        } else if (StringUtils.equals(propSheet.getName(), "custom") 
                || StringUtils.isEmpty(propSheet.getName())) {
            result = "Ad-Hoc Properties";
        } else if (StringUtils.equals(propSheet.getName(), "system")) {
            result = "System Properties";
        } else {
            result = propSheet.getName();
        }
        
        return result;
    }
    
    /**
     * Walks the application branch one level per call: the section root lists the snapshot's
     * application, the application path lists Environments and Processes, and the environments
     * path lists each environment. Below that, an environment path yields a Component Properties
     * folder.
     */
    private List<JSONObject> getApplicationPathFolders(String path) throws Exception {
        List<JSONObject> result = new ArrayList<>();
        
        if (path.equals(APP_PATH)) {
            JSONObject applicationJson = new JSONObject();
            applicationJson.put("name", application.getName());
            applicationJson.put(TREE_PATH, pathHelper.getPathForApplication(application));
            result.add(applicationJson);
        } else {
            String applicationPath = pathHelper.getPathForApplication(application);
            
            if (path.equals(applicationPath)) {
                JSONObject environments = new JSONObject();
                environments.put(TREE_PATH, applicationPath + "/" + ENV_PATH);
                environments.put("name", "Environments");
                result.add(environments);
                
                JSONObject processes = new JSONObject();
                processes.put(TREE_PATH, applicationPath + "/" + APP_PROC_PATH);
                processes.put("name", "Processes");
                result.add(processes);
            } else if (path.equals(applicationPath + "/" + ENV_PATH)) {
                for (Environment env : application.getEnvironmentList()) {
                    JSONObject json = new JSONObject();
                    json.put("name", env.getName());
                    json.put(TREE_PATH, pathHelper.getPathForEnvironment(env));
                    result.add(json);
                }
            } else if (!path.contains(COMP_PROP_PATH)) {
                Environment environment = pathHelper.getEnvironmentForPath(path);
                
                // Paths that resolve to no environment, such as the processes folder, add nothing.
                if (environment != null) {
                    JSONObject compProps = new JSONObject();
                    compProps.put("name", "Component Properties");
                    compProps.put(TREE_PATH, pathHelper.getPathForEnvironment(environment) + "/" + COMP_PROP_PATH);
                    result.add(compProps);
                }
            }
        }
        
        return result;
    }
    
    /**
     * The section root lists the application's top-level base resources. Any deeper path lists the
     * direct children of the resource it resolves to.
     */
    private List<JSONObject> getResourcePathFolders(String path) throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        
        if (path.equals(RES_PATH)) {
            addAllBaseResourcesToList(application, result);
        } else {
            Resource resource = pathHelper.getResourceForPath(path);
            addAllChildrenResourcesToList(resource, result);
        }
        
        return result;
    }
    
    private void addAllBaseResourcesToList(Application application, List<JSONObject> resourcesJSON) throws JSONException {
        // Collecting into a set merges a base resource shared by several environments into one
        // entry, by equals.
        Set<Resource> distinctBaseResources = application.getEnvironmentList().stream()
                .flatMap(environment -> environment.getBaseResources().stream())
                .collect(Collectors.toSet());
        // Drops every resource that has some other resource in the set as an ancestor. For
        // example, if the set holds /A and /A/B, only /A remains, and /A/B appears when /A is
        // expanded.
        distinctBaseResources.removeIf(res1 -> (distinctBaseResources.stream()
                .anyMatch(res2 -> (!res1.equals(res2) && res2.isAncestorOf(res1)))));
        
        for (Resource baseRes : distinctBaseResources) {
            JSONObject json = resourceToJSON(baseRes);
            // Only base rows carry the parent path, since they may sit deep in the resource tree
            // rather than directly under the section root.
            json.put("parentPath", baseRes.getParentPath());
            resourcesJSON.add(json);
        }
    }
    
    /**
     * Lists one level only. Grandchildren appear when a child's own tree path is requested.
     */
    private void addAllChildrenResourcesToList(Resource resource, List<JSONObject> resourcesJSON) throws JSONException{
        for (Resource child : resource.getChildren()) {
            resourcesJSON.add(resourceToJSON(child));
        }
    }
    
    private JSONObject resourceToJSON(Resource res) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", res.getName());
        json.put("id", res.getId());
        json.put(TREE_PATH, pathHelper.getPathForResource(res));
        return json;
    }
    
    /**
     * The section root lists the application's components. A component path lists its fixed
     * folders, and its versions path lists one row per version. Any other path under a component
     * adds no folders.
     */
    private List<JSONObject> getComponentPathFolders(String path) throws Exception {
        List<JSONObject> result = new ArrayList<>();
        
        if (path.equals(COMP_PATH)) {
            for (Component comp : application.getComponentList()) {
                JSONObject json = new JSONObject();
                json.put("name", comp.getName());
                json.put(TREE_PATH, pathHelper.getPathForComponent(comp));
                result.add(json);
            }
        } else {
            // The component is resolved as the system user, and whichever user was current is
            // restored before the folders are built.
            SecurityUser user = UserLookup.getUser();
            UserLookup.setUser(UserLookup.getSystemUser());
            Component component;
            
            try {
                component = pathHelper.getComponentForPath(path);
            }
            finally {
                UserLookup.setUser(user);
            }
            
            String componentPath = pathHelper.getPathForComponent(component);
            ComponentTemplate template = component.getComponentTemplate();
            if (path.equals(componentPath)) {
                JSONObject componentProcessJson = new JSONObject();
                componentProcessJson.put("name", "Component Processes");
                componentProcessJson.put(TREE_PATH, componentPath + "/" + COMP_PROC_PATH);
                result.add(componentProcessJson);
                
                // The template folder points into the template's own tree path, not under the
                // component, and is offered only when the component has a template.
                if (template != null) {
                    JSONObject componentTemplateJSON = new JSONObject();
                    String componentTemplatePath = pathHelper.getPathForComponentTemplate(template);
                    componentTemplateJSON.put("name", "Component Template Processes");
                    componentTemplateJSON.put(TREE_PATH, componentTemplatePath + "/" + COMP_PROC_PATH);
                    result.add(componentTemplateJSON);
                }
                
                JSONObject versionJson = new JSONObject();
                versionJson.put("name", "Versions");
                versionJson.put(TREE_PATH, componentPath + "/" + VER_PATH);
                result.add(versionJson);
                
                JSONObject configTemplates = new JSONObject();
                configTemplates.put("name", "Configuration File Templates");
                configTemplates.put(TREE_PATH, componentPath + "/" + CONF_FILE_TEMPLATES_PATH);
                result.add(configTemplates);
            }
            
            // This is a separate check, not an else-branch, but it cannot match the same path as
            // the component check above because it has an extra segment.
            if (path.equals(componentPath + "/" + VER_PATH)) {
                for (Version version : component.getVersionList()) {
                    JSONObject json = new JSONObject();
                    json.put("name", version.getName());
                    // The version's id, not its name, forms the last path segment, so two versions
                    // with the same name still get distinct tree paths.
                    json.put(TREE_PATH, componentPath + "/" + VER_PATH + "/" + version.getId().toString());
                    result.add(json);
                }
            }
        }
        
        return result;
    }
    
    /**
     * gets the data for persistent but adds the configuration version locked by the snapshot
     */
    private JSONObject getPersistentDataForSnapshotTree(Persistent persistent, SecurityUser user) throws Exception {
        // A returned version of -1 means the snapshot does not pin this path.
        JSONObject result = getPersistentDataForTree(persistent);
        
        Integer vers = snapshot.getConfigurationVersionForPath(persistent.getPersistenceData().getPath());
        if (-1 == vers) {
            result.put("locked", false);
        }
        else {
            result.put("locked", true);
            result.put("version", vers);
            // When the snapshot pins a version, the commit JSON set by the base method is replaced
            // with an empty string.
            result.put("commit", "");
        }
        
        UDSecured secured = pathHelper.getSecuredFromPersistentPath(persistent);
        
        // Read access defaults to true and is checked only when the persistent's path maps to a
        // secured object.
        result.put("hasRead", true);
        
        if (secured != null) {
            SecurityUser currentUser = UserLookup.getUser();
            // The check runs as the caller passed in, not as the system user in force during the
            // listing, and the current user is restored afterwards even if the check throws.
            UserLookup.setUser(user);
            try {
                result.put("hasRead", secured.hasRead());
            }
            finally {
                UserLookup.setUser(currentUser);
            }
        }
        
        return result;
    }

    /**
     * Serialises the persistent and attaches, under "commit", the JSON of the commit it was last
     * saved in, found by that commit's number.
     */
    private JSONObject getPersistentDataForTree(Persistent persistent) throws Exception {
        JSONObject persistentJson = PersistentResource.getInstance().toJSON(persistent);
        
        //get commit 
        long commitNumber = persistent.getPersistenceData().getCommit();
        Commit commit = VCUtil.getInstance().getSession().getCommit(commitNumber);
        JSONObject commitJson = CommitResource.getInstance().toJSON(commit);
        
        persistentJson.put("commit", commitJson);
        
        return persistentJson;
    }
}
