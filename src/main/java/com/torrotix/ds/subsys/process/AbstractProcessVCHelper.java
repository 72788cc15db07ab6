/*
 * Converts a secured process to and from an XML element for version-controlled storage. toObject
 * reads the id and optional resourceId attributes, lets the subclass build the concrete process
 * through makeProcess, then restores name, description, activity graph and property sheets from
 * child elements; toXML writes the same attributes and appends those three children. Subclasses
 * supply the concrete type and the element names; the nested graph and property-sheet helpers are
 * created fresh on each call, and the DOM factory is reached through getVCDOMFactory.
 */
package com.torrotix.ds.subsys.process;

import com.torrotix.air.property.prop_sheet.PropSheetVCHelper;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefVCHelper;
import com.torrotix.air.vc.xml.XMLVCHelper;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.VCDOMFactory;
import com.torrotix.ds.subsys.deploy.config.HttpUpdateUtil;
import com.torrotix.ds.subsys.deploy.workflow.ActivityGraphVCHelper;
import com.torrotix.ds.subsys.deploy.workflow.VersionedActivityGraph;

import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class AbstractProcessVCHelper<T extends SecuredPersistentProcess>
    extends XMLVCHelper<T> {

    public static final String ID_ATTRIBUTE = "id";
    public static final String RESOURCE_ID_ATTRIBUTE = "resourceId";
    public static final String NAME_ATTRIBUTE = "name";
    public static final String DESCRIPTION_ATTRIBUTE = "description";

    public AbstractProcessVCHelper() {
    }

    /**
     * Called by toObject when the resourceId attribute is non-empty, so the new process keeps that
     * security resource.
     */
    abstract T makeProcess(String resourceId, UUID id);
    /**
     * Called when resourceId is absent or empty; only the id is passed.
     */
    abstract T makeProcess(UUID id);
    
    /**
     * @see com.torrotix.air.vc.xml.XMLVCHelper#toObject(org.w3c.dom.Element)
     */
    @Override
    public T toObject(Element element) {
        UUID id = UUIDUtil.fromString(element.getAttribute(ID_ATTRIBUTE));
        
        String resourceId = element.getAttribute(RESOURCE_ID_ATTRIBUTE);

        T result;
        // StringUtils.isEmpty treats both null and a zero-length value as missing, and either case
        // picks the one-argument factory.
        if (!StringUtils.isEmpty(resourceId)) {
            result = makeProcess(resourceId, id);
        } else {
            result = makeProcess(id);
        }
        result.restoreName(element.getAttribute(NAME_ATTRIBUTE));
        result.restoreDescription(element.getAttribute(DESCRIPTION_ATTRIBUTE));

        ActivityGraphVCHelper graphHelper = new ActivityGraphVCHelper();
        // Children are found by element name with getFirstChild, so toObject does not depend on
        // the order toXML writes them; the graph child is read unconditionally, unlike the two
        // property-sheet children below.
        Element graphElement = 
            getVCDOMFactory().getFirstChild(element, graphHelper.getObjectElementName());
        result.setActivityGraph(graphHelper.toObject(graphElement));
        ((VersionedActivityGraph) result.getActivityGraph()).setProcess(result);
        new HttpUpdateUtil().updateManualOrApprovalTaskResolveUrl(result, false);

        PropSheetDefVCHelper propSheetDefHelper = new PropSheetDefVCHelper();
        String propSheetDefName = propSheetDefHelper.getObjectElementName();
        Element propSheetDefElement = getVCDOMFactory().getFirstChild(element, propSheetDefName);
        // The property sheet definition is optional: without its element setPropSheetDef is never
        // called.
        if (propSheetDefElement != null) {
            result.setPropSheetDef(propSheetDefHelper.toObject(propSheetDefElement));
        }
        new HttpUpdateUtil().updatePropDefResolveUrl(result, "generic");
        
        PropSheetVCHelper propSheetHelper = new PropSheetVCHelper();
        String propSheetName = propSheetHelper.getObjectElementName();
        Element propSheetElement = getVCDOMFactory().getFirstChild(element, propSheetName);
        if (propSheetElement != null) {
            result.setPropSheet(propSheetHelper.toObject(propSheetElement));
        }

        // Cleared last, after every restore and set call, so the object read from XML starts out
        // unmodified.
        result.getPersistenceData().setDirty(false);

        return result;
    }

    /**
     * @see com.torrotix.air.vc.xml.XMLVCHelper#toXML(com.torrotix.air.vc.Persistent, org.w3c.dom.Document)
     */
    @Override
    public Element toXML(T object, Document doc) {
        Element element = doc.createElement(getObjectElementName());

        // Each attribute written here is read back by toObject under the same constant, so
        // renaming a constant changes both sides of the round trip.
        element.setAttribute(ID_ATTRIBUTE, object.getId().toString());

        element.setAttribute(RESOURCE_ID_ATTRIBUTE, object.getSecurityResourceId());

        element.setAttribute(NAME_ATTRIBUTE, object.getName());

        element.setAttribute(DESCRIPTION_ATTRIBUTE, object.getDescription());

        ActivityGraphVCHelper graphHelper = new ActivityGraphVCHelper();
        // The cast matches toObject, which stores a VersionedActivityGraph; the graph element is
        // appended first, then the definition and the sheet.
        Element graphElement = graphHelper.toXML((VersionedActivityGraph) object.getActivityGraph(), doc);
        element.appendChild(graphElement);
        
        PropSheetDefVCHelper propSheetDefHelper = new PropSheetDefVCHelper();
        Element propSheetDefElement = propSheetDefHelper.toXML(object.getPropSheetDef(), doc);
        element.appendChild(propSheetDefElement);
        
        PropSheetVCHelper propSheetHelper = new PropSheetVCHelper();
        Element propSheetElement = propSheetHelper.toXML(object.getPropSheet(), doc);
        element.appendChild(propSheetElement);

        return element;
    }

    /**
     * @see com.torrotix.air.vc.xml.XMLVCHelper#getObjectCollectionElementName()
     */
    @Override
    public abstract String getObjectCollectionElementName();

    /**
     * @see com.torrotix.air.vc.xml.XMLVCHelper#getObjectElementName()
     */
    @Override
    public abstract String getObjectElementName();

    /**
     * @see com.torrotix.air.vc.ObjectMapper#getPersistentClass()
     */
    @Override
    public abstract Class<T> getPersistentClass();

    /**
     * Looked up on every call rather than held in a field.
     */
    VCDOMFactory getVCDOMFactory() {
        return FactoryLookup.getVCDOMFactory();
    }
}
