/*
 * Adds the CLI resource package plus the JSON and not-found mapper packages, each scanned by
 * Jersey and covered by transaction interception.
 */
package com.torrotix.ds.web.rest;

public class UcdJerseyResourceConfigCli extends UcdJerseyResourceConfig {
    public UcdJerseyResourceConfigCli() {
        addPackage("com.torrotix.ds.web.cli.rest");
        addPackage("com.torrotix.ds.web.rest.mappers.json");
        addPackage("com.torrotix.ds.web.rest.mappers.notfound");
    }
}
