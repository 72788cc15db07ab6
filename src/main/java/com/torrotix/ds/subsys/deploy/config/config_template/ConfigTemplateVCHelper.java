/*
 * Converts ConfigTemplate to and from XML for the versioned repository. Each template is written
 * as a configTemplate element with id, name and componentId attributes and a data child holding
 * the text. A collection of templates uses a configTemplates element. Both directions read or
 * assign the package-visible fields directly, so no setter, dirty flag or permission check is
 * involved.
 */
package com.torrotix.ds.subsys.deploy.config.config_template;

import com.torrotix.air.vc.xml.XMLVCHelper;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.VCDOMFactory;

import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XML helper for ConfigTemplate.
 */
public class ConfigTemplateVCHelper
    extends XMLVCHelper<ConfigTemplate> {
    // constants ------------------------------------------------------------------------------------

    private static final String CONFIG_TEMPLATE_ELEMENT = "configTemplate";
    private static final String CONFIG_TEMPLATES_ELEMENT = "configTemplates";

    private static final String ID_ATTRIBUTE = "id";
    private static final String NAME_ATTRIBUTE = "name";
    private static final String COMPONENT_ID_ATTRIBUTE = "componentId";

    private static final String DATA_ELEMENT = "data";



    // XMLVCHelper methods ------------------------------------------------------------------

    /**
     * @see XMLVCHelper#toObject(Element)
     */
    @Override
    public ConfigTemplate toObject(Element element) {
        UUID id = getUUIDAttribute(element, ID_ATTRIBUTE);
        // Built with the id constructor, which leaves the object not dirty before the fields are
        // assigned.
        ConfigTemplate result = new ConfigTemplate(id);
        result.name = element.getAttribute(NAME_ATTRIBUTE);
        // componentId is restored as a UUID, and getComponent later resolves the Component from
        // it.
        result.componentId = getUUIDAttribute(element, COMPONENT_ID_ATTRIBUTE);

        Element dataElement = getVCDOMFactory().getFirstChild(element, DATA_ELEMENT);
        // The text comes from the first child element named data, matching what toXML writes.
        result.data = getVCDOMFactory().getChildText(dataElement);

        return result;
    }

    @Override
    public Element toXML(ConfigTemplate object, Document doc) {
        Element element = doc.createElement(getObjectElementName());
        // Writes the same attributes, with the same constant names, that toObject reads back.
        element.setAttribute(ID_ATTRIBUTE, object.getId().toString());
        element.setAttribute(NAME_ATTRIBUTE, object.name);
        // componentId must be non-null here, because toString is called on it.
        element.setAttribute(COMPONENT_ID_ATTRIBUTE, object.componentId.toString());

        // The template text goes in a child element rather than an attribute.
        element.appendChild(createTextElement(doc, DATA_ELEMENT, object.data));

        return element;
    }

    @Override
    public String getObjectElementName() {
        return CONFIG_TEMPLATE_ELEMENT;
    }

    @Override
    public String getObjectCollectionElementName() {
        return CONFIG_TEMPLATES_ELEMENT;
    }

    @Override
    public Class<ConfigTemplate> getPersistentClass() {
        return ConfigTemplate.class;
    }


    private VCDOMFactory getVCDOMFactory() {
        return FactoryLookup.getVCDOMFactory();
    }
}
