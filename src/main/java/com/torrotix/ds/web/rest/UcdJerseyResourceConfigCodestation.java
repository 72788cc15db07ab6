/*
 * Adds a single package to the base configuration for scanning and transaction interception.
 */
package com.torrotix.ds.web.rest;

public class UcdJerseyResourceConfigCodestation extends UcdJerseyResourceConfig {
    public UcdJerseyResourceConfigCodestation() {
        addPackage("com.ibm.uclab.csrepl.rest");
    }
}
