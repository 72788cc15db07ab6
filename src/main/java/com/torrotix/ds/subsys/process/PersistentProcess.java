/*
 * Contract for a process that can be stored in the version-controlled repository and reset to its
 * latest version: it exposes name, description, activity graph, property sheet and definition, id,
 * notification scheme, deletion, and lookups of properties still to be filled in. The VC helpers
 * and the process service reach processes only through these methods.
 */
package com.torrotix.ds.subsys.process;

import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefTree;
import com.torrotix.air.vc.PersistenceData;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.VCResettable;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.workflow.VersionedActivityGraph;
import com.torrotix.ds.subsys.notification.domain.NotificationScheme;

import java.util.UUID;

/**
 * Encapsulates process data that can be persisted into the version-controlled repository.
 * 
 */
public interface PersistentProcess
        extends Persistent, VCResettable, Comparable<PersistentProcess> {
    
    String getName();
    
    void setName(String name);
    
    /**
     * Returns the general ActivityGraph type while the setter takes a VersionedActivityGraph, so
     * callers that need the versioned form cast the result, as AbstractProcessVCHelper does.
     */
    ActivityGraph getActivityGraph();
    
    void setActivityGraph(VersionedActivityGraph activityGraph);
    
    String getDescription();
    
    void setDescription(String description);

    PropSheetDef getPropSheetDef();

    void setPropSheetDef(PropSheetDef def);

    PropSheet getPropSheet();

    void setPropSheet(PropSheet sheet);

    UUID getId();
    
    @Override
    PersistenceData getPersistenceData();
    
    NotificationScheme getNotificationScheme();
    
    UUID getNotificationSchemeId();
    
    /**
     * Takes the id as a String, while getNotificationSchemeId returns a UUID.
     */
    void setNotificationSchemeForId(String notificationSchemeId);

    void delete();

    PropSheetDefTree getUnfilledProperties();

    PropSheetDefTree getUnfilledProperties(String snapshotName);

    /**
     * @see com.torrotix.air.vc.VCResettable#setAsLatest()
     */
    @Override
    void setAsLatest();
    
    PropDef getPropDefInTreeByName(String propName, Snapshot s);
}
