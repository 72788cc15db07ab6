/*
 * Creates or updates an application template from a submitted JSON string and returns the
 * template's basic JSON. It extends SecuredResource for ApplicationTemplate, supplying lookup by
 * UUID and the BASIC JSON form, and it fetches factories from FactoryLookup on every call. Without
 * existingId, it rejects a name already in use, then builds the template with a security resource
 * taken from the team mappings. With existingId, it loads the template and changes only the fields
 * the input supplies. Both paths then replace the tag requirements with the submitted list and
 * save the team mappings.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.application_template.TagRequirement;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.notification.domain.NotificationFactory;
import com.torrotix.ds.subsys.notification.domain.NotificationScheme;
import com.torrotix.ds.web.rest.config.ApplicationTemplateResource;
import com.torrotix.ds.web.rest.security.SecuredResource;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;

import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ApplicationTemplateCLIHelper
    extends SecuredResource<ApplicationTemplate> {
    
    /**
     * These constants are the JSON keys read from the submitted input and from each tag
     * requirement entry.
     */
    private final static String TAG_NUMBER = "number";
    private final static String TAG_TYPE = "type";
    private final static String TEAM_MAPPINGS = "teamMappings";
    private final static String EXISTING_ID = "existingId";
    private final static String TAG_REQUIREMENTS = "tagRequirements";
    private final static String NAME = "name";
    private final static String ENFORCE_COMPLETE_SNAPSHOTS = "enforceCompleteSnapshots";
    private final static String ONLY_CHANGED_VERSIONS = "onlyChangedVersions";
    private final static String USE_WIZARD = "useWizard";
    private final static String DESCRIPTION = "description";
    private final static String NOTIFICATION_SCHEME_ID = "notificationSchemeId";

    private final static Logger log = Logger.getLogger(ApplicationTemplateCLIHelper.class);

    /**
     * Each call returns a new helper. The only shared state is the static logger.
     */
    public static ApplicationTemplateCLIHelper getInstance() {
        return new ApplicationTemplateCLIHelper();
    }

    @Override
    protected UDSecured getSecuredById(UUID id) {
        return getApplicationTemplateFactory().getApplicationTemplateById(id);
    }

    @Override
    public ApplicationTemplate restore(Object id) {
        // restore accepts only a UUID. Any other ID type throws IllegalArgumentException, and the
        // message names that type's class.
        if (id instanceof UUID) {
            return getApplicationTemplateFactory().getApplicationTemplateById((UUID) id);
        }
        else {
            throw new IllegalArgumentException("Invalid ID type: " + id.getClass());
        }
    }

    @Override
    protected JSONObject getBasicJSON(ApplicationTemplate applicationTemplate) throws Exception {
        return ApplicationTemplateResource.getInstance().toJSON(applicationTemplate, JSONOutputType.BASIC);
    }

    public JSONObject saveApplicationTemplate(String input) throws Exception {
        JSONObject submittedJson = new JSONObject(input);

        String name = JSONUtilities.getStringFromJsonObject(submittedJson, NAME);
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, DESCRIPTION);
        // Presence of the key is recorded apart from its value. On update, a key that is present
        // but yields no UUID still sets the scheme, to null.
        boolean hasNotificationSchemeInput = submittedJson.has(NOTIFICATION_SCHEME_ID);
        UUID notificationSchemeId = JSONUtilities.getUUIDFromJsonObject(submittedJson, NOTIFICATION_SCHEME_ID);
        NotificationScheme notificationScheme = null;
        if (notificationSchemeId != null) {
            NotificationFactory factory = getNotificationFactory();
            notificationScheme = factory.getNotificationSchemeForId(notificationSchemeId);
        }
        JSONArray teamMappings = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, TEAM_MAPPINGS);
        JSONArray requirementsJson = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, TAG_REQUIREMENTS);
        String enforceCompleteSnapshotsString = JSONUtilities.getStringFromJsonObject(submittedJson, ENFORCE_COMPLETE_SNAPSHOTS);
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, EXISTING_ID);

        ApplicationTemplate appTemplate;

        // existingId chooses the path: null creates a new template, anything else updates the
        // template with that ID.
        if (existingId == null) {
            log.debug("No existing Id provided, creating new application template.");
            ApplicationTemplate existingTemplate = null;
            // Check for a name clash as the system user, restoring the caller afterwards
            SecurityUser user = UserLookup.getUser();
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                existingTemplate = getApplicationTemplateFactory().getApplicationTemplateByNameAndVersion(name, -1);
            }
            finally {
                UserLookup.setUser(user);
            }

            if (existingTemplate != null) {
                throw new TranslatableException("Application template already exists with name: %s", name);
            }

            // Defaults on create: parseBoolean makes enforceCompleteSnapshots false unless the
            // value is "true". onlyChangedVersions is true unless it is explicitly false, so a
            // missing value gives null, !FALSE.equals(null) is true, and the result is true.
            // useWizard is false unless it is explicitly true.
            boolean enforceCompleteSnapshots = Boolean.parseBoolean(enforceCompleteSnapshotsString);
            boolean onlyChangedVersions = !Boolean.FALSE.equals(JSONUtilities.getBooleanFromJsonObject(submittedJson, ONLY_CHANGED_VERSIONS));
            boolean useWizard = Boolean.TRUE.equals(JSONUtilities.getBooleanFromJsonObject(submittedJson, USE_WIZARD));
            // The security resource is built from the teamMappings key and the template name
            // before the template itself is created.
            SecurityResource resource = createSecurityResource(ApplicationTemplate.class, getApplicationTemplateFactory(), submittedJson, TEAM_MAPPINGS, name);
            appTemplate = getApplicationTemplateFactory().create(name, resource);
            appTemplate.setDescription(description);
            appTemplate.setNotificationScheme(notificationScheme);
            appTemplate.setEnforceCompleteSnapshots(enforceCompleteSnapshots);
            appTemplate.setOnlyChangedVersions(onlyChangedVersions);
            appTemplate.setUseWizard(useWizard);
        }
        else {
            if (log.isDebugEnabled()) {
                log.debug(String.format("Existing Id: %s provided, updating application template", existingId));
            }
            appTemplate = getApplicationTemplateFactory().getApplicationTemplateById(existingId);
            // On update, the name changes only when it is non-empty and the description only when
            // it is non-null, so an empty description string clears it. enforceCompleteSnapshots
            // changes only when its string is non-empty, and the two Boolean flags only when
            // present.
            if (!StringUtils.isEmpty(name)) {
                appTemplate.setName(name);
            }
            if (description != null) {
                appTemplate.setDescription(description);
            }

            if (!StringUtils.isEmpty(enforceCompleteSnapshotsString)) {
                boolean enforceCompleteSnapshots = Boolean.parseBoolean(enforceCompleteSnapshotsString);
                appTemplate.setEnforceCompleteSnapshots(enforceCompleteSnapshots);
            }

            Boolean onlyChangedVersions = JSONUtilities.getBooleanFromJsonObject(submittedJson, ONLY_CHANGED_VERSIONS);
            if (onlyChangedVersions != null) {
                appTemplate.setOnlyChangedVersions(onlyChangedVersions);
            }

            Boolean useWizard = JSONUtilities.getBooleanFromJsonObject(submittedJson, USE_WIZARD);
            if (useWizard != null) {
                appTemplate.setUseWizard(useWizard);
            }

            if (hasNotificationSchemeInput) {
                appTemplate.setNotificationScheme(notificationScheme);
            }
            if (teamMappings != null) {
                saveTeamMappings(appTemplate, teamMappings);
            }
        }

        // Tag requirements are replaced on both paths. A missing array clears every existing
        // requirement.
        addTagRequirements(requirementsJson, appTemplate);
        saveTeamMappings(appTemplate, teamMappings);
        // The result is the inherited toJSON in BASIC form, which matches getBasicJSON.
        return toJSON(appTemplate, JSONOutputType.BASIC);
    }

    private void addTagRequirements(JSONArray requirementsJson, ApplicationTemplate appTemplate)
            throws JSONException {
        // Clearing first makes the submitted list replace the stored requirements rather than add
        // to them.
        appTemplate.clearTagRequirements();
        if (requirementsJson != null) {
            for (int i = 0; i < requirementsJson.length(); i++) {
                JSONObject requirement = requirementsJson.getJSONObject(i);
                String tagName = JSONUtilities.getStringFromJsonObject(requirement, NAME);
                int number = JSONUtilities.getIntegerFromJsonObject(requirement, TAG_NUMBER);
                TagRequirement.TagRequirementType type = JSONUtilities.getEnumFromJsonObject(requirement,
                        TagRequirement.TagRequirementType.class, TAG_TYPE);
                // Tag names are looked up among tags for Component, and each entry adds one
                // requirement made of that tag, its number and its type.
                Tag tag = getTagFactory().getTagForName(Component.class, tagName);
                appTemplate.addTagRequirement(tag, number, type);
            }
        }
    }

    /**
     * Each factory getter calls FactoryLookup afresh, and none is cached in a field.
     */
    private ApplicationTemplateFactory getApplicationTemplateFactory() {
        return FactoryLookup.getApplicationTemplateFactory();
    }

    private NotificationFactory getNotificationFactory() {
        return FactoryLookup.getNotificationFactory();
    }
    
    private TagFactory getTagFactory() {
        return FactoryLookup.getTagFactory();
    }
}
