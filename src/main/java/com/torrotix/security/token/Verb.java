/*
 * The HTTP methods an auth token restriction rule can allow. ALL on a rule matches any request
 * method; the others match the request method of the same name (Verb.valueOf of the method).
 */
package com.torrotix.security.token;

public enum Verb {
    GET,
    POST,
    PUT,
    DELETE,
    HEAD,
    OPTIONS,
    PATCH,
    ALL
}
