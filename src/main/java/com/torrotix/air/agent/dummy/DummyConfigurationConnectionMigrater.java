/*
 * Accepts every connection test, migration and revert request and does nothing: none of the three
 * methods reads its arguments or throws, so callers always see success and no configuration
 * changes.
 */
package com.torrotix.air.agent.dummy;

import com.torrotix.air.agent.ConnectionConfigurationMigrater;

public class DummyConfigurationConnectionMigrater implements ConnectionConfigurationMigrater {

    @Override
    public void testConnection(String jmsUri, String jmsProxyUri, String publicKeyCrypt, int pollTimeoutMsec) throws Exception {
        // do nothing
    }

    @Override
    public void migrateConnectionConfiguration(String newURI, String newProxyURI) throws Exception {
        // do nothing
    }

    @Override
    public void revertConnectionConfiguration() throws Exception {
        // do nothing
    }
}
