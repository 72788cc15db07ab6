/*
 * Converts component templates to and from the XML elements kept in versioned storage. toXML
 * writes the fields as attributes of a componentTemplate element, plus a single tags child listing
 * tag ids. toObject reads them back, fills defaults for missing attributes, resolves or creates
 * the security resource and loads the tags through the TagFactory. Factories are fetched from
 * FactoryLookup on each call rather than held.
 */
package com.torrotix.ds.subsys.deploy.config.component_template;

import com.torrotix.air.vc.xml.XMLVCHelper;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.deploy.VCDOMFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ImportConfigurationStrategy;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Plugs into XMLVCHelper through the two element names and the persistent class, and reads and
 * writes ComponentTemplate fields directly rather than through setters.
 */
public class ComponentTemplateVCHelper extends XMLVCHelper<ComponentTemplate> {

    /**
     * Attribute and element names shared by toXML and toObject; renaming one means existing stored
     * XML no longer supplies that value.
     */
    public static final String COMPONENT_TEMPLATE_ELEMENT = "componentTemplate";
    public static final String COMPONENT_TEMPLATES_ELEMENT = "componentTemplates";
    public static final String ID_ATTRIBUTE = "id";
    public static final String RESOURCE_ID_ATTRIBUTE = "resourceId";
    public static final String NAME_ATTRIBUTE = "name";
    public static final String DESCRIPTION_ATTRIBUTE = "description";
    public static final String IGNORE_QUALIFIER_ATTRIBUTE = "ignoreQualifiers";
    public static final String SOURCE_CONFIG_PLUGIN_NAME_ATTRIBUTE = "sourceConfigPluginName";
    public static final String ACTIVE_ATTRIBUTE = "active";
    public static final String DATE_CREATED_ATTRIBUTE = "dateCreated";
    public static final String USER_ID_ATTRIBUTE = "userId";
    public static final String TAGS_ELEMENT_NAME = "tags";
    public static final String TAG_ELEMENT_NAME = "tag";
    public static final String COMPONENT_TYPE_ATTRIBUTE_NAME = "type";

    /**
     * toXML writes these four attributes only when the template has a value for them.
     */
    public static final String AUTO_IMPORT_ATTRIBUTE = "importAutomatically";
    public static final String IMPORT_CONFIGURATION_STRATEGY = "importConfigurationStrategy";
    public static final String INTEGRATION_AGENT_ATTRIBUTE = "integrationAgentId";
    public static final String INTEGRATION_TAG_ATTRIBUTE = "integrationTagId";


    @Override
    public ComponentTemplate toObject(Element element) {
        String idString = element.getAttribute(ID_ATTRIBUTE);
        UUID id = UUIDUtil.fromString(idString);
        String name = element.getAttribute(NAME_ATTRIBUTE);

        String componentType = element.getAttribute(COMPONENT_TYPE_ATTRIBUTE_NAME);
        // DOM getAttribute returns an empty string for an absent attribute, so templates stored
        // without a type load as STANDARD.
        if (componentType == null || componentType.equals("")) {
            componentType = Component.ComponentType.STANDARD.toString();
        }

        String userId = element.getAttribute(USER_ID_ATTRIBUTE);

        String resourceId = element.getAttribute(RESOURCE_ID_ATTRIBUTE);
        SecurityResource resource = null;

        // Absent or empty means 0; a non-numeric value makes Integer.parseInt throw
        // NumberFormatException and the whole load fails.
        String ignoreQualifiersString = element.getAttribute(IGNORE_QUALIFIER_ATTRIBUTE);
        int ignoreQualifiers = 0;
        if (!StringUtils.isEmpty(ignoreQualifiersString)) {
            ignoreQualifiers = Integer.parseInt(ignoreQualifiersString);
        }

        // Without a stored resource id, a new security resource of the template's secured type is
        // created under the template's name; otherwise the existing one is fetched by id.
        if (StringUtils.isEmpty(resourceId)) {
            SecurityResourceType type = SecuritySchemaHelper.getInstance()
                    .getResourceTypeForSecuredClass(ComponentTemplate.class);
            resource = FactoryLookup.getSecurityResourceFactory().createResource(type, name);
        }
        else {
            resource = FactoryLookup.getSecurityResourceFactory().getResourceById(resourceId);
        }

        ComponentTemplate result = new ComponentTemplate(resource, id);
        // valueOf throws IllegalArgumentException if the stored type is not a ComponentType
        // constant.
        result.type = Component.ComponentType.valueOf(componentType);
        result.name = name;
        result.description = element.getAttribute(DESCRIPTION_ATTRIBUTE);
        // trimToNull turns an empty or blank attribute into null, so a template written without a
        // plugin reads back with none.
        result.sourceConfigPluginName =
                StringUtils.trimToNull(element.getAttribute(SOURCE_CONFIG_PLUGIN_NAME_ATTRIBUTE));
        result.active = getBooleanAttribute(element, ACTIVE_ATTRIBUTE);
        result.dateCreated = getLongAttribute(element, DATE_CREATED_ATTRIBUTE);
        result.userId = userId;
        result.ignoreQualifiers = ignoreQualifiers;

        Boolean importAttr = getBooleanAttribute(element, AUTO_IMPORT_ATTRIBUTE);
        result.importAutomatically = importAttr;

        // Upper-cased before valueOf, so the stored value may be in any case as long as it spells
        // an ImportConfigurationStrategy constant; when absent, the field keeps whatever the
        // constructor set.
        String importConfigurationStrategy = element.getAttribute(IMPORT_CONFIGURATION_STRATEGY);
        if (StringUtils.isNotEmpty(importConfigurationStrategy)) {
            result.importConfigurationStrategy =
                    ImportConfigurationStrategy.valueOf(importConfigurationStrategy.toUpperCase());
        }

        result.integrationAgentId =
                StringUtils.trimToNull(element.getAttribute(INTEGRATION_AGENT_ATTRIBUTE));
        result.integrationTagId =
                StringUtils.trimToNull(element.getAttribute(INTEGRATION_TAG_ATTRIBUTE));

        // Only the first child element is taken as the tags container, matching toXML, which
        // appends tags as the only child. All ids are loaded in one getTagsForIds call, and with
        // no ids the field keeps its constructor value.
        List<UUID> tagIds = new ArrayList<UUID>();
        List<Element> childElements = getVCDOMFactory().getChildElementList(element);
        if (childElements != null && !childElements.isEmpty()) {
            List<Element> tagElements = getVCDOMFactory().getChildElementList(childElements.get(0));
            if (tagElements != null) {
                for (Element tagElement : tagElements) {
                    String tagIdStr = getVCDOMFactory().getAttribute(tagElement, ID_ATTRIBUTE);
                    UUID tagId = UUIDUtil.fromString(tagIdStr);
                    tagIds.add(tagId);
                }

                if (!tagIds.isEmpty()) {
                    result.tags = getTagFactory().getTagsForIds(tagIds);
                }
            }
        }

        return result;
    }

    /**
     * Writes the required attributes unconditionally and the optional ones only when the template
     * has them.
     */
    @Override
    public Element toXML(ComponentTemplate object, Document doc) {
        Element element = doc.createElement(getObjectElementName());
        element.setAttribute(COMPONENT_TYPE_ATTRIBUTE_NAME, object.getComponentType().toString());
        element.setAttribute(ID_ATTRIBUTE, object.getId().toString());
        element.setAttribute(RESOURCE_ID_ATTRIBUTE, object.getSecurityResourceId());
        element.setAttribute(NAME_ATTRIBUTE, object.name);
        element.setAttribute(DESCRIPTION_ATTRIBUTE, object.description);
        element.setAttribute(SOURCE_CONFIG_PLUGIN_NAME_ATTRIBUTE, object.sourceConfigPluginName);
        element.setAttribute(ACTIVE_ATTRIBUTE, Boolean.toString(object.active));
        element.setAttribute(DATE_CREATED_ATTRIBUTE, Long.toString(object.dateCreated));
        element.setAttribute(USER_ID_ATTRIBUTE, object.userId);
        element.setAttribute(IGNORE_QUALIFIER_ATTRIBUTE, Integer.toString(object.ignoreQualifiers));

        // Written only when getImportAutomatically() is non-null; otherwise the attribute is left
        // out.
        if (object.getImportAutomatically() != null) {
            element.setAttribute(AUTO_IMPORT_ATTRIBUTE, Boolean.toString(object.importAutomatically));
        }

        String importConfigurationStrategy = object.getImportConfigurationStrategy();
        if (importConfigurationStrategy != null && !importConfigurationStrategy.isEmpty()) {
            element.setAttribute(IMPORT_CONFIGURATION_STRATEGY, importConfigurationStrategy);
        }

        // The agent and tag id attributes are written only when the corresponding getter returns
        // non-null.
        if (object.getIntegrationAgent() != null) {
            element.setAttribute(INTEGRATION_AGENT_ATTRIBUTE, object.integrationAgentId);
        }

        if (object.getIntegrationTag() != null) {
            element.setAttribute(INTEGRATION_TAG_ATTRIBUTE, object.integrationTagId);
        }

        // The tags element is always appended, even with no tags, so it is always the first child
        // that toObject reads.
        Element tagsElement = doc.createElement(TAGS_ELEMENT_NAME);
        for (Tag tag : object.getTags()) {
            Element tagElement = doc.createElement(TAG_ELEMENT_NAME);
            tagElement.setAttribute(ID_ATTRIBUTE, tag.getId().toString());
            tagsElement.appendChild(tagElement);
        }

        element.appendChild(tagsElement);

        return element;
    }

    /**
     * Values XMLVCHelper asks for: the element name per template, the collection element name and
     * the persisted class.
     */
    @Override
    public String getObjectElementName() {
        return COMPONENT_TEMPLATE_ELEMENT;
    }

    @Override
    public String getObjectCollectionElementName() {
        return COMPONENT_TEMPLATES_ELEMENT;
    }

    @Override
    public Class<ComponentTemplate> getPersistentClass() {
        return ComponentTemplate.class;
    }

    /**
     * Looked up from FactoryLookup on every call, so the helper holds no factory itself.
     */
    private TagFactory getTagFactory() {
        return FactoryLookup.getTagFactory();
    }

    private VCDOMFactory getVCDOMFactory() {
        return FactoryLookup.getVCDOMFactory();
    }
}
