package com.torrotix.ds.upgrade.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Objects;

/**
 * Reads and inserts role-to-action mappings on the given connection. The connection must not be
 * null.
 */
public class SecurityUpgradeHelper {

    private Connection connection;
    private String getRoleMappingForRoleSQL = "select * from sec_role_action where sec_action_id = ? and sec_role_id = ?";
    private String addRoleMappingForRoleSQL = "insert into sec_role_action (id, version, sec_role_id, sec_action_id) "
                        + "values (?, 0, ?, ?)";
    private final String adminRoleId = "20000000000000000000000000010001";

    public SecurityUpgradeHelper(Connection connection) {
        this.connection = Objects.requireNonNull(connection);
    }

    /**
     * Binds the admin role id. The caller must close the returned statement.
     */
    public PreparedStatement getRoleActionMappingsForAdminRoleStmt(String actionId) throws SQLException {
        return getRoleActionMappingsForRoleStmt(actionId, adminRoleId);
    }

    /**
     * Users are responsible for closing the returned PreparedStatement, e.g.
     * <code>
     *     PreparedStatement stmt = helper.getRoleActionMappingsForRoleStmt(actionId, roleId);
     *     try {
     *         // do stuff
     *     } finally {
     *         stmt.close();
     *     }
     * </code>
     *
     * @param actionId a security action's id
     * @param roleId a security role's id
     *
     * @return a PreparedStatement with the action id and role id filled
     * @throws SQLException if the statement cannot be prepared
     */
    private PreparedStatement getRoleActionMappingsForRoleStmt(String actionId, String roleId) throws SQLException {
        PreparedStatement stmt = connection.prepareStatement(getRoleMappingForRoleSQL);
        try {
            stmt.setString(1, actionId);
            stmt.setString(2, roleId);
            return stmt;
        }
        catch (Throwable t) {
            try {
                stmt.close();
            }
            catch (Throwable closeError) {
                t.addSuppressed(closeError);
            }
            throw t;
        }
    }

    /**
     * Returns the count reported by executeUpdate for the single inserted row.
     */
    public int addRoleMappingForRole(String newMappingId, String roleId, String actionId) throws SQLException {
        int numInserted = -1;
        try (PreparedStatement stmt = connection.prepareStatement(addRoleMappingForRoleSQL)) {
            stmt.setString(1, newMappingId);
            stmt.setString(2, roleId);
            stmt.setString(3, actionId);
            numInserted = stmt.executeUpdate();
        }
        return numInserted;
    }

    public int addRoleMappingForAdminRole(String newMappingId, String actionId) throws SQLException {
        return addRoleMappingForRole(newMappingId, adminRoleId, actionId);
    }
}
