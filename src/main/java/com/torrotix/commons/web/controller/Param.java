/*
 * A query parameter of a redirect URL, kept unencoded; it is encoded when the URL is built.
 */
package com.torrotix.commons.web.controller;

public class Param {

    private final String name;
    private final String value;

    public Param(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
