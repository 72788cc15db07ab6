/*
 * Result of an upgrade jar download that can also fail locally, apart from the remote status.
 */
package com.torrotix.air.devilfish.agentcomm.api;

public class GetUpgradeJarResult extends ApiResult<GetUpgradeJarRequest> {
    private Throwable localFailureCause;

    /**
     * A 200 status with a local failure cause set reports false; isNotFound still looks only at
     * the status.
     */
    @Override
    public boolean isSuccess() {
        return super.isSuccess() && localFailureCause == null;
    }

    public Throwable getLocalFailureCause() {
        return localFailureCause;
    }

    public void setLocalFailureCause(Throwable localFailureCause) {
        this.localFailureCause = localFailureCause;
    }
}
