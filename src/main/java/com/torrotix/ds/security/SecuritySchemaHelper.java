/*
 * Maps domain object classes to security resource type ids, and uses them to look up resource
 * types and their create, read, write, execute and manage-teams actions. It answers permission
 * questions for the current user from UserLookup, or for a given user. All permission checks end
 * in hasAction(Action, SecurityUser): an admin holds every action, and any other user holds only
 * the actions the ActionFactory lists for the action's resource type. Creation checks turn the
 * requested team-to-role map into TeamTypeMapping entries, add a system standard mapping when
 * needed, and pass them to a UserCanCreateWithActionAsserter. Shared state is a replaceable
 * singleton, built lazily in a holder class, that carries the mapping factory, the asserter and a
 * ResourceTypeFactory supplier.
 */
package com.torrotix.ds.security;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.persistence.ChunkUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.secret.SecretStore;
import com.torrotix.ds.secret.vault.VaultAppRole;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentConfigurationTemplate;
import com.torrotix.ds.subsys.deploy.agent.AgentPool;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;
import com.torrotix.ds.subsys.deploy.relay.Relay;
import com.torrotix.ds.subsys.deploy.server.Server;
import com.torrotix.ds.subsys.process.ExternalApprovalProcess;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.ds.subsys.report.domain.security_report.application.SecReportApplication;
import com.torrotix.ds.subsys.report.domain.security_report.component.SecReportComponent;
import com.torrotix.ds.subsys.report.domain.security_report.environment.SecReportEnvironment;
import com.torrotix.ds.subsys.report.domain.security_report.resource.SecReportResource;
import com.torrotix.ds.subsys.resource.domain.CloudConnection;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;
import com.torrotix.ds.subsys.script.PostProcessingScript;
import com.torrotix.ds.subsys.webhooks.domain.WebhookTemplate;
import com.torrotix.security.Action;
import com.torrotix.security.Role;
import com.torrotix.security.RoleAction;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.ActionFactory;
import com.torrotix.security.persistence.ResourceTypeFactory;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;

/**
 * Stateless apart from its three injected collaborators; every query reads the user and factories
 * afresh on each call, so one instance can be shared.
 */
public class SecuritySchemaHelper {

    // Resource Types
    public static final String AGENT_RESOURCE_TYPE_ID =              "20000000000000000000000000000106";
    /**
     * These ids are returned by getResourceTypeIdForSecuredClass and handed unchanged to
     * ResourceTypeFactory.getResourceTypeById. Each must therefore match a stored resource type
     * exactly, and changing one breaks every lookup for that class.
     */
    public static final String AGENT_POOL_RESOURCE_TYPE_ID =         "20000000000000000000000000000107";
    public static final String AGENT_RELAY_RESOURCE_TYPE_ID =        "20000000000000000000000000000114";
    public static final String APPLICATION_RESOURCE_TYPE_ID =        "20000000000000000000000000000100";
    public static final String APPLICATION_TEMPLATE_RESOURCE_TYPE_ID =        "20000000000000000000000000000112";
    public static final String COMPONENT_RESOURCE_TYPE_ID =          "20000000000000000000000000000101";
    public static final String COMPONENT_TEMPLATE_RESOURCE_TYPE_ID = "20000000000000000000000000000102";
    public static final String ENVIRONMENT_RESOURCE_TYPE_ID =        "20000000000000000000000000000103";
    public static final String ENVIRONMENT_TEMPLATE_RESOURCE_TYPE_ID =        "20000000000000000000000000000113";
    public static final String LICENSE_RESOURCE_TYPE_ID =            "20000000000000000000000000000108";
    public static final String POST_PROCESSING_SCRIPT_RESOURCE_TYPE_ID =  "20000000000000000000000000000203";
    public static final String PROCESS_RESOURCE_TYPE_ID =                 "20000000000000000000000000000109";
    public static final String EXTERNAL_APPROVAL_RESOURCE_TYPE_ID =       "20000000000000000000000000000202";
    public static final String RESOURCE_RESOURCE_TYPE_ID =           "20000000000000000000000000000104";
    public static final String RESOURCE_TEMPLATE_RESOURCE_TYPE_ID =  "20000000000000000000000000000110";
    public static final String CLOUD_CONNECTION_RESOURCE_TYPE_ID =   "20000000000000000000000000000111";
    public static final String SERVER_RESOURCE_TYPE_ID =             "20000000000000000000000000000115";
    public static final String SYSTEM_RESOURCE_TYPE_ID =             "20000000000000000000000000000201";
    public static final String UI_RESOURCE_TYPE_ID =                 "20000000000000000000000000000200";
    public static final String AGENT_CONFIGURATION_TEMPLATE_RESOURCE_TYPE_ID =  "0ae3498f-2a3e-4e91-8ad1-3d6d1776ff4d";
    public static final String WEBHOOK_TEMPLATE_RESOURCE_TYPE_ID = "20000000000000000000000000000204";
    public static final String SECRET_STORE_RESOURCE_TYPE_ID = "20000000000000000000000000000205";
    public static final String VAULT_APPROLE_RESOURCE_TYPE_ID = "20000000000000000000000000000206";

    // Actions
    public static final String DELETE = "Delete";
    /**
     * Action names are resolved by getAction, either by name alone or by name plus resource type.
     * Several constants share the same text, for example "Manage Processes" and "Create
     * Resources", so they can only be told apart by the resource type passed with them.
     */
    public static final String EDIT_BASIC_SETTINGS = "Edit Basic Settings";
    public static final String MANAGE_PROPERTIES = "Manage Properties";
    public static final String MANAGE_TEAMS = "Manage Teams";
    public static final String MANAGE_ENVIRONMENT_TEMPLATES = "Manage Environment Templates";
    public static final String MANAGE_COMPONENT_TAGS = "Manage Component Tags";
    public static final String CREATE_FROM_TEMPLATE = "Create From Template";
    public static final String CREATE_PROCESSES = "Create Processes";
    public static final String CREATE_EXTERNAL_APPROVALS = "Create External Approvals";
    public static final String CREATE_VAULT_APPROLE = "Create Vault AppRole";
    public static final String READ = "Read";
    public static final String EXECUTE = "Execute";
    public static final String MANAGE_DEPLOYMENT_TRIGGERS = "Manage Deployment Triggers";
    public static final String MANAGE_WEBHOOKS = "Manage Webhooks";
    public static final String MANAGE_PIPELINES = "Manage Pipelines";
    public static final String EXECUTE_PIPELINES = "Execute Pipelines";
    // Agents
    public static final String AGENT_ADD_TO_AGENT_POOL = "Add to Agent Pool";
    /**
     * Same text as AGENTPOOL_CREATE_RESOURCES; which action it means depends only on the resource
     * type it is resolved against.
     */
    public static final String AGENT_CREATE_RESOURCES = "Create Resources";
    public static final String AGENT_MANAGE_IMPERSONATION = "Manage Impersonation";
    public static final String AGENT_MANAGE_VERSION_IMPORTS = "Manage Version Imports";
    public static final String AGENT_UPGRADE = "Upgrade Agents";
    public static final String AGENT_INSTALL_REMOTE = "Install Remote Agents";
    public static final String AGENT_MANAGE_LICENSES = "Manage Licenses";
    // Agent Pools
    public static final String AGENTPOOL_CREATE_RESOURCES = "Create Resources";
    public static final String AGENTPOOL_MANAGE_POOL_MEMBERS = "Manage Pool Members";
    // Applications
	public static final String APPLICATION_MANAGE_BLUEPRINTS = "Manage Blueprints";
    public static final String APPLICATION_MANAGE_COMPONENTS = "Manage Components";
	public static final String APPLICATION_MANAGE_ENVIRONMENTS = "Manage Environments";
	public static final String APPLICATION_MANAGE_PROCESSES = "Manage Processes";
    public static final String APPLICATION_MANAGE_SNAPSHOTS = "Manage Snapshots";
    public static final String APPLICATION_DELETE_SNAPSHOTS = "Delete Snapshots";
	public static final String APPLICATION_RUN_COMPONENT_PROCESSES = "Run Component Processes";
	// Application Templates
    public static final String APPLICATION_TEMPLATE_MANAGE_PROCESSES = "Manage Processes";
    // Bulk Operations
    public static final String BULK_MANAGE_CLEANUP = "Bulk Manage Cleanup";
    // Components
    public static final String COMPONENT_MANAGE_CONFIG_TEMPLATES = "Manage Configuration Templates";
    public static final String COMPONENT_MANAGE_PROCESSES = "Manage Processes";
    public static final String COMPONENT_MANAGE_VERSIONS = "Manage Versions";
    public static final String COMPONENT_MANAGE_VERSION_STATUS = "Manage Version Status";
    public static final String COMPONENT_MANAGE_CLEANUP_SETTINGS = "Manage Component Cleanup";
    // Component Templates
    public static final String APPROVE_PROMOTION = "Approve Promotion";
    public static final String MANAGE_PROCESS_LOCK = "Manage Process Lock";
    public static final String COMPONENT_TEMPLATE_MANAGE_PROCESSES = "Manage Processes";
    // Environments
    public static final String ENVIRONMENT_CREATE = "Create Environments";
    public static final String ENVIRONMENT_MANAGE_APPROVAL_PROCESSES = "Manage Approval Processes";
    public static final String ENVIRONMENT_MANAGE_BASE_RESOURCES = "Manage Base Resources";
    public static final String ENVIRONMENT_MANAGE_CLEANUP_SETTINGS = "Manage Environment Cleanup";
    public static final String ENV_TEMP_MANAGE_CLEANUP_SETTINGS = "Manage Environment Template Cleanup";
    // Resources
    public static final String RESOURCE_MANAGE_IMPERSONATION = "Manage Impersonation";
    public static final String RESOURCE_MANAGE_CHILDREN = "Manage Children";
    public static final String RESOURCE_MAP_TO_ENVIRONMENTS = "Map to Environments";
    // Resource Templates
    public static final String RESOURCE_TEMPLATE_MANAGE_RESOURCES = "Manage Resources";
    // System
    public static final String SYSTEM_ADD_TEAM_MEMBERS = "Add Team Members";
    public static final String SYSTEM_MANAGE_RESOURCE_ROLES = "Manage Resource Roles";
    public static final String SYSTEM_MANAGE_SECURITY = "Manage Security";
    public static final String SYSTEM_MANAGE_PLUGINS = "Manage Plugins";
    public static final String SYSTEM_MANAGE_JAVA_PACKAGES = "Manage Java Packages";
    public static final String SYSTEM_MANAGE_SERVER_KEYSTORE = "Manage Server Keystore";
    public static final String VIEW_USERS = "View Users";
    public static final String SYSTEM_READ_ARTIFACT_LIST = "Read Artifact Set List";
    public static final String MANAGE_AUTH_TOKEN_RESTRICTIONS = "Manage Auth Token Restrictions";
    public static final String VIEW_BASIC_SYSTEM_SETTINGS = "View Basic System Settings";
    public static final String EDIT_BASIC_SYSTEM_SETTINGS = "Edit Basic System Settings";
    public static final String VIEW_LOCKS = "View Locks";
    public static final String RELEASE_LOCKS = "Release Locks";
    public static final String MANAGE_DIAGNOSTICS = "Manage Diagnostics";
    public static final String MANAGE_NOTIFICATION_SCHEMES = "Manage Notification Schemes";
    public static final String MANAGE_STATUSES = "Manage Statuses";
    public static final String MANAGE_TAGS = "Manage Tags";
    public static final String VIEW_NETWORK_SETTINGS = "View Network Settings";
    public static final String EDIT_NETWORK_SETTINGS = "Edit Network Settings";
    public static final String MANAGE_AUDIT_LOG = "Manage Audit Log";
    public static final String VIEW_AUDIT_LOG = "View Audit Log";
    public static final String VIEW_OUTPUT_LOG = "View Output Log";
    public static final String MANAGE_BLUEPRINT_DESIGN_INTEGRATIONS = "Manage Blueprint Designer Integrations";
    public static final String MANAGE_LOGGING = "Manage Logging Settings";
    public static final String MANAGE_SYSTEM_PROPERTIES = "Manage System Properties";
    public static final String MANAGE_MAINTENANCE_MODE = "Manage Maintenance Mode";
    public static final String VIEW_BULK_REPORTS = "View Bulk Reports";
    public static final String READ_Z_INVENTORY = "Read Z Inventory";
    public static final String RUN_DEPLOYMENT_TRIGGER = "Run Deployment Triggers";
    public static final String RUN_PROCESSES_IN_MAINTENANCE_MODE = "Run Processes in Maintenance Mode";
    public static final String CREATE_WITH_TEAM_ASSIGNMENT = "Create With Team Assignment";
    public static final String SECRET_STORE_TAB = "Secret Store Tab";

    // Audit messages for system setting changes
    public static final String SYSTEM_CONFIGURATION = "System Configuration";
    /**
     * The three %s slots, in order, take the property name, the old value and the new value. The
     * secure variant below has only the name slot, so values never appear in its message.
     */
    public static final String SYSTEM_CONFIG_PROPERTY_AUDIT_MESSAGE = "System property '%s' changed from '%s' to '%s'.";
    public static final String SYSTEM_CONFIG_SECURE_PROPERTY_AUDIT_MESSAGE = "Secure system property '%s' changed.";


    /**
     * UI tab names are action names like the rest, checked through the same hasAction path.
     */
    public static final String UI_DASHBOARD_TAB = "Dashboard Tab";
    public static final String UI_COMPONENTS_TAB = "Components Tab";
    public static final String UI_APPLICATIONS_TAB = "Applications Tab";
    public static final String UI_CONFIGURATION_TAB = "Configuration Tab";
    public static final String UI_RESOURCES_TAB = "Resources Tab";
    public static final String UI_INVENTORY_TAB = "Inventory Tab";
    public static final String UI_CALENDAR_TAB = "Deployment Calendar Tab";
    public static final String UI_WORK_ITEMS_TAB = "Work Items Tab";
    public static final String UI_REPORTS_TAB = "Reports Tab";
    public static final String UI_SETTINGS_TAB = "Settings Tab";
    public static final String UI_PROCESSES_TAB = "Processes Tab";

    // Log message action types
    public static final String SUCCESS = "Success";
    public static final String FAILURE = "Failure";

    // Internal system team
    public static final String SYSTEM_TEAM_ID = "20000000000000000000000100000000";

    // Standard Realm(s)
    public static final String INTERNAL_AUTHORIZATION_REALM_ID = "20000000000000000000000000000000";
    /**
     * A realm id, kept apart from the team, role and user ids below.
     */
    public static final String INTERNAL_AUTHENTICATION_REALM_ID = "20000000000000000000000000000001";

    // Standard Role(s)
    public static final String ADMIN_ROLE_ID = "20000000000000000000000000010001";
    /**
     * Standard role ids; the first follows the same pattern as the other fixed ids, while the rest
     * use a dashed form.
     */
    public static final String VERSION_IMPORT_ROLE_ID = "979b2e9f-d214-49f6-87c5-6f0403829df1";
    public static final String DISCOVERY_ROLE_ID = "f722b338-01c1-43cb-bc53-853cfb0d2249";
    public static final String CONFIGURE_ROLE_ID = "251a33d3-3e62-47c5-b64e-ad4b0494cecb";
    public static final String AUTOMATION_ENGINEER_ROLE_ID = "152af02e-1c31-4d8c-95bf-36e20851a83d";

    // Standard User(s)
    public static final String SYSTEM_USER_ID = "20000000000000000000000111000000";
    /**
     * Standard user ids; like the role ids they are fixed values compared as plain strings.
     */
    public static final String NOBODY_USER_ID = "20000000000000000000011111000000";
    public static final String ADMIN_USER_ID = "20000000000000000000000001000000";
    public static final String VERSION_IMPORT_USER_ID = "3bc38da4-4811-4aa6-bef3-05d87d34d0b5";
    public static final String DISCOVERY_USER_ID = "fcb9ec26-4f0d-4c8a-83df-2a55afcb7153";
    public static final String CONFIGURE_USER_ID = "79f349d5-0c10-476b-a8ca-35367cf689c9";
    public static final String NO_PERMISSIONS_USER_ID = "cb696ca8-108c-4418-8aee-8e8cc7482078";

    // The standard role of an object, represented by a null resource role.
    static final SecurityResourceRole STANDARD_OBJECT = null;

    /**
     * Volatile so that a replacement set by setInstance on one thread is seen by getInstance on
     * others. getInstance reads it once into a local so a concurrent change cannot give a null
     * return.
     */
    static volatile SecuritySchemaHelper instance;
    /**
     * Turns the public team-to-role map into TeamTypeMapping entries for the create assertion.
     */
    private final TeamTypeMappingFactory teamTypeMappingFactory;
    /**
     * Performs the final access decision for creation; this class only prepares its inputs.
     */
    private final UserCanCreateWithActionAsserter userCanCreateWithActionAsserter;
    /**
     * A supplier rather than a factory, so the factory is fetched anew on every resource type
     * lookup.
     */
    private final Supplier<ResourceTypeFactory> resourceTypeFactory;

    // Holder that builds the default instance on first use.
    static class DelayInit {
        /**
         * Built by the static initializer the first time DelayInit is touched. JVM class
         * initialization runs it only once and without races, so the default wiring is created a
         * single time.
         */
        static final SecuritySchemaHelper instance;
        static {
            // One TeamTypeMappingFactory is shared by the helper and the asserter, so both use the
            // same team factory.
            TeamTypeMappingFactory teamTypeMappingFactory = new TeamTypeMappingFactory(FactoryLookup.getTeamFactory());
            UserCanCreateWithActionAsserter userCanCreateWithActionAsserter =
                    new UserCanCreateWithActionAsserter(UserLookupWrapper.INSTANCE, teamTypeMappingFactory);
            // The method reference defers FactoryLookup.getResourceTypeFactory until a type is
            // first looked up, not at construction.
            instance = new SecuritySchemaHelper(
                    teamTypeMappingFactory,
                    userCanCreateWithActionAsserter,
                    FactoryLookup::getResourceTypeFactory);
        }
    }

    /**
     * If instance is null, it copies the holder's default into the field, which triggers the
     * holder's class initialization. A value set through setInstance is returned as-is. After
     * setInstance(null) the next call falls back to the default again.
     */
    public static SecuritySchemaHelper getInstance() {
        SecuritySchemaHelper helper = instance;
        if (helper == null) {
            instance = helper = SecuritySchemaHelper.DelayInit.instance;
        }
        return helper;
    }

    /**
     * Swaps the shared helper for all later getInstance calls. Callers that already hold the old
     * instance keep using it.
     */
    public static void setInstance(SecuritySchemaHelper replacement) {
        instance = replacement;
    }

    /**
     * Package-private; outside code gets an instance through getInstance.
     */
    SecuritySchemaHelper(
            TeamTypeMappingFactory teamTypeMappingFactory,
            UserCanCreateWithActionAsserter userCanCreateWithActionAsserter,
            Supplier<ResourceTypeFactory> resourceTypeFactory) {
        this.teamTypeMappingFactory = teamTypeMappingFactory;
        // getClass() is called only to throw NullPointerException at once on a null argument, so a
        // bad wiring fails here and not on first use. The same idiom follows for the other two
        // arguments.
        teamTypeMappingFactory.getClass();
        this.userCanCreateWithActionAsserter = userCanCreateWithActionAsserter;
        userCanCreateWithActionAsserter.getClass();
        this.resourceTypeFactory = resourceTypeFactory;
        resourceTypeFactory.getClass();
    }

    /**
     * Uses the runtime class, so a subclass or proxy is resolved through the isAssignableFrom
     * checks below.
     */
    public String getResourceTypeIdForSecuredObject(UDSecured secured) {
        return getResourceTypeIdForSecuredClass(secured.getClass());
    }

    /**
     * The checks run top to bottom and the first match wins; isAssignableFrom also accepts
     * subclasses. The report classes (SecReport*) share the id of the object they report on. If a
     * class is assignable to both ExternalApprovalProcess and SecuredPersistentProcess, it gets
     * EXTERNAL_APPROVAL only because that check comes first, so reordering changes the result.
     */
    public String getResourceTypeIdForSecuredClass(Class<? extends UDSecured> securedClass) {
        if (Application.class.isAssignableFrom(securedClass)) {
            return APPLICATION_RESOURCE_TYPE_ID;
        }
        if (SecReportApplication.class.isAssignableFrom(securedClass)) {
            return APPLICATION_RESOURCE_TYPE_ID;
        }
        if (ApplicationTemplate.class.isAssignableFrom(securedClass)) {
            return APPLICATION_TEMPLATE_RESOURCE_TYPE_ID;
        }
        if (Environment.class.isAssignableFrom(securedClass)) {
            return ENVIRONMENT_RESOURCE_TYPE_ID;
        }
        if (SecReportEnvironment.class.isAssignableFrom(securedClass)) {
            return ENVIRONMENT_RESOURCE_TYPE_ID;
        }
        if (EnvironmentTemplate.class.isAssignableFrom(securedClass)) {
            return ENVIRONMENT_TEMPLATE_RESOURCE_TYPE_ID;
        }
        if (Component.class.isAssignableFrom(securedClass)) {
            return COMPONENT_RESOURCE_TYPE_ID;
        }
        if (SecReportComponent.class.isAssignableFrom(securedClass)) {
            return COMPONENT_RESOURCE_TYPE_ID;
        }
        if (ComponentTemplate.class.isAssignableFrom(securedClass)) {
            return COMPONENT_TEMPLATE_RESOURCE_TYPE_ID;
        }
        if (Resource.class.isAssignableFrom(securedClass)) {
            return RESOURCE_RESOURCE_TYPE_ID;
        }
        if (SecReportResource.class.isAssignableFrom(securedClass)) {
            return RESOURCE_RESOURCE_TYPE_ID;
        }
        if (ResourceTemplate.class.isAssignableFrom(securedClass)) {
            return RESOURCE_TEMPLATE_RESOURCE_TYPE_ID;
        }
        if (CloudConnection.class.isAssignableFrom(securedClass)) {
            return CLOUD_CONNECTION_RESOURCE_TYPE_ID;
        }
        if (Agent.class.isAssignableFrom(securedClass)) {
            return AGENT_RESOURCE_TYPE_ID;
        }
        if (AgentPool.class.isAssignableFrom(securedClass)) {
            return AGENT_POOL_RESOURCE_TYPE_ID;
        }
        if (Relay.class.isAssignableFrom(securedClass)) {
            return AGENT_RELAY_RESOURCE_TYPE_ID;
        }
        if (Server.class.isAssignableFrom(securedClass)) {
            return SERVER_RESOURCE_TYPE_ID;
        }
        if (ExternalApprovalProcess.class.isAssignableFrom(securedClass)) {
            return EXTERNAL_APPROVAL_RESOURCE_TYPE_ID;
        }
        if (SecuredPersistentProcess.class.isAssignableFrom(securedClass)) {
            return PROCESS_RESOURCE_TYPE_ID;
        }
        if (PostProcessingScript.class.isAssignableFrom(securedClass)) {
            return POST_PROCESSING_SCRIPT_RESOURCE_TYPE_ID;
        }
        if (AgentConfigurationTemplate.class.isAssignableFrom(securedClass)) {
            return AGENT_CONFIGURATION_TEMPLATE_RESOURCE_TYPE_ID;
        }
        if (WebhookTemplate.class.isAssignableFrom(securedClass)) {
            return WEBHOOK_TEMPLATE_RESOURCE_TYPE_ID;
        }
        if (SecretStore.class.isAssignableFrom(securedClass)) {
            return SECRET_STORE_RESOURCE_TYPE_ID;
        }
        if (VaultAppRole.class.isAssignableFrom(securedClass)) {
            return VAULT_APPROLE_RESOURCE_TYPE_ID;
        }

        // Any class not covered above fails here, which is also how every
        // get*ActionForSecuredClass method reacts to an unknown class.
        throw new IllegalArgumentException("Unrecognized secured type: "
                + securedClass.getSimpleName());
    }

    /**
     * Same mapping as getResourceTypeIdForSecuredObject, returning the loaded type.
     */
    public SecurityResourceType getResourceTypeForSecuredObject(UDSecured secured) {
        return getResourceTypeForSecuredClass(secured.getClass());
    }

    /**
     * Calls the supplier each time; an unrecognized class throws before the factory is touched.
     */
    public SecurityResourceType getResourceTypeForSecuredClass(Class<? extends UDSecured> securedClass) {
        return resourceTypeFactory.get().getResourceTypeById(getResourceTypeIdForSecuredClass(securedClass));
    }

    /**
     * Throws IllegalArgumentException if the resource type has no create action.
     */
    public Action getCreateActionForSecuredClass(Class<? extends UDSecured> securedClass) {
        return getActionForSecuredClass(securedClass, SecurityResourceType::getCreateAction);
    }

    /**
     * Unlike the other getters this returns null when the type has no create-from-template action.
     * An unknown class still throws from the id mapping.
     */
    public Action getCreateFromTemplateActionForSecuredClass(Class<? extends UDSecured> securedClass) {
        return getActionForSecuredClassNoThrow(securedClass, SecurityResourceType::getCreateFromTemplateAction);
    }

    public Action getReadActionForSecuredClass(Class<? extends UDSecured> securedClass) {
        return getActionForSecuredClass(securedClass, SecurityResourceType::getReadAction);
    }

    public Action getManageTeamsActionForSecuredClass(Class<? extends UDSecured> securedClass) {
        return getActionForSecuredClass(securedClass, SecurityResourceType::getManageTeamsAction);
    }

    public Action getWriteActionForSecuredClass(Class<? extends UDSecured> securedClass) {
        return getActionForSecuredClass(securedClass, SecurityResourceType::getWriteAction);
    }

    public Action getExecuteActionForSecuredClass(Class<? extends UDSecured> securedClass) {
        return getActionForSecuredClass(securedClass, SecurityResourceType::getExecuteAction);
    }

    /**
     * Wraps the no-throw lookup and turns a null action into IllegalArgumentException, using the
     * same message as an unknown class.
     */
    private Action getActionForSecuredClass(
            Class<? extends UDSecured> securedClass,
            Function<SecurityResourceType, Action> lookup) {
        Action action = getActionForSecuredClassNoThrow(securedClass, lookup);
        if (action == null) {
            throw new IllegalArgumentException("Unrecognized secured type: " + securedClass.getSimpleName());
        }
        return action;
    }

    /**
     * Resolves the resource type, then applies the given getter such as
     * SecurityResourceType::getReadAction. The getter alone decides whether null can come back.
     */
    private Action getActionForSecuredClassNoThrow(
            Class<? extends UDSecured> securedClass,
            Function<SecurityResourceType, Action> lookup) {
        SecurityResourceType resourceType = getResourceTypeForSecuredClass(securedClass);
        return lookup.apply(resourceType);
    }

    /**
     * Returns the ids the current user may use the action on, taking the resource type from the
     * action itself. A null or empty id list means "all resources of that type", not "none". A
     * non-empty list is split into chunks for the IN clause and the chunk results are merged into
     * one set.
     */
    public Set<String> getResourceIdSetUserHasActionTo(Action action, List<String> securityResourceIds) {
        SecurityResourceFactory resourceFactory = FactoryLookup.getSecurityResourceFactory();
        SecurityUser user = UserLookup.getUser();
        SecurityResourceType resourceType = action.getResourceType();

        if (securityResourceIds == null || securityResourceIds.isEmpty()) {
            // No ids given: query all resources the user has the action to
            DetachedCriteria detachedCriteria = resourceFactory.getCriteriaForResourcesUserHasActionTo(
                    user,
                    action,
                    resourceType);

            Criteria executableCriteria =
                    UDTxManagerLookup.get()
                            .getExecutableCriteria(detachedCriteria);
            // A large fetch size because the unfiltered query can return every resource of the
            // type.
            executableCriteria.setFetchSize(4000);

            return new HashSet<>(executableCriteria.list());
        } else {
            // Query the given ids in chunks to limit the size of the IN clause
            Set<String> result = new HashSet<>(4 * securityResourceIds.size() / 3 + 1);
            for (List<String> chunk : ChunkUtil.chunkInClause(securityResourceIds)) {
                // A fresh criteria is built for each chunk because the IN restriction below is
                // added to it; reusing one would pile up restrictions from earlier chunks.
                DetachedCriteria detachedCriteria = resourceFactory.getCriteriaForResourcesUserHasActionTo(
                        user,
                        action,
                        resourceType);

                detachedCriteria.add(Restrictions.in("resource.id", chunk));

                Criteria executableCriteria =
                        UDTxManagerLookup.get()
                                .getExecutableCriteria(detachedCriteria);
                executableCriteria.setFetchSize(500);
                result.addAll(executableCriteria.list());
            }
            return result;
        }
    }

    /**
     * Returns the teams where the current user holds the type's manage-teams action.
     */
    public List<TeamSpace> getTeamsUserCanEditTeamsIn(SecurityResourceType type) {
        Action teamAction = type.getManageTeamsAction();
        return getTeamsUserHasActionIn(teamAction);
    }

    /**
     * A user with the system action SYSTEM_MANAGE_SECURITY (looked up with no resource type) sees
     * every team. Everyone else sees only the teams where one of their roles grants teamAction. If
     * that system action is missing, getAction throws TranslatableException.
     */
    public List<TeamSpace> getTeamsUserHasActionIn(Action teamAction) {
        TeamFactory securityFactory = FactoryLookup.getTeamFactory();
        SecurityUser user = UserLookup.getUser();
        if (hasAction(SYSTEM_MANAGE_SECURITY, null)) {
            return securityFactory.getAllTeams();
        } else {
            return securityFactory.getAllTeamsWhereUserHasAction(user, teamAction);
        }
    }

    /**
     * Uses the plain create action, not the create-from-template one.
     */
    public Map<TeamSpace, List<SecurityResourceRole>> getDefaultTeamsForUserAndType(SecurityResourceType type) {
        return getDefaultTeamsForUserAndType(type, false);
    }

    /**
     * Builds the team-to-roles map proposed by default when the user creates an object of this
     * type. It starts from the teams where the user holds the chosen create action. It then
     * narrows them by the user's default-team preference, and keeps for each remaining team only
     * the resource roles that action grants.
     */
    public Map<TeamSpace, List<SecurityResourceRole>> getDefaultTeamsForUserAndType(
            SecurityResourceType type,
            boolean createFromTemplate) {
        TeamFactory securityFactory = FactoryLookup.getTeamFactory();
        SecurityUser user = UserLookup.getUser();
        Action createAction;
        if (createFromTemplate) {
            createAction = type.getCreateFromTemplateAction();
        } else {
            createAction = type.getCreateAction();
        }
        List<TeamSpace> teams = new ArrayList<>();
        // A type with no such create action proposes no teams; the mapping step below then returns
        // an empty map.
        if (createAction != null) {
            teams.addAll(securityFactory.getAllTeamsWhereUserHasAction(user, createAction));
        }

        // Apply user preferences for default team mappings if applicable
        UserPreferences preferences = new UserPreferences(user);
        // NONE empties the list and SPECIFIC_TEAMS intersects it with the preferred teams. Any
        // other setting keeps every team found. For example, if teams are A and B and the
        // preferred list is B and C, only B is left.
        UserPreferences.DefaultTeamMappingType defaultTeamMappingType = preferences.getDefaultTeamMappingType();
        if (defaultTeamMappingType == UserPreferences.DefaultTeamMappingType.DEFAULT_TEAM_MAPPINGS_NONE) {
            // no default teams
            teams.clear();
        } else if (defaultTeamMappingType == UserPreferences.DefaultTeamMappingType.DEFAULT_TEAM_MAPPINGS_SPECIFIC_TEAMS) {
            List<TeamSpace> defaultTeamMappings = preferences.getDefaultTeamMappings();
            // keep only the user's preferred teams
            teams.retainAll(defaultTeamMappings);
        }

        return getTeamMappingsForUserActionAndTeams(user, teams, createAction);
    }

    /**
     * Uses the create action, so an unknown class or a type without one throws.
     */
    public boolean userCanCreate(Class<? extends UDSecured> securedClass) {
        return hasAction(getCreateActionForSecuredClass(securedClass));
    }

    /**
     * Checks only the create action, without the team mappings or manage-teams checks that
     * assertUserCanCreate performs.
     */
    public void assertCreateActionWithoutTeams(Class<? extends UDSecured> securedClass) {
        Action createAction = getCreateActionForSecuredClass(securedClass);
        if (createAction != null) {
            assertAction(createAction);
        }
    }

    /**
     * Uses the create-from-template action for this class, which may be null.
     */
    public boolean userCanCreateFromTemplate(Class<? extends UDSecured> securedClass) {
        Action action = getCreateFromTemplateActionForSecuredClass(securedClass);
        return action == null ? UserLookup.isAdmin(UserLookup.getUser()) : hasAction(action);
    }

    /**
     * Same check as assertUserCanCreate, but with the create-from-template action as the required
     * create action.
     */
    public void assertUserCanCreateFromTemplate(
            Class<? extends UDSecured> securedClass,
            Map<TeamSpace, List<SecurityResourceRole>> teamRoleMappings) {
        assertUserCanCreateWithAction(
                getCreateFromTemplateActionForSecuredClass(securedClass),
                getManageTeamsActionForSecuredClass(securedClass),
                securedClass,
                teamRoleMappings);
    }

    /**
     * Passes the class's create and manage-teams actions, with the requested team mappings, to the
     * shared check.
     */
    public void assertUserCanCreate(
            Class<? extends UDSecured> securedClass,
            Map<TeamSpace, List<SecurityResourceRole>> teamRoleMappings) {
        assertUserCanCreateWithAction(
                getCreateActionForSecuredClass(securedClass),
                getManageTeamsActionForSecuredClass(securedClass),
                securedClass,
                teamRoleMappings);
    }

    /**
     * Order matters: the mappings are converted first and the system standard mapping is added to
     * the same set, so the asserter sees it. Whether the user may assign teams at creation is
     * computed here and passed as a flag, not decided inside the asserter.
     */
    private void assertUserCanCreateWithAction(
            Action createAction,
            Action manageTeamsAction,
            Class<? extends UDSecured> securedClass,
            Map<TeamSpace,
            List<SecurityResourceRole>> teamTypeMappings) {
        Set<TeamTypeMapping> mappings = teamTypeMappingFactory.mapToList(teamTypeMappings);
        teamTypeMappingFactory.addSystemStandardMappingIfNeeded(mappings);

        userCanCreateWithActionAsserter.assertAccess(
                createAction,
                manageTeamsAction,
                securedClass,
                mappings,
                userHasCreateWithTeamAssignment());
    }

    /**
     * Resolved by name only through hasAction(String), with the current user.
     */
    public boolean userHasCreateWithTeamAssignment() {
        return hasAction(CREATE_WITH_TEAM_ASSIGNMENT);
    }

    /**
     * With a null resource type the action is found by name alone; otherwise the name must exist
     * for that type. A missing action raises TranslatableException, naming the type as "NONE" when
     * none was given. So callers of the String overloads get an exception, not false.
     */
    private Action getAction(String actionName, SecurityResourceType resourceType) {
        ActionFactory securityFactory = FactoryLookup.getActionFactory();

        Action action = null;
        if (resourceType == null) {
            action = securityFactory.getActionByName(actionName);
        }
        else {
            action =  securityFactory.getActionByNameAndResourceType(actionName, resourceType);
        }

        if (action == null) {
            String resourceTypeName = "NONE";
            if (resourceType != null) {
                resourceTypeName = resourceType.getName();
            }

            throw new TranslatableException(
                    "No such action (%1) for resource type (%2)",
                    actionName, resourceTypeName);
        }

        return action;
    }

    /**
     * Checks the named action against the current user; an unknown name throws instead of
     * returning false.
     */
    public boolean hasAction(String actionName, SecurityResourceType resourceType) {
        return hasAction(getAction(actionName, resourceType), UserLookup.getUser());
    }

    public boolean hasAction(String actionName, SecurityResourceType resourceType, SecurityUser user) {
        return hasAction(getAction(actionName, resourceType), user);
    }

    /**
     * Checks a resolved Action for the current user.
     */
    public boolean hasAction(Action action) {
        return hasAction(action, UserLookup.getUser());
    }

    /**
     * Unlike the two-argument String overload, this has no null check on the looked-up action
     * before passing it on.
     */
    public boolean hasAction(String action) {
        return hasAction(FactoryLookup.getActionFactory().getActionByName(action), UserLookup.getUser());
    }

    /**
     * Admins pass without any lookup. For others the answer is whether the list of actions they
     * hold on the action's resource type contains this one, so it depends on Action equality.
     */
    public boolean hasAction(Action action, SecurityUser user) {
        boolean result = false;
        if (UserLookup.isAdmin(user)) {
            result = true;
        } else {
            List<Action> actions = FactoryLookup.getActionFactory().getAllActionsUserHasToResourceType(
                    user,
                    action.getResourceType());
            result = actions.contains(action);
        }
        return result;
    }

    public void assertAction(String actionName) {
        assertAction(actionName, UserLookup.getUser());
    }

    /**
     * Fails with a TranslatableException carrying HTTP status 403 and the user's display name. An
     * unknown action name fails earlier, inside getAction, without that status.
     */
    public void assertAction(String actionName, SecurityUser user) {
        if (!hasAction(actionName, null, user)) {
            throw new TranslatableException(
                    "User \"%s\" lacks privilege: %s", user.getDisplayName(), actionName)
                        .setStatus(403);
        }
    }

    public void assertAction(Action action) {
        assertAction(action, UserLookup.getUser());
    }

    /**
     * Same 403 failure as the String variant, but for an already resolved Action.
     */
    public void assertAction(Action action, SecurityUser user) {
        if (!hasAction(action, user)) {
            throw new TranslatableException(
                    "User \"%s\" lacks privilege: %s", user.getDisplayName(), action.getName())
                        .setStatus(403);
        }
    }

    /**
     * Admins get every action defined on the type; other users get only those granted to them on
     * it. The id is passed as given, so it need not come from the mapping above.
     */
    public List<Action> getActionsForResourceType(String resourceTypeId) {
        SecurityResourceType resourceType = resourceTypeFactory.get().getResourceTypeById(resourceTypeId);
        SecurityUser user = UserLookup.getUser();
        List<Action> result;
        if (UserLookup.isAdmin(user)) {
            result = resourceType.getActions();
        }
        else {
            result = FactoryLookup.getActionFactory().getAllActionsUserHasToResourceType(user, resourceType);
        }
        return result;
    }

    /**
     * Goes through the class mapping first, so an unknown class throws IllegalArgumentException.
     */
    public List<Action> getActionsForResourceType(Class<? extends UDSecured> securedClass) {
        return getActionsForResourceType(getResourceTypeIdForSecuredClass(securedClass));
    }

    /**
     * Add a Team role mapping to this object.
     *
     * @param team Team to add.
     * @param resourceRoleName name of the role for the object selected in the team.
     */
    public void addTeamMapping(UDSecured secured, TeamSpace team, String resourceRoleName) {
        // The caller must hold MANAGE_TEAMS on this object itself, which is checked through the
        // secured object, not through this helper's hasAction.
        secured.assertAction(MANAGE_TEAMS);

        SecurityResourceType type = getResourceTypeForSecuredClass(secured.getClass());

        // An empty or null role name leaves resourceRole null, which stands for the object's
        // standard role, as STANDARD_OBJECT does.
        SecurityResourceRole resourceRole = null;
        if (!StringUtils.isEmpty(resourceRoleName)) {
            resourceRole = FactoryLookup.getResourceRoleFactory().getResourceRoleByName(type, resourceRoleName);
        }

        // For the system team nothing is stored and no error is raised, unlike removeTeamMapping.
        if (!TeamSpace.isSystem(team)) {
            TeamFactory factory = FactoryLookup.getTeamFactory();
            factory.addResourceRoleForResourceToTeam(resourceRole, secured.getSecurityResource(), team);
        }
    }

    /**
     * Removes this role mapping from the object.
     */
    public void removeTeamMapping(UDSecured secured, TeamSpace team, String resourceRoleName) {
        // Same MANAGE_TEAMS check and role lookup as addTeamMapping.
        secured.assertAction(MANAGE_TEAMS);

        SecurityResourceType type = getResourceTypeForSecuredClass(secured.getClass());

        SecurityResourceRole resourceRole = null;
        if (!StringUtils.isEmpty(resourceRoleName)) {
            resourceRole = FactoryLookup.getResourceRoleFactory().getResourceRoleByName(type, resourceRoleName);
        }

        if (!TeamSpace.isSystem(team)) {
            FactoryLookup.getTeamFactory().removeResourceFromTeam(
                    team,
                    resourceRole,
                    secured.getSecurityResource());
        }
        else {
            // The system team's mappings cannot be removed. The check comes after the role lookup,
            // so an invalid role name still reaches the factory first.
            throw new TranslatableException("Cannot remove objects from the system team.");
        }
    }

    /**
     * Collects, from each team the object belongs to, the users holding any role that includes the
     * action. The system team is left out unless includeSystemTeam is true. The result is a List,
     * so a user found through several teams or roles appears once for each.
     */
    public List<SecurityUser> getUsersWithActionOnObject(
            UDSecured secured,
            Action action,
            boolean includeSystemTeam) {
        List<SecurityUser> result = new ArrayList<>();

        List<Role> roles = FactoryLookup.getRoleFactory().getAllRolesWithAction(action);
        secured.getSecurityResource().getTeamSpaces().stream()
                .filter(it -> includeSystemTeam || !TeamSpace.isSystem(it))
                .forEach(team -> {
                    for (Role role : roles) {
                        result.addAll(team.getUsersInRole(role));
                    }
        });
        return result;
    }

    /**
     * For each team, gathers the resource roles that the user's roles in that team grant for any
     * of the given actions; null actions are ignored. A null resource role means the standard role
     * and is kept, while deleted roles are dropped. Teams with nothing left are omitted. For
     * example, if the user's role in team A grants the create action with roles R1 and null, A
     * maps to [R1, null]; if team B grants none, B is absent.
     */
    private Map<TeamSpace, List<SecurityResourceRole>> getTeamMappingsForUserActionAndTeams(
            SecurityUser user,
            List<TeamSpace> teams,
            Action...actions) {
        Map<TeamSpace, List<SecurityResourceRole>> result = new HashMap<>();
        for (TeamSpace team : teams) {
            // A set, so a resource role granted through several of the user's roles is listed
            // once.
            Set<SecurityResourceRole> creatableResourceRolesOnTeam = new HashSet<>();
            for (Role role : team.getRolesForUser(user)) {
                for (RoleAction roleAction : role.getActions()) {
                    for (Action act : actions) {
                        if (act != null && roleAction.getAction().equals(act)) {
                            SecurityResourceRole resourceRole = roleAction.getResourceRole();
                            if (resourceRole == null || !resourceRole.isDeleted()) {
                                creatableResourceRolesOnTeam.add(resourceRole);
                            }
                        }
                    }
                }
            }

            if (!creatableResourceRolesOnTeam.isEmpty()) {
                // Copied into a list in the set's iteration order, which is not fixed.
                result.put(team, new ArrayList<SecurityResourceRole>(creatableResourceRolesOnTeam));
            }
        }

        return result;
    }
}
