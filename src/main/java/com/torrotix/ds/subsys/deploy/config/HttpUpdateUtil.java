/*
 * Repairs the resolve URLs of HTTP-based property definitions on a process, so they point at the
 * REST endpoint that matches where the property lives. The two public entry points gather
 * definitions, either from every task activity under the process's root activity or from the
 * process's own direct property sheet. Both hand them to createCorrectResolveUrls, which rewrites
 * a URL only when it is empty or contains the marked portion. The new URL comes from one of two
 * string builders, chosen by the isManual flag, and is set in place on each definition's
 * HttpPropInfo.
 */
package com.torrotix.ds.subsys.deploy.config;

import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_def.http.HttpPropInfo;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.workflow.Activity;
import com.torrotix.ds.subsys.process.PersistentProcess;
import com.torrotix.ds.subsys.task.domain.activity.AbstractTaskActivity;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class HttpUpdateUtil {

    //Process types
    public static final String applicationType = "application";
    public static final String componentType = "component";
    public static final String genericType = "generic";

    /**
     * Updates prop defs that are HTTP based for manual and approval task
     * @param process A process to check for tasks.
     * @param isApprovalProcess A boolean determining which url to rebuild for
     */
    public void updateManualOrApprovalTaskResolveUrl(PersistentProcess process, boolean isApprovalProcess) {
        Activity rootActivity = process.getActivityGraph().getRootActivity();

        // A process whose graph has no root activity is left untouched.
        if (rootActivity != null) {
            for (AbstractTaskActivity task : rootActivity.getDescendantsWithClass(AbstractTaskActivity.class)) {
                PropSheetDef taskPropSheet = task.getPropSheetDef();
                List<PropDef> propDefs = taskPropSheet.getPropDefList();
                // Task paths pass no process type; the task name becomes a path segment of the
                // rebuilt URL.
                createCorrectResolveUrls(process, propDefs, null, task.getName(), true, isApprovalProcess);
            }
        }
    }

    /**
     * Updates prop defs that are HTTP based for component, application, and generic processes
     * @param process A process with direct children to check
     * @param processType String determining the type of process being worked on
     */
    public void updatePropDefResolveUrl(PersistentProcess process, String processType) {
        PropSheetDef processPropSheet = process.getPropSheetDef();
        List<PropDef> propDefs = processPropSheet.getDirectPropDefList();

        // Process paths pass no task name and a null approval flag, which is never read because
        // isManual is false.
        createCorrectResolveUrls(process, propDefs, processType, null, false, null);
    }

    private void createCorrectResolveUrls(PersistentProcess process,
                                          List<PropDef> propDefs,
                                          String processType,
                                          String taskName,
                                          boolean isManual,
                                          Boolean isApprovalProcess) {

        // this string indicates that the url is invalid and must be updated
        String invalidUrlPortion = "property/propSheetDef/";

        for (PropDef propDef : propDefs) {
            if (propDef.getType().isHttpBased()) {
                HttpPropInfo httpInfo = propDef.getHttpPropInfo();
                String resolveHttpValuesUrl = httpInfo.getResolveHttpValuesUrl();

                // URLs that are already set and lack the marked portion are kept, so a second run
                // over the same process changes nothing.
                if (StringUtils.isEmpty(resolveHttpValuesUrl) || resolveHttpValuesUrl.contains(invalidUrlPortion)) {
                    String setUpUrl = "";

                    if (isManual) {
                        setUpUrl = createCorrectManualResolveUrl(process.getId().toString(),
                                                                 taskName,
                                                                 propDef.getName(),
                                                                 isApprovalProcess);
                    } else {
                        setUpUrl = createCorrectProcessResolveUrl(process.getId().toString(),
                                                                  propDef.getName(),
                                                                  processType);
                    }

                    httpInfo.setResolveHttpValuesUrl(setUpUrl);
                }
            }
        }
    }

    private String createCorrectManualResolveUrl(String id, String taskName, String propDefName, boolean isApprovalProcess) {
        String result = null;

        // Example: approval process id P1, task Approve and property env give
        // rest/approval/approvalProcess/P1/Approve/propDefs/resolveHttpValues/env; the other
        // branch uses the rest/process/ prefix instead.
        if (isApprovalProcess) {
            result =  "rest/approval/approvalProcess/" + id + "/" + taskName
                + "/propDefs/resolveHttpValues/" + propDefName;
        } else {
            result = "rest/process/" + id + "/" + taskName
                + "/propDefs/resolveHttpValues/" + propDefName;
        }

        return result;
    }

    private String createCorrectProcessResolveUrl(String id, String propDefName, String processType) {
        String result = null;

        // Types are compared case-sensitively, so Application falls through to the generic
        // rest/process/ form; a component process P1 with property env gives
        // rest/deploy/componentProcess/P1/propDefs/resolveHttpValues/env.
        if (processType.equals(applicationType)) {
            result = "rest/deploy/applicationProcess/" + id + "/propDefs/resolveHttpValues/" + propDefName;
        } else if (processType.equals(componentType)) {
            result = "rest/deploy/componentProcess/" + id + "/propDefs/resolveHttpValues/" + propDefName;
        } else {
            result = "rest/process/" + id + "/propDefs/resolveHttpValues/" + propDefName;
        }

        return result;
    }
}
