/*
 * Contract for testing a server connection with credentials, switching the connection
 * configuration to a server and port, and undoing that switch.
 */
package com.torrotix.air.agent;

public interface ConnectionConfigurationMigrater {
    void testConnection(String username, String password, String server, int port) throws Exception;
    void migrateConnectionConfiguration(String server, String port) throws Exception;
    void revertConnectionConfiguration() throws Exception;
}
