/*
 * Converts a component process to and from an XML element. toXML writes the scalar settings as
 * attributes and nests the activity graph and the property sheet definition as child elements, and
 * toObject reads them back into a new instance made by the subclass's createNewInstance. Sharing
 * the process's package, it reads and writes the package-private fields directly instead of going
 * through the validating, dirty-marking setters, and it clears the dirty flag at the end of
 * loading. Optional attributes are written only when non-null.
 */
package com.torrotix.ds.subsys.deploy.config.component_process;

import com.torrotix.air.property.prop_sheet_def.PropSheetDefVCHelper;
import com.torrotix.air.vc.xml.XMLVCHelper;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.VCDOMFactory;
import com.torrotix.ds.subsys.deploy.config.HttpUpdateUtil;
import com.torrotix.ds.subsys.deploy.inventory.InventoryChange;
import com.torrotix.ds.subsys.deploy.workflow.ActivityGraphVCHelper;
import com.torrotix.ds.subsys.deploy.workflow.VersionedActivityGraph;

import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * VC helper for component processes.
 * @param <T> Process Type
 */
public abstract class ComponentProcessVCHelper<T extends AbstractComponentProcess> 
        extends XMLVCHelper<T> {

    /**
     * ID_ATTRIBUTE
     */
    public static final String ID_ATTRIBUTE
        = "id";

    /**
     * NAME_ATTRIBUTE
     */
    public static final String NAME_ATTRIBUTE
        = "name";

    /**
     * DESCRIPTION_ATTRIBUTE
     */
    public static final String DESCRIPTION_ATTRIBUTE
        = "description";

    /**
     * COMPONENT_ID_ATTRIBUTE
     */
    public static final String COMPONENT_ID_ATTRIBUTE
        = "componentId";
    
    /**
     * COMPONENT_TEMPLATE_ID_ATTRIBUTE
     */
    public static final String COMPONENT_TEMPLATE_ID_ATTRIBUTE
        = "componentTemplateId";


    /**
     * ACTIVITY_GRAPH_ID_ATTRIBUTE
     */
    public static final String ACTIVITY_GRAPH_ID_ATTRIBUTE
        = "activityGraphId";

    /**
     * ACTIVITY_GRAPH_VERSION_ATTRIBUTE
     */
    public static final String ACTIVITY_GRAPH_VERSION_ATTRIBUTE
        = "activityGraphVersion";

    /**
     * ACTIVE_ATTRIBUTE
     */
    public static final String ACTIVE_ATTRIBUTE
        = "active";

    /**
     * TAKES_VERSION_ATTRIBUTE
     */
    public static final String TAKES_VERSION_ATTRIBUTE
        = "takesVersion";
    
    /**
     * REQUIRED_ROLE_ID_ATTRIBUTE
     */
    public static final String REQUIRED_ROLE_ID_ATTRIBUTE
        = "requiredRoleId";

    /**
     * CHANGE_TYPE_ATTRIBUTE
     */
    public static final String CHANGE_TYPE_ATTRIBUTE
        = "changeType";

    /**
     * CONFIG_CHANGE_TYPE_ATTRIBUTE
     */
    public static final String CONFIG_CHANGE_TYPE_ATTRIBUTE
        = "configChangeType";

    /**
     * STATUS_NAME_ATTRIBUTE
     */
    public static final String STATUS_NAME_ATTRIBUTE
        = "statusName";
    
    /**
     * DEFAULT_WORKING_DIR_ATTRIBUTE
     */
    public static final String DEFAULT_WORKING_DIR_ATTRIBUTE
        = "defaultWorkingDir";
    
    
    
    /**
     * Constructor
     */
    public ComponentProcessVCHelper() {
    }
    
    /**
     * {@inheritDoc}
     * @see com.torrotix.air.vc.xml.XMLVCHelper#toObject(org.w3c.dom.Element)
     */
    @Override
    public T toObject(Element element) {
        String idString = element.getAttribute(ID_ATTRIBUTE);
        // The id attribute is parsed before the instance exists, because createNewInstance needs
        // it.
        UUID id = UUIDUtil.fromString(idString);

        String name = element.getAttribute(NAME_ATTRIBUTE);
        // The subclass supplies the concrete process type for the given id and name.
        T result = createNewInstance(id, name);
        
        result.setDescription(element.getAttribute(DESCRIPTION_ATTRIBUTE));
        // Written straight to the field; DOM getAttribute returns an empty string for a missing
        // attribute, so a missing one stores "" rather than null and getDefaultWorkingDir's null
        // fallback does not apply.
        result.defaultWorkingDir = element.getAttribute(DEFAULT_WORKING_DIR_ATTRIBUTE);
        
        // Set required Role to null
        result.requiredRoleId = null;
        String RoleIdString = element.getAttribute(REQUIRED_ROLE_ID_ATTRIBUTE);
        // An empty or missing attribute leaves the field null, which userCanExecute reads as no
        // role required.
        if (!StringUtils.isEmpty(RoleIdString)) {
            result.requiredRoleId = RoleIdString;
        }
        
        // The presence test keeps the id null when the attribute is absent, and a null componentId
        // makes getComponent and the permission checks skip the component.
        if (element.hasAttribute(COMPONENT_ID_ATTRIBUTE)) {
            result.componentId = getUUIDAttribute(element, COMPONENT_ID_ATTRIBUTE);
        }
        
        if (element.hasAttribute(COMPONENT_TEMPLATE_ID_ATTRIBUTE)) {
            result.componentTemplateId = getUUIDAttribute(element, COMPONENT_TEMPLATE_ID_ATTRIBUTE);
        }
        
        // Whatever getBooleanAttribute returns goes straight into the boxed fields; isActive reads
        // a null as true and isTakesVersion reads it as false.
        result.active = getBooleanAttribute(element, ACTIVE_ATTRIBUTE);
        result.takesVersion = getBooleanAttribute(element, TAKES_VERSION_ATTRIBUTE);
        
        result.versionChangeType = null;
        String changeTypeString = element.getAttribute(CHANGE_TYPE_ATTRIBUTE);
        if (!StringUtils.isEmpty(changeTypeString)) {
            // valueOf needs an exact enum constant name, so an unrecognized value makes it throw
            // IllegalArgumentException and loading fails.
            result.versionChangeType = InventoryChange.ChangeType.valueOf(changeTypeString);
        }
        
        // Read without a presence test, so a missing attribute leaves an empty string rather than
        // null.
        result.statusName = element.getAttribute(STATUS_NAME_ATTRIBUTE);

        // Processes stored without a configChangeType get ADD if their version change type
        // is ADD; otherwise it stays null.
        result.configChangeType = null;
        String configChangeTypeString = element.getAttribute(CONFIG_CHANGE_TYPE_ATTRIBUTE);
        if (!StringUtils.isEmpty(configChangeTypeString)) {
            result.configChangeType = InventoryChange.ChangeType.valueOf(configChangeTypeString);
        }
        else if (InventoryChange.ChangeType.ADD.equals(result.versionChangeType)) {
            result.configChangeType = InventoryChange.ChangeType.ADD;
        }

        ActivityGraphVCHelper graphHelper = new ActivityGraphVCHelper();
        Element graphElement = getVCDOMFactory().getFirstChild(element, 
                graphHelper.getObjectElementName());
        // The loaded graph is linked back to this process; the cast on the next line assumes the
        // helper produced a VersionedActivityGraph.
        result.setActivityGraph(graphHelper.toObject(graphElement));
        ((VersionedActivityGraph) result.getActivityGraph()).setProcess(result);
        // Called only after the graph is set and linked, since it receives the fully built
        // process.
        new HttpUpdateUtil().updateManualOrApprovalTaskResolveUrl(result, false);
        
        PropSheetDefVCHelper propSheetDefHelper = new PropSheetDefVCHelper();
        String propSheetDefName = propSheetDefHelper.getObjectElementName();
        Element propSheetDefElement = getVCDOMFactory().getFirstChild(element, propSheetDefName);
        result.setPropSheetDef(propSheetDefHelper.toObject(propSheetDefElement));
        // Runs after the property sheet definition is set on the process it receives.
        new HttpUpdateUtil().updatePropDefResolveUrl(result, "component");

        // The setters called above may have marked the object dirty; clearing the flag last makes
        // a freshly loaded process look unchanged.
        result.getPersistenceData().setDirty(false);
        return result;
    }

    /**
     * {@inheritDoc}
     * @see com.torrotix.air.vc.xml.XMLVCHelper#toXML
     */
    @Override
    public Element toXML(T object, Document doc) {
        Element element = doc.createElement(getObjectElementName());
        element.setAttribute(ID_ATTRIBUTE, object.getId().toString());
        element.setAttribute(NAME_ATTRIBUTE, object.getName());
        
        element.setAttribute(DESCRIPTION_ATTRIBUTE, object.getDescription());
        // Writes the raw field, not getDefaultWorkingDir, so no default is put in place of a
        // stored null.
        element.setAttribute(DEFAULT_WORKING_DIR_ATTRIBUTE, object.defaultWorkingDir);
        element.setAttribute(REQUIRED_ROLE_ID_ATTRIBUTE, object.getRequiredRoleId());
        
        if (object.componentId != null) {
            element.setAttribute(COMPONENT_ID_ATTRIBUTE, object.componentId.toString());
        }
        
        if (object.componentTemplateId != null) {            
            element.setAttribute(COMPONENT_TEMPLATE_ID_ATTRIBUTE, object.componentTemplateId.toString());
        }
        
        // Booleans are written as "true" or "false" text for getBooleanAttribute to read back.
        element.setAttribute(ACTIVE_ATTRIBUTE, Boolean.toString(object.active));
        element.setAttribute(TAKES_VERSION_ATTRIBUTE, Boolean.toString(object.takesVersion));
        
        // Null optional values are left out; on load a missing changeType or configChangeType
        // becomes null, apart from the ADD fallback, while a missing statusName becomes an empty
        // string.
        if (object.versionChangeType != null) {
            element.setAttribute(CHANGE_TYPE_ATTRIBUTE, object.versionChangeType.toString());
        }
        
        if (object.statusName != null) {
            element.setAttribute(STATUS_NAME_ATTRIBUTE, object.statusName);
        }
        
        if (object.configChangeType != null) {
            element.setAttribute(CONFIG_CHANGE_TYPE_ATTRIBUTE, object.configChangeType.toString());
        }
        
        ActivityGraphVCHelper graphHelper = new ActivityGraphVCHelper();
        // The cast requires the process's graph to be a VersionedActivityGraph, which is what
        // toObject installs.
        Element graphElement = graphHelper.toXML((VersionedActivityGraph) object.getActivityGraph(),
                doc);
        element.appendChild(graphElement);

        PropSheetDefVCHelper propSheetDefHelper = new PropSheetDefVCHelper();
        Element propSheetDefElement = propSheetDefHelper.toXML(object.getPropSheetDef(), doc);
        element.appendChild(propSheetDefElement);
        
        return element;
    }
    
    /**
     * @param id
     * @param name
     * @return A new instance of the corresponding process type
     */
    abstract protected T createNewInstance(UUID id, String name);
    
    ///////////////////////////////////////////////////////////////////////////
    // UTILITY                                                              //
    ///////////////////////////////////////////////////////////////////////////
    
    /** @return VCDOMFactory*/
    private VCDOMFactory getVCDOMFactory() {
        // The factory is looked up on every call instead of being cached.
        return FactoryLookup.getVCDOMFactory();
    }
}
