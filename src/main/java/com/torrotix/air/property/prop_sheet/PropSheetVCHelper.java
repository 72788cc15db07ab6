/*
 * Converts a PropSheet to and from an XML element for versioned storage. toObject reads the
 * sheet's attributes and its nested property value collection through PropValueVCHelper, builds
 * the sheet, links each value back to it and clears the dirty flag. toXML writes the same
 * attributes, leaving out optional ones that are null, and appends the value collection as one
 * child element. Both directions use the same attribute and element name constants, so a written
 * element reads back with the same fields.
 */
package com.torrotix.air.property.prop_sheet;

import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.property.prop_value.PropValueVCHelper;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.xml.XMLVCHelper;
import com.torrotix.commons.xml.DOMUtils;

import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PropSheetVCHelper
extends XMLVCHelper<PropSheet> {
    
    public static final String PROP_SHEET_ELEMENT = "propSheet";
    public static final String PROP_SHEETS_ELEMENT = "propSheets";
    public static final String ID_ATTRIBUTE = "id";
    public static final String NAME_ATTRIBUTE = "name";
    public static final String PROP_SHEET_DEF_ID = "propSheetDefId";
    public static final String PROP_SHEET_DEF_HANDLE = "propSheetDefHandle";
    public static final String TEMPLATE_ID = "templatePropSheetId";
    public static final String TEMPLATE_HANDLE = "templatePropSheetHandle";
    public static final String PROP_SHEET_GROUP_HANDLE = "propSheetGroupHandle";
    

    @Override
    public PropSheet toObject(Element element) {
        // read in the attributes
        UUID id = getUUIDAttribute(element, ID_ATTRIBUTE);
        // A missing name attribute yields null rather than failing.
        String name = getNullableStringAttribute(element, NAME_ATTRIBUTE);
        UUID propSheetDefId = getUUIDAttribute(element, PROP_SHEET_DEF_ID);
        String propSheetDefHandleString = null;
        // The handle attributes are kept as raw strings. Checking hasAttribute makes an absent
        // attribute null, since DOM getAttribute would return an empty string instead.
        if (element.hasAttribute(PROP_SHEET_DEF_HANDLE)) {
            propSheetDefHandleString = element.getAttribute(PROP_SHEET_DEF_HANDLE);
        }
        
        UUID templatePropSheetId = getUUIDAttribute(element, TEMPLATE_ID);
        String templateHandleString = null;
        if (element.hasAttribute(TEMPLATE_HANDLE)) {
            templateHandleString = element.getAttribute(TEMPLATE_HANDLE);
        }
        
        Handle propSheetGroupHandle = null;
        String propSheetGroupHandleString = element.getAttribute(PROP_SHEET_GROUP_HANDLE);
        // This check turns both an absent and an empty group handle attribute into null, because
        // getAttribute returns an empty string when the attribute is missing.
        if (!StringUtils.isEmpty(propSheetGroupHandleString)) {
            propSheetGroupHandle = new Handle(propSheetGroupHandleString);
        }
        
        // read in the prop values
        PropValueVCHelper propValueHelper = new PropValueVCHelper();
        String propValuesName = propValueHelper.getObjectCollectionElementName();
        // The child element is found under PropValueVCHelper's collection element name, which is
        // the same element toXML appends.
        Element propValuesElement = DOMUtils.getFirstChild(element, propValuesName);
        List<PropValue> propValues = propValueHelper.toObjectList(propValuesElement);
        
        // construct and return
        PropSheet result = new PropSheet(
                id, name,
                propSheetDefId, propSheetDefHandleString,
                templatePropSheetId, templateHandleString,
                propSheetGroupHandle,
                propValues);
        // The values are created before the sheet exists, so each one is pointed back at the new
        // sheet afterwards.
        for (PropValue propValue : propValues) {
            propValue.setPropSheet(result);
        }
        // The sheet starts out unmodified, so a sheet just loaded from XML is not treated as
        // having changes.
        result.getPersistenceData().setDirty(false);
        return result;
    }

    @Override
    public Element toXML(PropSheet object, Document doc) {
        Element element = doc.createElement(getObjectElementName());
        
        element.setAttribute(ID_ATTRIBUTE, object.getId().toString());
        element.setAttribute(NAME_ATTRIBUTE, object.getName0());
        // Optional attributes are written only when non-null. When absent, toObject reads them
        // back as null.
        if (object.getPropSheetDefId() != null) {
        	element.setAttribute(PROP_SHEET_DEF_ID, object.getPropSheetDefId().toString());
        }
        if (object.getPropSheetDefHandleString0() != null) {
        	element.setAttribute(PROP_SHEET_DEF_HANDLE, object.getPropSheetDefHandleString0());
        }
        if (object.getTemplatePropSheetId0() != null) {
        	element.setAttribute(TEMPLATE_ID, object.getTemplatePropSheetId0().toString());
        }
        if (object.getTemplateHandleString0() != null) {
        	element.setAttribute(TEMPLATE_HANDLE, object.getTemplateHandleString0());
        }
        if (object.getPropSheetGroupHandle0() != null) {
        	element.setAttribute(PROP_SHEET_GROUP_HANDLE, object.getPropSheetGroupHandle0().toString());
        }
        
        // process the references to properties
        PropValueVCHelper propValueHelper = new PropValueVCHelper();
        // The values are copied into an array for PropValueVCHelper.toXML, which returns one
        // collection element that is appended as a single child.
        PropValue[] propValueArray = object.getPropValues0().toArray(new PropValue[0]);
        element.appendChild(propValueHelper.toXML(propValueArray, doc));
        
        return element;
    }

    @Override
    public String getObjectElementName() {
        return PROP_SHEET_ELEMENT;
    }

    @Override
    public String getObjectCollectionElementName() {
        return PROP_SHEETS_ELEMENT;
    }

    @Override
    public Class<PropSheet> getPersistentClass() {
        return PropSheet.class;
    }
}
