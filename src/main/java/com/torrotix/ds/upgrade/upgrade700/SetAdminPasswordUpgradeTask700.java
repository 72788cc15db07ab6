package com.torrotix.ds.upgrade.upgrade700;

import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.ds.upgrade.AbstractUpgradeTask;

import java.sql.PreparedStatement;

/**
 * Sets the password of the seeded administrator user to the one given at install time in the
 * install.admin.password property, hashed the way UserFactory stores passwords
 * (CryptStringUtil.hash). The value is bound as a statement parameter and never logged.
 */
public class SetAdminPasswordUpgradeTask700 extends AbstractUpgradeTask {

    public static final String ADMIN_PASSWORD_PROPERTY = "install.admin.password";

    private static final String ADMIN_USER_ID = "20000000000000000000000001000000";

    private static final String UPDATE_PASSWORD_SQL =
        "update sec_user set password = ?, failed_attempts = 0 where id = ?";

    @Override
    public void run() throws Exception {
        Object value = properties.get(ADMIN_PASSWORD_PROPERTY);
        if (value == null && propertyResolver != null) {
            value = propertyResolver.getProperty(ADMIN_PASSWORD_PROPERTY);
        }
        String password = value == null ? null : value.toString();
        // An unset Ant property reaches here as its literal reference, which is no password either.
        if (password == null || password.isEmpty() || password.equals("${" + ADMIN_PASSWORD_PROPERTY + "}")) {
            throw new IllegalStateException("The administrator password is required: set the "
                    + ADMIN_PASSWORD_PROPERTY + " property.");
        }

        String hashed = CryptStringUtil.hash(password);

        try (PreparedStatement stmt = connection.prepareStatement(UPDATE_PASSWORD_SQL)) {
            stmt.setString(1, hashed);
            stmt.setString(2, ADMIN_USER_ID);
            // The admin row comes from the security change set, so exactly one row must change.
            if (stmt.executeUpdate() != 1) {
                throw new IllegalStateException("Administrator user " + ADMIN_USER_ID + " not found.");
            }
        }
        System.out.println("Administrator password set.");
    }
}
