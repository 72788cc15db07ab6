/*
 * JAAS Callback holding a URI and a cookie through plain accessors; setUri throws
 * NullPointerException when given null.
 */
package com.torrotix.security.authentication;

import java.util.Objects;

import javax.security.auth.callback.Callback;
import javax.servlet.http.Cookie;

public class OIDCAuthResponseCallback implements Callback
{
    private String uri;

    private Cookie cookie;

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
        Objects.requireNonNull(uri);
    }

    public Cookie getCookie() {
        return cookie;
    }

    public void setCookie(Cookie cookie) {
        this.cookie = cookie;
    }
}
