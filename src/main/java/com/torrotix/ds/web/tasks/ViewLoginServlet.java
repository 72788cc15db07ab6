/*
 * Serves GET requests for the login pages inside a persistence transaction. doGet reads the
 * login-enabled authentication realms and picks a forced OpenID Connect realm only when exactly
 * one such realm exists. Otherwise, or for the /admin servlet path, it renders the normal login
 * page through LoginTasks. With a forced realm, it shows the failure page if the session marks a
 * failed login, and otherwise rebuilds the requested path and hands it to OpenIDConnectResource
 * for the redirect.
 */
package com.torrotix.ds.web.tasks;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.web.rest.OpenIDConnectResource;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.rest.authenticationrealm.AuthenticationRealmParam;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;

/**
 * This servlet shows the login page, or, when the only login-enabled realm forces OpenID Connect,
 * redirects through {@link OpenIDConnectResource} to complete the login there.
 */
public class ViewLoginServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    public static String jspPath() {
        return "/WEB-INF/jsps/login.jsp";
    }


    public static String failedJsp() {
        return "/WEB-INF/jsps/openIDLoginError.jsp";
    }


    public static String path() {
        return "/tasks/LoginTasks/viewLogin";
    }


    /**
     * Yields "/tasks/LoginTasks/viewLogin/failed".
     */
    public static String failed() {
        return ViewLoginServlet.path() + "/failed";
    }


    public static String adminPath() {
        return "/admin";
    }


    @Override
    protected void doGet(
            HttpServletRequest request,
            HttpServletResponse response)
    throws ServletException {
        try {
            AuthenticationRealm openIDRealm = null;

            TxManager txman = UDTxManagerLookup.get();
            // The transaction opens before the realm lookup and always ends in the finally block;
            // only the redirect branch commits.
            txman.begin();

            try {
                List<AuthenticationRealm> realms =
                    FactoryLookup.getAuthenticationRealmFactory().getAuthenticationRealmsWithLoginEnabled();
                if (realms.size() == 1 && realms.get(0).isForceOIDC()) {
                    openIDRealm = realms.get(0);
                }

                // The /admin path always gets the local login page, even when a realm forces
                // OpenID Connect.
                if (ViewLoginServlet.adminPath().equals(request.getServletPath()) || openIDRealm == null) {
                    new LoginTasks()
                            .viewLogin(request)
                            .respond(request, response);
                    return;
                }

                if (loginFailed(request.getSession())) {
                    new LoginTasks()
                            .viewFailed(request)
                            .respond(request, response);
                } else {
                    String requestedPath = request.getRequestURI();
                    // Strips the context path; for example, context "/ds" and URI
                    // "/ds/tasks/LoginTasks/viewLogin" give "/tasks/LoginTasks/viewLogin", which
                    // the next check turns into "/".
                    requestedPath = StringUtils.removeStart(requestedPath, request.getContextPath());
                    // Redirect / on the old login page to / on openIDConnect
                    if (requestedPath.equals(path())) {
                        requestedPath = "/";
                    }

                    // Reinsert queryString back in from old urls like
                    // "/login?error=codeNotMatching&state=somestate"
                    if (request.getQueryString() != null) {
                        requestedPath = requestedPath + "?" + request.getQueryString();
                    }
                    new OpenIDConnectResource().sendOpenIdRedirect(response,
                            new AuthenticationRealmParam(openIDRealm),
                            requestedPath,
                            false);
                    txman.commit();

                }
            }
            finally {
                txman.end();
            }

        }
        catch (ServletException e) {
            throw e;
        }
        catch (InvocationTargetException e) {
            // Unwraps reflection failures so that the ServletException carries the exception
            // thrown by the invoked code.
            throw new ServletException(e.getTargetException());
        }
        catch (Exception e) {
            throw new ServletException(e);
        }

    }


    private boolean loginFailed(HttpSession session) {
        if (session == null) {
            return false;
        }
        // A missing session or attribute counts as not failed; a present value must be a Boolean
        // or the cast throws ClassCastException.
        Object loginFailed = session.getAttribute("loginFailed");
        if (loginFailed == null) {
            return false;
        }

        return ((Boolean) loginFailed).booleanValue();
    }
}
