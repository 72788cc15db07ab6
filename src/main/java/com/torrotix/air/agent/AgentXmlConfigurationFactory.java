/*
 * Log4j 2 configuration factory plugin for the agent that enables the console appender in the base
 * factory's cases, or whenever the agent.log.to.console property is present.
 */
package com.torrotix.air.agent;

import com.torrotix.commons.util.logging.BaseDeployXmlConfigurationFactory;

import org.apache.logging.log4j.core.config.ConfigurationFactory;
import org.apache.logging.log4j.core.config.Order;
import org.apache.logging.log4j.core.config.plugins.Plugin;

/**
 * Specialization of {@link BaseDeployXmlConfigurationFactory} for the agent.
 */
@Plugin(name = "AgentXmlConfigurationFactory", category = ConfigurationFactory.CATEGORY)
@Order(1)
public class AgentXmlConfigurationFactory extends BaseDeployXmlConfigurationFactory {
    private static final String UCD_LEGACY_LOG_TO_CONSOLE_PROPERTY = "agent.log.to.console";
    
    @Override
    protected boolean isConsoleAppenderEnabled() {
        // Presence alone counts: any non-null result from getProperty, even "false", turns the
        // console appender on.
        return super.isConsoleAppenderEnabled()
                || (getProperty(UCD_LEGACY_LOG_TO_CONSOLE_PROPERTY) != null);
    }
}
