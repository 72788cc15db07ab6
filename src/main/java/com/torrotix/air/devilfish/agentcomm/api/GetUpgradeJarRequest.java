/*
 * Request to download an upgrade jar from a URL string into a local destination file. It extends
 * ApiRequest directly, so unlike the agent requests it carries no agent ID, and neither value is
 * checked when set.
 */
package com.torrotix.air.devilfish.agentcomm.api;

import java.io.File;

public class GetUpgradeJarRequest extends ApiRequest {

    private String upgradeJarUrl;
    private File upgradeJarDestination;


    public String getUpgradeJarUrl() {
        return upgradeJarUrl;
    }

    public void setUpgradeJarUrl(String upgradeJarUrl) {
        this.upgradeJarUrl = upgradeJarUrl;
    }

    public File getUpgradeJarDestination() {
        return upgradeJarDestination;
    }

    public void setUpgradeJarDestination(File upgradeJarDestination) {
        this.upgradeJarDestination = upgradeJarDestination;
    }

}
