/*
 * Converts an approval process to and from an XML element in versioned storage. The element
 * carries the process id, an optional owning environment id or template id, and one child element
 * for the activity graph, which ActivityGraphVCHelper serializes. toXML and toObject mirror each
 * other, so an attribute written by one must also be read by the other or it is lost on a round
 * trip.
 */
package com.torrotix.ds.subsys.task.domain.approval_process;

import com.torrotix.air.vc.xml.XMLVCHelper;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.VCDOMFactory;
import com.torrotix.ds.subsys.deploy.config.HttpUpdateUtil;
import com.torrotix.ds.subsys.deploy.workflow.ActivityGraphVCHelper;
import com.torrotix.ds.subsys.deploy.workflow.VersionedActivityGraph;

import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ApprovalProcessVCHelper
extends XMLVCHelper<ApprovalProcess> {
	
	public static final String APPROVAL_PROCESS_ELEMENT = "approvalProcess";
    public static final String APPROVAL_PROCESSES_ELEMENT = "approvalProcesses";
	public static final String ID_ATTRIBUTE = "id";
	public static final String ENVIRONMENT_ID_ATTRIBUTE = "environmentId";
	public static final String ENVIRONMENT_TEMPLATE_ID_ATTRIBUTE = "environmentTemplateId";

    @Override
    public ApprovalProcess toObject(Element element) {
        String idString = element.getAttribute(ID_ATTRIBUTE);
        UUID id = UUIDUtil.fromString(idString);
        ApprovalProcess result = new ApprovalProcess(id);
        
        // Each owner id is optional; when getUUIDAttribute gives null, the field keeps whatever
        // the id-only constructor left in it.
        UUID environmentId = getUUIDAttribute(element, ENVIRONMENT_ID_ATTRIBUTE);
        if (environmentId != null) {
            result.environmentId = environmentId;
        }
        
        UUID environmentTemplateId = getUUIDAttribute(element, ENVIRONMENT_TEMPLATE_ID_ATTRIBUTE);
        if (environmentTemplateId != null) {
            result.environmentTemplateId = environmentTemplateId;
        }
        
        ActivityGraphVCHelper graphHelper = new ActivityGraphVCHelper();
        // Only the first child with the graph's element name is read, matching the single graph
        // element that toXML appends.
        Element graphElement = getVCDOMFactory().getFirstChild(element, graphHelper.getObjectElementName());
        // The restored graph must be a VersionedActivityGraph or the cast below throws; it is then
        // linked back to this process as its owner.
        result.setActivityGraph(graphHelper.toObject(graphElement));
        ((VersionedActivityGraph)result.getActivityGraph()).setProcess(result);
        
        // Resolve URLs of manual and approval tasks are refreshed on every load, before the object
        // is marked clean.
        new HttpUpdateUtil().updateManualOrApprovalTaskResolveUrl(result, true);
        
        // Clearing the dirty flag last means the changes made while loading, including the URL
        // refresh, are not seen as unsaved edits.
        result.getPersistenceData().setDirty(false);
        return result;
    }

    @Override
    public Element toXML(ApprovalProcess object, Document doc) {
        Element element = doc.createElement(getObjectElementName());
        // The id is required here; a process whose getId returns null makes this line throw.
        element.setAttribute(ID_ATTRIBUTE, object.getId().toString());
        
        UUID environmentId = object.getEnvironmentId();
        if (environmentId != null) {
            element.setAttribute(ENVIRONMENT_ID_ATTRIBUTE, environmentId.toString());
        }
        
        UUID environmentTemplateId = object.getEnvironmentTemplateId();
        if (environmentTemplateId != null) {
            element.setAttribute(ENVIRONMENT_TEMPLATE_ID_ATTRIBUTE, environmentTemplateId.toString());
        }
        
        ActivityGraphVCHelper graphHelper = new ActivityGraphVCHelper();
        // The same VersionedActivityGraph cast as in toObject applies on write, so both directions
        // accept only that graph type.
        Element graphElement = graphHelper.toXML((VersionedActivityGraph)object.getActivityGraph(), doc);
        element.appendChild(graphElement);
        
        return element;
    }

    @Override
    public String getObjectElementName() {
        return APPROVAL_PROCESS_ELEMENT;
    }

    @Override
    public String getObjectCollectionElementName() {
        return APPROVAL_PROCESSES_ELEMENT;
    }

    @Override
    public Class<ApprovalProcess> getPersistentClass() {
        return ApprovalProcess.class;
    }

    private VCDOMFactory getVCDOMFactory() {
        return FactoryLookup.getVCDOMFactory();
    }
    

}
