/*
 * Starts an OpenID Connect authorization-code login for a realm. The POST /openid/auth endpoint
 * first normalizes the requested hash into a path beginning with "/". setupReauth then looks at
 * any existing "openid-cookie" and either leaves it, revokes it, or reissues it flagged as in
 * progress. Finally sendOpenIdRedirect builds a PKCE-protected authentication request for the
 * realm's provider and redirects the browser there. The nonce is stored with an expiry, and the
 * state, target path, realm id and code verifier go into a state cookie for when the provider
 * returns.
 */
package com.torrotix.ds.web.rest;

import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;
import com.nimbusds.oauth2.sdk.pkce.CodeVerifier;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.Nonce;
import com.nimbusds.openid.connect.sdk.OIDCScopeValue;
import com.nimbusds.openid.connect.sdk.Prompt;
import com.torrotix.commons.web.util.RequestHelper;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.web.util.CookieHelper;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.OpenIDCookie;
import com.torrotix.security.rest.authenticationrealm.AuthenticationRealmParam;

import java.net.URI;
import java.util.Calendar;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@Path("/openid")
public class OpenIDConnectResource {
    static final Logger log = Logger.getLogger(OpenIDConnectResource.class);
    /**
     * Added to the current time in sendOpenIdRedirect to give the stored nonce's expiry.
     */
    private final int NONCE_EXPIRATION_MINUTES = 15;

    @POST
    @Path("/auth")
    public void redirectWithAuthRequest(@FormParam("realm") AuthenticationRealmParam authenticationRealm,
                    @FormParam("requestedHash") String redirectPath,
                    @Context HttpServletRequest request,
                    @Context HttpServletResponse response,
                    @FormParam("prompt") @DefaultValue("false") boolean promptNone) throws Exception {

        // For example, "dashboard" becomes "/dashboard", null or "" becomes "/", and "/x" stays
        // unchanged.
        if (!StringUtils.startsWith(redirectPath, "/")) {
            if (!StringUtils.isNotEmpty(redirectPath)) {
                redirectPath = "/";
            } else {
                redirectPath = "/" + redirectPath;
            }
        }

        // setupReauth runs first so that its cookie changes go out on the same response as the
        // redirect.
        setupReauth(request, response, authenticationRealm);
        sendOpenIdRedirect(response, authenticationRealm, redirectPath, promptNone);
    }

    /**
     * Send the OpenID redirect to the identity provider
     * @param response
     * @param authenticationRealm
     * @param redirectPath
     * @param promptNone asks the provider not to prompt the user
     * @throws Exception
     */
    public void sendOpenIdRedirect(HttpServletResponse response, 
                                   AuthenticationRealmParam authenticationRealm,
                                   String redirectPath, 
                                   boolean promptNone) throws Exception {

        // Resolves the realm parameter as the system user, so the lookup does not depend on the
        // caller's permissions.
        AuthenticationRealm realm = UserLookup.doAsSystemUser(authenticationRealm::getValue);
        String authEndpoint = realm.getProperty("auth-endpoint");
        ClientID clientID = new ClientID(realm.getProperty("client-id"));

        // Asks for the openid, profile and email scopes, with "code" as the response type below.
        Scope scope = new Scope(OIDCScopeValue.OPENID, OIDCScopeValue.PROFILE, OIDCScopeValue.EMAIL);
        URI callback = new URI(SystemConfiguration.getInstance().getExternalURL() + "/");
        // The Nimbus no-argument constructor generates a random state value. It is echoed back by
        // the provider and also kept in the state cookie.
        State state = new State();

        Calendar nonceExpCalendar = Calendar.getInstance();
        nonceExpCalendar.add(Calendar.MINUTE, NONCE_EXPIRATION_MINUTES);

        Nonce nonce = new Nonce();
        // Stores the nonce with an absolute expiry in epoch milliseconds, which is now plus 15
        // minutes.
        FactoryLookup.getAuthNonceFactory().createAuthNonce(nonce.toString(), nonceExpCalendar.getTimeInMillis());

        // Only the S256 challenge derived from this verifier goes into the redirect URL. The
        // verifier itself travels in the state cookie.
        CodeVerifier codeVerifier = new CodeVerifier();

        if (log.isDebugEnabled()) {
            log.debug(String.format("Generating authentication redirect: clientID=%s authEndpoint=%s", clientID, authEndpoint));
        }

        AuthenticationRequest.Builder authReqBuilder = new AuthenticationRequest.Builder(new ResponseType("code"), scope, clientID, callback)
                        .endpointURI(new URI(authEndpoint))
                        .state(state)
                        .nonce(nonce)
                        .codeChallenge(codeVerifier, CodeChallengeMethod.S256);

        // prompt=none asks the provider to answer without user interaction.
        if (promptNone) {
            authReqBuilder.prompt(new Prompt(Prompt.Type.NONE));
        }

        AuthenticationRequest authRequest = authReqBuilder.build();
        // The cookie and header must be set before sendRedirect, because sendRedirect commits the
        // response.
        Cookie cookie = CookieHelper.getInstance().createStateCookie(state, redirectPath, realm.getId(), codeVerifier);
        response.addCookie(cookie);
        response.setHeader("origin", SystemConfiguration.getInstance().getExternalURL());
        response.sendRedirect(authRequest.toURI().toString());
    }

    /**
     * Setup authentication checking against the configured IDP
     * @param request
     * @param response
     * @param authenticationRealm
     * @throws Exception
     */
    protected void setupReauth(HttpServletRequest request, HttpServletResponse response, AuthenticationRealmParam authenticationRealm) throws Exception {
        AuthenticationRealm realm = UserLookup.doAsSystemUser(authenticationRealm::getValue);
        Cookie cookie = CookieHelper.getInstance().getCookieByName(request, "openid-cookie");

        // With no earlier cookie there is nothing to reset, and the redirect proceeds.
        if (cookie == null) {
            return;
        }

        try {
            OpenIDCookie openIDCookie = CookieHelper.getInstance().extractOpenIDCookie(cookie);
            // The cookie already carries the in-progress flag, so it is revoked rather than
            // flagged a second time.
            if (openIDCookie.getAuthInProgress() > 0) {
                CookieHelper.getInstance().revokeOpenIDCookie(request, response);
                return;
            }

            // Make sure old OpenIDCookies are from the same realm we're logging into
            if (!realm.getId().equals(openIDCookie.getRealmId())) {
                CookieHelper.getInstance().revokeOpenIDCookie(request, response);
                return;
            }
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Authentication failed: Error parsing OpenID Cookie");
            }

            CookieHelper.getInstance().revokeOpenIDCookie(request, response);
            return;
        }

        // reset OpenID cookie with the auth-in-progress flag set
        if (!new RequestHelper().isAjaxRequest(request)) {
            if (log.isTraceEnabled()) {
                log.trace("Triggering reauthentication flow for user with OpenID Cookie");
            }

            try {
                response.addCookie(CookieHelper.getInstance().createOpenIDCookie(request, realm.getId().toString(), 1));
            } catch (Exception e) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Failed to create OpenID Cookie %s", e.getMessage()));
                }

                CookieHelper.getInstance().revokeOpenIDCookie(request, response);
            }
        }
    }
}
