/*
 * A log4j configuration that adds no appenders, because doConfigure is empty; it only names itself
 * "AllNull" and sets the root logger to the given level.
 */
package com.torrotix.commons.util.logging;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.AbstractConfiguration;
import org.apache.logging.log4j.core.config.ConfigurationSource;

public class NoOutputConfiguration
extends AbstractConfiguration {
    public NoOutputConfiguration(final Level level) {
        super(null, ConfigurationSource.NULL_SOURCE);
        setName("AllNull");
        getRootLogger().setLevel(level);
    }

    @Override
    protected void doConfigure() { /* do nothing */ }
    
}
