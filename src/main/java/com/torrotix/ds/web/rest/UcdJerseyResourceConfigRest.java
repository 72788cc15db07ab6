/*
 * Adds only the com.torrotix.ds.web.rest package to the inherited Jersey configuration.
 */
package com.torrotix.ds.web.rest;

public class UcdJerseyResourceConfigRest extends UcdJerseyResourceConfig {
    public UcdJerseyResourceConfigRest() {
        addPackage("com.torrotix.ds.web.rest");
    }
}
