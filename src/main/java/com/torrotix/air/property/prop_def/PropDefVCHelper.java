/*
 * Converts PropDef objects to and from XML DOM elements, using the element and attribute name
 * constants in both directions. toObject reads the scalar attributes, then reads either the HTTP
 * info child or the allowed-value list, depending on the type. It then reads the optional default
 * text children, builds the PropDef, links the HTTP info back to it and adds the buffered allowed
 * values. toXML writes the same attributes and children in reverse. Default values are written
 * only when they are non-empty, so an empty default comes back from toObject as null.
 */
package com.torrotix.air.property.prop_def;

import com.torrotix.air.property.prop_def.http.HttpPropInfo;
import com.torrotix.air.property.prop_def.http.HttpPropInfoVCHelper;
import com.torrotix.air.vc.xml.XMLVCHelper;
import com.torrotix.commons.xml.DOMUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Helper class to convert {@link PropDef}s to and from XML
 */
public class PropDefVCHelper extends XMLVCHelper<PropDef> {
    /**
     * These names are shared by toObject and toXML. Renaming one changes the XML format in both
     * directions and breaks reading of previously written documents.
     */
    public static final String PROP_DEF_ELEMENT = "propDef";
    public static final String PROP_DEFS_ELEMENT = "propDefs";
    public static final String ID_ATTRIBUTE = "id";
    public static final String NAME_ATTRIBUTE = "name";
    public static final String DESCRIPTION_ATTRIBUTE = "description";
    public static final String PLACEHOLDER_ATTRIBUTE = "placeholder";
    public static final String TYPE_ATTRIBUTE = "type";
    public static final String LABEL_ATTRIBUTE = "label";
    public static final String PATTERN_ATTRIBUTE = "pattern";
    public static final String REQUIRED_ATTRIBUTE = "required";
    public static final String HIDDEN_ATTRIBUTE = "hidden";
    public static final String DEFAULT_VALUE_ELEMENT = "defaultValue";
    public static final String LONG_DEFAULT_VALUE_ELEMENT = "longDefaultValue";
    public static final String DEFAULT_LABEL_ELEMENT = "defaultLabel";
    public static final String ALLOWED_VALUES_ELEMENT = "allowedValues";
    public static final String ALLOWED_VALUE_ELEMENT = "allowedValue";


    @Override
    public PropDef toObject(Element element) {
        UUID id = getUUIDAttribute(element, ID_ATTRIBUTE);
        String name = element.getAttribute(NAME_ATTRIBUTE);
        String description = element.getAttribute(DESCRIPTION_ATTRIBUTE);
        String placeholder = element.getAttribute(PLACEHOLDER_ATTRIBUTE);
        String pattern = element.getAttribute(PATTERN_ATTRIBUTE);
        String typeString = element.getAttribute(TYPE_ATTRIBUTE);
        // The raw type string is kept and passed to the constructor separately from the parsed
        // enum value.
        // DOM getAttribute returns an empty string when the attribute is absent, so a missing or
        // unknown type makes valueOf throw IllegalArgumentException.
        PropDef.PropDefType type = PropDef.PropDefType.valueOf(typeString);
        String label = element.getAttribute(LABEL_ATTRIBUTE);
        // The required and hidden flags are read through the base class's
        // getNonNullBooleanAttribute, which yields a primitive boolean.
        boolean required = getNonNullBooleanAttribute(element, REQUIRED_ATTRIBUTE);
        boolean hidden = getNonNullBooleanAttribute(element, HIDDEN_ATTRIBUTE);
        // Value and label pairs are buffered in this local class because the PropDef they are
        // added to only exists after the constructor call further down.
        class AllowedValue {
            String value;
            String label;

            AllowedValue(String value, String label) {
                this.value = value;
                this.label = label;
            }
        }
        // Declared final, so every branch below must assign it exactly once, either to a list or
        // to null.
        final List<AllowedValue> allowedValues;
        HttpPropInfo httpPropInfo = null;
        // For HTTP-based types, the HTTP info child is used and any allowed-value children are
        // ignored.
        if (type.isHttpBased()) {
            HttpPropInfoVCHelper httpHelper = new HttpPropInfoVCHelper();
            Element httpElement = DOMUtils.getFirstChild(element, httpHelper.getObjectElementName());
            httpPropInfo = httpHelper.toObject(httpElement);
            allowedValues = null;
        }
        else {
            if (type.hasAllowedValues()) {
                // Only the first allowedValues child is read. Example: an allowedValues element
                // holding an allowedValue element with label "L" and text "v" gives one pair with
                // value "v" and label "L", and a missing label attribute gives "". Missing or
                // empty lists all yield null.
                if (DOMUtils.getChildElementList(element, ALLOWED_VALUES_ELEMENT) != null) {
                    List<Element> allowedValuesElement = DOMUtils.getChildElementList(
                            element, ALLOWED_VALUES_ELEMENT);
                    if (!allowedValuesElement.isEmpty()) {
                        List<Element> valueElements = DOMUtils.getChildElementList(
                                allowedValuesElement.get(0), ALLOWED_VALUE_ELEMENT);
                        if (!valueElements.isEmpty()) {
                            allowedValues = new ArrayList<AllowedValue>(valueElements.size());
                            for (Element valueElem : valueElements) {
                                allowedValues.add(new AllowedValue(
                                        DOMUtils.getChildText(valueElem),
                                        valueElem.getAttribute(LABEL_ATTRIBUTE)));
                            }
                        }
                        else {
                            allowedValues = null;
                        }
                    }
                    else {
                        allowedValues = null;
                    }
                }
                else {
                    allowedValues = null;
                }
            }
            else {
                allowedValues = null;
            }
        }
        // An absent defaultValue, longDefaultValue or defaultLabel child leaves the field null
        // rather than empty.
        String defaultValue = null;
        Element valueElement = DOMUtils.getFirstChild(element, DEFAULT_VALUE_ELEMENT);
        if (valueElement != null) {
            defaultValue = DOMUtils.getChildText(valueElement);
        }
        String longDefaultValue = null;
        Element longValueElement = DOMUtils.getFirstChild(element, LONG_DEFAULT_VALUE_ELEMENT);
        if (longValueElement != null) {
            longDefaultValue = DOMUtils.getChildText(longValueElement);
        }
        String defaultLabel = null;
        Element labelElement = DOMUtils.getFirstChild(element, DEFAULT_LABEL_ELEMENT);
        if (labelElement != null) {
            defaultLabel = DOMUtils.getChildText(labelElement);
        }
        PropDef result = new PropDef(id, name, description, placeholder, pattern, typeString,
                type, label, required, hidden, httpPropInfo, defaultValue, longDefaultValue,
                defaultLabel);
        // The HTTP info gets a back-reference to its owning PropDef, which can only be set once
        // the PropDef has been built.
        if (httpPropInfo != null) {
            httpPropInfo.setPropDef(result);
        }
        // Allowed values are added in document order after construction.
        if (allowedValues != null) {
            for (AllowedValue value : allowedValues) {
                result.addAllowedValue(value.value, value.label);
            }
        }
        return result;
    }

    @Override
    public Element toXML(PropDef object, Document doc) {
        Element element = doc.createElement(getObjectElementName());
        HttpPropInfoVCHelper httpHelper = new HttpPropInfoVCHelper();

        // getId() must not be null, or toString() throws here.
        element.setAttribute(ID_ATTRIBUTE, object.getId().toString());
        element.setAttribute(NAME_ATTRIBUTE, object.getName());
        element.setAttribute(DESCRIPTION_ATTRIBUTE, object.getDescription());
        element.setAttribute(PLACEHOLDER_ATTRIBUTE, object.getPlaceholder());
        element.setAttribute(PATTERN_ATTRIBUTE, object.getPattern());
        element.setAttribute(TYPE_ATTRIBUTE, object.getTypeName());
        element.setAttribute(LABEL_ATTRIBUTE, object.getLabel());
        element.setAttribute(REQUIRED_ATTRIBUTE, Boolean.toString(object.isRequired()));
        element.setAttribute(HIDDEN_ATTRIBUTE, Boolean.toString(object.isHidden()));

        // The allowedValues element is always appended, and it stays empty for HTTP-based types,
        // which toObject ignores for those types anyway.
        Element valuesElement = doc.createElement(ALLOWED_VALUES_ELEMENT);
        if (object.getType().isHttpBased()) {
            Element httpInfoElement = httpHelper.toXML(object.getHttpPropInfo(), doc);
            element.appendChild(httpInfoElement);
        }
        else {
            for (PropDefAllowedValue allowedValue : object.getAllowedValues()) {
                Element valueElement = doc.createElement(ALLOWED_VALUE_ELEMENT);

                valueElement.setAttribute(LABEL_ATTRIBUTE, allowedValue.getLabel());
                valueElement.setTextContent(allowedValue.getValue());

                valuesElement.appendChild(valueElement);
            }
        }
        element.appendChild(valuesElement);

        // Empty or null defaults are not written, which is why toObject has to handle their child
        // elements being absent.
        if (!StringUtils.isEmpty(object.getDefaultValue0())) {
            element.appendChild(createTextElement(doc, DEFAULT_VALUE_ELEMENT, object.getDefaultValue0()));
        }
        if (!StringUtils.isEmpty(object.getLongDefaultValue0())) {
            element.appendChild(createTextElement(doc, LONG_DEFAULT_VALUE_ELEMENT, object.getLongDefaultValue0()));
        }
        if (!StringUtils.isEmpty(object.getDefaultLabel0())) {
            element.appendChild(createTextElement(doc, DEFAULT_LABEL_ELEMENT, object.getDefaultLabel0()));
        }

        return element;
    }

    @Override
    public String getObjectElementName() {
        return PROP_DEF_ELEMENT;
    }

    @Override
    public String getObjectCollectionElementName() {
        return PROP_DEFS_ELEMENT;
    }

    public String getPath(PropDef propDef) {
        // Always throws, because PropDef has no path in this helper.
        throw new UnsupportedOperationException("Cannot get paths for PropDef.");
    }

    @Override
    public Class<PropDef> getPersistentClass() {
        return PropDef.class;
    }
}
