/*
 * Builds a Jersey configuration from the shared mappers package and the token REST package.
 */
package com.torrotix.ds.web.rest;

public class UcdJerseyResourceConfigToken extends UcdJerseyResourceConfig {
    public UcdJerseyResourceConfigToken() {
        addPackage("com.torrotix.ds.web.rest.mappers");
        addPackage("com.torrotix.ds.web.rest.token");
    }
}
