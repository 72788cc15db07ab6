/*
 * Saves external approval processes by extending the generic process helper, supplying the
 * factory, the entity class and the test URL. After the base save, it attaches an optional root
 * activity graph taken from the submitted JSON. That graph is parsed, validated, set on the
 * process and then checked for finish steps with trivial paths.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.workflow.Activity;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.workflow.activity.RootActivityValidator;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.GraphActivity;
import com.torrotix.ds.subsys.process.ExternalApprovalProcess;
import com.torrotix.ds.subsys.process.ExternalApprovalProcessFactory;
import com.torrotix.ds.web.rest.workflow.ActivityResource;

import org.codehaus.jettison.json.JSONObject;

public class ExternalApprovalProcessResourceHelper extends AbstractProcessResourceHelper<ExternalApprovalProcess> {

    @Override
    ExternalApprovalProcessFactory getProcessFactory() {
        return FactoryLookup.getExternalApprovalFactory();
    }

    @Override
    Class<ExternalApprovalProcess> getEntityClass() {
        return ExternalApprovalProcess.class;
    }

    @Override
    public ExternalApprovalProcess saveProcess(JSONObject submittedJson)
            throws Exception {
        ExternalApprovalProcess proc = (ExternalApprovalProcess) super.saveProcess(submittedJson);
        // opt returns null when the key is absent, so a body without rootActivity leaves the graph
        // unchanged; a value that is not an object fails the cast.
        JSONObject rootActivityJson = (JSONObject) submittedJson.opt("rootActivity");
        if (rootActivityJson != null) {
            Activity rootActivity = ActivityResource.getInstance().fromJSON(rootActivityJson);
            // validate activity
            new RootActivityValidator(rootActivity).assertValid();
            proc.getActivityGraph().setRootActivity(rootActivity);
            // Runs after setRootActivity, so the process object already holds the new root when
            // this check throws.
            checkForTrivialApproval(rootActivity);
        }
        
        return proc;
    }

    @Override
    String getTestHttpValuesUrl(ExternalApprovalProcess target) {
        // For a process ID of 42 this yields
        // rest/externalApprovalProcess/42/propDefs/resolveHttpValues, a relative path.
        return "rest/externalApprovalProcess/" + target.getId().toString() + "/propDefs/resolveHttpValues";
    }
    
    public void checkForTrivialApproval(Activity rootActivity) {
        // The root must be a GraphActivity; any other Activity type fails here with
        // ClassCastException.
        GraphActivity graphActivity = (GraphActivity) rootActivity;
        if (graphActivity.someFinishPathsAreTrivial()) { 
            throw new TranslatableException("Finish steps should have an edge to at least one step and be connected to Start step");
        }
    }

}
