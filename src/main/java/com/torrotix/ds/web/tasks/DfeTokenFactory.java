/*
 * Forwards both ways of building a DfeToken unchanged to DfeToken's static factories, giving them
 * an instance form that can be passed around.
 */
package com.torrotix.ds.web.tasks;

public class DfeTokenFactory {
    public DfeToken create(String userId, String method, String path,
            long timestamp) {
        return DfeToken.create(userId, method, path, timestamp);
    }

    public DfeToken createFromRequest(String authHeaderValue, String method,
            String path) throws DfeToken.BadDfeTokenException {
        return DfeToken.createFromRequest(authHeaderValue, method, path);
    }
}
