/*
 * Writes debug log lines for each request whose path does not start with "/static". It logs a
 * "started" line, a "caused exception" line if the chain throws, and a "completed <status>" line.
 * A request ID is created only when logging applies, and later lines are written only if that ID
 * is non-null, so nothing is built when debug is off. The user name comes from the login form
 * parameter, the session user or a Basic auth header, and an auth-token password is logged as its
 * hash. brokerId is filled in init and is null until init runs.
 */
package com.torrotix.ds.web.filter;

import com.torrotix.commons.util.StringUtil;
import com.torrotix.ds.UDeployServer;
import com.torrotix.ds.web.util.BasicAuthHeaderParser;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.security.AuthToken;
import com.torrotix.security.SecurityUser;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/*******************************************************************************
 * This is a filter that will log information about each request
 * (excluding requests for static resources) using debug logging, in the
 * form Request#[id] [ user:[username], method:[METHOD], path:[path],
 * source:[host], serverId:[brokerid] ] [message].
 *
 ******************************************************************************/
public class HttpLoggingFilter implements Filter {
    /**
     * Set through the package-visible constructors. Every debug check and log call goes through
     * this logger.
     */
    private final Logger log;
    /**
     * When non-null, this single parser is used for every Authorization header, whatever header
     * value is passed in. The public constructor leaves it null, so a new parser is built for each
     * request.
     */
    private BasicAuthHeaderParser parser;
    private String brokerId;

    HttpLoggingFilter(BasicAuthHeaderParser parser, Logger log) {
        this.parser = parser;
        this.log = log;
    }

    HttpLoggingFilter(Logger log) {
        this(null, log);
    }

    public HttpLoggingFilter() {
        this(null, Logger.getLogger(HttpLoggingFilter.class));
    }

    /*******************************************************************************
     * Logs the start and the completion of the request when debug logging is
     * enabled and the path is not a static resource.
     *
     * @param    servletRequest    - HttpServletRequest object.
     * @param    servletResponse   - HttpServletResponse object.
     * @param    filterChain       - filterChain to manage the control flow.
     * @throws    IOException      - Thrown if an error occurred.
     * @throws    ServletException - Thrown if an error occurred.
     ******************************************************************************/
    @Override
    public void doFilter(ServletRequest servletRequest,
                         ServletResponse servletResponse,
                         FilterChain filterChain)
    throws IOException,
           ServletException {

        // Assumes an HTTP request; any other request type fails with ClassCastException before the
        // chain runs. Example path: servlet path "/rest" plus path info "/app" gives "/rest/app",
        // and a null path info adds "".
        HttpServletRequest request = (HttpServletRequest) servletRequest;

        // get the path request
        String path = request.getServletPath()
                + StringUtils.defaultString(request.getPathInfo());

        // get the method
        String method     = request.getMethod();
        String source     = servletRequest.getRemoteHost();
        UUID id           = null;
        String username   = null;
        // shouldLog includes the debug-level check, so id and username stay null when debug is
        // off.
        if (shouldLog(path)) {
            id = IDGenerator.createID();
            username = getUsername(request, path);
            logRequest(id, username, method, path, source, brokerId, "started");
        }

        try {
            filterChain.doFilter(servletRequest, servletResponse);
        } catch (Throwable t) {
            if (id != null) {
                logRequest(id, username, method, path, source, brokerId, "caused exception");
            }
            throw t;
        } finally {
            if (id != null) {
                int status = ((HttpServletResponse) servletResponse).getStatus();
                logRequest(id, username, method, path, source,
                        brokerId, String.format("completed %d", status));
            }
        }
    }

    private void logRequest(UUID id, String username, String method, String path, String source, String dest, String message) {
       // Checks the debug level again because it may have changed while the request ran. Each
       // client-supplied field is passed through escapeJava, so characters such as newlines cannot
       // split the log entry.
       if (log.isDebugEnabled()) {
           StringBuilder auditMessage = new StringBuilder();
           auditMessage.append("Request#").append(id.toString());
           auditMessage.append(" [ ");
           auditMessage.append("user:").append(StringUtil.escapeJava(username)).append(", ");
           auditMessage.append("method:").append(StringUtil.escapeJava(method)).append(", ");
           auditMessage.append("path:").append(StringUtil.escapeJava(path)).append(", ");
           auditMessage.append("source:").append(StringUtil.escapeJava(source)).append(", ");
           auditMessage.append("serverId:").append(StringUtil.escapeJava(dest));
           auditMessage.append(" ] ");
           auditMessage.append(message);
           log.debug(auditMessage.toString());
       }
    }


    private boolean shouldLog(String path) {
        // Uses a plain prefix match, so a path like "/staticfoo" is also skipped.
        return (log.isDebugEnabled() && !path.startsWith("/static"));
    }

    /***************************************************************************
     * Get the username from an HttpServletRequest object.
     *
     * @param    req       HttpServletRequest object.
     * @param    path      path that is requested from the servlet.
     * @return   user      Username, a hashed auth token description or "Unknown".
     **************************************************************************/
    private String getUsername(HttpServletRequest req, String path) {

        // Kept when there is no session user and no Authorization header, or when the header does
        // not parse.
        String result = "Unknown";

        // Get from the parameter, because session is empty
        if (path.equals("/tasks/LoginTasks/login")) {
            // Returns null if the login request has no username parameter.
            result = req.getParameter("username");
        }
        else {
            // getSession(false) returns null when no session exists, so logging a request does
            // not start a session.
            HttpSession session = req.getSession(false);
            SecurityUser user = session == null ? null : (SecurityUser)session.getAttribute("user");
            String authHeader = req.getHeader("Authorization");
            if (user != null) {
                result = user.getName();
            }
            else if (authHeader != null) {
               BasicAuthHeaderParser parser = getBasicAuthParser(authHeader);
               if (parser.parse()) {
                   result = parser.getUsername();
                   // If the username is "PasswordIsAuthToken", the username and password
                   // are not going to contain meaningful data so log a hash of the authtoken
                   if (result.equals("PasswordIsAuthToken")) {
                       // The token is hashed so its raw value never reaches the log. If hashing
                       // fails, the error is logged and a fixed placeholder is used.
                       try {
                           result = "AuthToken(" + AuthToken.hash(parser.getPassword()) + ")";
                       }
                       catch (GeneralSecurityException e) {
                           log.error(e.getMessage(), e);
                           result = "AuthToken(Unknown)";
                       }
                   }
               }
            }

        }

        return result;
    }

    private BasicAuthHeaderParser getBasicAuthParser(String header) {
        if (parser != null) {
            return parser;
        }
        else {
            return new BasicAuthHeaderParser(header);
        }
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // Read once from the server singleton; every logged request reuses this value.
        brokerId = UDeployServer.getInstance().getBrokerId();
    }

    @Override
    public void destroy() {
    }

}
