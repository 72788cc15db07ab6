/*
 * Converts groups to and from XML for version control. Writing emits the id attribute and two
 * container elements, each listing sheet or definition handles as string attributes. Reading
 * parses those back into handle sets and builds the group through its serialization constructor.
 * Only handles are written, so the mapped sets of an unversioned group do not appear in the XML.
 */
package com.torrotix.air.property.prop_sheet_group;

import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.xml.XMLVCHelper;
import com.torrotix.commons.xml.DOMUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Helper to streamline the reading and writing of PropSheetGroups to XML.
 */
public class PropSheetGroupVCHelper extends XMLVCHelper<PropSheetGroup> {
    
    /**
     * These names are shared by toXML and toObject; changing one changes the stored format, and
     * existing XML would then no longer read back.
     */
    public static final String PROP_SHEET_GROUP_ELEMENT = "propSheetGroup";
    public static final String PROP_SHEET_GROUPS_ELEMENT = "propSheetGroups";
    
    public static final String ID_ATTRIBUTE = "id";
    
    public static final String PROP_SHEETS_ELEMENT = "propSheets";
    public static final String PROP_SHEET_ELEMENT = "propSheet";
    public static final String PROP_SHEET_HANDLE_ATTRIBUTE = "propSheetHandle";
    
    public static final String PROP_SHEET_DEFS_ELEMENT = "propSheetDefs";
    public static final String PROP_SHEET_DEF_ELEMENT = "propSheetDef";
    public static final String PROP_SHEET_DEF_HANDLE_ATTRIBUTE = "propSheetDefHandle";

    /**
     * @see com.torrotix.air.vc.xml.XMLVCHelper#toObject(org.w3c.dom.Element)
     */
    @Override
    public PropSheetGroup toObject(Element element) {
        // The id is kept as written, so a group read back has the same id it was stored with.
        UUID id = getUUIDAttribute(element, ID_ATTRIBUTE);
        
        Set<Handle> propSheetHandles = new HashSet<Handle>();
        // toXML always writes both containers, even empty ones, so stored groups have the element
        // this reads.
        Element propSheetsElement = DOMUtils.getFirstChild(element, PROP_SHEETS_ELEMENT);
        for (Element propSheetElement : DOMUtils.getChildElementArray(propSheetsElement, PROP_SHEET_ELEMENT)) {
            String handleString = propSheetElement.getAttribute(PROP_SHEET_HANDLE_ATTRIBUTE);
            // Parses the text that Handle.toString produced in toXML.
            Handle handle = new Handle(handleString);
            propSheetHandles.add(handle);
        }
        
        Set<Handle> propSheetDefHandles = new HashSet<Handle>();
        Element propSheetDefsElement = DOMUtils.getFirstChild(element, PROP_SHEET_DEFS_ELEMENT);
        for (Element propSheetDefElement : DOMUtils.getChildElementArray(propSheetDefsElement, PROP_SHEET_DEF_ELEMENT)) {
            String handleString = propSheetDefElement.getAttribute(PROP_SHEET_DEF_HANDLE_ATTRIBUTE);
            Handle handle = new Handle(handleString);
            propSheetDefHandles.add(handle);
        }
        
        // The mapped sets stay null, so the group's members are resolved from these handles.
        PropSheetGroup result = new PropSheetGroup(id, propSheetHandles, propSheetDefHandles);
        
        // A group just read matches its stored XML, so it starts out not dirty.
        result.getPersistenceData().setDirty(false);
        
        return result;
    }

    /**
     * @see com.torrotix.air.vc.xml.XMLVCHelper#toXML(com.torrotix.persistence.hibernate.AbstractEntity,
     * org.w3c.dom.Document)
     */
    @Override
    public Element toXML(PropSheetGroup object, Document doc) {
        Element element = doc.createElement(getObjectElementName());
        element.setAttribute(ID_ATTRIBUTE, object.getId().toString());
        
        Element propSheetsElement = doc.createElement(PROP_SHEETS_ELEMENT);
        // A null handle set, as in a group built by create(), still writes an empty propSheets
        // container.
        Set<Handle> psHandles = object.getPropSheetHandles();
        if (psHandles != null) {
            for (Handle handle : psHandles) {
                Element propSheetElement = doc.createElement(PROP_SHEET_ELEMENT);
                propSheetElement.setAttribute(PROP_SHEET_HANDLE_ATTRIBUTE, handle.toString());
                propSheetsElement.appendChild(propSheetElement);
            }
        }
        element.appendChild(propSheetsElement);
       
        Element propSheetDefsElement = doc.createElement(PROP_SHEET_DEFS_ELEMENT);
        // Same as the sheet handles: a null set gives an empty propSheetDefs container.
        Set<Handle> psdHandles = object.getPropSheetDefHandles();
        if (psdHandles != null) {
            for (Handle handle : psdHandles) {
                Element propSheetDefElement = doc.createElement(PROP_SHEET_DEF_ELEMENT);
                propSheetDefElement.setAttribute(PROP_SHEET_DEF_HANDLE_ATTRIBUTE, handle.toString());
                propSheetDefsElement.appendChild(propSheetDefElement);
            }
        }
        element.appendChild(propSheetDefsElement);
        
        return element;
    }

    /**
     * @see com.torrotix.air.vc.xml.XMLVCHelper#getObjectElementName()
     */
    @Override
    public String getObjectElementName() {
        return PROP_SHEET_GROUP_ELEMENT;
    }

    /**
     * @see com.torrotix.air.vc.xml.XMLVCHelper#getObjectCollectionElementName()
     */
    @Override
    public String getObjectCollectionElementName() {
        return PROP_SHEET_GROUPS_ELEMENT;
    }
    
    /**
     * @see com.torrotix.air.vc.xml.XMLVCHelper#getPersistentClass()
     */
    @Override
    public Class<PropSheetGroup> getPersistentClass() {
        // Ties this helper to PropSheetGroup in the XMLVCHelper base class.
        return PropSheetGroup.class;
    }

}
