/*
 * Answers questions about an incoming servlet request using its headers and context path: it reads
 * the User-Agent, strips the context path from a URL, sorts the agent into browser or tool, and
 * spots XHR calls. Instances hold no state, so one instance can be shared across requests. The
 * request overloads only fetch the header and pass it to the String overloads, which keeps each
 * rule in one place.
 */
package com.torrotix.commons.web.util;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class RequestHelper {

    /**
     * HTTP request header that represents the user agent making the request.
     */
    protected static final String USER_AGENT_HEADER = "User-Agent";

    /**
     * HTTP request header that represents the type of the request.
     */
    protected static final String REQUESTED_WITH_HEADER = "X-Requested-With";

    public RequestHelper() {
        super();
    }

    /**
     * Returns null when the request has no User-Agent header, and the String checks below receive
     * that null as it is.
     */
    public String getUserAgent(HttpServletRequest httpServletRequest) {
        return httpServletRequest.getHeader(USER_AGENT_HEADER);
    }

    /**
     * Removes the context path from the given request URL if the context path
     * is not the root path "/".
     * @param url the request URL
     * @param request the request
     * @return the URL without the context path
     */
    public String stripContextPath(String url, HttpServletRequest request) {
        // With context path /app, the URL /app/rest/x becomes /rest/x. A URL that does not start
        // with the context path, or a root path of "/", comes back unchanged. An empty context
        // path also leaves the URL unchanged, because every string starts with "" and substring(0)
        // returns the whole URL.
        String contextPath = request.getContextPath();

        // only strip a context path that is not the root
        if (!contextPath.equals("/")) {
            // strip the context path out
            if (url.startsWith(contextPath)) {
                url = url.substring(contextPath.length());
            }
        }

        return url;
    }

    /**
     * This method attempts to detect if the request came from a known browser.
     * It merely detects if the user-agent is of a browser or not.
     * @param  httpServletRequest   the request whose user agent is to be tested.
     * @return true if it is familiar, false otherwise
     */
    public boolean isBrowserUserAgent(HttpServletRequest httpServletRequest) {
        return isBrowserUserAgent(getUserAgent(httpServletRequest));
    }

    /**
     * This method attempts to detect if the request came from a known browser.
     * It merely detects if the user-agent is of a browser or not.
     * @param  userAgent
     * @return true if it is familiar, false otherwise
     */
    public boolean isBrowserUserAgent(String userAgent) {
        // Matching is a case-insensitive substring search, so an agent string containing Mozilla
        // or Opera anywhere counts as a browser. containsIgnoreCase returns false for a null
        // agent, so a request without a User-Agent is never treated as a browser.
        boolean isKnownBrowser = false;

        String[] browserUserAgentKeys = { "Mozilla", "Opera" };

        for (String browserKeywords : browserUserAgentKeys) {
            if (StringUtils.containsIgnoreCase(userAgent, browserKeywords)) {
                isKnownBrowser = true;
                break;
            }
        }

        return isKnownBrowser;
    }

    /**
     * This method attempts to determine if the request came from a programmatic
     * client.
     * @param  httpServletRequest   the request whose user agent is to be tested.
     * @return true if it is not a known browser, false otherwise
     */
    public boolean isToolUserAgent(HttpServletRequest httpServletRequest) {
        return isToolUserAgent(getUserAgent(httpServletRequest));
    }

    /**
     * This method attempts to determine if the user agent belongs to a client
     * tool, as opposed to a browser.
     * @param  userAgent
     * @return true if it is not a known browser, false otherwise
     */
    public boolean isToolUserAgent(String userAgent) {
        // This is exactly the negation of the browser test, so a missing or empty User-Agent
        // counts as a tool.
        return !isBrowserUserAgent(userAgent);
    }

    /**
     * This explicitly checks the X-Requested-With header of the request for
     * XMLHttpRequest. It indicates if an AJAX request was made. Not all AJAX
     * will set this header, like form submitted via XHR, IFrames and multipart forms.
     * @param httpServletRequest the request whose requested with header is to be
     *        tested.
     * @return true if it is an XHR request, false otherwise
     */
    public boolean isAjaxRequest(HttpServletRequest httpServletRequest) {
        String xRequestedWith = httpServletRequest.getHeader(REQUESTED_WITH_HEADER);
        // A missing header gives false through containsIgnoreCase. Otherwise the value only needs
        // to contain XMLHttpRequest somewhere, in any letter case.
        return StringUtils.containsIgnoreCase(xRequestedWith, "XMLHttpRequest");
    }

}
