/*
 * Converts a PropSheetDef to and from an XML element through the XMLVCHelper base. toObject reads
 * the id, name and description, the nested property definitions through PropDefVCHelper, the
 * optional template id and handle, the prop sheet references and the group handle. It then builds
 * the definition, wires the back references and clears the dirty flag. toXML writes the same
 * structure, and the shared constants keep the element and attribute names equal in both
 * directions.
 */
package com.torrotix.air.property.prop_sheet_def;

import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_def.PropDefVCHelper;
import com.torrotix.air.property.prop_sheet.PropSheetHandle;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.xml.XMLVCHelper;
import com.torrotix.commons.xml.DOMUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PropSheetDefVCHelper extends XMLVCHelper<PropSheetDef> {
    public static final String PROP_SHEET_DEF_ELEMENT = "propSheetDef";
    public static final String PROP_SHEET_DEFS_ELEMENT = "propSheetDefs";
    public static final String ID_ATTRIBUTE = "id";
    public static final String NAME_ATTRIBUTE = "name";
    public static final String DESCRIPTION_ATTRIBUTE = "description";
    
    /**
     * A reference element holds a propSheetId attribute, a propSheetHandle attribute or both;
     * toObject reads both from every reference.
     */
    public static final String PROP_SHEET_REFERENCES_ELEMENT = "propSheetReferences";
    public static final String PROP_SHEET_REFERENCE_ELEMENT = "propSheetReference";
    public static final String PROP_SHEET_REFERENCE_ID_ATTRIBUTE = "propSheetId";
    public static final String PROP_SHEET_REFERENCE_HANDLE_ATTRIBUTE = "propSheetHandle";
    
    /**
     * Template attributes are optional: toXML writes them only when set, and toObject reads them
     * only when present.
     */
    public static final String TEMPLATE_ID = "templatePropDefSheetId";
    public static final String TEMPLATE_HANDLE = "templatePropDefSheetHandle";
    
    public static final String PROP_SHEET_GROUP_HANDLE = "propSheetGroupHandle";
    
    public PropSheetDefVCHelper() {
    }

    @Override
    public PropSheetDef toObject(Element element) {
        UUID id = getUUIDAttribute(element, ID_ATTRIBUTE);
        // Name and description are read as nullable.
        String name = getNullableStringAttribute(element, NAME_ATTRIBUTE);
        String description = getNullableStringAttribute(element, DESCRIPTION_ATTRIBUTE);
        
        PropDefVCHelper propDefHelper = new PropDefVCHelper();
        String propDefsName = propDefHelper.getObjectCollectionElementName();
        // The nested collection is found by PropDefVCHelper's collection element name, which must
        // match the element its toXML produces inside toXML below.
        Element propDefsElement = DOMUtils.getFirstChild(element, propDefsName);
        List<PropDef> propDefs = propDefHelper.toObjectList(propDefsElement);
        
        UUID templatePropSheetDefId = null;
        // Without the attribute, the template id stays null rather than being parsed.
        if (element.hasAttribute(TEMPLATE_ID)){
            templatePropSheetDefId = getUUIDAttribute(element, TEMPLATE_ID);
        }
        
        String templateHandleString = null;
        if (element.hasAttribute(TEMPLATE_HANDLE)){
            templateHandleString = element.getAttribute(TEMPLATE_HANDLE);
        }
        
        Set<Handle> propSheetReferenceHandles = new HashSet<Handle>();
        Set<UUID> propSheetIds = new HashSet<UUID>();
        Element propSheetReferencesElement = DOMUtils.getFirstChild(element, PROP_SHEET_REFERENCES_ELEMENT);
        if (propSheetReferencesElement != null){
            // References are gathered into sets, so duplicate handles or ids collapse to one
            // entry.
            for (Element propSheetReferenceElement : DOMUtils.getChildElementArray(propSheetReferencesElement, PROP_SHEET_REFERENCE_ELEMENT)){
                String propSheetReferenceHandleString = propSheetReferenceElement.getAttribute(PROP_SHEET_REFERENCE_HANDLE_ATTRIBUTE);
                // An empty handle attribute is skipped, so a reference that carries only an id
                // adds no handle.
                if (!StringUtils.isEmpty(propSheetReferenceHandleString)){
                    Handle propSheetReferenceHandle = new Handle(propSheetReferenceHandleString);
                    propSheetReferenceHandles.add(propSheetReferenceHandle);
                }
                
                UUID propSheetId = getUUIDAttribute(propSheetReferenceElement, PROP_SHEET_REFERENCE_ID_ATTRIBUTE);
                // A null id result is skipped, so a reference that carries only a handle adds no
                // id.
                if (propSheetId != null){
                    propSheetIds.add(propSheetId);
                }
            }
        }
        
        Handle propSheetGroupHandle = null;
        String propSheetGroupHandleString = element.getAttribute(PROP_SHEET_GROUP_HANDLE);
        // An empty or absent group handle leaves the field null; toXML omits the attribute when
        // the handle is null, so a round trip keeps it null.
        if (!StringUtils.isEmpty(propSheetGroupHandleString)){
            propSheetGroupHandle = new Handle(propSheetGroupHandleString);
        }
        
        // the prop sheet handles need the resulting definition,
        // so the set starts empty and is filled after construction
        Set<PropSheetHandle> propSheetHandles = new HashSet<PropSheetHandle>();
        
        PropSheetDef result = new PropSheetDef(id,
                name, description,
                propDefs,
                templatePropSheetDefId, templateHandleString,
                propSheetHandles, propSheetIds, propSheetGroupHandle);
        
        for (PropDef propDef : propDefs){
            // set the reverse reference
            propDef.setPropSheetDef(result);
        }
        
        for (Handle propSheetReferenceHandle : propSheetReferenceHandles){
            // Each PropSheetHandle is built from the finished definition, which is why this runs
            // after construction.
            propSheetHandles.add(new PropSheetHandle(result, propSheetReferenceHandle));
        }
        
        
        // Marks the newly built object as unmodified, so the state just read from XML counts as
        // its stored state.
        result.getPersistenceData().setDirty(false);
        return result;
    }

    @Override
    public Element toXML(PropSheetDef object, Document doc) {
        // The element name comes from getObjectElementName, the same constant used to recognise
        // the element when reading.
        Element element = doc.createElement(getObjectElementName());
        
        // elementID
        element.setAttribute(ID_ATTRIBUTE, object.getId().toString());
        
        element.setAttribute(NAME_ATTRIBUTE, object.getName());
        if (object.getDescription() != null){
            element.setAttribute(DESCRIPTION_ATTRIBUTE, object.getDescription());
        }
        
        // PropDefs
        PropDefVCHelper propDefHelper = new PropDefVCHelper();
        // The set of definitions is turned into an array for PropDefVCHelper, and the collection
        // element it returns is what toObject looks up by collection name.
        PropDef[] propDefArray = object.getPropDefs0().toArray(new PropDef[0]);
        element.appendChild(propDefHelper.toXML(propDefArray, doc));
        
        // The references container is always appended, even when empty, and is filled by the two
        // loops below.
        Element propSheetReferencesElement = doc.createElement(PROP_SHEET_REFERENCES_ELEMENT);
        element.appendChild(propSheetReferencesElement);
        
        // Template
        if (object.getTemplatePropSheetDefId0() != null){
            element.setAttribute(TEMPLATE_ID, object.getTemplatePropSheetDefId0().toString());
        }
        if (object.getTemplateHandleString0() != null){
            element.setAttribute(TEMPLATE_HANDLE, object.getTemplateHandleString0());
        }
            
        
        // PropSheetIds
        Set<UUID> propSheetIds = object.getPropSheetIds0();
        // Ids and handles go into separate reference elements, so two ids and one handle produce
        // three children, each with only one attribute set.
        if (propSheetIds != null){
            for (UUID propSheetId : propSheetIds){
                Element propSheetReferenceElement = doc.createElement(PROP_SHEET_REFERENCE_ELEMENT);
                propSheetReferenceElement.setAttribute(PROP_SHEET_REFERENCE_ID_ATTRIBUTE, propSheetId.toString());
                
                propSheetReferencesElement.appendChild(propSheetReferenceElement);
            }
        }
        
        // PropSheetHandles
        Set<PropSheetHandle> propSheetHandles = object.getPropSheetHandles0();
        if (propSheetHandles != null){
            for (PropSheetHandle propSheetHandle : propSheetHandles){
                Element propSheetReferenceElement = doc.createElement(PROP_SHEET_REFERENCE_ELEMENT);
                // The handle is written with toString, which toObject parses back through the
                // Handle string constructor.
                propSheetReferenceElement.setAttribute(PROP_SHEET_REFERENCE_HANDLE_ATTRIBUTE, propSheetHandle.getHandle().toString());
                
                propSheetReferencesElement.appendChild(propSheetReferenceElement);
            }
        }
        
        // PropSheetGroupHandle
        // PropSheetGroups can be null, so we need to guard the output as well
        if (object.getPropSheetGroupHandle0() != null){
            element.setAttribute(PROP_SHEET_GROUP_HANDLE, object.getPropSheetGroupHandle0().toString());
        }
        
        return element;
    }

    @Override
    public String getObjectElementName() {
        return PROP_SHEET_DEF_ELEMENT;
    }

    @Override
    public String getObjectCollectionElementName() {
        return PROP_SHEET_DEFS_ELEMENT;
    }

    @Override
    public Class<PropSheetDef> getPersistentClass() {
        // Names PropSheetDef as the type this helper converts.
        return PropSheetDef.class;
    }

}
