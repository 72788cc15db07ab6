/*
 * Logger levels from ALL through OFF, which LoggerConfig stores under their constant names.
 */
package com.torrotix.ds.subsys.deploy.logging;

/**
 * Log levels.
 */
public enum LevelMode {
    ALL,
    TRACE,
    DEBUG,
    INFO,
    WARN,
    ERROR,
    FATAL,
    OFF
}
