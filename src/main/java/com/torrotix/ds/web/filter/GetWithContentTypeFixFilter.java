/*
 * Servlet filter that passes a GET request carrying a Content-Type but an unknown length down the
 * chain in a wrapper that hides the Content-Type. The wrapper hides it from getContentType,
 * getHeader, getHeaders and getHeaderNames. Every other request passes through unchanged.
 */
package com.torrotix.ds.web.filter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.log4j.Logger;

/**
 * A simple filter that hides the content-type of GET requests which
 * carry a content-type but no content length.
 */
public class GetWithContentTypeFixFilter implements Filter {
    private static final Logger log = Logger.getLogger(GetWithContentTypeFixFilter.class);

    private static final String LC_CONTENT_TYPE = "content-type";

    /**
     * All four accessors hide the Content-Type, whatever the case of the name asked for.
     */
    static class ContentTypeSuppressionHttpServletRequest extends HttpServletRequestWrapper {
        private ContentTypeSuppressionHttpServletRequest(HttpServletRequest request) {
            super(request);
        }

        @Override
        public String getContentType() {
            return null;
        }

        @Override
        public String getHeader(String name) {
            if (LC_CONTENT_TYPE.equalsIgnoreCase(name)) {
                return null;
            }
            return super.getHeader(name);
        }

        @Override
        public Enumeration<String> getHeaders(String name) {
            // The name is lower-cased in Locale.US, so "Content-Type" and "CONTENT-TYPE" are both
            // hidden. A null name throws NullPointerException.
            if (name.toLowerCase(Locale.US).equals(LC_CONTENT_TYPE)) {
                return Collections.emptyEnumeration();
            }
            return super.getHeaders(name);
        }

        @Override
        public Enumeration<String> getHeaderNames() {
            // The names are copied into a list first because an Enumeration cannot be filtered in
            // place.
            ArrayList<String> list = Collections.list(super.getHeaderNames());

            list.removeIf(s -> s.toLowerCase(Locale.US).equals(LC_CONTENT_TYPE));

            return Collections.enumeration(list);
        }
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        ServletRequest filteredRequest = servletRequest;
        // The cast assumes an HTTP request, and any other kind throws ClassCastException. The
        // method comparison is case-sensitive, so only "GET" qualifies.
        HttpServletRequest request = (HttpServletRequest) filteredRequest;
        if (request.getMethod().equals("GET")) {
            String contentType = request.getContentType();
            if (contentType != null) {
                // Example: a GET with Content-Type application/json and no Content-Length gives -1
                // and is wrapped. The same request with Content-Length 0 gives 0 and is passed on
                // unchanged.
                int len = request.getContentLength();

                // A GET with a content-type but no known content length gets
                // its content-type removed; anything with content is left untouched.
                if (len < 0) {
                    if (log.isDebugEnabled()) {
                        log.debug(String.format(
                        "Fixing bad probable request: path={%s} content-type={%s}",
                            request.getRequestURL(),
                            contentType
                        ));
                    }
                    filteredRequest = new ContentTypeSuppressionHttpServletRequest(request);
                }
            }
        }

        filterChain.doFilter(filteredRequest, servletResponse);
    }

    @Override
    public void destroy() {

    }

    @Override
    public void init(FilterConfig config) {

    }
}
