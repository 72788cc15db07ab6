/*
 * Converts an ApplicationProcess to and from an XML element for versioned storage. toObject builds
 * the process from its id and name, then setApplicationProcessFromXML fills in the other
 * attributes, the version presets, the nested activity graph and the property sheet definition. It
 * links the graph back to the process and clears the dirty flag at the end. toXML and
 * setXMLFromApplicationProcess write the same attributes and children in the reverse direction.
 * The nested graph and property sheet definition are handled by their own helpers and found by
 * each helper's element name.
 */
package com.torrotix.ds.subsys.deploy.config.application_process;

import com.torrotix.air.property.prop_sheet_def.PropSheetDefVCHelper;
import com.torrotix.air.vc.xml.XMLVCHelper;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.VCDOMFactory;
import com.torrotix.ds.subsys.deploy.config.HttpUpdateUtil;
import com.torrotix.ds.subsys.deploy.workflow.ActivityGraphVCHelper;
import com.torrotix.ds.subsys.deploy.workflow.VersionedActivityGraph;

import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds no instance state: each call creates its own nested helpers and fetches the DOM factory
 * through FactoryLookup, so one instance can be reused across calls.
 */
public class ApplicationProcessVCHelper
        extends XMLVCHelper<ApplicationProcess> {

    /**
     * Element and attribute names
     */
    public static final String APPLICATION_PROCESS_ELEMENT =
        "applicationProcess";
    /**
     * Name of the wrapping element for a list of processes, returned by
     * getObjectCollectionElementName.
     */
    public static final String APPLICATION_PROCESSES_ELEMENT = "applicationProcesses";
    public static final String ID_ATTRIBUTE = "id";
    public static final String NAME_ATTRIBUTE = "name";
    public static final String DESCRIPTION_ATTRIBUTE = "description";
    public static final String APPLICATION_ID_ATTRIBUTE = "applicationId";
    public static final String APPLICATION_TEMPLATE_ID_ATTRIBUTE = "applicationTemplateId";
    public static final String ACTIVITY_GRAPH_ID_ATTRIBUTE = "activityGraphId";
    public static final String ACTIVITY_GRAPH_VERSION_ATTRIBUTE = "activityGraphVersion";
    public static final String ACTIVE_ATTRIBUTE = "active";
    public static final String REQUIRED_ROLE_ID_ATTRIBUTE = "requiredRoleId";
    public static final String DISABLE_SNAPSHOTS_ATTRIBUTE = "disableSnapshots";
    /**
     * This attribute and the next hold enum constant names that are parsed back with valueOf when
     * reading.
     */
    public static final String INVENTORY_MANAGEMENT_TYPE = "inventoryManagementType";
    public static final String OFFLINE_AGENT_HANDLING = "offlineAgentHandling";
    public static final String VERSION_PRESETS_ELEMENT = "versionPresets";
    public static final String VERSION_PRESET_ELEMENT = "versionPreset";
    /**
     * Holds one preset as "componentUuid:value", split at the first colon when reading.
     */
    public static final String VERSION_PRESET_VALUE_ATTRIBUTE = "value";

    @Override
    public ApplicationProcess toObject(Element e) {
        String idString = e.getAttribute(ID_ATTRIBUTE);
        UUID id = UUIDUtil.fromString(idString);

        String name = e.getAttribute(NAME_ATTRIBUTE);

        ApplicationProcess result = new ApplicationProcess(id, name);
        // Kept public and separate from construction so that a caller holding an existing instance
        // can populate it from an element.
        setApplicationProcessFromXML(e, result);

        return result;
    }

    /**
     * Sets the application process from XML.
     * @param e the element
     * @param result the process to populate
     */
    public void setApplicationProcessFromXML(Element e, ApplicationProcess result) {
        result.setDescription(e.getAttribute(DESCRIPTION_ATTRIBUTE));
        result.applicationId = getUUIDAttribute(e, APPLICATION_ID_ATTRIBUTE);
        result.applicationTemplateId = getUUIDAttribute(e, APPLICATION_TEMPLATE_ID_ATTRIBUTE);
        // The disableSnapshots branch below shows that getBooleanAttribute may yield null; for
        // active, that null is stored as is.
        result.active = getBooleanAttribute(e, ACTIVE_ATTRIBUTE);

        // Reset to null first because DOM getAttribute returns an empty string for a missing
        // attribute, so an absent or empty role id leaves the field null instead of "".
        result.requiredRoleId = null;
        String RoleIdString = e.getAttribute(REQUIRED_ROLE_ID_ATTRIBUTE);
        if (!StringUtils.isEmpty(RoleIdString)) {
            result.requiredRoleId = RoleIdString;
        }

        // The field is only overwritten when the attribute yields a non-null Boolean; otherwise it
        // keeps the value it already had on the object.
        Boolean disableSnapshots = getBooleanAttribute(e, DISABLE_SNAPSHOTS_ATTRIBUTE);
        if (disableSnapshots != null) {
            result.disableSnapshots = disableSnapshots;
        }

        // Defaults to AUTOMATIC when the attribute is missing or empty; otherwise valueOf needs
        // the exact constant name and throws IllegalArgumentException for any other text.
        result.inventoryManagementType = ApplicationProcess.InventoryManagementType.AUTOMATIC;
        String inventoryManagementTypeString = e.getAttribute(INVENTORY_MANAGEMENT_TYPE);
        if (!StringUtils.isEmpty(inventoryManagementTypeString)) {
            result.inventoryManagementType = ApplicationProcess.InventoryManagementType.valueOf(inventoryManagementTypeString);
        }

        // Same pattern as above, defaulting to ALLOW_OFFLINE.
        result.offlineAgentHandling = ApplicationProcess.OfflineAgentHandling.ALLOW_OFFLINE;
        String offlineAgentHandlingString = e.getAttribute(OFFLINE_AGENT_HANDLING);
        if (!StringUtils.isEmpty(offlineAgentHandlingString)) {
            result.offlineAgentHandling = ApplicationProcess.OfflineAgentHandling.valueOf(offlineAgentHandlingString);
        }

        // The presets element is optional. Entries are added to the existing map without clearing
        // it first. Because split uses a limit of 2, only the first colon separates the parts:
        // "uuid:1.0:beta" stores the key uuid with the value "1.0:beta".
        Element versionPresetsElement = getVCDOMFactory().getFirstChild(e, VERSION_PRESETS_ELEMENT);
        if (versionPresetsElement != null) {
            for (Element versionPresetElement : getVCDOMFactory().getChildElementList(versionPresetsElement,
                    VERSION_PRESET_ELEMENT)) {
                String versionPresetValue = versionPresetElement.getAttribute(VERSION_PRESET_VALUE_ATTRIBUTE);
                String[] versionPresetParts = versionPresetValue.split(":", 2);
                result.versionPresets.put(UUIDUtil.fromString(versionPresetParts[0]), versionPresetParts[1]);
            }
        }

        // The graph element is the first child named by the graph helper's own element name, so
        // this lookup stays in step with what that helper writes.
        ActivityGraphVCHelper graphHelper = new ActivityGraphVCHelper();
        String graphName = graphHelper.getObjectElementName();
        Element graphElement = getVCDOMFactory().getFirstChild(e, graphName);
        result.setActivityGraph(graphHelper.toObject(graphElement));
        ((VersionedActivityGraph) result.getActivityGraph()).setProcess(result);
        // Runs only after the graph has been attached to result, and this helper creates a new
        // HttpUpdateUtil for each call.
        new HttpUpdateUtil().updateManualOrApprovalTaskResolveUrl(result, false);
        PropSheetDefVCHelper propSheetDefHelper = new PropSheetDefVCHelper();
        String propSheetDefName = propSheetDefHelper.getObjectElementName();
        Element propSheetDefElement = getVCDOMFactory().getFirstChild(e, propSheetDefName);
        result.setPropSheetDef(propSheetDefHelper.toObject(propSheetDefElement));
        // Called after the property sheet definition is set on result, with "application" as the
        // second argument.
        new HttpUpdateUtil().updatePropDefResolveUrl(result, "application");

        // Cleared last, after every setter above has run, so a freshly loaded process starts out
        // unmodified.
        result.getPersistenceData().setDirty(false);
    }

    @Override
    public Element toXML(ApplicationProcess object, Document doc) {
        Element e = doc.createElement(getObjectElementName());

        setXMLFromApplicationProcess(object, doc, e);

        return e;
    }

    /**
     * Sets the XML from the application process.
     * @param object the object
     * @param doc the doc
     * @param e the element
     */
    public void setXMLFromApplicationProcess(
            ApplicationProcess object, Document doc, Element e) {
        // getId() and isDisableSnapshots() are dereferenced here, so both must be non-null.
        e.setAttribute(ID_ATTRIBUTE, object.getId().toString());
        e.setAttribute(NAME_ATTRIBUTE, object.getName());
        e.setAttribute(DESCRIPTION_ATTRIBUTE, object.getDescription());
        e.setAttribute(REQUIRED_ROLE_ID_ATTRIBUTE, object.getRequiredRoleId());
        e.setAttribute(DISABLE_SNAPSHOTS_ATTRIBUTE, object.isDisableSnapshots().toString());
        e.setAttribute(ACTIVE_ATTRIBUTE, Boolean.toString(object.active));
        e.setAttribute(INVENTORY_MANAGEMENT_TYPE, object.inventoryManagementType.toString());
        e.setAttribute(OFFLINE_AGENT_HANDLING, object.offlineAgentHandling.toString());

        // Only one link is written: when both ids are set, the application id wins and the
        // template id is left out.
        if (object.getApplicationId() != null) {
            e.setAttribute(APPLICATION_ID_ATTRIBUTE, object.applicationId.toString());
        } else if (object.getApplicationTemplateId() != null) {
            e.setAttribute(APPLICATION_TEMPLATE_ID_ATTRIBUTE, object.applicationTemplateId.toString());
        }

        // The presets element is always written, even when empty, and each entry is written as
        // "key:value" to match the split used when reading.
        Element versionPresetsElement = doc.createElement(VERSION_PRESETS_ELEMENT);
        for (Map.Entry<UUID, String> preset : object.versionPresets.entrySet()) {
            Element versionPresetElement = doc.createElement(VERSION_PRESET_ELEMENT);
            versionPresetElement.setAttribute(VERSION_PRESET_VALUE_ATTRIBUTE,
                    preset.getKey() + ":" + preset.getValue());
            versionPresetsElement.appendChild(versionPresetElement);
        }
        e.appendChild(versionPresetsElement);

        // The cast matches the reader, which always attaches a VersionedActivityGraph.
        ActivityGraphVCHelper graphHelper = new ActivityGraphVCHelper();
        Element graphElement = graphHelper.toXML(
                (VersionedActivityGraph) object.getActivityGraph(), doc);

        e.appendChild(graphElement);

        // Appended after the graph. The reader finds each child by element name, so it does not
        // depend on this order.
        PropSheetDefVCHelper propSheetDefHelper = new PropSheetDefVCHelper();
        Element propSheetDefElement = propSheetDefHelper.toXML(object.getPropSheetDef(), doc);
        e.appendChild(propSheetDefElement);
    }

    @Override
    public String getObjectElementName() {
        return APPLICATION_PROCESS_ELEMENT;
    }

    @Override
    public String getObjectCollectionElementName() {
        return APPLICATION_PROCESSES_ELEMENT;
    }

    @Override
    public Class<ApplicationProcess> getPersistentClass() {
        return ApplicationProcess.class;
    }

    /**
     * Resolved through FactoryLookup on every call rather than cached in a field.
     */
    private VCDOMFactory getVCDOMFactory() {
        return FactoryLookup.getVCDOMFactory();
    }
}
