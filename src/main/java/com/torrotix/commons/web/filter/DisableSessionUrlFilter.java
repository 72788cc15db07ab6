/*
 * Keeps session IDs out of URLs. A session whose ID arrived in the request URL is invalidated, and
 * the response is wrapped so that URL encoding never appends a session ID. The wrapper is added
 * only once, even when this filter meets a response that some outer layer has already wrapped with
 * it.
 */
package com.torrotix.commons.web.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.http.HttpSession;

public class DisableSessionUrlFilter implements Filter {
    
    /**
     * All four URL-encoding methods return the URL unchanged, so links and redirects built through
     * this wrapper carry no session identifier.
     */
    private static class DSUHttpServletReponseWapper extends HttpServletResponseWrapper {

        /**
         * Walks down the nested HttpServletResponseWrapper layers and returns true if any of them
         * is this wrapper type.
         */
        public static boolean isWrapped(ServletResponse response) {
            if (response instanceof DSUHttpServletReponseWapper) {
                return true;
            }
            
            if (response instanceof HttpServletResponseWrapper) {
                HttpServletResponseWrapper wrapper = (HttpServletResponseWrapper) response;
                return isWrapped(wrapper.getResponse());
            }
            
            return false;
        }
        
        public DSUHttpServletReponseWapper(HttpServletResponse response) {
            super(response);
        }

        @Override
        @Deprecated
        public String encodeRedirectUrl(String url) {
            return url;
        }

        @Override
        public String encodeRedirectURL(String url) {
            return url;
        }

        @Override
        @Deprecated
        public String encodeUrl(String url) {
            return url;
        }

        @Override
        public String encodeURL(String url) {
            return url;
        }

    }
    
    @Override
    public void init(FilterConfig filterConfig) {
        // do nothing
    }
    
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        
        // INVALIDATES A SESSION IF SESSION ID IS PRESENT IN REQUEST URL
        boolean isUrlSession = httpRequest.isRequestedSessionIdFromURL();
        if (isUrlSession) {
            // getSession(false) only looks up an existing session and never creates one just to
            // invalidate it.
            HttpSession session = httpRequest.getSession(false);
            if (session != null) {
                session.invalidate();
            }
        }

        // Prevents stacking a second wrapper when an outer layer of the response already is one.
        if (DSUHttpServletReponseWapper.isWrapped(httpResponse)) {
            // don't wrap response if it is already wrapped
            chain.doFilter(request, httpResponse);
        }
        else {
            // Later filters and the servlet see only the wrapped response, so their encodeURL
            // calls also return the URL unchanged.
            chain.doFilter(request, new DSUHttpServletReponseWapper(httpResponse));
        }
    }
    
    
    @Override
    public void destroy() {
        // do nothing
    }

}
