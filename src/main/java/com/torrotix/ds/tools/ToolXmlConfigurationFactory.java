/*
 * Gives the tools their own log configuration by overriding the base factory's
 * getLogConfigResource to return tools-log4j2.xml.
 */
package com.torrotix.ds.tools;

import com.torrotix.commons.util.logging.BaseDeployXmlConfigurationFactory;

public class ToolXmlConfigurationFactory extends BaseDeployXmlConfigurationFactory {

    private static final String TOOL_LOGGING_CONFIG_RESOURCE_DEFAULT = "tools-log4j2.xml";

    @Override
    protected String getLogConfigResource() {
        return TOOL_LOGGING_CONFIG_RESOURCE_DEFAULT;
    }

}
