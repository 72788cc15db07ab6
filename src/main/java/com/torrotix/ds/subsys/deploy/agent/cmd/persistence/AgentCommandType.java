/*
 * Lists the kinds of command an agent can run; the constants carry no fields or behavior.
 */
package com.torrotix.ds.subsys.deploy.agent.cmd.persistence;

/**
 * Command types supported by Agent
 */
public enum AgentCommandType {
    AUTOMATION,
    SOURCE_CONFIG,
    APPLY_CONFIG,
    AUTO_DISCOVER,
    COMPARE_CONFIG,
    WINRS,
    INSTALL_JAVA_PACKAGE,
    UNINSTALL_JAVA_PACKAGE,
    SET_JAVA_HOME,
    ADD_SERVER_PIN,
    REMOVE_SERVER_PIN;

}
