/*
 * A named attribute value to place on a request or session.
 */
package com.torrotix.commons.web.controller;

public class Attr {

    private final String name;
    private final Object value;

    public Attr(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
