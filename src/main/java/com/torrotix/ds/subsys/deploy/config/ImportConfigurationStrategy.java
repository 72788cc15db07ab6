/*
 * Three named strategies for importing configuration; no behavior is attached here.
 */
package com.torrotix.ds.subsys.deploy.config;

public enum ImportConfigurationStrategy {
    DEFAULT,
    AGENT,
    TAG
}
