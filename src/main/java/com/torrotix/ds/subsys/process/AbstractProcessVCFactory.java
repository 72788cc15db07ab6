/*
 * Gives factories of version-controlled processes two shared operations. One replaces a process's
 * root activity with one parsed from submitted JSON. The other finds which required properties
 * have neither a default value nor a value supplied by the caller. Subclasses supply lookup by id.
 */
package com.torrotix.ds.subsys.process;

import com.torrotix.air.property.prop_sheet_def.PropSheetDefTree;
import com.torrotix.air.property.web.rest.PropSheetDefTreeResource;
import com.torrotix.air.workflow.Activity;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.versioned.VCFactory;
import com.torrotix.ds.subsys.deploy.workflow.VersionedActivityGraph;
import com.torrotix.ds.subsys.deploy.workflow.activity.RootActivityValidator;
import com.torrotix.ds.web.rest.workflow.ActivityResource;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public abstract class AbstractProcessVCFactory
    extends VCFactory {

    protected AbstractProcessVCFactory(SecurityResourceFactory securityResourceFactory, TeamFactory teamFactory) {
        super(securityResourceFactory, teamFactory);
    }

    /**
     * Update a process with a new version of its activity graph. A process holds a single Root Activity.
     */
    public void saveActivities(PersistentProcess process, JSONObject submittedJson, String comment)
        throws Exception {

        VersionedActivityGraph existingActivityGraph = (VersionedActivityGraph) process.getActivityGraph();

        // Root is only Activity of a process
        Activity rootActivity = ActivityResource.getInstance().fromJSON(submittedJson,
                                                                                      existingActivityGraph);

        process.getActivityGraph().setRootActivity(rootActivity);

        // The process is marked dirty before validation. The commit comment is set only if
        // assertValid does not throw.
        process.getPersistenceData().setDirty(true);

        // validate the new root activity
        new RootActivityValidator(rootActivity).assertValid();

        setTransactionCommentForVCCommit(comment);
    }

    protected abstract PersistentProcess getPersistentProcessForId(UUID id);


    public JSONArray getUnfilledProperties(PersistentProcess process) throws Exception{
        PropSheetDefTree unfilledProperties = process.getUnfilledProperties();
        // Produces a flat JSON array with one entry per property definition; the entries are read
        // below by "name", "required" and "value".
        return PropSheetDefTreeResource.getInstance().getFlatPropDefArray(unfilledProperties);
    }

    /**
     * Get a list of missing 'required' properties from the process.
     * @return list of required properties that don't have values
     */
    public List<String> getMissingRequiredProcessProperties(PersistentProcess process, JSONObject givenProperties)
            throws Exception{
        JSONArray unfulfilledProps = getUnfilledProperties(process);
        return getMissingPropertiesJSON(givenProperties, unfulfilledProps);
    }

    /**
     * A property counts as missing only when three things hold: it is required, its definition has
     * an empty value, and givenProperties has no non-empty value under the same name. For example,
     * {name:"env", required:true, value:""} is not missing when given {"env":"prod"}. It is
     * missing when given {"env":""} or when givenProperties is null. Properties that are not
     * required are never listed, and the result keeps the array's order.
     */
    protected List<String> getMissingPropertiesJSON(JSONObject givenProperties, JSONArray unfulfilledProps) throws JSONException {
        List<String> result = new ArrayList<>();
        // filter down to just the missing required props
        // check if required
        // check if null value
        //    check if given props has a value for the same name
        for (int i = 0; i < unfulfilledProps.length(); i++) {
            JSONObject propJson = unfulfilledProps.getJSONObject(i);

            boolean isRequired = JSONUtilities.getBooleanFromJsonObject(propJson, "required");
            String propVal = JSONUtilities.getStringFromJsonObject(propJson, "value");

            // it's required and PropSheetDef knows it has no value
            if (isRequired && StringUtils.isEmpty(propVal)) {
                String propName = propJson.getString("name");
                String givenValue = null;

                if (givenProperties != null) {
                    givenValue = JSONUtilities.getStringFromJsonObject(givenProperties, propName);

                }

                if (StringUtils.isEmpty(givenValue)) {
                    result.add(propName);
                }
            }
        }
        return result;
    }
}
