/*
 * Adds the com.torrotix.ds.web.plugins package to the Jersey configuration inherited from
 * UcdJerseyResourceConfig.
 */
package com.torrotix.ds.web.rest;

public class UcdJerseyResourceConfigPlugins extends UcdJerseyResourceConfig {
    public UcdJerseyResourceConfigPlugins() {
        addPackage("com.torrotix.ds.web.plugins");
    }
}
