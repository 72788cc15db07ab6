/*
 * Holds the state every process shares: a name, a description, an activity graph, a
 * property-definition sheet and a property sheet. Persistent subclasses override the setters so
 * that each change also marks them dirty. Names given through the public setter are checked for
 * control characters. The restore methods skip that check and take stored values as they are.
 * Processes sort by name.
 */
package com.torrotix.ds.subsys.process;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.ds.subsys.deploy.workflow.VersionedActivityGraph;
import com.torrotix.ds.util.Validate;

public abstract class AbstractBaseProcess
implements PersistentProcess {
    private static final long serialVersionUID = 1L;

    public static final String DEFAULT_RESOURCE_ID = "defaultResourceId";

    private String name = null;
    private String description = null;
    private ActivityGraph activityGraph;
    /**
     * Both sheets start from PropSheetDef.create() and PropSheet.create() rather than null, so a
     * new process has sheets to fill before any setter runs.
     */
    PropSheetDef propSheetDef = PropSheetDef.create();
    PropSheet propSheet = PropSheet.create();

    protected AbstractBaseProcess() {
    }

    protected AbstractBaseProcess(ActivityGraph activityGraph) {
        this.activityGraph = activityGraph;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        // The check runs before the assignment, so if it throws, the previous name stays in place.
        Validate.checkStringForControlCharacters(name);

        this.name = name;
    }

    /*
     * Sets the name without checking it for control characters.
     */
    protected void restoreName(String name) {
        this.name = name;
    }

    /**
     * Get this process's activity graph
     * @return the activity graph
     */
    @Override
    public ActivityGraph getActivityGraph() {
        return activityGraph;
    }

    @Override
    public void setActivityGraph(VersionedActivityGraph activityGraph) {
        this.activityGraph = activityGraph;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    protected void restoreDescription(String description) {
        this.description = description;

    }

    @Override
    public PropSheetDef getPropSheetDef() {
        return propSheetDef;
    }

    @Override
    public void setPropSheetDef(PropSheetDef propSheetDef) {
        this.propSheetDef = propSheetDef;
    }

    @Override
    public PropSheet getPropSheet() {
        return propSheet;
    }

    @Override
    public void setPropSheet(PropSheet propSheet) {
        this.propSheet = propSheet;
    }

    @Override
    public int compareTo(PersistentProcess other) {
        // The ordering uses String.compareTo, so it is case-sensitive. If either name is null the
        // result stays 0, and that process counts as equal to every other one when sorted, for
        // example by Collections.sort in getAllProcesses.
        int result = 0;
        if (getName() != null && other.getName() != null) {
            result = getName().compareTo(other.getName());
        }
        return result;
    }
}
