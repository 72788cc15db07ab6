/*
 * Kinds of agent count; usage samples accept only the first two.
 */
package com.torrotix.ds.subsys.deploy.license.rcl.tracking;

public enum WaterMarkType {

    ONLINE,
    RUNNING_DEPLOYMENTS,
    AUTHORIZED_LICENSED,
    FLOATING_LICENSED
}
