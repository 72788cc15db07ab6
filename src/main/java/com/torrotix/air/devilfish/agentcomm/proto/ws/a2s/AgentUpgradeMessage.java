package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

/**
 * Requests an upgrade.
 */
public class AgentUpgradeMessage
        extends AgentMessage {

    /**
     * Null until set.
     */
    private String upgradeJarUrl;
    /**
     * Defaults to false, so it is only true when the sender sets it explicitly.
     */
    private boolean compactMigrationRequested;

    /**
     * @return URL of the upgrade jar
     */
    public String getUpgradeJarUrl() {
        return upgradeJarUrl;
    }

    public void setUpgradeJarUrl(String upgradeJarUrl) {
        this.upgradeJarUrl = upgradeJarUrl;
    }

    /**
     * @return indicator whether to run compact migration.
     */
    public boolean isCompactMigrationRequested() {
        return compactMigrationRequested;
    }

    public void setCompactMigrationRequested(boolean compactMigrationRequested) {
        this.compactMigrationRequested = compactMigrationRequested;
    }
}
