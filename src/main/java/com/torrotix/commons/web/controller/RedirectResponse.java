/*
 * Builds a client redirect URL from a destination plus chained query parameters, an optional
 * anchor and session attributes, then sends it. On respond, the session attributes are stored
 * first. Then computeUrl joins computePath and computeQuery, and the result passes through
 * encodeRedirectURL before sendRedirect. Subclasses can override the protected steps to change how
 * the path or the query is built.
 */
package com.torrotix.commons.web.controller;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class RedirectResponse extends URLResponse {

    private static final Logger log = Logger.getLogger(RedirectResponse.class); 

    private final String destination;    
    private final List<Param> paramList = new ArrayList<>();
    private final List<Attr> sessionAttrList = new ArrayList<>();
    private boolean external = false;
    private String anchor = null;


    /**
     * Splits at the first '#': "/list#top" keeps "/list" as the destination and "top" as the
     * anchor. A null destination throws NullPointerException here.
     */
    public RedirectResponse(String destination) {
        int anchorIdx = destination.indexOf('#');
        if (anchorIdx == -1) {
            this.destination = destination;
            this.anchor = null;
        }
        else {
            this.destination = destination.substring(0, anchorIdx);
            this.anchor = destination.substring(anchorIdx + 1);
        }        
    }


    @Override
    public void respond(HttpServletRequest req, HttpServletResponse resp)
    throws IOException {
        // Runs before the URL is sent, so the session already holds the attributes when the client
        // follows the redirect.
        addAttributes(req);
        String destination = computeUrl(req, resp);
        log.debug("Redirecting to " + destination);
        resp.sendRedirect(resp.encodeRedirectURL(destination));
    }
    
    
    public final String getDestination() {
        return destination;
    }


    public final RedirectResponse setExternal(boolean external) {
        this.external = external;
        
        return this;
    }
    

    public final RedirectResponse setAnchor(String anchor) {
        this.anchor = anchor;
        
        return this;
    }


    /**
     * A null value is skipped entirely, so that parameter never appears in the URL; any other
     * value is stored through String.valueOf.
     */
    public final RedirectResponse addParam(String name, Object value) {
        if (name == null)
            throw new NullPointerException("name is null");

        if (value != null) {
            Param param = new Param(name, String.valueOf(value));
            paramList.add(param);
        }
        
        return this;
    }
    
    
    public final RedirectResponse addSessionAttr(String name, Object value) {
        if (name == null)
            throw new NullPointerException("name is null");

        Attr attr = new Attr(name, value);
        sessionAttrList.add(attr);
        
        return this;
    }
    
    
    protected void addAttributes(HttpServletRequest request) {
        HttpSession session = request.getSession();
        for (Attr attr : sessionAttrList) {
            session.setAttribute(attr.getName(), attr.getValue());
        }
    }


    protected String computeUrl(HttpServletRequest req, HttpServletResponse resp) {
        StringBuilder result = new StringBuilder();
        
        result.append(computePath(req, resp));
        result.append(computeQuery(req, resp));
        
        return result.toString();
    }


    protected String computePath(HttpServletRequest req, HttpServletResponse resp) {
        // Only a path starting with '/' gets the context path prepended, and only when external is
        // not set; anything else, such as "edit.jsp", is used as given.
        if (external || !destination.startsWith("/"))
            return destination;
        
        return req.getContextPath() + destination;
    }


    protected String computeQuery(HttpServletRequest req, HttpServletResponse resp) {
        StringBuilder result = new StringBuilder();        

        // If the destination already contains a '?', every parameter is joined with '&'; otherwise
        // the first parameter opens the query. Names and values are form-encoded as UTF-8.
        boolean startQuery = !destination.contains("?"); 
        for (Param p : paramList) {
            if (startQuery) {
                result.append('?');
                startQuery = false;
            }
            else {
                result.append('&');
            }
            
            result.append(URLEncoder.encode(p.getName(), StandardCharsets.UTF_8));
            result.append('=');
            result.append(URLEncoder.encode(p.getValue(), StandardCharsets.UTF_8));
        }
        
        if (anchor != null) {
            // Example: destination "/a#top" with context "/app" and param x=1 gives
            // "/app/a?x=1&t=0#top"; with no params it gives "/app/a#top".
            if (!paramList.isEmpty()) {
                // add fake parameter
                result.append("&t=0");
            }
            
            result.append("#");
            result.append(anchor);
        }

        return result.toString();
    }

}
