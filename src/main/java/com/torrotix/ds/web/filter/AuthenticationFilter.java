package com.torrotix.ds.web.filter;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.crypto.SecureEquals;
import com.torrotix.commons.web.util.RequestHelper;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.web.tasks.LoginServlet;
import com.torrotix.ds.web.tasks.LoginTasks;
import com.torrotix.ds.web.tasks.LogoutServlet;
import com.torrotix.ds.web.tasks.ViewLoginServlet;
import com.torrotix.ds.web.util.BasicAuthHeaderParser;
import com.torrotix.ds.web.util.CookieHelper;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthToken;
import com.torrotix.security.IdTokenProjection;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.token.VerbToUrl;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class AuthenticationFilter implements Filter {
    private static final Logger logger = Logger.getLogger(AuthenticationFilter.class);
    public static final String SESSION_BINDING_ENABLED_PROPERTY = "com.torrotix.ds.web.filter.AuthenticationFilter.sessionIPBindingEnabled";
    public static final String UCD_CREDENTIALS_HASH = "UCD_CREDENTIALS_HASH";
    public static final String REMOTE_ADDR_SESSION_ATTR = "UCD_REMOTE_ADDRESS";
    public static final String USER_SESSION_ATTRIB = "user";
    public static final String USERNAME_REQUEST_PARAM = "username";
    public static final String PASSWORD_REQUEST_PARAM = "password";
    public static final String PARAM_REMEMBER_ME = "rememberMe";
    public static final String UCD_CSRF_TOKEN = "UCD_CSRF_TOKEN";
    public static final String OPENID_ID_TOKEN = "ID_TOKEN_EXPIRY";
    public static final int OPEN_ID_SESSION_LIMIT_MINUTES = 15;
    public static final int SC_LOGIN_TIMEOUT = 440;
    public static final String UCD_REPORT_LOGIN_TIMEOUT = "X-UCD-Report-Login-Timeout";

    private static final String[] REST_RESOURCE_PREFIXES = new String[] {
        "/rest/",
        "/cli/",
        "/property/",
        "/security/"
    };

    // Endpoints always whitelisted for AuthToken restriction.
    private static final Set<String> endPointWhitelist = new HashSet<>();
    static {
        endPointWhitelist.add("/cli/application.wadl");
        endPointWhitelist.add("/rest/application.wadl");
        endPointWhitelist.add("/property/application.wadl");
        endPointWhitelist.add("/codestation/v1/application.wadl");
        endPointWhitelist.add("/security/application.wadl");
    }

    private ServletContext servletContext;

    public static String requestToRedirectUrl(HttpServletRequest request) {
        String requestedPath = request.getRequestURI();
        requestedPath = StringUtils.removeStart(requestedPath, request.getContextPath());
        if (request.getQueryString() != null) {
            requestedPath += "?" + request.getQueryString();
        }
        return requestedPath;
    }

    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {

        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        invalidateSessionOnCredentialChange(request);
        boolean restServiceCalled = isRestServiceRequest(request);
        boolean openRestServiceCalled = isUnsecuredRequest(request);
        String acceptLanguageHeader = request.getHeader("Accept-Language");
        Locale requestLocale = TranslateUtil.getLocaleForRequestHeader(acceptLanguageHeader);

        if(openRestServiceCalled) {
            // set the locale before dropping out of the filter early so the rest service response is translated
            TranslateUtil.getInstance().setCurrentLocale(requestLocale);
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }
        try {


            boolean loginActionCalled = isLoginActionCalled(request);
            boolean isTool = new RequestHelper().isToolUserAgent(request);
            boolean isAjax = new RequestHelper().isAjaxRequest(request);
            boolean isReportLoginTimeout = Boolean.valueOf(request.getHeader(UCD_REPORT_LOGIN_TIMEOUT));

            if (loginActionCalled) {
                filterChain.doFilter(servletRequest, servletResponse);
                return;
            }

            HttpSession session = request.getSession();
            SecurityUser user = (SecurityUser) session.getAttribute(USER_SESSION_ATTRIB);
            LoginTasks login = getLoginTasks();
            if (user == null) {
                String requestedPath = requestToRedirectUrl(request);

                logger.debug("Attempt to access " + requestedPath + " by an unauthorized user.");
                session.setAttribute("requestedUrl", requestedPath);

                // try to authenticate the user without redirecting
                user = login.authenticateUser(request, response);
                // Set the current user (if one was authenticated) so we're logged in.
                UserLookup.setUser(user, requestLocale);
                if (user == null) {
                    TranslateUtil.getInstance().setCurrentLocale(requestLocale);
                }
                if (user != null && hasConflictingLoginUserNames(request)) {
                    // User names conflict, invalidate session and ask user to reauthenticate

                    request.getSession().invalidate();

                    requestAuthentication(response);
                    response.getWriter().write(TranslateUtil.getInstance().getValue(
                            "Error %s: Unauthorized. User must reauthenticate.", HttpServletResponse.SC_UNAUTHORIZED));
                }
                else if (user != null) {
                    // If the user has logged in we 1) cache the hash of the credentials for subsequent requests
                    // and 2) redirect the user to the originally requested path if the login was through an
                    // OpenID realm; otherwise the request continues down the chain.
                    saveCredentialHashToSession(request);

                    boolean isOpenID = false;
                    final TxManager txman = UDTxManagerLookup.get();
                    try {
                        txman.begin();

                        // Refresh the user since it is a transient object
                        user = FactoryLookup.getUserFactory().getUserById(user.getId());
                        isOpenID = user.getAuthenticationRealm().isOIDC();
                        txman.commit();
                    }
                    finally {
                        txman.end();
                    }

                    // OpenID logins that are not auth token logins are redirected back to the original request
                    if (isOpenID && !login.isAuthTokenUser()) {
                        session = request.getSession();
                        String origRequest = (String) session.getAttribute("requestedUrl");
                        if (StringUtils.isNotEmpty(origRequest)) {
                            session.removeAttribute("requestedUrl");

                            // send the redirect to the original requested page
                            if (logger.isDebugEnabled()) {
                                logger.debug("Redirecting to: " + origRequest);
                            }
                            response.sendRedirect(origRequest);
                        }
                    }
                    else {
                        filterChain.doFilter(servletRequest, servletResponse);
                    }
                }
                else if (restServiceCalled) {
                    // When user is not authenticated for the REST service, return an unauthorized error
                    if (isAjax && isReportLoginTimeout) {
                        response.setStatus(SC_LOGIN_TIMEOUT);
                    }
                    else {
                        requestAuthentication(response);
                    }
                    response.getWriter().write(TranslateUtil.i18n("Error %s: Unauthorized. "
                                                                + "You must be logged in or provide credentials.",
                                                                HttpServletResponse.SC_UNAUTHORIZED));
                }
                else if (login.isOpenIDReauth()) {
                    // do not continue processing anything in this case

                }
                else {
                    // When user is not authenticated for non-REST page, include
                    // a dispatch to the login servlet. The login servlet will redirect
                    // the user to the original location after successfully authenticating
                    // the user.

                    // If a cli client, send challenge so we get credentials in the next request
                    if (isTool) {
                        requestAuthentication(response);
                    }

                    if (logger.isDebugEnabled()) {
                        logger.debug("Forwarding to login: " + ViewLoginServlet.path());
                    }
                    servletContext.getRequestDispatcher(ViewLoginServlet.path()).forward(request, response);
                }
            }
            else {
                // Set the current user so this thread is logged in
                UserLookup.setUser(user, requestLocale);

                // user should be authenticated: validate the session
                TxManager txman = UDTxManagerLookup.get();
                try {
                    txman.begin();

                    // Refresh the user since it is a transient object
                    user = FactoryLookup.getUserFactory().getUserById(user.getId());
                    user.getAuthenticationRealm().getId();

                    // Don't allow system users to authenticate.
                    final SecurityConfiguration sc = SecurityConfiguration.getInstance();
                    if (sc.isSystemUserId(user.getId())) {
                        throw new AirSecurityException("User not permitted to authenticate");
                    }

                    boolean invalidate = false;

                    // Don't allow ghosted users to continue
                    if (user.isGhosted()) {
                        FactoryLookup.getAuditFactory().createAuditEntry(user.getName(), "Session Invalidate",
                                "Invalidating user session because user no longer exists",
                                                                         "SecurityUser", user.getName(), user.getId(), "Failure",
                                                                         true, null);
                        invalidate = true;
                    }

                    // Don't allow session to continue if ip address has changed
                    if (!isValidRemoteAddrForSession(session, request)) {
                        FactoryLookup.getAuditFactory().createAuditEntry(user.getName(), "Session Invalidate",
                                "Invalidating user session becaause ip address changed",
                                                                         "SecurityUser", user.getName(), user.getId(), "Failure",
                                                                         true, null);
                        invalidate = true;
                    }

                    if (invalidate) {
                        session.invalidate();
                        requestAuthentication(response);
                        return;
                    }
                }
                finally {
                    txman.end();
                }
                IdTokenProjection idToken = (IdTokenProjection) request.getSession().
                        getAttribute(OPENID_ID_TOKEN);
                boolean isOpenIDUser = idToken != null;
                if (isOpenIDUser && !isOpenIDSessionValid(idToken.getExpirationTime(), idToken.getIssueTime())) {
                    if (isAjax && isReportLoginTimeout) {
                        response.setStatus(SC_LOGIN_TIMEOUT);
                        response.getWriter().write(TranslateUtil.i18n("Error %s: Unauthorized. "
                                                                    + "You must be logged in or provide credentials.",
                                                                    HttpServletResponse.SC_UNAUTHORIZED));
                    }
                    else {
                        // reauthenticate with the OpenID provider here

                        txman = UDTxManagerLookup.get();
                        txman.begin();
                        try {


                            response.addCookie(CookieHelper.getInstance().createOpenIDCookie(request,
                                    user.getAuthenticationRealm().getId(), 1));
                            login.reauthenticateOpenID(request, response,
                                    user.getAuthenticationRealm().getId());
                            txman.commit();
                        }
                        catch (Exception e) {
                            logger.error("OpenID reauthentication failed", e);
                            request.getSession().invalidate();
                            requestAuthentication(response);
                        }
                        finally {
                            txman.end();
                        }
                    }
                }
                else {
                    // continue processing
                    assertSatisfiesRestrictionList(request);

                    // All requests but CLI require a csrf token to avoid double submit request forgery
                    boolean shouldValidateCSRFToken = false;
                    if (!isTool && (request.getMethod().equals("PUT") || request.getMethod().equals("POST")
                            || request.getMethod().equals("DELETE"))) {
                        shouldValidateCSRFToken = true;
                    }

                    if(hasConflictingLoginUserNames(request)) {
                        // User names conflict, invalidate session and ask user to reauthenticate

                        request.getSession().invalidate();

                        requestAuthentication(response);
                        response.getWriter().write(TranslateUtil.getInstance().getValue(
                                "Error %s: Unauthorized. User must reauthenticate.", HttpServletResponse.SC_UNAUTHORIZED));
                    }
                    else if(shouldValidateCSRFToken && !isCSRFTokenValid(request)) {
                        requestAuthentication(response);
                        response.getWriter().write(TranslateUtil.getInstance().getValue(
                                "Error %s: Unauthorized. Request is missing the stored CSRF token.", HttpServletResponse.SC_UNAUTHORIZED));
                    }
                    else {
                        // all is good, cache the credentials hash and continue processing
                        saveCredentialHashToSession(request);
                        filterChain.doFilter(servletRequest, servletResponse);
                    }
                }
            }

        }
        catch(IllegalStateException ise) {
            if(!ise.getMessage().contains("Session already invalidated")) {
                throw ise;
            }
        }
        finally {
            UserLookup.setUser(null);
        }
    }

    private static boolean isOpenIDSessionValid(long expirationTime, long issueTime) {
        long now = System.currentTimeMillis();
        if (expirationTime > 0 && now >= expirationTime) {
            return false;
        }
        if (issueTime > 0 && now >= issueTime + TimeUnit.MINUTES.toMillis(OPEN_ID_SESSION_LIMIT_MINUTES)) {
            return false;
        }
        return true;
    }

    private boolean isValidRemoteAddrForSession(HttpSession session, HttpServletRequest request) {
        // return true if the property enabling the ip binding is false
        return !isSessionIpBindingEnabled() ||
                // OR if the ip address in the request is the same as the ip address cached in the session
                   StringUtils.equals((String) session.getAttribute(REMOTE_ADDR_SESSION_ATTR), request.getRemoteAddr());
    }

    /**
     * Returns true if the system is configured to check the ip address of the client in
     * all secured requests to verify that the session ip address has not changed.
     */
    private boolean isSessionIpBindingEnabled() {
        return System.getProperty(SESSION_BINDING_ENABLED_PROPERTY,
                                  "false").equalsIgnoreCase("true");
    }

    private void assertSatisfiesRestrictionList(HttpServletRequest request) {
        List<VerbToUrl> restrictionList = (List<VerbToUrl>) request.getSession().getAttribute("restrictionList");
        if (restrictionList != null) {
            String method = request.getMethod();
            // Sanitize the URI and strip the context path before checking it against the auth token restrictions
            String url = "";
            try {
                url = new RequestHelper().stripContextPath(AuthToken.sanitizeUriForAuthTokenRestrictionCheck(request.getRequestURI()), request);
            } catch (DecoderException e) {
                throw new RuntimeException("Cannot decode url for auth token restriction check");
            }

            if ( endPointWhitelist.contains(url) ) {
                // Do not check against restriction list if the endpoint is whitelisted
                return;
            }

            if (!AuthToken.isValidRequest(method, url, request.getParameterMap(), restrictionList)) {
                 String message = method + " : " + url + " is not a valid endpoint to access with the provided auth token";
                throw new SecurityException(message);
            }
        }
    }

    public void init(FilterConfig config) {
        logger.debug("Filter initialized");
        servletContext = config.getServletContext();
    }


    public void destroy() {
        logger.debug("Filter destroyed");
    }

    protected LoginTasks getLoginTasks() {
        return new LoginTasks();
    }

    private boolean isUnsecuredRequest(HttpServletRequest request) {
        String uri = request.getRequestURI();
        String contextPath = servletContext.getContextPath();
        while (uri.contains("//")) {
            uri = uri.replace("//", "/");
        }

        if (uri.startsWith(contextPath))
            uri = uri.substring(contextPath.length());

        return uri.equals("/rest/agent/upgradeJar") ||
               uri.equals("/rest/relay/upgradeJar") ||
               uri.equals("/rest/agent/generateKey") ||
               uri.equals("/rest/csp/report") ||
               uri.equals("/rest/openid/auth") ||
               uri.equals(LogoutServlet.path());
    }

    private boolean isLoginActionCalled(HttpServletRequest request) {
        String path = request.getServletPath();
        List<String> loginPaths = List.of(LoginServlet.path(), ViewLoginServlet.path(),
                                            ViewLoginServlet.adminPath(), ViewLoginServlet.failed());
        return loginPaths.contains(path);
    }

    private boolean isRestServiceRequest(HttpServletRequest request) {
        String uri = request.getRequestURI();
        String contextPath = servletContext.getContextPath();

        while (uri.contains("//")) {
            uri = uri.replace("//", "/");
        }

        if (uri.startsWith(contextPath)) {
            uri = uri.substring(contextPath.length());
        }

        return StringUtils.startsWithAny(uri, REST_RESOURCE_PREFIXES);
    }

    private void requestAuthentication(HttpServletResponse response) {
        String challenge =
            "Basic realm=\"" + SystemConfiguration.getInstance().getProductDisplayName() + "\"";
        response.setHeader("WWW-Authenticate", challenge);
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    }

    private boolean isCSRFTokenValid(HttpServletRequest request) {
        String sessionId = (String) request.getSession().getAttribute(UCD_CSRF_TOKEN);

        String storedId = request.getHeader(UCD_CSRF_TOKEN);
        if (storedId == null) {
            storedId = request.getParameter(UCD_CSRF_TOKEN);
        }

        return StringUtils.equals(sessionId, storedId);
    }

    /**
     * Save the SHA-256 hash of the Authorization header in the session for later comparison.
     *
     */
    void saveCredentialHashToSession(HttpServletRequest request) {
        HttpSession session = request.getSession();

        String authorization = request.getHeader("Authorization");
        if (authorization == null) {
            return;
        }

        // Does not update the hash if it has already been set
        if (session.getAttribute(UCD_CREDENTIALS_HASH) != null) {
            return;
        }

        byte[] hash = IO.sha256Digester().digest(authorization.getBytes(StandardCharsets.UTF_8));
        session.setAttribute(UCD_CREDENTIALS_HASH, hash);

        if (logger.isDebugEnabled()) {
            String id = session.getId();
            logger.debug("Saved credential hash: session=" + id);
        }
    }

    /**
     * Compare the SHA-256 hash of the current Authorization header with the one in the session.
     * If they differ, invalidate the session.
     *
     */
    private void invalidateSessionOnCredentialChange(HttpServletRequest request) {
        String authorization = request.getHeader("Authorization");
        if (authorization == null) {
            return; // there is no Authorization header present; leave session as is
        }

        final HttpSession session = request.getSession(false);
        if (session == null) {
            return; // no session; that's fine
        }

        byte[] oldHash = (byte[]) session.getAttribute(UCD_CREDENTIALS_HASH);
        if (oldHash == null) {
            return; // no hash in session; nothing to compare against
        }

        byte[] newHash = IO.sha256Digester().digest(authorization.getBytes(StandardCharsets.UTF_8));
        if (!SecureEquals.secureEquals(oldHash, newHash)) {
            if (logger.isDebugEnabled()) {
                String id = request.getSession().getId();
                logger.debug("Invalidating session: authorization header credentials changed: session=" + id);
            }
            session.invalidate();
        }
    }

    /**
     * Returns true if the auth header username and the session username are different.
     * <p>This implementation assumes basic auth is being used.  The implementation may
     * need to be updated if other auth schemes are used.</p>
     *
     * @param request Http request coming in that may contain an authorization header and an existing session.
     * @return Returns true if a) the request contains an authorization header, b)
     *         the request contains an existing session, c) an authorization header token
     *         exists, d) a session user name exists, and e) the authorization header token
     *         username and session username are different.
     */
    private boolean hasConflictingLoginUserNames(HttpServletRequest request) {
        boolean hasConflicts = false;

        String authorization = request.getHeader("Authorization");
        if (authorization == null) {
            return hasConflicts; // there is no Authorization header present; leave session as is
        }

        String basicUserName = getBasicUserName(authorization);
        if (basicUserName != null && !basicUserName.equals("PasswordIsAuthToken")) {
            final HttpSession session = request.getSession(false);
            if (session == null) {
                return hasConflicts; // no session; that's fine
            }

            SecurityUser user = (SecurityUser) session.getAttribute(USER_SESSION_ATTRIB);
            if (user == null) {
                return hasConflicts;
            }

            String sessionUserName = user.getName();
            hasConflicts = !Objects.equals(sessionUserName.toLowerCase(), basicUserName.toLowerCase());
        }

        return hasConflicts;
    }

    private String getBasicUserName(String authorization) {
        BasicAuthHeaderParser authParser = new BasicAuthHeaderParser(authorization);
        if (authParser.parse() == true && authParser.isBasicAuth() == true) {
            return authParser.getUsername();
        }
        else {
            return null;
        }
    }
}
