/*
 * Makes sure the Administrator role has a mapping for each of six fixed action ids, inserting only
 * the missing ones. The constructor builds a map from each action id to the mapping id to insert.
 * For each action, run asks SecurityUpgradeHelper for the admin role's existing mappings. It calls
 * addRoleMappingForAdminRole only when that query returns no row.
 */
package com.torrotix.ds.upgrade.upgrade720;

import com.torrotix.ds.upgrade.AbstractUpgradeTask;
import com.torrotix.ds.upgrade.util.SecurityUpgradeHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class AddEAPPermsToAdminRoleIfNeededUpgradeTask720 extends AbstractUpgradeTask {

    private Map<String, String> action2IdMap;

    public AddEAPPermsToAdminRoleIfNeededUpgradeTask720() {
        initAction2IDMap();
    }

    @Override
    public void run() throws SQLException  {
        SecurityUpgradeHelper securityUpgradeHelper = new SecurityUpgradeHelper(connection);

        // HashMap iteration order is unspecified, so the order in which actions are checked and
        // inserted can differ between runs.
        for (String action : action2IdMap.keySet()) {
            try (PreparedStatement stmt = securityUpgradeHelper.getRoleActionMappingsForAdminRoleStmt(action)) {
                try (ResultSet existingActionMappingSet = stmt.executeQuery()) {
                    // Any returned row counts as an existing mapping. The continue skips the
                    // insert, and the statement and result set are still closed as the try blocks
                    // exit.
                    if (existingActionMappingSet.next()) {
                        System.out.println(String.format("Mapping for action: %s already given for Administrator Role", action));
                        continue;
                    }
                }
            }
            System.out.println(String.format("Creating mapping for action: %s on the Administrator Role", action));
            securityUpgradeHelper.addRoleMappingForAdminRole(action2IdMap.get(action), action);
        }
    }

    /**
     * Keys are action ids, and each value is the mapping id passed as the first argument to
     * addRoleMappingForAdminRole for that action.
     */
    private void initAction2IDMap() {
        action2IdMap = new HashMap<>();
        action2IdMap.put("20000000000000000000000000230001", "54de7442-7ce6-4e8a-a3f3-6e1b24589df3");
        action2IdMap.put("20000000000000000000000000230002", "df605ad1-f8b4-468e-9447-ede8e2aad222");
        action2IdMap.put("20000000000000000000000000230003", "40a771b3-36b8-425d-af8b-bc703634f06b");

        action2IdMap.put("20000000000000000000000000230004", "e4e9455a-82d5-48ee-9313-8031ee4cb6d8");
        action2IdMap.put("20000000000000000000000000230005", "8ffbdf92-c8f3-4e4d-821f-7d24215835ec");
        action2IdMap.put("20000000000000000000000000230006", "f098e5d8-7c6d-40f7-967c-a20670725042");
    }

}
