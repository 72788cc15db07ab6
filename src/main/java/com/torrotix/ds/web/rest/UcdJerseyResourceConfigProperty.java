/*
 * Builds a Jersey configuration from the property REST package plus the shared REST mappers
 * package.
 */
package com.torrotix.ds.web.rest;

public class UcdJerseyResourceConfigProperty extends UcdJerseyResourceConfig {
    public UcdJerseyResourceConfigProperty() {
        addPackage("com.torrotix.air.property.web.rest");
        addPackage("com.torrotix.ds.web.rest.mappers");
    }
}
