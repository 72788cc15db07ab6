/*
 * A lazily created single instance that holds a replaceable JSP path for the exception view and
 * supplies the login form path taken from ViewLoginServlet.
 */
package com.torrotix.commons.web;

import com.torrotix.ds.web.tasks.ViewLoginServlet;

public class WebConfig {
    private static WebConfig instance;
    public static WebConfig getInstance() {
        if (instance == null) {
            instance = new WebConfig();
        }
        return instance;
    }
    
    private String exceptionView = "/WEB-INF/snippets/errors/exception.jsp";
    
    private WebConfig() {}
    
    public void setExceptionView(String view) {
        exceptionView = view;
    }
    
    public String getExceptionView() {
        return exceptionView;
    }
    
    public String getLoginFormTaskMethod() {
        return ViewLoginServlet.path();
    }
}
