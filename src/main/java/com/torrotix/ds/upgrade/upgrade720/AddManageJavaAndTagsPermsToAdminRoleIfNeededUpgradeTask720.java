/*
 * Gives the Administrator role the Manage Tags and Manage Java Packages actions when either is
 * missing. Both use the same check-then-insert pattern. SecurityUpgradeHelper builds a query for
 * the admin role's mappings of the action, and an insert with a fixed mapping id runs only if that
 * query returns no row. Tags is handled first, then Java packages. Each check's statement and
 * result set stay open while its insert runs.
 */
package com.torrotix.ds.upgrade.upgrade720;

import com.torrotix.ds.upgrade.AbstractUpgradeTask;
import com.torrotix.ds.upgrade.util.SecurityUpgradeHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class AddManageJavaAndTagsPermsToAdminRoleIfNeededUpgradeTask720 extends AbstractUpgradeTask {

    /**
     * These are fixed action and mapping id pairs; each mapping id is only ever used with the
     * action declared beside it.
     */
    private String manageJavaPackageAction = "200000000000000000000000001b001e";
    private String manageJavaPackageAdminMappingId = "1159d657-1800-4989-9fa5-af13baeded61";
    private String manageTagsAction = "200000000000000000000000001b001c";
    private String manageTagsAdminMappingId = "3e139b15-7b53-4f4b-a6c4-0d5b715199a4";

    @Override
    public void run() throws SQLException {
        SecurityUpgradeHelper securityUpgradeHelper = new SecurityUpgradeHelper(connection);

        // Handle Manage Tags Permission
        try (
                PreparedStatement stmt = securityUpgradeHelper.getRoleActionMappingsForAdminRoleStmt(manageTagsAction);
                ResultSet existingActionMappingSet = stmt.executeQuery();
                ) {
            // An empty result means there is no mapping yet. This branch prints its message after
            // the insert, while the Java packages branch prints before it.
            if (!existingActionMappingSet.next()) {
                securityUpgradeHelper.addRoleMappingForAdminRole(manageTagsAdminMappingId, manageTagsAction);
                System.out.println(String.format("Creating action role mapping with id: %s for Manage Tags permission on Administrator role", manageTagsAdminMappingId));
            }
        }

        // Handle Manage Java Packages Permission
        try (
                PreparedStatement stmt = securityUpgradeHelper.getRoleActionMappingsForAdminRoleStmt(manageJavaPackageAction);
                ResultSet existingActionMappingSet = stmt.executeQuery();
                ) {
            if (!existingActionMappingSet.next()) {
                System.out.println(String.format("Creating action role mapping with id: %s for Manage Java Packages permission on Administrator role", manageJavaPackageAdminMappingId));
                securityUpgradeHelper.addRoleMappingForAdminRole(manageJavaPackageAdminMappingId, manageJavaPackageAction);
            }
        }
    }

}
