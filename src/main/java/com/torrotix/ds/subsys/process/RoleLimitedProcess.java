/*
 * A process that only users holding a given role may run. The role id is stored with the process
 * (and recorded in its version metadata); none means anyone allowed to run processes may run it.
 */
package com.torrotix.ds.subsys.process;

public interface RoleLimitedProcess {

    /**
     * @return the id of the role a user needs to run this process, or null or empty if none
     */
    String getRequiredRoleId();

    void setRequiredRoleId(String requiredRoleId);
}
