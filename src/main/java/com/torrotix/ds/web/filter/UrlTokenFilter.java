/*
 * Extracts a token from the request URI and stores it in the session under URL_TOKEN. It then sets
 * the current user from the user ID inside the token and continues the chain. If the token cannot
 * be turned into a user, the failure is only debug-logged and the request still goes on without a
 * user set by this filter. In the finally block the current user is set to the nobody user,
 * whether the chain succeeds or throws.
 */
package com.torrotix.ds.web.filter;

import com.torrotix.ds.HelperLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.web.tasks.TaskResponseToken;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class UrlTokenFilter implements Filter {
    public static final String URL_TOKEN = "URL_TOKEN";

    private static final Logger log =
        Logger.getLogger(UrlTokenFilter.class);

    @Override
    public void init(FilterConfig filterConfig) {
        log.debug("Filter initialized");
    }

    @Override
    public void destroy() {
        log.debug("Filter destroyed");
    }

    @Override
    public void doFilter(ServletRequest servletRequest,
                         ServletResponse servletResponse,
                         FilterChain filterChain)
    throws IOException,
           ServletException {

        // Assumes an HTTP request; any other request type fails with ClassCastException before the
        // try block, so the user is not reset.
        HttpServletRequest httpReq = (HttpServletRequest)servletRequest;
        String url = httpReq.getRequestURI();
        // the url carries the token, so it is not logged
        log.debug("Filtering url token");

        try {
            try {
                String tokenString = getTokenFromUrl(url);
                // The token string is stored before it is validated, so an invalid token still
                // ends up in the session attribute.
                httpReq.getSession().setAttribute(URL_TOKEN, tokenString);

                TaskResponseToken token = TaskResponseToken.createFromToken(
                    tokenString, new HelperLookup());
                UserLookup.setUserById(token.getUserId());
            }
            catch (Exception e) {
                // Catches any parsing or lookup failure, so a bad or missing token never stops the
                // request.
                log.debug("Token is invalid.", e);
            }

            filterChain.doFilter(servletRequest, servletResponse);
        }
        finally {
            UserLookup.setUser(UserLookup.getNobodyUser());
        }
    }

    /**
     * Example: "/token-api/approval/task/abc/x" becomes "abc/x" and then "abc", and "/token/xyz"
     * becomes "xyz". replace removes every occurrence anywhere in the string, not only a leading
     * one. A URI with neither prefix, such as "/other/x", still starts with "/", so the method
     * returns "".
     */
    private String getTokenFromUrl(String url) {
        // /token-api/approval/task/<token>
        // /token/<token>

        // first look for the task token url
        url = url.replace("/token-api/approval/task/", "");
        url = url.replace("/token/", "");
        int lastPartIndex = url.indexOf("/");

        if (lastPartIndex == -1) {
            lastPartIndex = url.length();
        }
        return url.substring(0, lastPartIndex);
    }
}
