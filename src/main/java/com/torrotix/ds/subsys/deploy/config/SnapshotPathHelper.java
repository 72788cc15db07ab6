/*
 * Builds versioned-config path strings for a snapshot's component environment property sheet
 * definitions by putting the environment id before the component's own path.
 */
package com.torrotix.ds.subsys.deploy.config;

import com.torrotix.ds.persistence.versioned.VCPathHelper;

import java.util.UUID;

public class SnapshotPathHelper {
    public String getPathForSnapshotComponentTemplateEnvPropSheetDef(final UUID compId, final UUID compTempId,
            final UUID envId) {
        // The template form appends "-" and the template id to the component-and-environment path.
        return getPathForSnaphshotComponentEnvironmentPropSheetDef(compId, envId) + "-" + compTempId.toString();
    }
    
    public String getPathForSnaphshotComponentEnvironmentPropSheetDef(final UUID compId, final UUID envId) {
        return envId.toString() + "-" + VCPathHelper.getInstance().getPathForComponentEnvironmentPropSheetDef(compId);
    }
}
