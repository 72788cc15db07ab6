/*
 * Turns an HTTP request into an immutable record of its method, its path, and its path with the
 * query string. The session filter uses this record for timeout notes and the audit filter uses it
 * for audit entries. Example: a GET with servlet path "/rest", path info "/app" and query "a=1"
 * gives path "/rest/app", fullPath "/rest/app?a=1" and description "GET /rest/app?a=1".
 */
package com.torrotix.ds.web.filter;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class HttpRequestLoggingHelper {
    public static final HttpRequestLoggingHelper INSTANCE = new HttpRequestLoggingHelper();

    public static class HttpRequestInfo {
        private final String method;
        private final String path;
        private final String fullPath;

        /**
         * The getClass() calls reject null fields, so a request whose getMethod() returns null
         * makes getRequestInfo throw NullPointerException.
         */
        public HttpRequestInfo(String method, String path, String fullPath) {
            this.method = method;
            method.getClass();
            this.path = path;
            path.getClass();
            this.fullPath = fullPath;
            fullPath.getClass();
        }

        public String getMethod() {
            return method;
        }

        public String getPath() {
            return path;
        }

        public String getFullPath() {
            return fullPath;
        }

        public String getRequestDescription() {
            return getMethod() + " " + getFullPath();
        }
    }

    public HttpRequestInfo getRequestInfo(HttpServletRequest request) {
        String path = request.getServletPath() + StringUtils.defaultString(request.getPathInfo());

        // get the method
        String method = request.getMethod();

        String fullPath = path;
        String queryString = request.getQueryString();
        // A null or empty query string leaves fullPath equal to path, with no trailing "?".
        if (!StringUtils.isEmpty(queryString)) {
            fullPath = path + "?" + queryString;
        }

        return new HttpRequestInfo(method, path, fullPath);
    }
}
