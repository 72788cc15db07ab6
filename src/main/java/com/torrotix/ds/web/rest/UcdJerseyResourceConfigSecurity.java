/*
 * Builds a Jersey configuration from the security REST package and the shared REST mappers
 * package.
 */
package com.torrotix.ds.web.rest;

public class UcdJerseyResourceConfigSecurity extends UcdJerseyResourceConfig {
    public UcdJerseyResourceConfigSecurity() {
        addPackage("com.torrotix.security.rest");
        addPackage("com.torrotix.ds.web.rest.mappers");
    }
}
