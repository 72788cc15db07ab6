/*
 * Base of the responses that send the client on to another URL, either by a server-side forward or
 * by a client redirect.
 */
package com.torrotix.commons.web.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class URLResponse extends DynamicResponse {

    @Override
    public abstract void respond(HttpServletRequest req, HttpServletResponse resp)
            throws Exception;
}
