/*
 * Maps a PropValue to and from an XML element. id, name, secure and description go into
 * attributes, and value, longValue, label and longLabel become child text elements only when
 * non-empty. Both directions use the raw stored columns: secure values are written and read back
 * still encrypted, through the protected constructor, with no validation or re-encryption. The
 * sheet link is not written, so a rebuilt PropValue is unattached until setPropSheet is called.
 */
package com.torrotix.air.property.prop_value;

import com.torrotix.air.vc.xml.XMLVCHelper;
import com.torrotix.commons.xml.DOMUtils;

import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PropValueVCHelper extends
XMLVCHelper<PropValue> {
    public static final String PROP_VALUE_ELEMENT = "propValue";
    public static final String PROP_VALUES_ELEMENT = "propValues";
    public static final String ID_ATTRIBUTE = "id";
    public static final String NAME_ATTRIBUTE = "name";
    public static final String VALUE_ELEMENT = "value";
    public static final String LONG_VALUE_ELEMENT = "longValue";
    public static final String LABEL_ELEMENT = "label";
    public static final String LONG_LABEL_ELEMENT = "longLabel";
    public static final String DESCRIPTION_ATTRIBUTE = "description";
    public static final String SECURE_ATTRIBUTE = "secure";

    @Override
    public PropValue toObject(Element element) {
        UUID id = getUUIDAttribute(element, ID_ATTRIBUTE);
        // DOM getAttribute returns "" for an absent attribute, so a missing name or description
        // comes back as "", not null.
        String name = element.getAttribute(NAME_ATTRIBUTE);
        String description =
                element.getAttribute(DESCRIPTION_ATTRIBUTE);
        boolean secure =
                getNonNullBooleanAttribute(element, SECURE_ATTRIBUTE);
        
        // An absent child leaves null; because toXML leaves out empty fields, an empty value comes
        // back as null, which getValue reads as "".
        String value = null;
        Element valueElement =
                DOMUtils.getFirstChild(element, VALUE_ELEMENT);
        if (valueElement != null) {
            value = DOMUtils.getChildText(valueElement);
        }

        String longValue = null;
        Element longValueElement =
                DOMUtils.getFirstChild(element,
                        LONG_VALUE_ELEMENT);
        if (longValueElement != null) {
            longValue = DOMUtils.getChildText(longValueElement);
        }

        String label = null;
        Element labelElement =
                DOMUtils.getFirstChild(element, LABEL_ELEMENT);
        if (labelElement != null) {
            label = DOMUtils.getChildText(labelElement);
        }

        String longLabel = null;
        Element longLabelElement =
                DOMUtils.getFirstChild(element,
                        LONG_LABEL_ELEMENT);
        if (longLabelElement != null) {
            longLabel = DOMUtils.getChildText(longLabelElement);
        }

        return new PropValue(id, name, description,
                secure, value, longValue, label, longLabel);
    }

    @Override
    public Element toXML(PropValue object, Document doc) {

        Element e =
            doc.createElement(getObjectElementName()); 
        
        e.setAttribute(ID_ATTRIBUTE, object.getId().toString());
        e.setAttribute(NAME_ATTRIBUTE, object.getName());
        e.setAttribute(SECURE_ATTRIBUTE, 
            Boolean.toString(object.isSecure0()));
        e.setAttribute(DESCRIPTION_ATTRIBUTE,
            object.getDescription());

        // Both the short and the long column are checked, because setValueProperty keeps only one
        // of them filled.
        if (!StringUtils.isEmpty(object.getValue0())) {
            e.appendChild(createTextElement(doc,
                VALUE_ELEMENT, object.getValue0()));
        }
        if (!StringUtils.isEmpty(object.getLongValue0())) {
            e.appendChild(createTextElement(doc,
                LONG_VALUE_ELEMENT, object.getLongValue0()));
        }
        if (!StringUtils.isEmpty(object.getLabel0())) {
            e.appendChild(createTextElement(doc,
                LABEL_ELEMENT, object.getLabel0()));
        }
        if (!StringUtils.isEmpty(object.getLongLabel0())) {
            e.appendChild(createTextElement(doc,
                LONG_LABEL_ELEMENT, object.getLongLabel0()));
        }

        return e;
    }
    

    @Override
    public String getObjectElementName() {
        return PROP_VALUE_ELEMENT;
    }

    @Override
    public String getObjectCollectionElementName() {
        return PROP_VALUES_ELEMENT;
    }

    @Override
    public Class<PropValue> getPersistentClass() {
        return PropValue.class;
    }
}
