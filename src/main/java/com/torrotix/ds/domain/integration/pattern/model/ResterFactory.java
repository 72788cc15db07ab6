/*
 * Builds a Rester for a given base URL and credentials.
 */
package com.torrotix.ds.domain.integration.pattern.model;

public class ResterFactory {

    public Rester createRester(String url, String username, String password) {
        return new Rester(url, username, password);
    }

}
