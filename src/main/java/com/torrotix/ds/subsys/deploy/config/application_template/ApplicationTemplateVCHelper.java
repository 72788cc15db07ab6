/*
 * Converts application templates to and from the XML elements the versioned store keeps. toObject
 * reads the scalar attributes, resolves the security resource, tag set, notification scheme and
 * component tag requirements through injected factories, and fills the template's fields directly.
 * toXML writes the same attributes plus a componentTags element of requirements and a tags element
 * of tag ids, so output of toXML can be read back by toObject. The four factories are fixed at
 * construction and are taken by default from FactoryLookup through the nested Factory class.
 */
package com.torrotix.ds.subsys.deploy.config.application_template;

import com.torrotix.air.vc.xml.XMLVCHelper;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.deploy.VCDOMFactory;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.notification.domain.NotificationFactory;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.persistence.SecurityResourceFactory;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ApplicationTemplateVCHelper extends XMLVCHelper<ApplicationTemplate> {
    public static final String APPLICATION_TEMPLATE_ELEMENT = "applicationTemplate";
    public static final String APPLICATION_TEMPLATES_ELEMENT = "applicationTemplates";
    public static final String COMPONENT_TAGS_ELEMENT_NAME = "componentTags";
    public static final String COMPONENT_TAG_ELEMENT_NAME = "componentTag";

    public static final String ID_ATTRIBUTE = "id";
    public static final String RESOURCE_ID_ATTRIBUTE = "resourceId";
    public static final String NAME_ATTRIBUTE = "name";
    public static final String DESCRIPTION_ATTRIBUTE = "description";
    public static final String DATE_CREATED_ATTRIBUTE = "dateCreated";
    public static final String USER_ID_ATTRIBUTE = "userId";
    /**
     * The constant name is kept as spelled because other code may refer to it; the XML attribute
     * is notificationSchemeId.
     */
    public static final String NOTIFICIATION_ID_ATTIBUTE = "notificationSchemeId";
    public static final String ENFORCE_COMPLETE_SNAPSHOTS_ATTRIBUTE = "enforceCompleteSnapshots";
    public static final String ONLY_CHANGED_VERSIONS_ATTRIBUTE = "onlyChangedVersions";
    public static final String USE_WIZARD = "useWizard";
    public static final String TAG_REQUIREMENT_NUMBER_ATTRIBUTE = "number";
    public static final String TAG_REQUIREMENT_TYPE_ATTRIBUTE = "type";
    public static final String VERSION_ATTRIBUTE = "version";
    public static final String TAGS_ELEMENT_NAME = "tags";
    public static final String TAG_ELEMENT_NAME = "tag";

    private final SecurityResourceFactory secResFact;
    private final TagFactory tagFact;
    private final VCDOMFactory vcdomFact;
    private final NotificationFactory notifFact;

    /**
     * Each method returns the matching factory from FactoryLookup; because the constructor taking
     * a Factory is package-private, code in this package can pass a subclass that supplies other
     * factories.
     */
    static class Factory {
        SecurityResourceFactory secResFact() {
            return FactoryLookup.getSecurityResourceFactory();
        }
        NotificationFactory notifFact() {
            return FactoryLookup.getNotificationFactory();
        }
        VCDOMFactory vcdomFact() {
            return FactoryLookup.getVCDOMFactory();
        }
        TagFactory tagFact() {
            return FactoryLookup.getTagFactory();
        }
    }

    /**
     * Public constructor.
     */
    public ApplicationTemplateVCHelper() {
        // Uses the FactoryLookup-backed factories.
        this(new Factory());
    }

    /**
     * Constructor taking the factory that supplies the dependencies.
     */
    ApplicationTemplateVCHelper(Factory fact) {
        this.secResFact = fact.secResFact();
        // A source that yields null fails here with a NullPointerException, at construction,
        // rather than later during conversion; the same holds for the three checks below.
        Objects.requireNonNull(this.secResFact);

        this.tagFact = fact.tagFact();
        Objects.requireNonNull(this.tagFact);

        this.vcdomFact = fact.vcdomFact();
        Objects.requireNonNull(this.vcdomFact);

        this.notifFact = fact.notifFact();
        Objects.requireNonNull(this.notifFact);
    }

    @Override
    public ApplicationTemplate toObject(Element element) {

        // Top level elements
        String idString = element.getAttribute(ID_ATTRIBUTE);
        // The id attribute is parsed into the template's identity, which toXML writes back from
        // getId.
        UUID id = UUIDUtil.fromString(idString);
        String name = element.getAttribute(NAME_ATTRIBUTE);
        String userId = element.getAttribute(USER_ID_ATTRIBUTE);
        UUID notificationSchemeId = getUUIDAttribute(element, NOTIFICIATION_ID_ATTIBUTE);
        Boolean enforceCompleteSnapshots = getBooleanAttribute(element,
                ENFORCE_COMPLETE_SNAPSHOTS_ATTRIBUTE);
        Boolean onlyChangedVersions = getBooleanAttribute(element,
                ONLY_CHANGED_VERSIONS_ATTRIBUTE);
        Boolean useWizard = getBooleanAttribute(element, USE_WIZARD);

        // Security resource
        String resourceId = element.getAttribute(RESOURCE_ID_ATTRIBUTE);
        SecurityResource resource = null;
        // An element without a resourceId gets a newly created security resource named after the
        // template; otherwise the existing resource is looked up by that id.
        if (StringUtils.isEmpty(resourceId)) {
            SecurityResourceType type =
                    SecuritySchemaHelper.getInstance()
                            .getResourceTypeForSecuredClass(ApplicationTemplate.class);
            resource = this.secResFact.createResource(type, name);
        }
        else {
            resource = this.secResFact.getResourceById(resourceId);
        }

        // Iterate over tags
        Set<UUID> tagIds = new HashSet<>();
        // Tag ids are gathered first and resolved together in one getTagsForIds call; a missing
        // tags element or an empty tag list gives an empty id set.
        Element tagsElement = getVCDOMFactory().getFirstChild(element, TAGS_ELEMENT_NAME);
        if (tagsElement != null) {
            List<Element> tagElements = getVCDOMFactory()
                    .getChildElementList(tagsElement, TAG_ELEMENT_NAME);
            if (tagElements != null && !tagElements.isEmpty()) {
                for (Element tagElement : tagElements) {
                    String tagIdStr = getVCDOMFactory().getAttribute(tagElement, ID_ATTRIBUTE);
                    tagIds.add(UUIDUtil.fromString(tagIdStr));
                }
            }
        }
        Set<Tag> tags = getTagFactory().getTagsForIds(tagIds);
        // Finish setting up object
        ApplicationTemplate result = new ApplicationTemplate(resource, id, tags);
        result.name = name;
        result.userId = userId;
        result.description = element.getAttribute(DESCRIPTION_ATTRIBUTE);
        result.enforceCompleteSnapshots = enforceCompleteSnapshots;
        // An absent onlyChangedVersions attribute becomes true, because only an explicit false
        // turns it off; an absent useWizard becomes false, because only an explicit true turns it
        // on.
        result.onlyChangedVersions = !Boolean.FALSE.equals(onlyChangedVersions);
        result.useWizard = Boolean.TRUE.equals(useWizard);
        result.dateCreated = getLongAttribute(element, DATE_CREATED_ATTRIBUTE);


        // With no notificationSchemeId attribute the template's notification scheme is left unset.
        if (notificationSchemeId != null) {
            result.notificationScheme = getNotificationFactory()
                    .getNotificationSchemeForId(notificationSchemeId);
        }

        // componentTags
        Element compTagsElement = getVCDOMFactory()
                .getFirstChild(element, COMPONENT_TAGS_ELEMENT_NAME);
        // Each componentTag child becomes one TagRequirement added to the template; when the list
        // is null no requirements are added.
        List<Element> compTagElements = getVCDOMFactory()
                .getChildElementList(compTagsElement, COMPONENT_TAG_ELEMENT_NAME);
        if (compTagElements != null) {
            for (Element compTagElement : compTagElements) {
                UUID tagId = getUUIDAttribute(compTagElement, ID_ATTRIBUTE);
                // The number is unboxed into the int parameter of the TagRequirement constructor,
                // so a null here throws NullPointerException.
                Integer number = getIntegerAttribute(compTagElement, TAG_REQUIREMENT_NUMBER_ATTRIBUTE);
                // Enum valueOf throws IllegalArgumentException when the type attribute is empty or
                // not one of EQUALS, GREATER_THAN or LESS_THAN.
                TagRequirement.TagRequirementType type = TagRequirement.TagRequirementType.valueOf(
                        compTagElement.getAttribute(TAG_REQUIREMENT_TYPE_ATTRIBUTE));
                Tag tag = getTagFactory().getTagForId(tagId);
                // The constructor is used directly, so the negative-number and component-tag
                // checks made by setNumber and setTag are not applied to stored requirements.
                result.tagRequirements.add(new TagRequirement(tag, number, type));
            }
        }

        return result;
    }

    @Override
    public Element toXML(ApplicationTemplate object, Document doc) {
        // The element name comes from getObjectElementName, so it is applicationTemplate.
        Element element = doc.createElement(getObjectElementName());
        element.setAttribute(ID_ATTRIBUTE, object.getId().toString());
        element.setAttribute(NAME_ATTRIBUTE, object.name);
        element.setAttribute(RESOURCE_ID_ATTRIBUTE, object.getSecurityResourceId());
        element.setAttribute(DESCRIPTION_ATTRIBUTE, object.description);
        element.setAttribute(DATE_CREATED_ATTRIBUTE, Long.toString(object.dateCreated));
        element.setAttribute(USER_ID_ATTRIBUTE, object.userId);
        element.setAttribute(ENFORCE_COMPLETE_SNAPSHOTS_ATTRIBUTE,
                Boolean.toString(object.enforceCompleteSnapshots));
        element.setAttribute(ONLY_CHANGED_VERSIONS_ATTRIBUTE,
                Boolean.toString(object.onlyChangedVersions));
        element.setAttribute(USE_WIZARD, Boolean.toString(object.useWizard));

        String notificationSchemeId = null;
        if (object.getNotificationScheme() != null) {
            // The scheme is stored by id only and is resolved again through the notification
            // factory in toObject.
            notificationSchemeId = object.getNotificationScheme().getId().toString();
        }
        element.setAttribute(NOTIFICIATION_ID_ATTIBUTE, notificationSchemeId);

        // Iterate over tag requirements

        Set<TagRequirement> tagRequirements = object.getTagRequirements();
        // The componentTags element is always written, even with no requirements, matching what
        // toObject reads.
        Element compTagsElement = doc.createElement(COMPONENT_TAGS_ELEMENT_NAME);
        for (TagRequirement tagRequirement : tagRequirements) {
            Element compTagElement = doc.createElement(COMPONENT_TAG_ELEMENT_NAME);
            Tag tag = tagRequirement.getTag();
            int number = tagRequirement.getNumber();
            TagRequirement.TagRequirementType type = tagRequirement.getType();
            compTagElement.setAttribute(ID_ATTRIBUTE, tag.getId().toString());
            // Number and type are written as plain text so toObject can parse them back with
            // getIntegerAttribute and the enum valueOf.
            compTagElement.setAttribute(TAG_REQUIREMENT_NUMBER_ATTRIBUTE, Integer.toString(number));
            compTagElement.setAttribute(TAG_REQUIREMENT_TYPE_ATTRIBUTE, type.toString());

            compTagsElement.appendChild(compTagElement);
        }
        element.appendChild(compTagsElement);

        // Iterate over template tags
        Element tagsElement = doc.createElement(TAGS_ELEMENT_NAME);
        // Only tag ids are written; toObject resolves them to Tag objects again through the tag
        // factory.
        for (Tag tag : object.getTags()) {
            Element tagElement = doc.createElement(TAG_ELEMENT_NAME);
            tagElement.setAttribute(ID_ATTRIBUTE, tag.getId().toString());
            tagsElement.appendChild(tagElement);
        }
        element.appendChild(tagsElement);

        return element;
    }

    @Override
    public String getObjectCollectionElementName() {
        return APPLICATION_TEMPLATES_ELEMENT;
    }

    @Override
    public String getObjectElementName() {
        return APPLICATION_TEMPLATE_ELEMENT;
    }

    @Override
    public Class<ApplicationTemplate> getPersistentClass() {
        return ApplicationTemplate.class;
    }

    private TagFactory getTagFactory() {
        return tagFact;
    }

    private VCDOMFactory getVCDOMFactory() {
        return vcdomFact;
    }

    private NotificationFactory getNotificationFactory() {
        return notifFact;
    }

}
