/*
 * Base type whose subclasses each answer one servlet request by writing to its response.
 */
package com.torrotix.commons.web.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class DynamicResponse {
    public abstract void respond(HttpServletRequest req, HttpServletResponse resp)
            throws Exception;
}
