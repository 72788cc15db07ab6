/*
 * Knows the layout of the versioned (VC) paths the deploy server stores its persistents under, and
 * maps a path back to the secured entity that owns it:
 *   agents/<id>/...                                    agent
 *   applications/<id>/...                              application
 *   applications/<id>/environments/<id>/...            environment
 *   applicationTemplates/<id>/...                      application template
 *   applicationTemplates/<id>/environmentTemplates/<id>/...   environment template
 *   [draft/]components/<id>/...                        component
 *   [draft/]componentTemplates/<id>/...                component template
 *   resources/<id>/...                                 resource
 *   system/...                                         system
 */
package com.torrotix.ds.persistence.versioned;

import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.Persistent;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;
import com.torrotix.ds.subsys.process.PersistentProcess;
import com.torrotix.ds.subsys.resource.domain.Resource;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class VCPathHelper {

    private static final Logger log = Logger.getLogger(VCPathHelper.class);

    /** A lower-case hyphenated UUID as UUID.toString prints it. */
    private static final String UUID_REGEX =
            "[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}";
    /**
     * ID adds one capturing group per use, numbered from the left, so in ENVIRONMENT_BASE the
     * application id is group 1 and the environment id is group 2. The character classes in
     * UUID_REGEX take hex digits in either case, and UUID.fromString parses both.
     */
    private static final String ID = "(" + UUID_REGEX + ")";

    public static final String AGENTS = "agents";
    public static final String APPLICATIONS = "applications";
    public static final String APPLICATION_TEMPLATES = "applicationTemplates";
    public static final String COMPONENTS = "components";
    public static final String COMPONENT_TEMPLATES = "componentTemplates";
    public static final String ENVIRONMENTS = "environments";
    public static final String ENVIRONMENT_TEMPLATES = "environmentTemplates";
    public static final String RESOURCES = "resources";
    public static final String PROCESSES = "processes";
    public static final String PROPERTIES = "properties";
    public static final String VERSIONS = "versions";
    public static final String SYSTEM = "system";
    public static final String DRAFT = "draft";

    // ---- owner patterns, matched with lookingAt (prefix) ----
    private static final Pattern AGENT_BASE = Pattern.compile(AGENTS + "/" + ID);
    /**
     * Under lookingAt this pattern also matches every environment path, because
     * "applications/A/environments/E" starts with "applications/A". For that reason
     * applyActionToPath tries ENVIRONMENT_BASE first.
     */
    private static final Pattern APPLICATION_BASE = Pattern.compile(APPLICATIONS + "/" + ID);
    private static final Pattern ENVIRONMENT_BASE =
            Pattern.compile(APPLICATIONS + "/" + ID + "/" + ENVIRONMENTS + "/" + ID);
    /**
     * The draft prefix is in a non-capturing group, so the component id stays group 1 with or
     * without it. For example, "draft/components/C/processes/P" gives C.
     */
    private static final Pattern COMPONENT_BASE =
            Pattern.compile("(?:" + DRAFT + "/)?" + COMPONENTS + "/" + ID);
    private static final Pattern DRAFT_COMPONENT_TEMPLATE_BASE =
            Pattern.compile("(?:" + DRAFT + "/)?" + COMPONENT_TEMPLATES + "/" + ID);
    private static final Pattern RESOURCE_BASE = Pattern.compile(RESOURCES + "/" + ID);
    /**
     * "system" must be followed by a slash or the end of the path. So "system" and
     * "system/properties" match, but "systemX" does not.
     */
    private static final Pattern SYSTEM_BASE = Pattern.compile(SYSTEM + "(/|$)");

    /** Prefix of an application template's own path, with the template id in group 1. */
    public static final Pattern APPLICATION_TEMPLATE_BASE_PATTERN =
            Pattern.compile(APPLICATION_TEMPLATES + "/" + ID);
    /** Prefix of a component template's own path, with the template id in group 1. */
    public static final Pattern COMPONENT_TEMPLATE_BASE_PATTERN =
            Pattern.compile(COMPONENT_TEMPLATES + "/" + ID);
    /** Prefix of an environment template's own path: group 1 application template, group 2 id. */
    public static final Pattern ENVIRONMENT_TEMPLATE_BASE_PATTERN =
            Pattern.compile(APPLICATION_TEMPLATES + "/" + ID + "/" + ENVIRONMENT_TEMPLATES + "/" + ID);

    // ---- whole-path patterns, matched with matches ----
    /** The system property sheet(s). */
    public static final Pattern SYSTEM_PROP_SHEET_PATTERN = Pattern.compile(SYSTEM + "/properties(/.*)?");

    /**
     * With matches, this text accepts only the template's own path and nothing below it. Used with
     * lookingAt, it would behave like APPLICATION_TEMPLATE_BASE_PATTERN.
     */
    public static final Pattern APPLICATION_TEMPLATE = Pattern.compile(APPLICATION_TEMPLATES + "/" + ID);
    public static final Pattern APPLICATION_TEMPLATE_PROCESS =
            Pattern.compile(APPLICATION_TEMPLATES + "/" + ID + "/" + PROCESSES + "/" + ID);
    public static final Pattern APPLICATION_TEMPLATE_PROP_SHEET_DEF_PATTERN =
            Pattern.compile(APPLICATION_TEMPLATES + "/" + ID + "/propSheetDef");

    public static final Pattern ENVIRONMENT_TEMPLATE = Pattern.compile(
            APPLICATION_TEMPLATES + "/" + ID + "/" + ENVIRONMENT_TEMPLATES + "/" + ID);
    public static final Pattern ENVIRONMENT_TEMPLATE_PROP_SHEET_DEF_PATTERN = Pattern.compile(
            APPLICATION_TEMPLATES + "/" + ID + "/" + ENVIRONMENT_TEMPLATES + "/" + ID + "/propSheetDef");
    public static final Pattern ENVIRONMENT_TEMPLATE_APPROVAL_PROCESS = Pattern.compile(
            APPLICATION_TEMPLATES + "/" + ID + "/" + ENVIRONMENT_TEMPLATES + "/" + ID + "/approvalProcess");

    public static final Pattern APPLICATION_PROCESS =
            Pattern.compile(APPLICATIONS + "/" + ID + "/" + PROCESSES + "/" + ID);
    /**
     * The alternation is a capturing group, so the application id is group 1 and the sheet kind
     * (propSheet or templatePropSheet) is group 2.
     */
    public static final Pattern APPLICATION_PROP_SHEET =
            Pattern.compile(APPLICATIONS + "/" + ID + "/(propSheet|templatePropSheet)");

    public static final Pattern ENVIRONMENT_APPROVAL_PROCESS = Pattern.compile(
            APPLICATIONS + "/" + ID + "/" + ENVIRONMENTS + "/" + ID + "/approvalProcess");
    /** Group 1 application, group 2 environment, group 3 component. */
    public static final Pattern ENVIRONMENT_COMPONENT_PROP_SHEET = Pattern.compile(
            APPLICATIONS + "/" + ID + "/" + ENVIRONMENTS + "/" + ID + "/" + PROPERTIES + "/" + ID);

    /** A sheet of the component's property sheet group (custom, template, source config, ...). */
    public static final Pattern COMPONENT_PROP_SHEET =
            Pattern.compile(COMPONENTS + "/" + ID + "/propSheetGroup/propSheets/" + ID);
    public static final Pattern COMPONENT_PROCESS =
            Pattern.compile(COMPONENTS + "/" + ID + "/" + PROCESSES + "/" + ID);
    public static final Pattern DRAFT_COMPONENT_PROCESS =
            Pattern.compile(DRAFT + "/" + COMPONENTS + "/" + ID + "/" + PROCESSES + "/" + ID);
    /**
     * The ".+" requires at least one character after "configTemplates/", so
     * "components/C/configTemplates/" alone does not match.
     */
    public static final Pattern CONFIG_TEMPLATE =
            Pattern.compile(COMPONENTS + "/" + ID + "/configTemplates/.+");
    public static final Pattern COMPONENT_ENV_PROP_SHEET_DEF_PATTERN =
            Pattern.compile(COMPONENTS + "/" + ID + "/environmentPropSheetDef");
    public static final Pattern COMPONENT_VERSION_PROP_SHEET_DEF_PATTERN =
            Pattern.compile(COMPONENTS + "/" + ID + "/versionPropSheetDef");
    /**
     * A sheet of a version's property sheet group (ComponentVersionIntegrityInterceptor casts what
     * matches to PropSheet): group 1 component, group 2 version.
     */
    public static final Pattern COMPONENT_VERSION_PROPERTY_SHEET = Pattern.compile(
            COMPONENTS + "/" + ID + "/" + VERSIONS + "/" + ID + "/propSheetGroup/propSheets/" + ID);
    /** Anything stored below a version of a component: group 1 component, group 2 version. */
    public static final Pattern VERSION_PROP_SHEET =
            Pattern.compile(COMPONENTS + "/" + ID + "/" + VERSIONS + "/" + ID + "(/.*)?");

    /**
     * The optional draft prefix does not capture, so the template id is group 1 and the process id
     * is group 2 in both forms.
     */
    public static final Pattern COMPONENT_TEMPLATE_PROCESS = Pattern.compile(
            "(?:" + DRAFT + "/)?" + COMPONENT_TEMPLATES + "/" + ID + "/" + PROCESSES + "/" + ID);
    public static final Pattern COMPONENT_TEMPLATE_PROP_SHEET_DEF_PATTERN =
            Pattern.compile(COMPONENT_TEMPLATES + "/" + ID + "/propSheetDef");
    public static final Pattern COMPONENT_TEMPLATE_ENV_PROP_SHEET_DEF_PATTERN =
            Pattern.compile(COMPONENT_TEMPLATES + "/" + ID + "/envPropSheetDef");
    public static final Pattern COMPONENT_TEMPLATE_RES_PROP_SHEET_DEF_PATTERN =
            Pattern.compile(COMPONENT_TEMPLATES + "/" + ID + "/resPropSheetDef");

    /**
     * The instance is created eagerly. All patterns are static and no fields change after
     * construction, so every caller shares this one helper.
     */
    private static final VCPathHelper INSTANCE = new VCPathHelper();

    public static VCPathHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Callbacks for the owner a path resolves to. Exactly one callback runs per path.
     */
    public interface PathAction {
        /**
         * Each "on" callback gets the untouched path plus the owner id parsed from the pattern
         * group that the dispatch chose.
         */
        void onAgent(String path, UUID agentId);
        void onApplication(String path, UUID applicationId);
        void onApplicationTemplate(String path, UUID applicationTemplateId);
        void onComponent(String path, UUID componentId);
        void onComponentTemplate(String path, UUID componentTemplateId);
        void onEnvironment(String path, UUID environmentId);
        void onEnvironmentTemplate(String path, UUID environmentTemplateId);
        void onResource(String path, UUID resourceId);
        void onSystem(String path);
        /**
         * This callback is for a non-null path that no owner pattern recognises, for example
         * "processes/P" or "draft/resources/R".
         */
        void onNoMatch(String path);
        /**
         * This callback runs for a null path, including a null persistent or one without
         * persistence data, as applyActionToPersistent shows.
         */
        void onNoPath();
    }

    /**
     * Adapter whose callbacks ignore the path; subclasses override the owners they care about.
     */
    public static abstract class BasePathAction implements PathAction {
        @Override
        public void onAgent(String path, UUID agentId) {
            // not interested
        }
        @Override
        public void onApplication(String path, UUID applicationId) {
            // not interested
        }
        @Override
        public void onApplicationTemplate(String path, UUID applicationTemplateId) {
            // not interested
        }
        @Override
        public void onComponent(String path, UUID componentId) {
            // not interested
        }
        @Override
        public void onComponentTemplate(String path, UUID componentTemplateId) {
            // not interested
        }
        @Override
        public void onEnvironment(String path, UUID environmentId) {
            // not interested
        }
        @Override
        public void onEnvironmentTemplate(String path, UUID environmentTemplateId) {
            // not interested
        }
        @Override
        public void onResource(String path, UUID resourceId) {
            // not interested
        }
        @Override
        public void onSystem(String path) {
            // not interested
        }
        @Override
        public void onNoMatch(String path) {
            // not interested
        }
        @Override
        public void onNoPath() {
            // not interested
        }
    }

    /**
     * The constructor is protected, so the class can be subclassed while other callers go through
     * getInstance.
     */
    protected VCPathHelper() {
    }

    //----------------------------------------------------------------------------------------------
    // dispatch
    //----------------------------------------------------------------------------------------------

    public void applyActionToPersistent(Persistent persistent, PathAction action) {
        String path = null;
        // A missing persistent or missing persistence data leaves the path null, and
        // applyActionToPath then calls onNoPath.
        if (persistent != null && persistent.getPersistenceData() != null) {
            path = persistent.getPersistenceData().getPath();
        }
        applyActionToPath(path, action);
    }

    /**
     * Calls the callback of the owner of the path. More specific owners (environment inside an
     * application, environment template inside an application template) win over their parents.
     */
    public void applyActionToPath(String path, PathAction action) {
        if (path == null) {
            action.onNoPath();
            return;
        }
        // m is reassigned inside each condition, so the branch that fires reads its groups from
        // the matcher that just succeeded.
        Matcher m;
        if ((m = AGENT_BASE.matcher(path)).lookingAt()) {
            action.onAgent(path, UUID.fromString(m.group(1)));
        }
        else if ((m = ENVIRONMENT_TEMPLATE_BASE_PATTERN.matcher(path)).lookingAt()) {
            action.onEnvironmentTemplate(path, UUID.fromString(m.group(2)));
        }
        else if ((m = APPLICATION_TEMPLATE_BASE_PATTERN.matcher(path)).lookingAt()) {
            action.onApplicationTemplate(path, UUID.fromString(m.group(1)));
        }
        else if ((m = ENVIRONMENT_BASE.matcher(path)).lookingAt()) {
            action.onEnvironment(path, UUID.fromString(m.group(2)));
        }
        else if ((m = APPLICATION_BASE.matcher(path)).lookingAt()) {
            action.onApplication(path, UUID.fromString(m.group(1)));
        }
        else if ((m = COMPONENT_BASE.matcher(path)).lookingAt()) {
            // COMPONENT_BASE cannot match a componentTemplates path, since "components/" and
            // "componentTemplates" differ at the tenth character. So these two tests do not
            // overlap.
            action.onComponent(path, UUID.fromString(m.group(1)));
        }
        else if ((m = DRAFT_COMPONENT_TEMPLATE_BASE.matcher(path)).lookingAt()) {
            action.onComponentTemplate(path, UUID.fromString(m.group(1)));
        }
        else if ((m = RESOURCE_BASE.matcher(path)).lookingAt()) {
            action.onResource(path, UUID.fromString(m.group(1)));
        }
        else if (SYSTEM_BASE.matcher(path).lookingAt()) {
            action.onSystem(path);
        }
        else {
            action.onNoMatch(path);
        }
    }

    //----------------------------------------------------------------------------------------------
    // path -> owner
    //----------------------------------------------------------------------------------------------

    public UDSecured getSecuredFromPersistentPath(Persistent persistent) {
        String path = null;
        if (persistent != null && persistent.getPersistenceData() != null) {
            path = persistent.getPersistenceData().getPath();
        }
        return getSecuredFromPersistentPath(path);
    }

    /**
     * @return the secured entity owning the path, null for system paths, unknown paths and owners
     * that no longer exist
     */
    public UDSecured getSecuredFromPersistentPath(String path) {
        // The result is a one-element array because the anonymous action cannot assign a captured
        // local variable.
        final UDSecured[] result = new UDSecured[1];
        // Only the entity callbacks are overridden. A system path, an unknown path or a null path
        // leaves result[0] null.
        applyActionToPath(path, new BasePathAction() {
            @Override
            public void onAgent(String p, UUID id) {
                // Each entity callback stores whatever its factory lookup returns for the parsed
                // id.
                result[0] = FactoryLookup.getAgentFactory().getAgentForId(id);
            }
            @Override
            public void onApplication(String p, UUID id) {
                result[0] = FactoryLookup.getApplicationFactory().getApplicationForId(id);
            }
            @Override
            public void onApplicationTemplate(String p, UUID id) {
                result[0] = FactoryLookup.getApplicationTemplateFactory().getApplicationTemplateById(id);
            }
            @Override
            public void onComponent(String p, UUID id) {
                result[0] = FactoryLookup.getComponentFactory().getComponentForId(id);
            }
            @Override
            public void onComponentTemplate(String p, UUID id) {
                result[0] = FactoryLookup.getComponentTemplateFactory().getComponentTemplateForId(id);
            }
            @Override
            public void onEnvironment(String p, UUID id) {
                result[0] = FactoryLookup.getEnvironmentFactory().getEnvironmentForId(id);
            }
            @Override
            public void onEnvironmentTemplate(String p, UUID id) {
                result[0] = FactoryLookup.getEnvironmentTemplateFactory().getEnvironmentTemplateById(id);
            }
            @Override
            public void onResource(String p, UUID id) {
                result[0] = FactoryLookup.getResourceFactory().getResourceForId(id);
            }
        });
        return result[0];
    }

    /**
     * @return the application of an application path or of an environment inside it, else null
     */
    public Application getApplicationForPath(String path) {
        // lookingAt matches only the prefix, so an environment path under the application also
        // returns the application, read from group 1.
        UUID id = findId(APPLICATION_BASE, path, 1);
        return id == null ? null : FactoryLookup.getApplicationFactory().getApplicationForId(id);
    }

    public Environment getEnvironmentForPath(String path) {
        // Group 2 holds the environment id; group 1 is the application that contains it.
        UUID id = findId(ENVIRONMENT_BASE, path, 2);
        return id == null ? null : FactoryLookup.getEnvironmentFactory().getEnvironmentForId(id);
    }

    /**
     * @return the component of a (draft) component path, or the component whose properties an
     * environment's per-component sheet holds, else null
     */
    public Component getComponentForPath(String path) {
        UUID id = findId(COMPONENT_BASE, path, 1);
        // The extra path != null check is needed because findId handles null, but Pattern.matcher
        // would throw NullPointerException on it.
        if (id == null && path != null) {
            // For a path such as "applications/A/environments/E/properties/C", group 3 yields C.
            // Because this is a prefix match, paths below that sheet also resolve to C.
            Matcher m = ENVIRONMENT_COMPONENT_PROP_SHEET.matcher(path);
            if (m.lookingAt()) {
                id = UUID.fromString(m.group(3));
            }
        }
        return id == null ? null : FactoryLookup.getComponentFactory().getComponentForId(id);
    }

    public ComponentTemplate getComponentTemplateForPath(String path) {
        // This accepts both "componentTemplates/T" and "draft/componentTemplates/T", and takes the
        // id from group 1.
        UUID id = findId(DRAFT_COMPONENT_TEMPLATE_BASE, path, 1);
        return id == null ? null : FactoryLookup.getComponentTemplateFactory().getComponentTemplateForId(id);
    }

    /**
     * @return the application template of a path below it, except environment template paths
     */
    public ApplicationTemplate getApplicationTemplateForPath(String path) {
        // Environment template paths are excluded first. Otherwise the prefix match below would
        // return the parent application template for them.
        if (path == null || ENVIRONMENT_TEMPLATE_BASE_PATTERN.matcher(path).lookingAt()) {
            return null;
        }
        UUID id = findId(APPLICATION_TEMPLATE_BASE_PATTERN, path, 1);
        return id == null ? null : FactoryLookup.getApplicationTemplateFactory().getApplicationTemplateById(id);
    }

    public EnvironmentTemplate getEnvironmentTemplateForPath(String path) {
        UUID id = findId(ENVIRONMENT_TEMPLATE_BASE_PATTERN, path, 2);
        return id == null ? null : FactoryLookup.getEnvironmentTemplateFactory().getEnvironmentTemplateById(id);
    }

    public Resource getResourceForPath(String path) {
        // getResourceIdForPath gives the id without a database lookup, and this method adds the
        // factory lookup on top.
        UUID id = getResourceIdForPath(path);
        return id == null ? null : FactoryLookup.getResourceFactory().getResourceForId(id);
    }

    public UUID getResourceIdForPath(String path) {
        return findId(RESOURCE_BASE, path, 1);
    }

    /**
     * findId returns null for a null path or a path that does not start with the pattern. Text
     * after the matched prefix is ignored.
     */
    private UUID findId(Pattern pattern, String path, int group) {
        if (path == null) {
            return null;
        }
        Matcher m = pattern.matcher(path);
        if (m.lookingAt()) {
            return UUID.fromString(m.group(group));
        }
        return null;
    }

    //----------------------------------------------------------------------------------------------
    // owner -> path
    //----------------------------------------------------------------------------------------------

    public String getPathForApplication(Application application) {
        // The result is the inverse of APPLICATION_BASE. UUID.toString prints the hyphenated form
        // that UUID_REGEX accepts, so "applications/" plus the id resolves back to this
        // application.
        return APPLICATIONS + "/" + application.getId();
    }

    public String getPathForEnvironment(Environment environment) {
        // The environment path is built below its application's path, so a null application fails
        // with NullPointerException in getPathForApplication.
        return getPathForApplication(environment.getApplication()) + "/" + ENVIRONMENTS + "/"
                + environment.getId();
    }

    public String getPathForComponent(Component component) {
        // No draft prefix is ever added here, although COMPONENT_BASE accepts one when parsing.
        return COMPONENTS + "/" + component.getId();
    }

    public String getPathForComponentTemplate(ComponentTemplate componentTemplate) {
        return COMPONENT_TEMPLATES + "/" + componentTemplate.getId();
    }

    public String getPathForResource(Resource resource) {
        return RESOURCES + "/" + resource.getId();
    }

    public String getPathForApplicationProcess(Application application, UUID processId) {
        return getPathForApplication(application) + "/" + PROCESSES + "/" + processId;
    }

    public String getPathForApplicationProcess(ApplicationTemplate applicationTemplate, UUID processId) {
        // The template path is assembled inline because there is no getPathForApplicationTemplate.
        // The result matches APPLICATION_TEMPLATE_PROCESS.
        return APPLICATION_TEMPLATES + "/" + applicationTemplate.getId() + "/" + PROCESSES + "/" + processId;
    }

    public String getPathForComponentProcess(Component component, UUID processId) {
        return getPathForComponent(component) + "/" + PROCESSES + "/" + processId;
    }

    public String getPathForComponentProcess(ComponentTemplate componentTemplate, UUID processId) {
        return getPathForComponentTemplate(componentTemplate) + "/" + PROCESSES + "/" + processId;
    }

    /** The environment-property definition every environment of the component fills in. */
    public String getPathForComponentEnvironmentPropSheetDef(UUID componentId) {
        return COMPONENTS + "/" + componentId + "/environmentPropSheetDef";
    }

    /** The sheet holding the component's environment properties inside one environment. */
    public String getPathForEnvironmentComponentProperties(Environment environment, Component component) {
        // The last segment is the component id. This is the shape ENVIRONMENT_COMPONENT_PROP_SHEET
        // parses and getComponentForPath reads from group 3.
        return getPathForEnvironment(environment) + "/" + PROPERTIES + "/" + component.getId();
    }

    //----------------------------------------------------------------------------------------------
    // friendly path
    //----------------------------------------------------------------------------------------------

    /**
     * Splits the path on "/" and replaces each id that follows a known collection segment with the
     * name of that entity, so the result has one element per path segment. An entity that cannot
     * be found keeps its id.
     *
     * @return null for a null path
     */
    public List<String> getFriendlyPath(String path) {
        if (path == null) {
            return null;
        }
        // String.split drops trailing empty strings but keeps a leading one. So "a/b/" gives two
        // segments, and "/a" gives an empty first segment.
        String[] segments = path.split("/");
        List<String> result = new ArrayList<>(segments.length);
        // parent holds the raw previous segment. It decides which collection a UUID segment
        // belongs to, so the first segment is never replaced.
        String parent = null;
        // prefix rebuilds the path up to and including the current segment, which is the handle
        // path needed to restore a process.
        StringBuilder prefix = new StringBuilder();
        for (String segment : segments) {
            if (prefix.length() > 0) {
                prefix.append('/');
            }
            prefix.append(segment);
            String friendly = segment;
            // The whole segment must be a UUID. For "applications/A/environments/E", A becomes the
            // application name and E becomes the environment name, while "applications" and
            // "environments" stay as they are.
            if (parent != null && segment.matches(UUID_REGEX)) {
                String name = PROCESSES.equals(parent)
                        ? lookupProcessName(prefix.toString())
                        : lookupName(parent, UUID.fromString(segment));
                if (name != null) {
                    friendly = name;
                }
            }
            result.add(friendly);
            // The raw segment is stored rather than the friendly name, so the next UUID is still
            // looked up under a collection key such as "environments".
            parent = segment;
        }
        return result;
    }

    /**
     * Processes are versioned persistents themselves: the name is that of the latest version
     * stored at the path.
     */
    private String lookupProcessName(String processPath) {
        try {
            // Any RuntimeException from the restore is caught below. A missing or unreadable
            // process keeps its id in the friendly path.
            Persistent persistent = VCUtil.getInstance().getSession().restore(new Handle(processPath, -1));
            // Something other than a PersistentProcess at the path yields null, so the id is
            // shown.
            if (persistent instanceof PersistentProcess) {
                return ((PersistentProcess) persistent).getName();
            }
        }
        catch (RuntimeException e) {
            log.debug("No process at " + processPath, e);
        }
        return null;
    }

    private String lookupName(String collection, UUID id) {
        try {
            // collection is never null here, because getFriendlyPath calls this only when parent
            // is non-null. A null string in a switch would throw NullPointerException.
            switch (collection) {
                case AGENTS:
                    return FactoryLookup.getAgentFactory().getNameForAgentId(id);
                case APPLICATIONS:
                    return FactoryLookup.getApplicationFactory().getNameForApplicationId(id);
                case ENVIRONMENTS:
                    return FactoryLookup.getEnvironmentFactory().getNameForEnvironmentId(id);
                case COMPONENTS:
                    return FactoryLookup.getComponentFactory().getNameForComponentId(id);
                case RESOURCES:
                    return FactoryLookup.getResourceFactory().getNameForResourceId(id);
                case COMPONENT_TEMPLATES: {
                    ComponentTemplate t = FactoryLookup.getComponentTemplateFactory().getComponentTemplateForId(id);
                    return t == null ? null : t.getName();
                }
                case APPLICATION_TEMPLATES: {
                    ApplicationTemplate t = FactoryLookup.getApplicationTemplateFactory().getApplicationTemplateById(id);
                    return t == null ? null : t.getName();
                }
                case ENVIRONMENT_TEMPLATES: {
                    EnvironmentTemplate t = FactoryLookup.getEnvironmentTemplateFactory().getEnvironmentTemplateById(id);
                    return t == null ? null : t.getName();
                }
                // Environment property sheets are keyed by component id (see
                // getPathForEnvironmentComponentProperties), so the segment after "properties"
                // shows the component's name.
                case PROPERTIES:
                    return FactoryLookup.getComponentFactory().getNameForComponentId(id);
                // Other parent segments, such as "versions" or "propSheets", have no lookup, so
                // their UUID children keep the raw id.
                default:
                    return null;
            }
        }
        catch (RuntimeException e) {
            // deleted or unreadable entity: the id stays in the friendly path
            log.debug("No name for " + collection + "/" + id, e);
            return null;
        }
    }
}
