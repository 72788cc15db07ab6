/*
 * Factory for external approval processes: it plugs this kind into the shared global process
 * factory by returning a new instance for a resource id, its create permission, its
 * version-control path, entity class and resource type name, and it builds the list of properties
 * a user still has to fill in.
 */
package com.torrotix.ds.subsys.process;

import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefTree;
import com.torrotix.air.property.web.rest.PropSheetDefTreeResource;
import com.torrotix.ds.web.rest.security.SecurableFactory;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import org.codehaus.jettison.json.JSONArray;

public class ExternalApprovalProcessFactory extends AbstractGlobalProcessFactory<ExternalApprovalProcess>
        implements SecurableFactory {

    public ExternalApprovalProcessFactory(SecurityResourceFactory securityResourceFactory, TeamFactory teamFactory) {
        super(securityResourceFactory, teamFactory);
    }

    @Override
    public JSONArray getUnfilledProperties(PersistentProcess process) throws Exception {
        // The root tree holds a fresh definition named after the process, and the process's own
        // definition is added as its one child tree; the resource then flattens that tree into a
        // single JSON array of property definitions.
        PropSheetDefTree unfilledProperties = new PropSheetDefTree(process.getName(), new PropSheetDef(process.getName()));
        unfilledProperties.addPropSheetDefTree(new PropSheetDefTree(process.getName(), process.getPropSheetDef()));

        return PropSheetDefTreeResource.getInstance().getFlatPropDefArray(unfilledProperties);
    }

    @Override
    ExternalApprovalProcess newProcess(String resId) {
        return new ExternalApprovalProcess(resId);
    }

    @Override
    String getCreatePermission() {
        return "Create External Approvals";
    }

    @Override
    String getVCPath() {
        return "externalApprovalProcesses";
    }

    @Override
    Class<ExternalApprovalProcess> getEntityClass() {
        return ExternalApprovalProcess.class;
    }

    @Override
    String resourceTypeName() {
        return "External Approval";
    }
}
