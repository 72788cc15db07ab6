/*
 * Exposes deployment components to the command-line REST layer, turning them into JSON at three
 * levels of detail (basic, linked and extended) and saving create or update requests that arrive
 * as JSON. `saveComponent` does most of the work. It parses the request, infers and validates the
 * import configuration strategy, and resolves an optional component template. It then splits into
 * a create path (`createNewComponent`) or an update path, and applies type, import, integration
 * and cleanup settings in a fixed order. Template values override or constrain request values
 * throughout. All persistence goes through factories fetched from `FactoryLookup` on each call, so
 * the class itself holds no state.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.property.web.rest.PropSheetDefResource;
import com.torrotix.air.property.web.rest.PropSheetGroupResource;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.air.property.web.rest.PropValueResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.plugin.source.SourceConfigExecutionService;
import com.torrotix.ds.plugin.source.SourceConfigPlugin;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Component.ComponentType;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.ImportConfigurationStrategy;
import com.torrotix.ds.subsys.deploy.config.Version.VersionType;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplateFactory;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.param.plugin.SourceConfigPluginParam;
import com.torrotix.ds.web.rest.agent.AgentResource;
import com.torrotix.ds.web.rest.config.ApplicationResource;
import com.torrotix.ds.web.rest.config.ComponentTemplateResource;
import com.torrotix.ds.web.rest.plugin.SourceConfigPluginResource;
import com.torrotix.ds.web.rest.resource.ResourceRoleResource;
import com.torrotix.ds.web.rest.security.SecuredResource;
import com.torrotix.ds.web.rest.tag.TagResource;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class ComponentCLIHelper extends SecuredResource<Component> {

    /**
     * Every call returns a fresh helper. This is harmless because the class keeps no fields and
     * every factory is looked up on demand.
     */
    public static ComponentCLIHelper getInstance() {
        return new ComponentCLIHelper();
    }

    @Override
    protected UDSecured getSecuredById(UUID id) {
        // Resolves a security id to the component itself, using the same factory lookup as
        // `restore`.
        return getComponentFactory().getComponentForId(id);
    }

    @Override
    public Component restore(Object id) {
        // Only `UUID` ids are accepted. An id of any other class, such as a `String` form of the
        // UUID, fails with `IllegalArgumentException` instead of being parsed.
        if (id instanceof UUID) {
            return getComponentFactory().getComponentForId((UUID) id);
        }
        else {
            throw new IllegalArgumentException("Invalid ID type: "+id.getClass());
        }
    }

    @Override
    public JSONObject getBasicJSON(Component component) throws Exception {
        JSONObject result = new JSONObject();

        result.put("id", component.getId()); 
        result.put("securityResourceId", component.getSecurityResourceId()); 
        result.put("name", component.getName()); 
        result.put("description", component.getDescription()); 
        result.put("created", component.getDateCreated()); 
        // A component with no stored type is reported as `STANDARD`. `saveComponent` falls back to
        // the same default when neither the request nor the component names a type.
        String componentType = null;
        if (component.getComponentType() != null) {
            componentType = component.getComponentType().toString();
        } else {
            componentType = Component.ComponentType.STANDARD.toString();
        }
        result.put("componentType", componentType); 
        result.put("ignoreQualifiers", component.getIgnoreQualifiers()); 
        result.put("importAutomatically", component.isImportAutomatically()); 
        result.put("useVfs", component.isUseVfs()); 
        // `active` is always the negation of `deleted`, so the two keys in this object can never
        // disagree.
        result.put("active", !component.isDeleted()); 
        result.put("integrationFailed", component.isIntegrationFailed()); 
        result.put("deleted", component.isDeleted());
        result.put("defaultVersionType", component.getDefaultVersionType().toString());
        result.put("cleanupDaysToKeep", component.getCleanupDaysToKeep());
        result.put("cleanupCountToKeep", component.getCleanupCountToKeep());
        result.put("templateVersion", component.getComponentTemplateVersion());
        // Tags are rendered in `BASIC` form. The template's tags, below, use the tag resource's
        // default form and are added only when a template is attached.
        result.put("tags", new TagResource().toJSON(component.getTags(), JSONOutputType.BASIC));
        
        ComponentTemplate template = component.getComponentTemplate();
        if (template != null) {
            result.put("templateTags", new TagResource().toJSON(template.getTags()));
        }
        
        SecurityUser user = component.getUser();
        // The `user` key is omitted entirely when the component has no owning user, rather than
        // written as an empty value.
        if (user != null) {
            result.put("user", user.getDisplayName());
        }

        return result;
    }
    
    @Override
    public JSONObject getLinkedJSON(Component component) throws Exception {
        JSONObject result = new JSONObject();

        SourceConfigPlugin sourceConfigPlugin = component.getSourceConfigPlugin();
        // The `sourceConfigPlugin` key appears only when a plugin is configured; it is rendered
        // with both `BASIC` and `LINKED` output types.
        if (sourceConfigPlugin != null) {
            result.put("sourceConfigPlugin",
                    new SourceConfigPluginResource().toJSON(sourceConfigPlugin, JSONOutputType.BASIC, JSONOutputType.LINKED));
        }
        
        // The template, integration agent and integration tag are always handed to their
        // resources, even when the component has none. What lands in the JSON then depends on how
        // those resources render a missing value.
        result.put("template", ComponentTemplateResource.getInstance().toJSON(component.getComponentTemplate()));

        result.put("integrationAgent", AgentResource.getInstance().toJSON(component.getIntegrationAgent()));

        result.put("integrationTag", new TagResource().toJSON(component.getIntegrationTag()));

        return result;
    }

    @Override
    public JSONObject getExtendedJSON(Component component) throws Exception {
        JSONObject result = new JSONObject();

        // The property array comes from the component's property sheet group, which is separate
        // from the custom prop sheet rendered further down under `propSheet`.
        result.put("properties", PropSheetGroupResource.getInstance().getPropertyValueArray(component.getPropSheetGroup()));

        // Wraps the component in a `ComponentParam` so the same readable-applications query used
        // by the public endpoint method supplies this list.
        result.put("applications", getComponentApplications(new ComponentParam(component)));
        

        ComponentTemplate componentTemplate = component.getComponentTemplate();
        // Template-derived keys (`templateSourceProperties` and `hasTemplateRead`) are written
        // only when a template is attached. `templateSourceProperties` additionally needs the
        // template to carry a source config prop sheet.
        if (componentTemplate != null) {
            PropSheet sourceConfigPropSheet = componentTemplate.getSourceConfigPropSheet();
            if (sourceConfigPropSheet != null) {
                result.put("templateSourceProperties", PropValueResource.getInstance().toJSON(sourceConfigPropSheet.getPropValueList()));
            }
            result.put("hasTemplateRead", component.getComponentTemplate().hasRead()); 
        }
        // Reports whether the plugin name stored on the component agrees with the plugin object it
        // references. The comparison itself is done by the component.
        result.put("sourceConfigPluginNameMatchesPlugin", component.doesSourceConfigPluginNameMatchSourceConfigPlugin());
        
        PropSheetDef environmentDefinitionGroup = component.getEnvironmentPropSheetDef();

        result.put("environmentPropSheetDef",
                PropSheetDefResource.getInstance().toJSON(environmentDefinitionGroup, JSONOutputType.BASIC));

        PropSheetDef versionDefinitionGroup = component.getVersionPropSheetDef();

        result.put("versionPropSheetDef",
                PropSheetDefResource.getInstance().toJSON(versionDefinitionGroup, JSONOutputType.BASIC));
        
        PropSheet propSheet = component.getCustomPropSheet();
        // The custom prop sheet is rendered with `ALL`, whereas the template prop sheet below uses
        // only `BASIC`.
        result.put("propSheet", PropSheetResource.getInstance().toJSON(propSheet, JSONOutputType.ALL));
        
        PropSheet templatePropSheet = component.getTemplatePropSheet();
        result.put("templatePropSheet", PropSheetResource.getInstance().toJSON(templatePropSheet, JSONOutputType.BASIC));
        
        ResourceRole resourceRole = component.getResourceRole();
        result.put("resourceRole", ResourceRoleResource.getInstance().toJSON(resourceRole, JSONOutputType.ALL));

        SystemConfiguration systemConfig = SystemConfiguration.getInstance();
        // The system-wide artifact cleanup limits are sent alongside the component's own
        // `cleanupDaysToKeep` and `cleanupCountToKeep`. A component that inherits cleanup stores 0
        // for both, as `saveComponent` shows.
        result.put("systemCleanupDaysToKeep", systemConfig.getArtifactCleanupDaysToKeep());
        result.put("systemCleanupCountToKeep", systemConfig.getArtifactCleanupCountToKeep());
        result.put("extendedSecurity", this.getExtendedSecurityJSON(component));

        return result;
    }
    
    public JSONObject saveComponent(String input) throws Exception {
        // Parses the raw request body and delegates. Malformed JSON fails here, before any lookup
        // or change is made.
        JSONObject submittedJson = new JSONObject(input);
        return saveComponent(submittedJson);
    }

    public JSONObject saveComponent(JSONObject submittedJson) throws Exception {
        // Every field is optional. A missing key comes back as null and means "leave unchanged" or
        // "use the default", depending on the field.
        String name  = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        ComponentType componentType = JSONUtilities.getEnumFromJsonObject(
                submittedJson, ComponentType.class, "componentType");
        Boolean importAutomatically = JSONUtilities.getBooleanFromJsonObject(submittedJson, "importAutomatically");
        Boolean useVfs = JSONUtilities.getBooleanFromJsonObject(submittedJson, "useVfs");
        Integer cleanupDaysToKeep = JSONUtilities.getIntegerFromJsonObject(submittedJson, "cleanupDaysToKeep");
        Integer cleanupCountToKeep = JSONUtilities.getIntegerFromJsonObject(submittedJson, "cleanupCountToKeep");
        Boolean inheritSystemCleanup = JSONUtilities.getBooleanFromJsonObject(submittedJson, "inheritSystemCleanup");
        // handle explicitly setting inherited system cleanup
        if (Boolean.TRUE.equals(inheritSystemCleanup)) {
            // An explicit inherit flag overrides whatever numbers were submitted. For example,
            // `{"cleanupDaysToKeep":30,"inheritSystemCleanup":true}` stores 0 days and 0 count.
            cleanupDaysToKeep = 0;
            cleanupCountToKeep = 0;
        }

        JSONArray teamMappings = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "teamMappings");

        SourceConfigPlugin sourceConfigPlugin = null;

        String sourceConfigPluginString = JSONUtilities.getStringFromJsonObject(submittedJson, "sourceConfigPlugin");
        // An empty value or the word None, in any case, leaves `sourceConfigPlugin` null. On an
        // existing component without a template-defined plugin, that null clears the plugin, as
        // long as the key was present in the request.
        if ((StringUtils.isNotEmpty(sourceConfigPluginString) && !sourceConfigPluginString.equalsIgnoreCase("None"))) {
            SourceConfigPluginParam sourceConfigPluginParam = new SourceConfigPluginParam(sourceConfigPluginString);
            sourceConfigPlugin = sourceConfigPluginParam.getValue();
        }

        // Integration Agent
        UUID integrationAgentId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "integrationAgent");

        // Integration Tag
        String tagName = JSONUtilities.getStringFromJsonObject(submittedJson, "integrationTag");

        ImportConfigurationStrategy importConfigurationStrategy =
                JSONUtilities.getEnumFromJsonObject(submittedJson, ImportConfigurationStrategy.class,
                "importConfigurationStrategy");
        // Cross-field validation runs only when the strategy is given explicitly. An AGENT
        // strategy needs an agent id and a TAG strategy needs a tag name; other strategies need
        // neither.
        if (importConfigurationStrategy != null) {
            if (importConfigurationStrategy == ImportConfigurationStrategy.AGENT && integrationAgentId == null) {
                throw new TranslatableException("integrationAgent is required.");
            }
            else if (importConfigurationStrategy == ImportConfigurationStrategy.TAG && StringUtils.isEmpty(tagName)) {
                throw new TranslatableException("integrationTag is required.");
            }
        }
        // When no strategy is given, it is inferred from which field is present, with the agent
        // checked first. If both an agent id and a tag name are sent with no strategy, the
        // strategy becomes AGENT. The tag branch further down then rejects the request.
        if (integrationAgentId != null && importConfigurationStrategy == null) {
            importConfigurationStrategy = ImportConfigurationStrategy.AGENT;
        }
        if (StringUtils.isNotEmpty(tagName) && importConfigurationStrategy == null) {
            importConfigurationStrategy = ImportConfigurationStrategy.TAG;
        }

        UUID templateId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "templateId");
        String templateName = JSONUtilities.getStringFromJsonObject(submittedJson, "templateName");
        Integer templateVersion = JSONUtilities.getIntegerFromJsonObject(submittedJson, "templateVersion");
        // A missing version becomes -1. That value is passed as is to the template lookups and may
        // be stored as the component's template version.
        if (templateVersion == null) {
            templateVersion = -1;
        }

        Component component  = null;
        ComponentTemplate template  = null;
        ComponentTemplate currentTemplate  = null;

        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "existingId");
        // With no `existingId` the request creates a component; otherwise it updates the component
        // with that id. Only the update path reads `currentTemplate`, so the template-wide
        // overrides further down apply only to updates of a component that already has a template.
        if (existingId == null) { // new component
            UUID copyId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "copyId");

            Map<String, String> sourceConfigProperties = new HashMap<String, String>();

            // An unknown template id or name throws here, before any plugin or property handling.
            template = getComponentTemplate(templateId, templateName, templateVersion);
            SourceConfigPlugin templateSourceConfig = null;
            if (template != null) {
                templateSourceConfig = template.getSourceConfigPlugin();

                // On creation a request plugin that differs from the template's plugin is
                // rejected. If they agree, or the request omits the plugin, the template's plugin
                // is used.
                if (sourceConfigPlugin != null && templateSourceConfig != null
                        && !sourceConfigPlugin.equals(templateSourceConfig)) {
                    throw new TranslatableException("Source Config Plugin does not match Source Config Plugin defined on "
                            + "template. %1 != %2", sourceConfigPlugin.getName(), templateSourceConfig.getName());
                }

                // When a component template exists use plugin from template, if not use sourceConfigPlugin passed in on request
                if (templateSourceConfig != null) {
                    sourceConfigPlugin = templateSourceConfig;
                }
            }

            if (sourceConfigPlugin != null) {
                PropSheetDef sourceConfigPropSheetDef = sourceConfigPlugin.getComponentPropSheetDef();

                JSONObject submittedProperties =
                        JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "properties");

                List<PropDef> propDefList = sourceConfigPropSheetDef.getPropDefList();
                String propSheetName = sourceConfigPropSheetDef.getName();
                // Submitted keys have the form `<prop sheet name>/<prop def name>`, while the map
                // is keyed by the bare def name. For example, a def `url` in sheet `S` is read
                // from `S/url` and stored under `url`. Defs with no submitted value get their
                // default value.
                if (submittedProperties != null) {
                    for (PropDef propDef : propDefList) {
                        String propName = propSheetName + "/" + propDef.getName();
                        String propValue = submittedProperties.optString(propName, null);
                        if (propValue != null) {
                            sourceConfigProperties.put(propDef.getName(), propValue);
                        } else {
                            sourceConfigProperties.put(propDef.getName(), propDef.getDefaultValue());
                        }
                    }
                }else {
                    // With no `properties` object at all, every def of the plugin's sheet is
                    // filled with its default value.
                    propDefList.stream()
                        .forEach(it -> sourceConfigProperties.put(it.getName(), it.getDefaultValue()));
                }
            }

            // All name, duplicate and security handling for new components happens inside
            // `createNewComponent`. The remaining settings below are applied to the returned
            // component.
            component = createNewComponent(copyId, name, submittedJson, sourceConfigPlugin,
                    sourceConfigProperties, template, templateVersion);
        }
        else { // existing component
            ComponentFactory fact = getComponentFactory();
            component = fact.getComponentForId(existingId);

            // A null or empty name keeps the current name, so a rename happens only when a
            // non-empty name is sent.
            if (name == null || name.isEmpty()) {
                name = component.getName();
            }
            component.setName(name);

            currentTemplate = component.getComponentTemplate();
            template = getComponentTemplate(templateId, templateName, templateVersion);

            // Handles changing component template.
            if (currentTemplate != null && template != null) { // compare template and currentTemplate
                // A component's template can never be replaced. Resubmitting the same template
                // only updates the version, and only if the request actually carries a
                // `templateVersion` key, so the -1 default is not written.
                if (!currentTemplate.equals(template)) {
                    throw new TranslatableException("Cannot change a component's template. "
                            + "User has specified template %s, but the component is already configured to use template %s.",
                            template.toString(), currentTemplate.toString());
                }
                else if (submittedJson.has("templateVersion")) {
                    component.setComponentTemplateVersion(templateVersion);
                }
            }
            else if (template != null) { // setComponentTemplate and templateVersion
                // A component without a template can be attached to one. Here the version is
                // always set, so a request without a version stores -1.
                component.setComponentTemplate(template);
                component.setComponentTemplateVersion(templateVersion);
            }
            // Re-reads the template from the component, so later steps see either the attached
            // template or the one the component already had.
            template = component.getComponentTemplate();

            // Handles changing source config plugin
            if (template != null && template.getSourceConfigPlugin() != null) {
                SourceConfigPlugin templateSourceConfigPlugin = template.getSourceConfigPlugin();
                // When the template defines a plugin, a request that names a different plugin
                // (including None) is rejected. A request that omits the key silently takes the
                // template's plugin.
                if (submittedJson.has("sourceConfigPlugin") &&
                        templateSourceConfigPlugin != null && !templateSourceConfigPlugin.equals(sourceConfigPlugin)) {
                    String requestSourceConfigPluginName = "None";
                    if (sourceConfigPlugin != null) {
                        requestSourceConfigPluginName = sourceConfigPlugin.getName();
                    }
                    throw new TranslatableException("Source Configuration Plugin %s from request does not match "
                            + "Component Template's Source Config Plugin %s", requestSourceConfigPluginName,
                            templateSourceConfigPlugin.getName());
                }
                sourceConfigPlugin = template.getSourceConfigPlugin();
            }
            else if (sourceConfigPlugin == null && !submittedJson.has("sourceConfigPlugin")) {
                // keep existing source config plugin if it isn't being changed
                sourceConfigPlugin = component.getSourceConfigPlugin();
            }

            if (sourceConfigPlugin != null) {
                Map<String, String> sourceConfigProperties = new HashMap<String, String>();

                PropSheetDef sourceConfigPropSheetDef = sourceConfigPlugin.getComponentPropSheetDef();

                // get existing properties
                if (sourceConfigPlugin.equals(component.getSourceConfigPlugin())) {
                    PropSheet existingSourceConfigPropSheet = component.getSourceConfigPropSheet();
                    if (existingSourceConfigPropSheet != null) {
                        for (PropDef propDef : sourceConfigPropSheetDef.getPropDefList()) {
                            String propName = propDef.getName();
                            String propValue = existingSourceConfigPropSheet.getPropValue(propName);
                            sourceConfigProperties.put(propName, propValue);
                        }
                    }
                }

                // override the values with submitted properties if they exist
                JSONObject submittedProperties =
                        JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "properties");

                if (submittedProperties != null) {
                    for (PropDef propDef : sourceConfigPropSheetDef.getPropDefList()) {
                        String propName = sourceConfigPropSheetDef.getName() + "/" + propDef.getName();
                        if (submittedProperties.has(propName)) {
                            String propValue = submittedProperties.getString(propName);
                            // A secure property submitted as the mask value is ignored, so the
                            // stored secret survives a round trip of the masked JSON. Any other
                            // value, including an empty string, replaces it.
                            boolean isSecureMask = propDef.isSecure() && "****".equals(propValue);
                            if (!isSecureMask) {
                                sourceConfigProperties.put(propDef.getName(), propValue);
                            }
                        }
                    }
                }

                SourceConfigPlugin templateSourceConfigPlugin = null;
                PropSheet templatePropSheet = null;
                if (template != null) {
                    templateSourceConfigPlugin = template.getSourceConfigPlugin();
                    templatePropSheet = template.getSourceConfigPropSheet();
                }

                if (templateSourceConfigPlugin != null && !templateSourceConfigPlugin.equals(sourceConfigPlugin)) {
                    throw new TranslatableException("Source Configuration Plugin %s from request does not match "
                            + "Component Template's Source Config Plugin %s", sourceConfigPlugin.getName(),
                            templateSourceConfigPlugin.getName());
                }
                // If the component template has a source config prop sheet check that the values match
                if (templatePropSheet != null && submittedProperties != null && submittedProperties.length() > 0) {
                    checkTemplatePropertiesMatchesSubmittedProperties(templatePropSheet, submittedProperties, sourceConfigPropSheetDef);
                }

                // Stores the plugin together with the merged properties: stored values first, then
                // submitted values overriding them.
                component.setSourceConfigPlugin(sourceConfigPlugin, sourceConfigProperties);
            }
            else {
                component.setSourceConfigPlugin(null, null);
            }
            
            // Team mappings are saved here only for existing components. New components receive
            // theirs through `createSecurityResource`, which reads the same `teamMappings` key.
            if (teamMappings != null) {
                saveTeamMappings(component, teamMappings);
            }
        }

        // A null description leaves it unchanged, while an empty string clears it.
        if (description != null ) {
            component.setDescription(description);
        }

        ComponentType currentTemplateCompType = null;
        Agent currentTemplateIntegrationAgent = null;
        Tag currentTemplateIntegrationTag = null;
        // If a template is chosen these are the values that we want to use
        if (currentTemplate != null) {
            currentTemplateCompType = currentTemplate.getComponentType();
            currentTemplateIntegrationAgent = currentTemplate.getIntegrationAgent();
            currentTemplateIntegrationTag = currentTemplate.getIntegrationTag();
            if (currentTemplate.getImportConfigurationStrategy() != null) {
                // The template stores its strategy as text, so it is upper-cased before `valueOf`.
                // A value that matches no constant raises `IllegalArgumentException`.
                importConfigurationStrategy = ImportConfigurationStrategy.valueOf(
                        currentTemplate.getImportConfigurationStrategy().toUpperCase());
            }
        }

        // The type falls back from the request, to the component's stored type, to `STANDARD`. It
        // is resolved before the template check so that an omitted type can still conflict with
        // the template's type.
        if (componentType == null) {
            if (component.getComponentType() != null) {
                componentType = component.getComponentType();
            }
            else {
                componentType = ComponentType.STANDARD;
            }
        }

        if (currentTemplateCompType != null && !componentType.equals(currentTemplateCompType)) {
            throw new TranslatableException("Component type from request %s does not "
                    + " match the component template's component type %s",
                    componentType, currentTemplateCompType);
        }
        if (ComponentType.STANDARD.equals(componentType)) {
            // Switching to `STANDARD` always resets `ignoreQualifiers` to 0, even if the request
            // sent a value. A submitted `defaultVersionType` is honoured only for this type.
            component.setIgnoreQualifiers(0); // setting ignore qualifiers to 0 if the type is set back to standard
            VersionType type = JSONUtilities.getEnumFromJsonObject(submittedJson, VersionType.class, "defaultVersionType");
            if (type != null) {
                component.setDefaultVersionType(type);
            }
        }
        else if (ComponentType.ZOS.equals(componentType)) {
            // For `ZOS`, a missing `ignoreQualifiers` keeps the stored value (for example 2 stays
            // 2, 0 stays 0). The default version type is always forced to `INCREMENTAL`, whatever
            // was submitted.
            Integer ignoreQualifiers = JSONUtilities.getIntegerFromJsonObject(submittedJson, "ignoreQualifiers");
            if (ignoreQualifiers == null) {
                if (component.getIgnoreQualifiers() != 0) {
                    ignoreQualifiers = component.getIgnoreQualifiers();
                }
                else {
                    ignoreQualifiers = 0;
                }
            }
            component.setIgnoreQualifiers(ignoreQualifiers);
            component.setDefaultVersionType(VersionType.INCREMENTAL);
        }
        // The type is stored after the type-specific settings. A type other than `STANDARD` or
        // `ZOS` only has its type recorded.
        component.setComponentType(componentType);

        // A template's `importAutomatically` always wins; the request's value is used only when
        // the template leaves it null or there is no template.
        if (template != null && template.getImportAutomatically() != null) {
            // If the import automatically field is in the component template, use that value
            component.setImportAutomatically(template.getImportAutomatically());
        }
        else if (importAutomatically != null) {
            component.setImportAutomatically(importAutomatically);
        }

        if (useVfs != null) {
            component.setUseVfs(useVfs);
        }

        Agent integrationAgent = null;
        Tag integrationTag = null;
        // An agent id is rejected under a TAG strategy. The message shows the template's tag
        // through `String.valueOf`, so a missing tag prints as null instead of throwing.
        if (integrationAgentId != null) {
            // An integration agent cannot be used when the import configuration strategy is tag
            if (importConfigurationStrategy == ImportConfigurationStrategy.TAG) {
                throw new TranslatableException("Component template is configured to use Integration Agent Tag %s",
                        String.valueOf(currentTemplateIntegrationTag));
            }

            // If the id matches no agent, `integrationAgent` stays null. The template comparison
            // is then skipped and no agent is assigned from the request.
            integrationAgent = getAgentFactory().getAgentForId(integrationAgentId);
            if (currentTemplateIntegrationAgent != null && integrationAgent != null &&
                    !currentTemplateIntegrationAgent.equals(integrationAgent)) {
                throw new TranslatableException("Integration Agent %s from request does not match "
                        + "Component Template's Integration Agent %s", integrationAgent.toString(),
                        currentTemplateIntegrationAgent.toString());
            }
        }

        // Integration Agent Tag
        if (StringUtils.isNotEmpty(tagName)) {
            // Same as above but for tag
            if (importConfigurationStrategy == ImportConfigurationStrategy.AGENT) {
                throw new TranslatableException("Component template is configured to use Integration Agent %s",
                        String.valueOf(currentTemplateIntegrationAgent));
            }

            // The tag name is resolved among tags applied to agents; an unknown name is an error
            // rather than being ignored.
            integrationTag = getTagFactory().getTagForName(Agent.class, tagName);
            if (integrationTag == null) {
                throw new TranslatableException("No tag with the name: %s", tagName);
            }

            // Assignment is refused unless the execution service approves the tag, which the
            // message ties to agents using it and write access to them.
            if (!SourceConfigExecutionService.getInstance().canAssignTag(integrationTag)) {
                throw new TranslatableException(
                        "For the following tag: %s. Either no agent is using the tag or you do not have write "
                        + "access to all agents using the tag.",
                        tagName);
            }

            if (currentTemplateIntegrationTag != null && !integrationTag.equals(currentTemplateIntegrationTag)) {
                throw new TranslatableException("Integration Agent Tag from request %s does not match "
                        + "Component Template's Integration Agent Tag %s", integrationTag.getName(),
                        currentTemplateIntegrationTag.getName());
            }
        }

        // tag and agent should not both be set on the component, though if importConfigurationStrategy is agent
        // then integrationAgent should be set and the integrationTag should be null.  conversely, if
        // importConfigurationStrategy is tag then integrationTag should be set and the integrationAgent should be null
        if (importConfigurationStrategy == ImportConfigurationStrategy.AGENT) {
            if (currentTemplateIntegrationAgent != null) {
                component.setIntegrationAgent(currentTemplateIntegrationAgent);
            }
            else if (integrationAgent != null) {
                component.setIntegrationAgent(integrationAgent);
            }
            component.setIntegrationTag(null); // make sure they aren't both set
        }

        // Mirrors the agent case: the template's tag is preferred and the agent is always cleared.
        if (importConfigurationStrategy == ImportConfigurationStrategy.TAG) {
            if (currentTemplateIntegrationTag != null) {
                component.setIntegrationTag(currentTemplateIntegrationTag);
            }
            else if (integrationTag != null) {
                component.setIntegrationTag(integrationTag);
            }
            component.setIntegrationAgent(null);
        }

        // When the strategy stays null, because there is no explicit strategy, no agent, no tag
        // and no template strategy, none of these branches run. The existing integration agent and
        // tag are then left untouched.
        if (importConfigurationStrategy == ImportConfigurationStrategy.DEFAULT) {
            component.setIntegrationAgent(null);
            component.setIntegrationTag(null);
        }

        // Runs after the inherit flag was applied, so inheriting writes 0 to both limits even if
        // the component had its own values.
        if (cleanupDaysToKeep != null) {
            component.setCleanupDaysToKeep(cleanupDaysToKeep);
        }

        if (cleanupCountToKeep != null) {
            component.setCleanupCountToKeep(cleanupCountToKeep);
        }

        // Template-based property values from the request are written whenever the component ends
        // up with a template, including a template it already had that this request never
        // mentioned.
        if ((templateId != null) || (template != null)) {
            if (template == null) {
                template = getComponentTemplateFactory().getComponentTemplateForId(templateId, templateVersion);
            }

            PropSheet templatePropSheet = component.getTemplatePropSheet();
            PropSheetDef templatePropSheetDef = template.getPropSheetDef();

            PropSheetResource.getInstance().setTemplateBasedPropSheetValuesFromJson(
                    templatePropSheet, templatePropSheetDef, submittedJson);
        }

        // Return the saved Component as the response
        return toJSON(component, JSONOutputType.BASIC, JSONOutputType.EXTENDED);
    }

    /**
     * Rejects any submitted property whose value differs from the value the template fixes. Keys
     * use the same `<sheet name>/<prop name>` form; for example, template value `x` with submitted
     * `S/p` = `y` throws. The mask value is tolerated for secure defs, and template properties the
     * request did not mention are skipped.
     */
    private void checkTemplatePropertiesMatchesSubmittedProperties(PropSheet templatePropSheet, JSONObject submittedProperties,
            PropSheetDef sourceConfigPropSheetDef) throws Exception {
        String sourceConfigPropSheetName = sourceConfigPropSheetDef.getName();
        for (PropValue propValue : templatePropSheet.getPropValueList()) {
           String propName = propValue.getName();
           String value = propValue.getValue();
           String submittedPropName = sourceConfigPropSheetName + "/" + propName;

           PropDef pd = sourceConfigPropSheetDef.getPropDef(propName);
           if (submittedProperties.has(submittedPropName)) {
               if (!submittedProperties.getString(submittedPropName).equals(value)
                       && !(pd.isSecure()
                               && submittedProperties.getString(submittedPropName).equals("****"))) {
                   throw new TranslatableException("Cannot modify %s property set by template", propName);
               }
           }
        }
    }
    
    public Component createNewComponent(UUID copyId, String name, JSONObject submittedJson, SourceConfigPlugin sourceConfigPlugin,
            Map<String, String> sourceConfigProperties, ComponentTemplate template, Integer templateVersion)
            throws Exception {

        // The duplicate-name lookup runs as the system user rather than the caller. The `finally`
        // block restores the caller even if the lookup throws.
        Component existingComponent = null;
        SecurityUser user = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getSystemUser());
        try {
            existingComponent = getComponentFactory().getComponentForName(name);
        } finally {
            UserLookup.setUser(user);
        }

        // Names must be unique. A clash fails before the security resource is created, so a
        // rejected request creates no security record.
        if (existingComponent != null) {
            throw new TranslatableException("Component already exists with name: %s", name);
        }
        
        // The security resource is created from the request's team mappings and the name, and is
        // told whether a template is in use.
        SecurityResource resource = createSecurityResource(Component.class, getComponentFactory(),
                submittedJson, "teamMappings", name, template != null);

        Component component;
        // A copy takes priority over a template. On this path the template is not passed to the
        // factory; only its version is set on the copy afterwards.
        if (copyId != null) {
            Component copy = getComponentFactory().getComponentForId(copyId);
            component = getComponentFactory()
                    .createComponentFromCopy(name, copy, sourceConfigPlugin, sourceConfigProperties, resource);
            if (template != null) {
                component.setComponentTemplateVersion(templateVersion);
            }
        }
        else if (template != null) {
            // Repeats the plugin-versus-template check, because this method is public and can be
            // called without `saveComponent`'s earlier validation.
            if (sourceConfigPlugin != null && template.getSourceConfigPlugin() != null
                    && !template.getSourceConfigPlugin().equals(sourceConfigPlugin)) {
                throw new TranslatableException("Source Configuration Plugin from request does not match Component Template's Plugin");
            }

            // `templateVersion` must be non-null here because it is unboxed; `saveComponent`
            // guarantees this with its -1 default.
            component = getComponentFactory().createComponentFromTemplate(name, template,
                    templateVersion.intValue(), sourceConfigPlugin, sourceConfigProperties, resource);
        }
        else {
            ComponentFactory fact = getComponentFactory();
            component = fact.createComponent(name, sourceConfigPlugin, sourceConfigProperties, resource);
        }

        return component;
    }
    
    /**
     * Looks up a template by id first and by name only when no id is given. Either lookup throws
     * when nothing matches, and the result is null only when neither an id nor a name was
     * supplied.
     */
    private ComponentTemplate getComponentTemplate(UUID templateId, String templateName, Integer templateVersion) {
        ComponentTemplate template = null;

        if (templateId != null) {
            template = getComponentTemplateFactory().getComponentTemplateForId(templateId, templateVersion);
            if (template == null) {
                throw new TranslatableException("No Component Template was " + 
                        "found matching ID %s and version %s", templateId, templateVersion);
            }
        } else if (templateName != null) {
            template = getComponentTemplateFactory().getComponentTemplateForName(templateName, templateVersion);
            if (template == null) {
                throw new TranslatableException("No Component Template was found " + 
                        "matching name %s", templateName);                
            }
        }

        return template;
    }
        
    /**
     * Get all of the applications the user can read for a particular component. 
     * @param componentParam the component
     * @return JSON array of the applications for the given component.
     * @throws Exception
     */
    public JSONArray getComponentApplications(ComponentParam componentParam) throws Exception {
        Component component = componentParam.getValue();
        
        JSONArray result = new JSONArray();

        // Only applications the current user may read are listed, so two users can see different
        // arrays for the same component.
        List<Application> applications = 
        getApplicationFactory().getApplicationsWithReadPermissionForComponent(component);
        for (Application application : applications) {
            // Each application is rendered with the application resource's default output form.
            result.put(ApplicationResource.getInstance().toJSON(application));
        }

        return result;
    }

    private ApplicationFactory getApplicationFactory() {
        return FactoryLookup.getApplicationFactory();
    }
    
    /**
     * The factory is fetched from `FactoryLookup` on every call rather than cached, as with every
     * factory accessor in this class.
     */
    private ComponentFactory getComponentFactory(){
        return FactoryLookup.getComponentFactory();
    }
    
    private ComponentTemplateFactory getComponentTemplateFactory() {
        return FactoryLookup.getComponentTemplateFactory();
    }
    
    private AgentFactory getAgentFactory() {
        return FactoryLookup.getAgentFactory();
    }
    
    private TagFactory getTagFactory() {
        return FactoryLookup.getTagFactory();
    }
}
