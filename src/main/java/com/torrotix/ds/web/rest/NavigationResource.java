/*
 * Serves a JavaScript navigation configuration built by reading a template file from disk and
 * filling its placeholders with JSON. The actions returned for every resource type become a global
 * permission map, and selected system settings become a configuration object. Tabs are added in a
 * fixed order when an action with the matching name exists. The first tab added becomes the
 * default tab, or "help" when none is added. hasAction does the name lookup, ignoring case, over
 * the same action list used for the permission map.
 */
package com.torrotix.ds.web.rest;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.commons.util.IO;
import com.torrotix.ds.ServerConstants;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.security.Action;
import com.torrotix.security.SecurityResourceType;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/navigation")
public class NavigationResource {
    @GET
    @Produces("application/javascript")
    public Response getNavigationConfig() throws JSONException, IOException {
        JSONObject globalPermissions = new JSONObject();
        List<Action> userActions = new ArrayList<>();

        // Collects the actions of every resource type into one list. A name repeated across types
        // stays in the list twice.
        for (SecurityResourceType resourceType : FactoryLookup.getResourceTypeFactory().getAllResourceTypes()) {
            userActions.addAll(SecuritySchemaHelper.getInstance().getActionsForResourceType(resourceType.getId()));
        }

        // Each action name maps to true. A repeated name just overwrites the same key, so there is
        // one entry per distinct name. This key is case-sensitive, unlike hasAction.
        for (Action action : userActions) {
            globalPermissions.put(action.getName(), true);
        }

        JSONObject systemConfiguration = new JSONObject();
       
        systemConfiguration.put("enableInactiveLinks", SystemConfiguration.getInstance().isEnableInactiveLinks());
        systemConfiguration.put("enablePromptOnUse", SystemConfiguration.getInstance().isEnablePromptOnUse());
        systemConfiguration.put("enableAllowFailure", SystemConfiguration.getInstance().isEnableAllowFailure());
        systemConfiguration.put("cleanupArchivePath", SystemConfiguration.getInstance().getArtifactCleanupArchivePath());
        systemConfiguration.put("requiresCommitComment", SystemConfiguration.getInstance().isRequireCommentProcessChanges());
        systemConfiguration.put("requireProcessPromotionApproval", SystemConfiguration.getInstance().isRequireProcessPromotionApproval());
        // Uses the server JVM's separator, for example "/" on Linux or "\" on Windows, not the
        // browser's.
        systemConfiguration.put("serverFileSeparator", File.separator);
        systemConfiguration.put("defaultSnapshotLockType", SystemConfiguration.getInstance().getDefaultSnapshotLockType());
        systemConfiguration.put("defaultAuthTokenRestriction", ServerConstants.SYSTEM_DEFAULT_TOKEN_RESTRICTION_ID);
        systemConfiguration.put("deleteEnvResources", SystemConfiguration.getInstance().isDeleteEnvResourcesEnabled());
        systemConfiguration.put("showCompliancyOnLoad", SystemConfiguration.getInstance().isShowCompliancyOnLoad());
        systemConfiguration.put("requireTokenRestriction", SystemConfiguration.getInstance().isRequireTokenRestriction());
        String externalHost = "";
        try {
            URL externalUrl = new URL(SystemConfiguration.getInstance().getExternalURL());
            externalHost = externalUrl.getHost();
        } catch (MalformedURLException e) {}
        systemConfiguration.put("externalHost", externalHost);
        systemConfiguration.put("copyToCodestation", SystemConfiguration.getInstance().isCopyToCodestation());
        systemConfiguration.put("safeEditFeatureEnabled", SystemConfiguration.getInstance().isSafeEditEnabled());
        systemConfiguration.put("processLockingAllowed", SystemConfiguration.getInstance().isProcessLockingAllowed());
        systemConfiguration.put("processLockingRequired", SystemConfiguration.getInstance().isProcessLockingRequired());
        
        // Insertion order sets both the order of the tabs and which tab becomes the default.
        List<JSONObject> tabs = new LinkedList<>();

        // hasAction ignores case, so an action named "dashboard tab" also enables this tab.
        if (hasAction(userActions, "Dashboard Tab")) {
            tabs.add(new JSONObject()
                            .put("id", "dashboard")
                            .put("label", TranslateUtil.getInstance().getValue("Dashboard"))
                            .put("hash", "dashboard"));
        }


        if (hasAction(userActions, "Components Tab")) {
            tabs.add(new JSONObject()
                            .put("id", "components")
                            .put("label", TranslateUtil.getInstance().getValue("Components"))
                            .put("hash", "components"));
        }


        if (hasAction(userActions, "Applications Tab")) {
            tabs.add(new JSONObject()
                            .put("id", "applications")
                            .put("label", TranslateUtil.getInstance().getValue("Applications"))
                            .put("hash", "applications"));
        }


        if (hasAction(userActions, "Configuration Tab")) {
            tabs.add(new JSONObject()
                    .put("id", "configuration")
                    .put("label", TranslateUtil.getInstance().getValue("Configuration"))
                    .put("hash", "configuration"));
        }

        // Processes and Secret Stores carry both a view module path and a hash. Calendar and Work
        // Items below carry only a view.
        if (hasAction(userActions, "Processes Tab")) {
            tabs.add(new JSONObject()
                            .put("id", "processes")
                            .put("label", TranslateUtil.getInstance().getValue("Processes"))
                            .put("view", "deploy/views/process/processList")
                            .put("hash", "processes"));
        }

        if (hasAction(userActions, "Resources Tab")) {
            tabs.add(new JSONObject()
                    .put("id", "resources")
                    .put("label", TranslateUtil.getInstance().getValue("Resources"))
                    .put("hash", "resources"));
        }

        // This tab has no hash key, and its id "calendar" differs from its action name.
        if (hasAction(userActions, "Deployment Calendar Tab")) {
            tabs.add(new JSONObject()
                    .put("id", "calendar")
                    .put("label", TranslateUtil.getInstance().getValue("Calendar"))
                    .put("view", "deploy/views/calendar/calendar"));
        }

        if (hasAction(userActions, "Work Items Tab")) {
            tabs.add(new JSONObject()
                    .put("id", "approvals")
                    .put("label", TranslateUtil.getInstance().getValue("Work Items"))
                    .put("view", "deploy/views/approval/approvalList"));
        }

        if (hasAction(userActions, "Reports Tab")) {
            tabs.add(new JSONObject()
                    .put("id", "reports")
                    .put("label", TranslateUtil.getInstance().getValue("Reports"))
                    .put("hash", "reports"));
        }

        if (hasAction(userActions, "Secret Store Tab")) {
            tabs.add(new JSONObject()
                    .put("id", "secretStores")
                    .put("label", TranslateUtil.getInstance().getValue("Secret Stores"))
                    .put("view", "deploy/views/secretStore/secretStoreList")
                    .put("hash", "secretStores"));
        }

        if (hasAction(userActions, "Settings Tab")) {
            tabs.add(new JSONObject()
                            .put("id", "settings")
                            .put("label", TranslateUtil.getInstance().getValue("Settings"))
                            .put("hash", "settings"));
        }
        // Find the first tab in list that we have access to and use that as the default, otherwise default to "help"
        String defaultTab = "\"help\"";
        // For example, if only the Components and Reports actions exist, defaultTab becomes
        // "\"components\"". The quotes are added because the value replaces the placeholder as raw
        // script text.
        if (tabs.size() > 0 ) {
            defaultTab = "\"" + tabs.get(0).get("id") + "\"";
        }

        // The relative path is resolved against the server process's working directory.
        File configurationHeaderFile = new File("../conf/server/ds-navigation.config");

        String navConf = IO.readTextFile(configurationHeaderFile);
        // Joins the tab objects with ", " and adds no enclosing brackets. An empty tab list
        // substitutes an empty string. String.replace substitutes every occurrence of the
        // placeholder.
        navConf = navConf.replace("@@TABS@@", String.join(", ", tabs.stream().map(JSONObject::toString).collect(Collectors.toList())));
        navConf = navConf.replace("@@DEFAULT_TAB@@", defaultTab);
        navConf = navConf.replace("@@GLOBAL_PERMISSIONS@@", globalPermissions.toString());
        navConf = navConf.replace("@@SYSTEM_CONFIGURATION@@", systemConfiguration.toString());

        return Response.ok(navConf).build();
    }

    /**
     * Does a linear scan that stops at the first name matching without regard to case. It returns
     * false for an empty list.
     */
    private boolean hasAction(List<Action> userActions, String actionName) {
        boolean hasAction = false;
        for (Action userAction : userActions) {
            if (userAction.getName().equalsIgnoreCase(actionName)) {
                hasAction = true;
                break;
            }
        }

        return hasAction;
    }
}
