/*
 * Adds the internal CLI resources and JSON mappers, without the not-found mappers that the CLI
 * configuration adds.
 */
package com.torrotix.ds.web.rest;

public class UcdJerseyResourceConfigCliInternal extends UcdJerseyResourceConfig {
    public UcdJerseyResourceConfigCliInternal() {
        addPackage("com.torrotix.ds.web.cli.internal.rest");
        addPackage("com.torrotix.ds.web.rest.mappers.json");
    }
}
