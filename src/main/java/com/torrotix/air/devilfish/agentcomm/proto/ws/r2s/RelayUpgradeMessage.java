/*
 * Relay message carrying one upgrade JAR URL string, stored and returned unchanged through a plain
 * getter and setter.
 */
package com.torrotix.air.devilfish.agentcomm.proto.ws.r2s;

public class RelayUpgradeMessage extends RelayMessage {

    private String upgradeJarUrl;

    public String getUpgradeJarUrl() {
        return upgradeJarUrl;
    }

    public void setUpgradeJarUrl(String upgradeJarUrl) {
        this.upgradeJarUrl = upgradeJarUrl;
    }

}
