/*
 * Stops changes to a component version's property sheets once the sheet is locked, but only while
 * the system setting that enforces deployed version integrity is on. Only persistents whose path
 * matches COMPONENT_VERSION_PROPERTY_SHEET are checked, and a sheet named "backlinks" is always
 * left editable.
 */
package com.torrotix.ds.persistence.versioned;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.vc.PersistenceData;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.interceptors.DirtyInterceptor;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.system.SystemConfiguration;

import java.util.regex.Matcher;

public class ComponentVersionIntegrityInterceptor implements DirtyInterceptor {

    @Override
    public void interceptDirty(Persistent persistent) {
        PersistenceData data = persistent.getPersistenceData();
        // Objects that have no persistence data or no path are skipped, not rejected.
        if (data != null) {
            String path = data.getPath();
            if (path != null) {
                Matcher pathMatcher = VCPathHelper.COMPONENT_VERSION_PROPERTY_SHEET.matcher(path);
                if (pathMatcher.matches()) {
                    if (SystemConfiguration.getInstance().isEnforceDeployedVersionIntegrity()) {
                        // A matching path is taken to belong to a PropSheet; the cast throws for
                        // anything else.
                        PropSheet ps = (PropSheet)persistent;
                        String psName = ps.getName();
                        if (psName == null || !psName.equals("backlinks")) {
                            // Group 2 of the path pattern holds the version's UUID. It is used
                            // here only to name the version and its component in the error
                            // message.
                            String versionId = pathMatcher.group(2);
                            Version version = FactoryLookup.getVersionFactory().getVersionForId(UUIDUtil.fromString(versionId));

                            if (ps.isLockedVersion()) {
                                throw new TranslatableException("Version %s (%s) has already been used in a deployment and cannot be modified.",
                                                version.getName(),
                                                version.getComponent().getName());
                            }
                        }
                    }
                }
            }
        }
    }

}
