/*
 * JAAS Callback asking the callback handler for the value of one HTTP request header, such as the
 * user or groups header a single sign-on proxy sets. The handler reads the header named here and
 * stores its value, which stays null when the request has no such header.
 */
package com.torrotix.security.authentication;

import javax.security.auth.callback.Callback;

public class HttpHeaderCallback implements Callback {

    private final String headerName;

    private String headerValue;

    /**
     * @param headerName the name of the header whose value is requested
     */
    public HttpHeaderCallback(String headerName) {
        this.headerName = headerName;
    }

    public String getHeaderName() {
        return headerName;
    }

    public String getHeaderValue() {
        return headerValue;
    }

    public void setHeaderValue(String headerValue) {
        this.headerValue = headerValue;
    }
}
