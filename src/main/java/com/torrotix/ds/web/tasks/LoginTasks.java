/*
 * Authenticates web requests and serves the login, failed-login and logout flows. login() rejects
 * GET, calls the public authenticateUser and redirects on the result. authenticateUser tries
 * exactly one mechanism, in fixed priority: form username/password, login cookie, SSO header,
 * OpenID "state" parameter, then the Authorization header (Basic or X-UCD-UserID). Each mechanism
 * runs in its own transaction under the system user and resets to the nobody user afterwards. On
 * success the session is regenerated, a CSRF cookie is set, and the user and IP go into the
 * session. The mutable fields username, authToken, idToken and openIDReauth carry state from the
 * chosen authenticator to auditing, session setup and the public isOpenIDReauth/isAuthTokenUser
 * queries, so an instance holds the state of its last authentication.
 */
package com.torrotix.ds.web.tasks;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.web.controller.DynamicResponse;
import com.torrotix.commons.web.controller.ForwardResponse;
import com.torrotix.commons.web.controller.RedirectResponse;
import com.torrotix.commons.web.util.RequestHelper;
import com.torrotix.ds.HelperLookup;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.audit.AuditFactory;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.web.rest.OpenIDConnectResource;
import com.torrotix.ds.web.security.AuthenticationCallbackHandler;
import com.torrotix.ds.web.util.BasicAuthHeaderParser;
import com.torrotix.ds.web.util.CookieHelper;
import com.torrotix.ds.web.util.HttpAuthorizationHeaderHelper;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.AccessManagerFactory;
import com.torrotix.security.AuthToken;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.IdTokenProjection;
import com.torrotix.security.LocalAccessManager;
import com.torrotix.security.OpenIDAccessManager;
import com.torrotix.security.OpenIDCookie;
import com.torrotix.security.SecurityAuditHelper;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.SessionDetails;
import com.torrotix.security.authentication.openid.OpenIDAuthError;
import com.torrotix.security.authentication.sso.SingleSignOnLoginModule;
import com.torrotix.security.authorization.AuthorizationException;
import com.torrotix.security.persistence.AuthenticationRealmFactory;
import com.torrotix.security.persistence.UserFactory;
import com.torrotix.security.rest.authenticationrealm.AuthenticationRealmParam;

import java.net.URL;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import javax.security.auth.login.LoginException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Class for servicing login requests
 */
public class LoginTasks {
    // method names
    public static final String LOGIN_METHOD = "login";
    public static final String VIEW_LOGIN_METHOD = "viewLogin";
    public static final String LOGOUT_METHOD = "logout";
    
    /**
     * Request header read by authenticateUser. Its scheme selects Basic or X-UCD-UserID handling,
     * and it is consulted only when no earlier mechanism applied.
     */
    public static final String AUTHORIZATION_HEADER = "Authorization";
    
    /**
     * Form parameter holding a client-side path to return to after login. It is stripped of
     * leading separators before being appended to "/" or to the referer path.
     */
    public static final String REQUESTED_HASH = "requestedHash";
    
    /**
     * Used for any Authorization header that is blank, fails Basic parsing, or carries an
     * unrecognised scheme, so callers see one message for all three cases.
     */
    public static final String INVALID_BASIC_AUTH_TOKEN = "Bad basic authentication header";

    /**
     * Raised as a SecurityException by authenticateWithBasicAuth when the configuration requires
     * tokens and the Basic username is not the "PasswordIsAuthToken" marker.
     */
    public static final String REQUIRE_TOKEN_FOR_BASIC_AUTH = 
        "Basic authentication must use an Authentication Token";
    
    /**
     * Becomes true once a redirect to the OpenID provider has been written to the response, by
     * reauthenticateOpenID or by the retry path in authenticateOpenIDUser. Callers read it through
     * isOpenIDReauth. Nothing in this class sets it back to false.
     */
    private boolean openIDReauth = false;


    // A whitelist of specific end points which will always be allowed through, regardless of token restrictions
    private static final Set<String> endPointWhitelist = new HashSet<String>();

    // A whitelist of end point patterns which will always be allowed through, regardless of token restrictions
    private static final Set<String> endPointMaskWhitelist;

    static {
        // Static endpoints
        endPointWhitelist.add("/cli/application.wadl");
        // Exact matches against the sanitized, context-stripped URI in checkIfValidAuthTokenUsage.
        // A match returns false there before any token lookup, so these paths skip the token's
        // restriction check and never set the authToken field.
        endPointWhitelist.add("/rest/application.wadl");
        endPointWhitelist.add("/property/application.wadl");
        endPointWhitelist.add("/codestation/v1/application.wadl");
        endPointWhitelist.add("/security/application.wadl");

        // Wildcard endpoints
        endPointMaskWhitelist = new HashSet<String>();

        // Prefix entry tested with startsWith. The trailing slash means
        // "/rest/workflow/outputProps/abc" matches but "/rest/workflow/outputProps" itself does
        // not.
        endPointMaskWhitelist.add("/rest/workflow/outputProps/");
    }

    /**
     * Name of the user most recently handled by an authenticator. It is set before a failure can
     * be audited, so logFailedLogin and logSuccessfulLogin can read it. It holds the literal
     * "PasswordIsAuthToken" for token-based Basic auth, which is what isAuthTokenUser tests.
     */
    private String username;

    /**
     * Set only when checkIfValidAuthTokenUsage accepts a token for the requested method and URL.
     * authenticateUser copies its verb-to-URL map into the session as "restrictionList".
     */
    private AuthToken authToken;

    /**
     * The access manager provides authentication services
     */
    private final Supplier<LocalAccessManager> localAccessManagerFactory;

    /**
     * The factory to use for creating DFE tokens
     */
    private final DfeTokenFactory dfeTokenFactory;

    /**
     * The user factory.
     */
    private final UserFactory userFactory;

    /**
     * The system configuration.
     */
    private final SystemConfiguration systemConfiguration;

    /**
     * The helper factory to use for getting helper delegates
     */
    private final HelperLookup helperLookup;

    /**
     * OpenID resource handles the redirect between browser and identity provider
     */
    private final OpenIDConnectResource openIDConnectResource;

    /**
     * The token returned by an openid login, will be null if this is an internal user
     */
    private IdTokenProjection idToken;

    /**
     * The log4j logger.
     */
    private final Logger log;

    /**
     * Create an instance of this class.
     */
    public LoginTasks() {
        // Production wiring. The access manager is passed as a method reference, so every password
        // or SSO attempt calls AccessManagerFactory.getAccessManager afresh instead of caching one
        // manager.
        this(AccessManagerFactory::getAccessManager,
                new DfeTokenFactory(),
                FactoryLookup.getUserFactory(),
                SystemConfiguration.getInstance(),
                new HelperLookup(),
                new OpenIDConnectResource(),
                Logger.getLogger(LoginTasks.class));
    }

    /**
     * Create an instance of this class.
     * @param localAccessManagerFactory Non-null access manager supplier.
     * @param dfeTokenFactory Non-null DFE token factory.
     * @param userFactory Non-null user factory.
     * @param systemConfiguration Non-null system configuration.
     * @param helperLookup Non-null helper lookup.
     * @param openIDConnectResource OpenIDConnectResource to handle redirect to and from openID Provider
     * @param log Non-null logger.
     */
    public LoginTasks(final Supplier<LocalAccessManager> localAccessManagerFactory,
            final DfeTokenFactory dfeTokenFactory,
            final UserFactory userFactory,
            final SystemConfiguration systemConfiguration,
            final HelperLookup helperLookup,
            OpenIDConnectResource openIDConnectResource,
            final Logger log) {
        super();

        // Each dependency is checked right after it is assigned. A null argument makes the
        // constructor throw NullPointerException, so an instance is never left with a missing
        // collaborator.
        this.localAccessManagerFactory = localAccessManagerFactory;
        Objects.requireNonNull(localAccessManagerFactory);

        this.dfeTokenFactory = dfeTokenFactory;
        Objects.requireNonNull(dfeTokenFactory);

        this.userFactory = userFactory;
        Objects.requireNonNull(userFactory);

        this.systemConfiguration = systemConfiguration;
        Objects.requireNonNull(systemConfiguration);

        this.helperLookup = helperLookup;
        Objects.requireNonNull(helperLookup);

        this.openIDConnectResource = openIDConnectResource;
        Objects.requireNonNull(openIDConnectResource);

        this.log = log;
        Objects.requireNonNull(log);
    }

    /**
     * Creates a session if none exists, because the later login POST reads and writes session
     * attributes such as requestedUrl, loginFailed and loginErrorMsg. It also sets the shared
     * translation locale from Accept-Language before forwarding, so the JSP renders in the
     * browser's language.
     */
    private DynamicResponse viewPath(final HttpServletRequest request, String path) {
        request.getSession(true);
        String acceptLanguageHeader = request.getHeader("Accept-Language");
        Locale requestLocale = TranslateUtil.getLocaleForRequestHeader(acceptLanguageHeader);
        TranslateUtil.getInstance().setCurrentLocale(requestLocale);        

        return new ForwardResponse(path);
    }
    
    /**
     * Serve up the login page.
     * @param request servlet request object
     */
    public DynamicResponse viewLogin(final HttpServletRequest request) {
        // Forwards to the login JSP via viewPath, so the session and locale are prepared first.
        return viewPath(request, ViewLoginServlet.jspPath());
    }
    
    /**
     * Serve up the failed login page.
     * @param request servlet request object
     */
    public DynamicResponse viewFailed(final HttpServletRequest request) {
        // Same preparation as viewLogin, but forwards to the failed-login JSP.
        return viewPath(request, ViewLoginServlet.failedJsp());
    }

    /**
     * Validate the credentials and login the user.
     * @param request servlet request object
     * @param response servlet response object
     */
    public DynamicResponse login(final HttpServletRequest request,
                                 final HttpServletResponse response) {
        // Every path below assigns a redirect, either to the target page on success, to the
        // referer on a null user, or to the login view when an exception is thrown.
        DynamicResponse result = null;
        String acceptLanguageHeader = request.getHeader("Accept-Language");
        Locale requestLocale = TranslateUtil.getLocaleForRequestHeader(acceptLanguageHeader);
        // The locale is set before authenticating, so translated exception messages stored as
        // loginErrorMsg are in the request's language.
        TranslateUtil.getInstance().setCurrentLocale(requestLocale);
        
        String requestedHash = request.getParameter(REQUESTED_HASH);
        if (requestedHash != null) {
            // Leading '/', '\\' and whitespace are removed so the value stays relative. For
            // example "//a/b" becomes "a/b" and the success redirect becomes "/a/b".
            requestedHash = stripLeadingSeparators(requestedHash);
        }
        // getSession() creates a session if needed. requestedUrl is the page stored before the
        // user was sent to log in; OpenID logins also set it from the state cookie.
        String requestedUrl = (String) request.getSession().getAttribute("requestedUrl");
        
        try {
            // Credentials must not arrive on a GET. The exception is caught by the generic handler
            // below, logged at error level, and answered with a redirect to the login view.
            if (request.getMethod().equals("GET")) {
                throw new UnsupportedOperationException("Cannot submit login data over a GET request.");
            }

            String redirectUrl;
            // Returns null instead of throwing for LoginException, IllegalArgumentException and
            // OpenID failures. Other runtime exceptions, such as SecurityException from token
            // checks, reach the catch blocks here.
            SecurityUser user = authenticateUser(request, response);
            
            if (user != null) {
                // Success target priority is the form hash, then the stored requestedUrl, then
                // root. requestedUrl is removed when used, so a later login does not reuse it.
                if (requestedHash != null) {
                    redirectUrl = "/" + requestedHash;
                } else if (requestedUrl != null) {
                    // clear the requested URL
                    request.getSession().removeAttribute("requestedUrl");

                    redirectUrl = requestedUrl;
                }
                else {
                    redirectUrl = "/";
                }
            } 
            else {
                // failed login, redirect to login form
                // redirect back to the same url the login form was served on
                redirectUrl = new URL(request.getHeader("referer")).getPath();
                // Lets the login page show a failure notice. A null user from authenticateUser
                // also leaves loginErrorMsg in the session when a LoginException was the cause.
                request.getSession().setAttribute("loginFailed", true);
                // The hash is appended directly to the referer path with no separator. For
                // example, path "/login/" and hash "x" give "/login/x". A missing referer makes
                // the URL constructor throw, which the generic catch turns into a redirect to the
                // login view.
                if (requestedHash != null && !requestedHash.equals("")) {
                    redirectUrl += requestedHash;
                }
            }

            result = new RedirectResponse(redirectUrl);
        }
        catch (IllegalArgumentException e) {
            // Argument problems are logged at warn without a stack trace, unlike the error-level
            // logging of other exceptions below.
            log.warn("Error logging in: " + e.getMessage());
            result = new RedirectResponse(getViewLoginUrl());
        }
        catch (Exception e)  {
            log.error(e.getMessage(),e);
            result = new RedirectResponse(getViewLoginUrl());
        }
        finally {
            // put the user back to nobody
            UserLookup.setUser(UserLookup.getNobodyUser());
        }

        return result;
    }

    /**
     * Authenticates the request using, in order, the username/password
     * parameters of a POST request, the login-cookie, SSO, OpenID or an
     * HTTP authorization header.
     *
     * @param request servlet request object
     * @param response http servlet response
     * @return thin client user object
     */
    public SecurityUser authenticateUser(final HttpServletRequest request,
                                         final HttpServletResponse response) {
        // Stays null when no mechanism applies or one fails softly. The caller treats null as "not
        // logged in".
        SecurityUser user = null;

        // user credentials from POST request
        String username = null;
        String password = null;
        
        // Form credentials are read only from POST bodies. On a GET, username and password stay
        // null and the cookie/SSO/OpenID/header branches are tried instead.
        if ("POST".equals(request.getMethod())) {
            username = request.getParameter("username");
            password = request.getParameter("password");
        }
        
        // an HTTP authorization header, if any
        String authorizationHeader = request.getHeader(AUTHORIZATION_HEADER);
        // Captured before authentication so the address stored in the session and on the user
        // record is the one this request came from.
        String ipAddress = request.getRemoteAddr();

        // login cookie
        Cookie cookie = getLoginCookie(request);
        // Computed up front because the X-UCD-UserID scheme changes three later decisions: no
        // success audit, no invalidation of an existing session, and no new CSRF cookie when a
        // session already exists.
        boolean isUserIdAuthScheme = StringUtils.isNotEmpty(authorizationHeader)
            && "X-UCD-UserID".equals(HttpAuthorizationHeaderHelper.getAuthScheme(authorizationHeader));

        try {
            // Authentication lookups run as the system user. The finally block resets to nobody,
            // so that identity never outlives this block even when a mechanism throws.
            UserLookup.setUser(UserLookup.getSystemUser());

            // We can authenticate based on username/password, Login Cookie,
            // SSO, OpenID or Authorization header:
            if (username != null && password != null) {
                
                // This literal username is reserved for token-based Basic auth. Rejecting it in
                // the form throws a LoginException, which becomes loginErrorMsg in the session.
                if (username.equals("PasswordIsAuthToken")) {
                    log.warn("Invalid Login attempt with Auth Token through GUI");
                    throw new LoginException("Cannot log in with auth tokens through GUI");
                }

                // Authenticate with the user/password parameters.
                user = authenticateUser(request, response, username, password, false);
                // Reached only when the password check returned a user, because a failed check
                // throws before this line.
                userFactory.clearFailedLoginAttempts(user);
            }
            else if (cookie != null) {
                // The branches are exclusive and tried in order. A request with both a login
                // cookie and an Authorization header is authenticated by the cookie alone.
                user = authenticateCookie(request, response, cookie);
            }
            else if (isSSOUser(request)) {
                user = authenticateSSOUser(request);
            }
            else if (isOpenIDUser(request)) {
                user = authenticateOpenIDUser(request,response);
            }
            else if (authorizationHeader != null) {
                // Authenticate with the HTTP authorization header.
                user = authenticateWithHttpAuthorizationHeader(request,
                    response, authorizationHeader);
            }

            // The success audit runs in its own transaction, after the authenticator's transaction
            // has already ended.
            if (user != null) {
                TxManager txman = UDTxManagerLookup.get();
                txman.begin();
                try {
                    // X-UCD-UserID requests are not audited here. Every other mechanism writes a
                    // login-success entry.
                    if (!isUserIdAuthScheme) {
                        logSuccessfulLogin(user, request);
                    }
                } finally {
                    txman.end();
                }
            }
        }
        catch (IllegalArgumentException e) {
            // For example, an empty password from the form lands here. The user stays null and
            // only a warning is logged; no loginErrorMsg is stored.
            log.warn("Error logging in as " + username + ": " + e.getMessage());
        }
        catch (LoginException e) {
            // getSession(true) makes sure there is a session to carry the message to the login
            // page. Exceptions other than IllegalArgumentException and LoginException are not
            // caught here and propagate after the finally block.
            request.getSession(true).setAttribute("loginErrorMsg", e.getMessage());
            if (log.isDebugEnabled()) {
                if (username != null) {
                    log.debug(String.format("Authentication failed for user %s: %s", username,
                            e.getMessage()));
                } else {
                    log.debug(String.format("Authentication failed: %s", e.getMessage()));
                }
            }
            if (log.isTraceEnabled()) {
                log.trace("STACKTRACE", e);
            }
        }
        finally {
            // put the user back to nobody
            UserLookup.setUser(UserLookup.getNobodyUser());
        }

        // if we have a user that means the login was successful
        // so set the user into the session
        if (user != null) {
            // getSession(false) avoids creating a session just to invalidate it.
            HttpSession existingSession = request.getSession(false);

            // Prevent session fixation.  Regenerate the session ID
            // on authentication.  If we've already created a session
            // then invalidate it first (except for frontend users
            // and openid requests).
            if (existingSession != null && !isUserIdAuthScheme
                    && !isOpenIDUser(request)) {
                // Invalidating forces the next getSession() to issue a new session ID. OpenID
                // requests keep their session because authenticateOpenIDUser has just stored
                // requestedUrl in it, and invalidation would drop it.
                existingSession.invalidate();
            }

            // set a CSRF cookie unless a frontend user already has a session
            if (existingSession == null || !isUserIdAuthScheme) {
                // A fresh token is issued unless this is an X-UCD-UserID request that already has
                // a session, in which case that session keeps its existing token.
                setCSRF(request, response);
            }
            
            if (isOpenIDUser(request)) {
                try {
                    // The OpenID cookie is reissued with an auth-in-progress count of 0. This
                    // resets the retry counter that authenticateOpenIDUser checks on provider
                    // errors.
                    Cookie openIDCookie = getCookieHelper().createOpenIDCookie(
                            request, user.getAuthenticationRealm().getId(), 0);
                    response.addCookie(openIDCookie);
                }
                catch (Exception e) {
                    throw new RuntimeException("Error creating login cookie", e);
                }

                // idToken was set by authenticateOpenIDUser earlier in this same call.
                request.getSession().setAttribute("ID_TOKEN_EXPIRY", this.idToken);

            }

            // After the invalidation above, this getSession() creates the new session that
            // receives the user, address and CSRF attributes.
            request.getSession().setAttribute("user", user);
            request.getSession().setAttribute("UCD_REMOTE_ADDRESS", ipAddress);
            // Only token-based Basic auth reaches this. Both fields were set by
            // authenticateWithBasicAuth and checkIfValidAuthTokenUsage during this call, and the
            // token's allowed verb-to-URL map is kept for later requests in the session.
            if ("PasswordIsAuthToken".equals(this.username) && this.authToken != null) {
                try {
                    request.getSession().setAttribute("restrictionList", this.authToken.getVerbToUrls());
                } catch (JSONException e) {
                    throw new TranslatableException("Could not validate auth token request", e);
                }
            }
            // Persisted, with the login's other writes, after the session is populated.
            updateUserIpAddress(user, ipAddress);
        }

        return user;
    }

    /**
     * Drops the current session and sends the browser back to the OpenID provider, passing true as
     * the final argument to sendOpenIdRedirect; the debug message logged here describes this as
     * prompt=none. The requested path and query are kept so the provider can return the user to
     * the same place. If the redirect fails, the exception is only debug-logged and openIDReauth
     * stays false, so callers can tell no redirect was written.
     */
    public void reauthenticateOpenID(final HttpServletRequest request, final HttpServletResponse response, String realm) {
        if (log.isDebugEnabled()) {
            log.debug("Reauthenticating OpenID user with prompt=none");
        }

        // Invalidate the current session and redirect to auth provider, with prompt=none.
        // Try to preserve the return url.
        HttpSession session = request.getSession(false);
        if (session != null) {
            session.invalidate();
        }
        OpenIDConnectResource openidResource = getOpenIDConnectResource();
        String requestedPath = request.getRequestURI();
        // Removes the context path so the stored path is relative to the application. For example
        // "/ctx/rest/x" with context "/ctx" becomes "/rest/x".
        requestedPath = StringUtils.removeStart(requestedPath, request.getContextPath());
        if (request.getQueryString() != null) {
            requestedPath += "?" + request.getQueryString();
        }
        try {
            openidResource.sendOpenIdRedirect(response, new AuthenticationRealmParam(realm), requestedPath, true);
            openIDReauth = true;
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Exception reauthenticating", e);
            }
        }
    }

    private void setCSRF(HttpServletRequest request, HttpServletResponse response) {
        // A random UUID is stored in both the cookie and the session attribute under the same
        // name, so the two copies can be compared on later requests.
        String sessionCookieValue = UUID.randomUUID().toString();

        Cookie sessionCookie = new Cookie("UCD_CSRF_TOKEN", sessionCookieValue);
        // The cookie is marked Secure only when the request itself came over a secure connection.
        // Path "/" makes the browser send it to every path of the host.
        sessionCookie.setSecure(request.isSecure());
        sessionCookie.setPath("/");
        response.addCookie(sessionCookie);
        // getSession() here returns the session created after invalidation, so the token is tied
        // to the regenerated session ID.
        request.getSession().setAttribute("UCD_CSRF_TOKEN", sessionCookieValue);
    }

    /**
     * Logout the user.
     * @param request servlet request object
     * @param response servlet response object
     */
    public DynamicResponse logout(HttpServletRequest request, HttpServletResponse response) {
        // The default is the local logout page. Users from a single-sign-on realm are instead sent
        // to that realm's "logout-url" property as an external redirect.
        DynamicResponse result = new ForwardResponse(LogoutServlet.jsp());
        
        // getSession() creates a session if none exists; with no "user" attribute only the
        // invalidation and cookie revocation below take effect.
        HttpSession session = request.getSession();
        SecurityUser currentUser = (SecurityUser) session.getAttribute("user");
        if (currentUser != null) {
            
            // When enabled, incrementing the stored security version on logout is a configuration
            // choice applied to the user record itself.
            if (systemConfiguration.isLogoutIncrementsSecurityVersion()) {
                userFactory.incrementSecurityVersion(currentUser);
            }
            
            // check auth realm type 
            String authRealmId = currentUser.getAuthenticationRealm().getId();
            // The realm is resolved by the id stored on the session user, using the lookup variant
            // that runs without security checks.
            AuthenticationRealm authRealm = getAuthenticationRealmFactory().
                                      getAuthenticationRealmByIdWithoutSecurity(authRealmId);
            if (SingleSignOnLoginModule.class.getName().equals(authRealm.getLoginModuleClassName())) {
                String logoutUrl = authRealm.getProperty("logout-url");
                log.debug(logoutUrl);
                result = (new RedirectResponse(logoutUrl)).setExternal(true);
            }
            
            // audit the logout
            getAuditFactory().createAuditEntry(currentUser, "Logout", "Logout",
                    currentUser.getClass().getSimpleName(), currentUser.getName(), currentUser.getId(), "Success");
        }
        
        // Invalidation happens for every caller, with or without a user. The login, OpenID and
        // OpenID-state cookies are then revoked on the response.
        session.invalidate();
        
        // destroy the login-cookie
        getCookieHelper().revokeLoginCookie(request, response);

        // destroy any openID cookies
        getCookieHelper().revokeOpenIDCookie(request, response);
        getCookieHelper().revokeOpenIDStateCookie(request, response);

        return result;
    }
    
    /**
     * Protected accessor over the injected resource, used by reauthenticateOpenID and the OpenID
     * retry path.
     */
    protected OpenIDConnectResource getOpenIDConnectResource() {
        return openIDConnectResource;
    }

    private String getViewLoginUrl() {
        // Target of every exception redirect in login().
        return ViewLoginServlet.path();
    }

    /**
     * Removes leading slashes, backslashes and whitespace/control characters
     * so the value stays relative to the path it is appended to.
     */
    private static String stripLeadingSeparators(String value) {
        // Skips any leading '/', '\\' or character at or below space (control characters and
        // whitespace), then returns the rest. For example "/\\ a/b" gives "a/b"; an empty or
        // all-separator value gives "".
        int start = 0;
        while (start < value.length()) {
            char c = value.charAt(start);
            if (c != '/' && c != '\\' && c > ' ') {
                break;
            }
            start++;
        }
        return value.substring(start);
    }
    

    /**
     * Authenticates the user with an HTTP authorization header
     * (Basic or X-UCD-UserID scheme).
     * @param authHeader The authorization header value.
     * @return thin client user object
     */
    private SecurityUser authenticateWithHttpAuthorizationHeader(
        final HttpServletRequest request,
        final HttpServletResponse response,
        String authHeader)
        throws LoginException {

        // A blank header is rejected with the same message as an unparseable one.
        if (authHeader.trim().length() > 0) {
            SecurityUser result = null;

            // Only two schemes are accepted. Any other value goes to the default branch and
            // becomes a LoginException.
            String scheme = HttpAuthorizationHeaderHelper.getAuthScheme(authHeader);
            switch (scheme) {
                case "Basic":
                    result = authenticateWithBasicAuth(request, response, authHeader);
                    break;

                case "X-UCD-UserID":
                    result = authenticateWithEncryptedUserId(
                        request.getMethod(),
                        request.getRequestURI(),
                        HttpAuthorizationHeaderHelper.getAuthParam(authHeader));
                    if (result != null) {
                        // The id of a user authenticated by the X-UCD-UserID scheme is recorded in
                        // the session. A null result, from any of the silent rejections in
                        // authenticateWithEncryptedUserId, stores nothing.
                        request.getSession().setAttribute("frontendUserId", result.getId());
                    }
                    break;

                default:
                    throw loginError(INVALID_BASIC_AUTH_TOKEN, null);
            }

            return result;
        }
        else {
            throw loginError(INVALID_BASIC_AUTH_TOKEN, null);
        }
    }

    private SecurityUser authenticateWithBasicAuth(
        final HttpServletRequest request,
        final HttpServletResponse response,
        String authHeader)
        throws LoginException {

        String username = null;
        String password = null;
        boolean overrideMaintenanceMode = false;
        // Parses the whole header. A parse failure is a LoginException, while a parsed non-Basic
        // scheme is an UnsupportedOperationException, which authenticateUser does not catch.
        BasicAuthHeaderParser basicAuthParser = new BasicAuthHeaderParser(authHeader);
        // parse the auth header
        if (!basicAuthParser.parse()) {
            throw loginError(INVALID_BASIC_AUTH_TOKEN, null);
        }

        if (!basicAuthParser.isBasicAuth()) {
            throw new UnsupportedOperationException("Only Basic authentication is supported");
        }

        try {
            // pull out username and password
            username = basicAuthParser.getUsername();
            password = basicAuthParser.getPassword();

            // contruct the auth token to pass into authenticateUser()
            if ("PasswordIsAuthToken".equals(username)) {
                this.username = username;
                overrideMaintenanceMode = checkIfValidAuthTokenUsage(password, request);
                password = createJsonAuthToken(password, request.getRemoteAddr());
            }
            else if (systemConfiguration.isRequireTokenForBasicAuth()) {
                throw new SecurityException(REQUIRE_TOKEN_FOR_BASIC_AUTH);
            }
        }
        catch (LoginException loginError) {
            // set the correct username for audit
            // when failing authorization
            this.username = username;
            logFailedLogin(request, null);
            throw loginError;
        }
        catch (RuntimeException runtimeError) {
            // Rethrow any RuntimeException unchanged.
            throw runtimeError;
        }
        // The JSON token string travels as the password. The overrideMaintenanceMode flag comes
        // from the accepted token, and stays false for whitelisted paths and plain passwords.
        return authenticateUser(request, response, username, password, overrideMaintenanceMode);
    }


    private SecurityUser authenticateWithEncryptedUserId(
        String method,
        String path,
        String authParam)
        throws LoginException {
        
        // Every pre-database rejection returns null instead of throwing, so authenticateUser sees
        // no user and stores no loginErrorMsg. Only an unknown user id raises a LoginException.
        SecurityUser result = null;
        
        if (log.isDebugEnabled()) {
            log.debug(String.format("Authenticating with %s : method={%s} path={%s}",
                    "X-UCD-UserID",
                    StringUtil.escapeJava(method),
                    StringUtil.escapeJava(path)));
        }
        
        // Without a helper, tokens cannot be checked at all, so every X-UCD-UserID request is
        // refused.
        DfeTokenHelper helper = helperLookup.getDfeTokenHelper();
        if (helper == null) {
            if (log.isDebugEnabled()) {
                log.debug("Authentication rejected: DFE token helper not set");
            }
            return null;
        }
        
        // check things that don't require db access 
        // before we open a database session
        
        DfeToken token;
        try {
            // Builds the token from the header parameter together with the request method and
            // path. This binds the token to this request before the helper's HMAC and timestamp
            // checks.
            token = dfeTokenFactory.createFromRequest(authParam, method, path);
        }
        catch (DfeToken.BadDfeTokenException e) {            
            if (log.isDebugEnabled()) {
                log.debug("Authentication rejected: bad DFE token: bad header", e);
            }
            return null;
        }
        
        if (!helper.isValidHmac(token)) {
            if (log.isDebugEnabled()) {
                log.debug("Authentication rejected: bad DFE token: bad HMAC");
            }
            return null;
        }
        
        // The debug line prints now, the token stamp and the helper's epsilon, so a rejection can
        // be checked by hand against the allowed window.
        if (!helper.isValidTimestamp(token)) {
            if (log.isDebugEnabled()) {
                log.debug(String.format("Authentication rejected: bad DFE token: timestamp out of range: now=%d stamp=%d epsilon=%d",
                        System.currentTimeMillis(), token.getTimestamp(), helper.getTimestampEpsilon()));
            }
            return null;
        }
        
        // The transaction is opened only after the checks that need no database have passed. It is
        // ended in the finally block without a commit, since nothing is written.
        UDTxManagerLookup.get().begin();
        try {
            String userId = token.getUserId();
            
            // get the user object from the factory
            SecurityUser user = userFactory.getUserById(userId);
            
            // throw exception if the user isn't found
            if (user == null) {
                throw loginError("User not found for id: " + userId, null);
            }
            
            // keep the username for exception messages
            this.username = user.getName();

            result = user;
        }
        // done with this transaction
        finally {
            UDTxManagerLookup.get().end();
        }
        
        return result;
    }

/**
     * Checks that the request may be made with the given auth token.
     * @param authTokenText authToken text string
     * @param request servlet request (for uri, method, params)
     * @return whether the auth token overrides maintenance mode
     * @throws LoginException if the auth token is invalid
     */
    private boolean checkIfValidAuthTokenUsage(String authTokenText, HttpServletRequest request)
        throws LoginException {

        // Stays false unless a token is found and accepted. Whitelisted paths return false before
        // any lookup.
        boolean authTokenOverridesMaintenanceMode = false;

        // get values from the request
        String url;
        try {
            // The URI is sanitized and its context path removed, so the whitelist and token
            // restrictions compare application-relative paths. A decoding failure is rethrown as
            // RuntimeException, not LoginException.
            url = new RequestHelper().stripContextPath(
                AuthToken.sanitizeUriForAuthTokenRestrictionCheck(request.getRequestURI()), request);
        } catch (DecoderException e1) {
            throw new RuntimeException("Cannot decode url for auth token restriction check");
        }
        String method = request.getMethod();

        // The full parameter map is handed to the token's restriction check along with the method
        // and URL.
        @SuppressWarnings("unchecked")
        Map<String, String[]> params = request.getParameterMap();

        // whitelisted endpoints are always allowed
        if (endPointWhitelist.contains(url)) {
            return false;
        }

        // whitelist endpoints matching these patterns
        for (String mask : endPointMaskWhitelist) {
            if (url.startsWith(mask)) {
                return false;
            }
        }

        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            // Fetch auth token from token text
            AuthToken token = FactoryLookup.getAuthTokenFactory().
                        getAuthTokenByToken(authTokenText);
            // The text is first tried as a raw token. If that finds nothing, it is parsed as JSON
            // and its "token" field is looked up. Unparseable JSON, a missing field, or an unknown
            // value all give the same LoginException.
            if (token == null) {
                try {
                    JSONObject json = new JSONObject(authTokenText);
                    String jsonTokenString = json.optString("token");
                    if (StringUtils.isEmpty(jsonTokenString)) {
                        throw new LoginException("user provided an invalid auth token");
                    } else {
                        token = FactoryLookup.getAuthTokenFactory().
                                getAuthTokenByToken(jsonTokenString);
                        if (token == null) {
                            throw new LoginException("user provided an invalid auth token");
                        }
                    }
                } catch (JSONException jsonException) {
                    throw new LoginException("user provided an invalid auth token");
                }
            }
            // A token valid for this method, URL and parameters is kept in the authToken field and
            // its maintenance-mode override is returned. Otherwise a SecurityException is thrown,
            // which authenticateWithBasicAuth rethrows without auditing.
            if (token.isValidAuthTokenRequest(method, url, params)) {
                this.authToken = token;
                authTokenOverridesMaintenanceMode = token.getOverrideMaintenanceMode();
            } else {
                String message = method + " : " + url +
                    " is not a valid endpoint to access with the provided auth token";
                throw new SecurityException(message);
            }
        }
        finally {
            // The transaction ends without a commit because the check only reads.
            txman.end();
        }

        return authTokenOverridesMaintenanceMode;
    }

    /**
     * Authenticates the user with the given username and password.
     * @param username The user's credentials.
     * @param password The user's credentials.
     * @return thin client user object
     * @throws LoginException on an invalid password
     */
    private SecurityUser authenticateUser(
                                      final HttpServletRequest request,
                                      final HttpServletResponse response,
                                      String username,
                                      String password,
                                      boolean overrideMaintenanceMode)
                                                   throws LoginException {

        // Set first, so a failed password check is audited under the attempted name.
        this.username = username;
        SecurityUser securityServerUser = null;

        TxManager txman = UDTxManagerLookup.get();

        txman.begin();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());

            try {
                // An empty or null password raises IllegalArgumentException. The public
                // authenticateUser logs it at warn and returns null without a failure audit.
                if (StringUtils.isEmpty(password)) {
                    throw new IllegalArgumentException("Password is empty.");
                }

                log.trace("Authenticating as " + username);

                // A fresh access manager is fetched per attempt from the supplier.
                LocalAccessManager accessManager = localAccessManagerFactory.get();
                AuthenticationCallbackHandler callbackHandler =
                    new AuthenticationCallbackHandler(username, password);
                
                try {
                    // authenticate the user
                    securityServerUser =
                            accessManager.authenticate(callbackHandler, username);
                }
                catch (LoginException e) {
                    // Failures are audited here, under the username set above, before rethrowing
                    // to the caller's LoginException handler.
                    logFailedLogin(request, null);
                    throw e;
                }
                
                log.trace("Authenticated as " + securityServerUser.getName());
    
                String rememberMyLogin = request.getParameter("rememberMe");
                // Boolean.valueOf accepts "true" in any letter case. Any other value, or an absent
                // parameter, means no persistent login cookie.
                if (Boolean.valueOf(rememberMyLogin)) {
                    // flush before creating the cookie
                    txman.getSession().flush();
                    try {
                        int keepMeLoggedInHours = systemConfiguration.
                            getKeepMeLoggedInHours();
                        // The cookie lifetime comes from the keep-me-logged-in hours
                        // configuration. Any failure while building it becomes a RuntimeException,
                        // which skips the commit below.
                        Cookie cookie = getCookieHelper().createLoginCookie(request,
                                 securityServerUser, keepMeLoggedInHours);
                        response.addCookie(cookie);
                    }
                    catch (Exception e) {
                        throw new RuntimeException("Error creating login cookie", e);
                    }
                }
            }
            finally {
                // put the user back to nobody
                UserLookup.setUser(UserLookup.getNobodyUser());
            }
            // Commit is reached only when authentication and any cookie creation succeeded. The
            // outer finally always ends the transaction.
            txman.commit();

        }
        finally {
            txman.end();
        }
        
        // The override flag is set on the returned user after the transaction has ended.
        securityServerUser.setOverrideMaintenanceMode(overrideMaintenanceMode);

        return securityServerUser;
    }


    /**
     * Any failure ends in the outer catch below, which revokes the OpenID cookie, marks the
     * session with loginFailed and loginErrorMsg, and returns null instead of throwing. A provider
     * error with retries left also returns null, but with a redirect already written and
     * openIDReauth set.
     */
    private SecurityUser authenticateOpenIDUser(final HttpServletRequest request,
                                                final HttpServletResponse response)
            throws LoginException {
        if (log.isTraceEnabled()) {
            log.trace("Authenticating using OpenID Connect");
        }

        SecurityUser securityServerUser = null;
        TxManager txman = UDTxManagerLookup.get();

        txman.begin();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());

            try {
                OpenIDAccessManager accessManager = AccessManagerFactory.getOpenIDAccessManager();
                AuthenticationCallbackHandler callbackHandler =
                        new AuthenticationCallbackHandler(null, null, request);
                try {
                    // authenticate the user
                    SessionDetails details =
                            accessManager.authenticate(callbackHandler);

                    securityServerUser = details.getSecurityUser();

                    this.username = securityServerUser.getName();
                    this.idToken = details.getIdToken();
                    // The post-login target comes from the state cookie. A missing cookie throws a
                    // LoginException, which the catch blocks below audit and then swallow.
                    request.getSession().setAttribute("requestedUrl", getRedirectFromStateCookie(request));
                } catch (OpenIDAuthError e) {
                    try {
                        Cookie cookie = getOpenIDCookie(request);
                        // Without the OpenID cookie there is no realm or retry count to use, so
                        // the error cannot be retried.
                        if (cookie == null) {
                            throw new LoginException("Exception authenticating with OpenID Provider: " + e.getMessage());
                        }
                        OpenIDCookie openIDCookie = getCookieHelper().extractOpenIDCookie(getOpenIDCookie(request));
                        // Detect repeated redirect with error in response
                        if (openIDCookie.getAuthInProgress() > 1) {
                            throw new LoginException("Repeated auth exceptions from OpenID Provider: " + e.getMessage());
                        }
                        // Redirect back to identity provider
                        response.addCookie(getCookieHelper().createOpenIDCookie(request,
                                openIDCookie.getRealmId(), openIDCookie.getAuthInProgress() + 1));
                        // Sends the browser back to the same realm's provider with the original
                        // redirect target. The user stays null for this request.
                        getOpenIDConnectResource().redirectWithAuthRequest(
                                new AuthenticationRealmParam(openIDCookie.getRealmId()),
                                getRedirectFromStateCookie(request),
                                request,
                                response, false);
                        openIDReauth = true;
                    } catch (LoginException e1) {
                        // Sibling catch clauses do not catch each other's throws, so each failure
                        // path audits exactly once before the outer catch takes over.
                        logFailedLogin(request, "OpenID User");
                        throw e1;
                    } catch (Exception e1) {
                        logFailedLogin(request, "OpenID User");
                        throw new LoginException(e1.getMessage());
                    }
                } catch (LoginException e) {
                    logFailedLogin(request, "OpenID User");
                    throw e;
                } catch (Exception e) {
                    // Wrap other exceptions in a LoginException with the original message.
                    logFailedLogin(request, "OpenID User");
                    // Non-login exceptions are wrapped with the same message, and the original is
                    // kept as the cause.
                    LoginException le = new LoginException(e.getMessage());
                    le.initCause(e);
                    throw le;
                }

                if (securityServerUser != null) {
                    log.trace("Authenticated as " + securityServerUser.getName());
                }
            } catch (Exception e) {
                if (log.isDebugEnabled()) {
                    log.debug("Exception attempting to authenticate OpenID User: ", e);
                    log.debug("Revoking the OpenID cookie if exists");
                }

                // Revoking the cookie resets the retry state, so the next OpenID attempt starts
                // without the failed round's count.
                getCookieHelper().revokeOpenIDCookie(request, response);

                request.getSession(true).setAttribute("loginFailed", true);
                request.getSession().setAttribute("loginErrorMsg", e.getMessage());
            }
            finally {
                // put the user back to nobody
                UserLookup.setUser(UserLookup.getNobodyUser());
            }

            // Reached even after a failure, because the catch above swallows it. The audit rows
            // written during this method are committed here.
            txman.commit();
        }
        finally {
            txman.end();
        }

        return securityServerUser;
    }

    /**
     * Passes a null username and gives the callback handler the request, so the access manager can
     * take the identity from the request itself. Failures are audited as "SSOUser" and propagate
     * as LoginException.
     */
    private SecurityUser authenticateSSOUser(final HttpServletRequest request)
            throws LoginException {

        log.trace("Authenticating using SSO");
        SecurityUser securityServerUser = null;
        TxManager txman = UDTxManagerLookup.get();

        txman.begin();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());

            try {
                LocalAccessManager accessManager = localAccessManagerFactory.get();
                AuthenticationCallbackHandler callbackHandler =
                        new AuthenticationCallbackHandler(null, null, request);
                try {
                    // authenticate the user
                    securityServerUser = accessManager.authenticate(callbackHandler, null);
                    this.username = securityServerUser.getName();
                } catch (LoginException e) {
                    logFailedLogin(request, "SSOUser");
                    throw e;
                }
                log.trace("Authenticated as " + securityServerUser.getName());
            }
            finally {
                // put the user back to nobody
                UserLookup.setUser(UserLookup.getNobodyUser());
            }

            txman.commit();
        }
        finally {
            txman.end();
        }

        return securityServerUser;
    }

    private boolean isOpenIDUser(final HttpServletRequest httpRequest) {
            // Any "state" parameter, even an empty one, counts as an OpenID callback.
            // authenticateUser calls this up to three times per request.
            return httpRequest.getParameter("state") != null;
    }

    private boolean isSSOUser(final HttpServletRequest httpRequest) {
        // Scans every realm inside a transaction. It is true as soon as any single-sign-on realm's
        // configured "user-header" is present on the request.
        boolean result = false;
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            for (AuthenticationRealm authRealm : getAuthenticationRealmFactory().getAllAuthenticationRealms()) {
                if (SingleSignOnLoginModule.class.getName().equals(authRealm.getLoginModuleClassName())) {
                    String headerName = authRealm.getProperty("user-header");
                    if (httpRequest.getHeader(headerName) != null) {
                        result = true;
                        break;
                    }
                }
            }
            // Committed and returned inside the try, so the finally block still ends the
            // transaction on every path.
            txman.commit();
            return result;
        }
        finally {
            txman.end();
        }
    }

    /**
     * Authenticates the user with a credentials cookie using the access manager.
     * @param request HttpServletRequest object
     * @param response HttpServletResponse object
     * @param cookie the cookie to authenticate with
     * @return thin client user object
     * @throws AuthorizationException on an invalid cookie
     */
    private SecurityUser authenticateCookie(final HttpServletRequest request,
            final HttpServletResponse response, Cookie cookie)
            throws AuthorizationException {

        // Any failure while reading the cookie revokes the login cookie before throwing, so the
        // browser does not keep presenting it.
        log.trace("Authenticating with cookie");
        SecurityUser user;
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            // Credentials are extracted inside a transaction, which is ended in the finally block
            // without a commit.
            user = getCookieHelper().extractCredentials(cookie);
        } catch (AuthorizationException e) {
            getCookieHelper().revokeLoginCookie(request, response);
            throw e;
        } catch (Exception e) {
            getCookieHelper().revokeLoginCookie(request, response);
            throw new AuthorizationException("Error authenticating cookie!", e);
        } finally {
            txman.end();
        }
        
        // A cookie that decodes but names no known user is revoked too, and null is returned so
        // the other branches in authenticateUser are not tried.
        if (user == null) {
            // cookie was valid but user was not found.
            getCookieHelper().revokeLoginCookie(request, response);
        } else {
            // set username for audit messages.
            this.username = user.getName();
        }
        
        return user;
    }
    
    /**
     * Gets the user's credentials from the login cookie.
     * @return The login cookie if found, else null.
     */
    private Cookie getLoginCookie(final HttpServletRequest request) {
        return getCookieHelper().getCookieByName(request, "login-cookie");
    }

    private Cookie getOpenIDCookie(final HttpServletRequest request) {
        return getCookieHelper().getCookieByName(request, "openid-cookie");
    }

    private String getRedirectFromStateCookie(final HttpServletRequest request) throws Exception {
        Cookie cookie = getCookieHelper().getCookieByName(request, "state-cookie");
        if (cookie == null) {
            throw new LoginException("OpenID State cookie not found.");
        } else {
            // The returned value is the redirect stored in the state cookie. A missing cookie
            // throws a LoginException, which the OpenID catch blocks audit.
            return getCookieHelper().extractStateCookie(cookie).getRedirect();
        }
    }

    /**
     * tries to parse a JsonAuthToken.  If it fails to parse as JSON, it then
     * tries to parse as a UUID.
     *
     * @param password token string
     * @param remoteHost the host the request came from
     * @return JSON token string including the host
     */
    private String createJsonAuthToken(String password, String remoteHost) throws LoginException {
        // Accepts either a JSON object or a bare UUID string. For example, a bare UUID becomes an
        // object whose "token" is that UUID, and both forms then receive a "host" entry set to the
        // client address.
        JSONObject token = null;
        try {
            token = new JSONObject(password);
        } catch (JSONException e) {
            // not json
        }

        if (token == null) {
            UUID val;
            try {
                val = UUIDUtil.fromString(password);
                token = new JSONObject();
                // The UUID is re-serialised with toString, so the stored form is canonical
                // regardless of how it was parsed.
                token.put("token", val.toString());
            } catch (JSONException|IllegalArgumentException e) {
                throw loginError("Invalid token value", e);
            }
        }

        try {
            // put replaces any "host" the caller placed in the JSON, so the address always comes
            // from the request.
            token.put("host", remoteHost);
        } catch (JSONException e) {
            throw loginError("Cannot parse auth token", e);
        }
        return token.toString();
    }
    
    /**
     * Helper method used to create a LoginException with the given
     * message, including the message of the cause if any.
     * 
     * @param message The exception error message.
     * @param cause The Throwable instance that caused the exception.
     */
    private LoginException loginError(String message, Throwable cause) {
        // Appends the cause's message when there is one. For example "Invalid token value" with
        // cause message "bad" gives "Invalid token value: bad". The cause is attached either way.
        if (cause != null) {
            String cm = cause.getMessage();
            if (cm != null) {
                message += ": " + cm;
            }
        }
        
        return (LoginException) new LoginException(message).initCause(cause);
    }

    /**
    * Generate an audit description field for the login attempt
    * @param request HttpServletRequest
    * @param name Type of user failed (Ex. SSOUser)
    */    
    private String getLoginDescription(HttpServletRequest request, String name) {
        // The first matching URI prefix wins, and the context path is not stripped. For example
        // "/rest/x" with name "PasswordIsAuthToken" gives "Login Attempt from REST Call using
        // AuthToken"; an unmatched URI leaves just "Login Attempt".
        String description = "Login Attempt";
        String type = request.getRequestURI();

        if (type.startsWith("/cli")) {
            description += " from CLI";
        }
        else if (type.startsWith("/tasks/LoginTasks/")) {
            description += " from GUI";
        }
        else if (type.startsWith("/rest") || type.startsWith("/security") ||
                 type.startsWith("/property") || type.startsWith("/codestation")) {
            description += " from REST Call";
        }

        if (name.equals("PasswordIsAuthToken")) {
            description += " using AuthToken";
        }
        return description;
    }

    /**
    * Write an Audit Entry for a failed login
    * @param request The HttpServletRequest
    * @param noUserString The string to display when no User exists
    */
    private void logFailedLogin(HttpServletRequest request, String noUserString) {

        String name;
        // A non-empty label such as "OpenID User" or "SSOUser" replaces the tracked username,
        // which may not be known yet for those flows.
        if (StringUtils.isNotEmpty(noUserString)) {
            name = noUserString;
        }
        else {
            name = this.username;
        }
        String description = getLoginDescription(request, name);

        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            // The failure entry records the name, description and client address. It runs and
            // commits in its own transaction, separate from any authentication transaction.
            SecurityAuditHelper.saveLoginFailedAuditEntry(name,
                description, request.getRemoteAddr());
            txman.commit();
        }
        finally {
            txman.end();
        }
    }

    /**
    * Write an Audit Entry for a successful login
    * @param user The SecurityUser object
    */
    private void logSuccessfulLogin(SecurityUser user, HttpServletRequest request) {

        // Uses the tracked username rather than user.getName(), so token logins are described
        // "using AuthToken".
        String description = getLoginDescription(request, this.username);

        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {

            SecurityAuditHelper.saveLoginSuccessAuditEntry(user,
                description);
            txman.commit();
        }

        finally {
            txman.end();
        }
    }

    /**
     * Update the current IP address of the user
     * @param user The SecurityUser object
     * @param remoteAddress The IP Address of the Web Client
     */
    private void updateUserIpAddress(SecurityUser user, String remoteAddress) {
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            // The address is committed after the session has been populated, with the rest of the
            // login's writes on the user's row (failed attempts, last login): commitAndBegin commits
            // even inside the request's transaction, so the request does not hold that row while it
            // runs.
            userFactory.setUserIPAddress(user, remoteAddress);
            txman.commitAndBegin();
        }

        finally {
            txman.end();
        }
    }
    
    /**
     * Convenience method for getting and authentication realm factory.
     * 
     * @return The auth realm factory.
     */
    private AuthenticationRealmFactory getAuthenticationRealmFactory() {
        // Looked up on each call, with no caching in this class.
        return FactoryLookup.getAuthenticationRealmFactory();
    }

    /**
     * Convenience method for getting the audit factory.
     * @return Non-null audit factory.
     */
    private AuditFactory getAuditFactory() {
        return FactoryLookup.getAuditFactory();
    }

    public boolean isOpenIDReauth() {
        // True after this instance has written a redirect to the OpenID provider. It is never
        // reset within this class.
        return openIDReauth;
    }

    public boolean isAuthTokenUser() {
        // Reflects the last authentication handled by this instance, since username is only ever
        // overwritten, never cleared.
        return "PasswordIsAuthToken".equals(this.username);
    }

    /**
     * Retrieve the CookieHelper instance.
     * @return Non-null cookie helper instance.
     */
    protected CookieHelper getCookieHelper() {
        // Fetched from the helper lookup on every call, with no caching in this class.
        return helperLookup.getCookieHelper();
    }
}
