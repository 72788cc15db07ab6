package com.torrotix.ds.upgrade.upgrade700;

import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.upgrade.AbstractUpgradeTask;

import java.sql.PreparedStatement;
import java.util.UUID;

/**
 * Seeds the system settings externalURL (server.external.web.url: agents fetch plugins from it)
 * and externalUserURL (server.external.user.url: notification e-mails link to it) with
 * http://localhost:<port>, the HTTP port given at install time in the install.server.web.port
 * property. The values are bound as statement parameters.
 */
public class SetExternalUrlsUpgradeTask700 extends AbstractUpgradeTask {

    public static final String PORT_PROPERTY = "install.server.web.port";

    private static final String INSERT_SETTING_SQL = "insert into ps_prop_value (id, prop_sheet_id, name, value, secure)"
        + " values (?, ?, ?, ?, 'N')";

    @Override
    public void run() throws Exception {
        Object port = properties.get(PORT_PROPERTY);
        if (port == null || !port.toString().matches("\\d+")) {
            throw new IllegalStateException("The server's HTTP port is required: set the " + PORT_PROPERTY
                    + " property.");
        }
        String url = "http://localhost:" + port;
        for (String name : new String[] {"server.external.web.url", "server.external.user.url"}) {
            try (PreparedStatement stmt = connection.prepareStatement(INSERT_SETTING_SQL)) {
                stmt.setString(1, UUID.randomUUID().toString());
                stmt.setString(2, SystemConfiguration.PROP_SHEET_ID);
                stmt.setString(3, name);
                stmt.setString(4, url);
                stmt.executeUpdate();
            }
        }
        System.out.println("External URLs set to " + url);
    }
}
