/*
 * Collects request and session attributes through chained add calls. On respond it copies them
 * onto the request and its session, then forwards server-side to a fixed destination path.
 * Attributes are applied in the order they were added, so a later value with the same name
 * overwrites an earlier one. The attribute lists are never cleared, so every call to respond
 * reapplies all of them.
 */
package com.torrotix.commons.web.controller;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class ForwardResponse extends URLResponse {

    private static final Logger log = Logger.getLogger(ForwardResponse.class);

    private final String destination;
    private final List<Attr> attrList = new ArrayList<>();
    private final List<Attr> sessionAttrList = new ArrayList<>();

    public ForwardResponse(String destination) {
        this.destination = destination;
    }


    @Override
    public void respond(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException {
        log.debug("Forwarding to " + destination);
        // The attributes must be set before the forward, because the target reads them from this
        // same request object.
        addAttributes(request);

        request.getRequestDispatcher(destination).forward(request, response);
    }


    public String getDestination() {
        return destination;
    }


    public ForwardResponse addAttr(String name, Object value) {
        if (name == null)
            throw new NullPointerException("name is null");

        Attr attr = new Attr(name, value);
        attrList.add(attr);

        return this;
    }


    public ForwardResponse addSessionAttr(String name, Object value) {
        if (name == null)
            throw new NullPointerException("name is null");

        Attr attr = new Attr(name, value);
        sessionAttrList.add(attr);

        return this;
    }


    private void addAttributes(HttpServletRequest request) {
        for (Attr attr : attrList) {
            request.setAttribute(attr.getName(), attr.getValue());
        }

        // getSession() creates a session if none exists, even when no session attributes were
        // added.
        HttpSession session = request.getSession();
        for (Attr attr : sessionAttrList) {
            session.setAttribute(attr.getName(), attr.getValue());
        }
    }

}
