/*
 * Carries out the server side of an OpenID Connect authorization code login for one authentication
 * realm. A caller first gets the provider's response with resolveAuthCode, may check
 * isSelectedRealm, then calls performTokenFlow. That method parses the redirect URI, checks its
 * state against the state cookie, exchanges the code with the cookie's PKCE verifier at the
 * realm's token endpoint, and validates the returned ID token's signature, issuer, audience and
 * nonce. requestUserinfo can then fetch claims with the access token. Endpoints, client
 * credentials, issuer and JWKS location all come from realm properties, and failures surface as
 * LoginException.
 */
package com.torrotix.security.authentication.openid;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.util.DefaultResourceRetriever;
import com.nimbusds.jwt.JWT;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.pkce.CodeVerifier;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.openid.connect.sdk.AuthenticationErrorResponse;
import com.nimbusds.openid.connect.sdk.AuthenticationResponse;
import com.nimbusds.openid.connect.sdk.AuthenticationResponseParser;
import com.nimbusds.openid.connect.sdk.AuthenticationSuccessResponse;
import com.nimbusds.openid.connect.sdk.Nonce;
import com.nimbusds.openid.connect.sdk.OIDCError;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponse;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponseParser;
import com.nimbusds.openid.connect.sdk.UserInfoRequest;
import com.nimbusds.openid.connect.sdk.UserInfoResponse;
import com.nimbusds.openid.connect.sdk.validators.IDTokenValidator;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.web.util.CookieHelper;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.authentication.OIDCAuthResponseCallback;
import com.torrotix.security.persistence.AuthNonceFactory;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;

import org.apache.log4j.Logger;

public class OpenIDUtil {   
    /**
     * Source of stored nonces; only validateNonce reads it, to match the ID token's nonce against
     * ones recorded earlier.
     */
    private AuthNonceFactory nonceFactory;

    public OpenIDUtil(AuthNonceFactory nonceFactory) {
        this.nonceFactory = nonceFactory;
    }
    
    /**
     * Takes the nonce factory from FactoryLookup; the other constructor lets a caller supply its
     * own.
     */
    public OpenIDUtil() {
        this(FactoryLookup.getAuthNonceFactory());
    }

    
    private final static Logger log = Logger.getLogger(OpenIDUtil.class);
    
    /**
     * Resolves the authorization code for a callback
     * @param callbackHandler the callback handler
     * @return the resolved callback
     */
    public OIDCAuthResponseCallback resolveAuthCode(CallbackHandler callbackHandler) throws LoginException {
        // Without a handler there is no way to pull the provider's response out of the request, so
        // this is a login failure rather than a null result.
        if (callbackHandler == null) {
            throw new LoginException("No CallbackHandler Specified");
        }
        
        OIDCAuthResponseCallback authCodeCallback = new OIDCAuthResponseCallback();
        Callback[] callbacks = {authCodeCallback};
        
        try {
            callbackHandler.handle(callbacks);
            
        }
        catch (UnsupportedCallbackException | ClassCastException e) {
            // A handler that cannot fill this callback type yields null instead of an exception,
            // so callers must check for null before using the result; any other handler failure
            // becomes a LoginException with the cause attached.
            return null;
        }
        catch (Exception e) {
            LoginException le = new LoginException("Error resolving the authorization code");
            le.initCause(e);
            throw le;
        }
        
        return authCodeCallback;
    }
    
    /**
     * Determines if this is the realm that was previously chosen by the user.
     */
    public boolean isSelectedRealm(AuthenticationRealm thisRealm, OIDCAuthResponseCallback authCodeCallback)
            throws LoginException {
        try {
            // The realm ID is read from the state cookie set when the login began; any exception
            // while reading it is wrapped as a LoginException instead of returning false.
            String cookieRealm = CookieHelper.getInstance()
                    .extractStateCookie(authCodeCallback.getCookie()).getRealmId();
            return thisRealm.getId().equals(cookieRealm);
        }
        catch (Exception e) {
            LoginException le = new LoginException("Failed to extract authentication realm from OpenID state cookie");
            le.initCause(e);
            throw le;
        }
    }
    
    /**
     * Performs the OIDC token flow
     * @param realm  the Authentication realm
     * @param authCodeCallback the callback holding the authentication response
     * @return the Token Response 
     */
    public OIDCTokenResponse performTokenFlow(AuthenticationRealm realm, OIDCAuthResponseCallback authCodeCallback)
            throws LoginException {
        
        // Parse the authentication response from the callback
        AuthenticationResponse authResp;
        try {
            // The callback URI carries the provider's redirect parameters, either a code and state
            // or an error; a malformed URI or unparseable response fails the login.
            authResp = parseAuthenticationResponse(new URI(authCodeCallback.getUri()));
        }
        catch (ParseException | URISyntaxException e) {
            throw new LoginException(String.format("Error parsing authentication response: %s", 
                authCodeCallback.getUri()));
        }
        
        // Check for errors indicating login is required
        if (authResp instanceof AuthenticationErrorResponse) {
            ErrorObject error = authResp.toErrorResponse().getErrorObject();

            if (log.isDebugEnabled()) {
                String errorMessage = String.format("Auth error response from OpenID Connect Provider: %s",
                    error.getCode());
                if (error.getDescription() != null) {
                    errorMessage += " - " + error.getDescription();
                }
                log.debug(errorMessage);
            }

            // These four codes mean the provider needs the user to interact (log in, pick an
            // account or consent), so they raise OpenIDAuthError; every other error code becomes a
            // plain LoginException with code and description.
            if (error.equals(OIDCError.ACCOUNT_SELECTION_REQUIRED)
                    || error.equals(OIDCError.CONSENT_REQUIRED)
                    || error.equals(OIDCError.INTERACTION_REQUIRED)
                    || error.equals(OIDCError.LOGIN_REQUIRED)) {
                throw new OpenIDAuthError();
            }
            
            throw new LoginException((error.getCode() + ": " + error.getDescription()));
            
        }
        
        // Assert matching state on success
        AuthenticationSuccessResponse successResponse = (AuthenticationSuccessResponse) authResp;
        // Reaching here means the parser returned a success response, so the cast above holds; the
        // state must match before the code is spent, and the returned cookie also supplies the
        // PKCE verifier.
        StateCookie stateCookie = assertMatchingState(authCodeCallback, successResponse);
        
        // Get the ID token
        AuthorizationCode code = successResponse.getAuthorizationCode();
        // The client-id and client-secret realm properties authenticate this server at the token
        // endpoint, and the client ID is also the audience the ID token must name.
        ClientID clientID = new ClientID(realm.getProperty("client-id"));
        Secret clientSecret = new Secret(realm.getProperty("client-secret"));
        
        OIDCTokenResponse tokenSuccessResponse = getIdToken(realm, stateCookie.getCodeVerifier(), code,
                clientID, clientSecret);
        
        // Token response
        JWT idToken = tokenSuccessResponse.getOIDCTokens().getIDToken();
        log.trace("Received ID Token response");
        
        // Assert token response 
        assertValidTokenResponse(realm, idToken, clientID);
        log.trace("Validated ID Token response");
        return tokenSuccessResponse;
    }
    
    /**
     * These protected one-line factories wrap the library's parsers, requests and validator, so a
     * subclass can replace any network or parsing step without touching the flow methods.
     */
    protected AuthenticationResponse parseAuthenticationResponse(URI uri) throws ParseException {
        return AuthenticationResponseParser.parse(uri);
    }
    
    protected TokenResponse parseTokenResponse(HTTPResponse response) throws ParseException {
        return OIDCTokenResponseParser.parse(response);
    }
    
    protected TokenRequest createTokenRequest(URI uri, ClientAuthentication clientAuth, AuthorizationCodeGrant authGrant) {
        return new TokenRequest(uri, clientAuth, authGrant);
    }
    
    protected IDTokenValidator createValidator(Issuer iss, ClientID clientID, JWSAlgorithm jwsAlg, URL jwkSetURL) {
        // The JWKS fetch timeouts come from the system properties jwks.connect.timeout and
        // jwks.read.timeout, each defaulting to 500 milliseconds when unset or not an integer.
        return new IDTokenValidator(iss, clientID, jwsAlg, jwkSetURL, new DefaultResourceRetriever(
                Integer.getInteger("jwks.connect.timeout", 500), Integer.getInteger("jwks.read.timeout", 500)));
    }
    
    protected UserInfoRequest createUserInfoRequest(BearerAccessToken token, String userinfoEndpoint) throws URISyntaxException {
        return new UserInfoRequest(new URI(userinfoEndpoint), token);
    }
    
    protected UserInfoResponse parseUserInfoResponse(HTTPResponse httpResponse) throws ParseException {
        return UserInfoResponse.parse(httpResponse);
    }
    
    /**
     * Checks whether the state in the state cookie matches the AuthenticationSuccessResponse
     * 
     * @param authCodeCallback The callback holding the state cookie
     * @param successResponse The authorization code flow response
     * 
     * @return The extracted state cookie
     * 
     * @throws LoginException If states don't match
     */
    public StateCookie assertMatchingState(OIDCAuthResponseCallback authCodeCallback,
            AuthenticationSuccessResponse successResponse) throws LoginException {
        StateCookie stateCookie;
        
        // A missing cookie fails before any parsing; the state comparison below is what ties the
        // provider's response to the login this cookie was issued for.
        if (authCodeCallback.getCookie() == null) {
            throw new LoginException("State cookie not found");
        }
        
        try {
            stateCookie = CookieHelper.getInstance().extractStateCookie(authCodeCallback.getCookie());
        }
        catch (Exception e) {
            LoginException le = new LoginException("Error extracting state from cookie");
            le.initCause(e);
            throw le;
        }
                
        if (!successResponse.getState().equals(stateCookie.getState())) {
            throw new LoginException("State does not match");
        }
        return stateCookie;
    }
    
    public OIDCTokenResponse getIdToken(AuthenticationRealm realm, CodeVerifier codeVerifier,
            AuthorizationCode code, ClientID clientID, Secret clientSecret) throws LoginException {
        
        // Construct the code grant from the code obtained from the authz endpoint and the original
        // callback URI used at the authz endpoint
        URI tokenEndpoint;
        URI callback;
        try {
            tokenEndpoint = new URI(realm.getProperty("token-endpoint"));
            // The redirect URI sent with the grant must equal the one used at the authorization
            // endpoint, built here as the server's external URL plus a trailing slash; the code
            // verifier is null when the cookie held none.
            callback = new URI(SystemConfiguration.getInstance().getExternalURL() + '/');
        }
        catch (URISyntaxException e) {
            LoginException le = new LoginException("Error parsing token endpoint or callback uri");
            le.initCause(e);
            throw le;
        }
        AuthorizationCodeGrant codeGrant = new AuthorizationCodeGrant(code, callback, codeVerifier);
        // Client credentials are sent in an HTTP Basic authorization header, the
        // client_secret_basic method.
        ClientSecretBasic basic = new ClientSecretBasic(clientID, clientSecret);
        
        if (log.isTraceEnabled()) {
            log.trace(String.format("Requesting auth token: tokenEndpoint={%s} clientId={%s} callback={%s}",
                tokenEndpoint, clientID, callback));
        }
        
        // Make the token request
        TokenRequest request = createTokenRequest(tokenEndpoint, basic, codeGrant);
        
        // Response and success/error handling
        TokenResponse tokenResponse;
        try {
            // send() performs the blocking HTTP request; network errors and unparseable bodies
            // both become a LoginException with the cause kept.
            tokenResponse = parseTokenResponse(request.toHTTPRequest().send());
        }
        catch (IOException | ParseException e) {
            LoginException le = new LoginException("Failed to parse ID token response");
            le.initCause(e);
            throw le;
        }

        if (!tokenResponse.indicatesSuccess()) {
            ErrorObject err = tokenResponse.toErrorResponse().getErrorObject();
            throw new LoginException(String.format("Failed to retrieve OpenID ID token %s: %s",
                    err.getCode(), err.getDescription()));
        }
        
        // The cast relies on parseTokenResponse producing an OIDCTokenResponse on success, as the
        // default OIDCTokenResponseParser does; it carries both the ID token and the access token.
        return (OIDCTokenResponse) tokenResponse.toSuccessResponse();
    }
    
    /**
     * Signature and claims are checked first, and only a token that passes has its nonce looked
     * up, so an invalid token never reaches the nonce store.
     */
    public void assertValidTokenResponse(AuthenticationRealm realm, JWT idToken, ClientID clientID)
            throws LoginException {
        // Validate token
        Nonce tokenNonce = validateToken(realm, idToken, clientID);

        // Validate nonce
        validateNonce(tokenNonce);
    }
    
    protected Nonce validateToken(AuthenticationRealm realm, JWT idToken, ClientID clientID)
            throws LoginException {
        // Get JWT to validate: issuer to verify ID token against, JWS algorithm to verify ID token with,
        // JWK set URL to read public keys from.
        Issuer iss;
        JWSAlgorithm jwsAlg; 
        URL jwkSetURL; 
        iss = new Issuer(realm.getProperty("issuer"));
        // Only RS256-signed ID tokens are accepted; keys come from the realm's jwks-uri and the
        // issuer claim must equal the realm's issuer property.
        jwsAlg = JWSAlgorithm.RS256;
        try {
            jwkSetURL = new URL(realm.getProperty("jwks-uri"));
        }
        catch (MalformedURLException e) {
            LoginException le = new LoginException("Failed to parse JWKS property");
            le.initCause(e);
            throw le;
        }

        IDTokenValidator validator = createValidator(iss, clientID, jwsAlg, jwkSetURL);
        Nonce tokenNonce;

        try {
            // Passing null as the expected nonce skips the library's own nonce comparison; the
            // nonce is instead returned and checked against the store by validateNonce, so a token
            // without one is rejected just below.
            tokenNonce = validator.validate(idToken, null).getNonce();
        }
        catch (Exception e) {
            LoginException le = new LoginException("Exception validating ID Token");
            le.initCause(e);
            throw le;
        }
        if (tokenNonce == null) {
            throw new LoginException("Missing ID Token nonce");
        }

        return tokenNonce;
    }
    
    protected void validateNonce(Nonce tokenNonce) throws LoginException {
        try {
            AuthNonce authNonce;
            
            // A nonce with no stored match fails the login; a matching one must also pass the
            // factory's validate check, and failing that is reported as expiry.
            if ((authNonce = nonceFactory.getNonceAndDelete(tokenNonce)) == null) {
                throw new LoginException("ID Token nonce does not match an existing nonce: " + tokenNonce);
            }

            if (!nonceFactory.validate(authNonce)) {
                throw new LoginException("ID Token nonce is expired");
            }
        }
        catch (LoginException e) {
            // LoginExceptions from the checks above are rethrown as they are, so their messages
            // are not replaced by the generic wrapper below.
            throw e;
        }
        catch (Exception e) {
            LoginException le = new LoginException("Error validating Nonce");
            le.initCause(e);
            throw le;
        }
    }
    
    /**
     * Requests token information from the userinfo endpoint
     * 
     * @param realm Authentication realm
     * @param token Bearer access token
     * 
     * @return The claim data for the user
     * @throws Exception 
     */
    public ClaimData requestUserinfo(AuthenticationRealm realm ,BearerAccessToken token) 
    		throws Exception {
    	// Unlike the token flow, errors here are not wrapped: URI, network and parse failures
    	// propagate with their own types, and only an error response from the endpoint becomes a
    	// LoginException.
    	String userinfoEndpoint = realm.getProperty("userinfo-endpoint");
    	HTTPResponse httpResponse;
        UserInfoResponse userInfoResponse;
        
        if (log.isTraceEnabled()) {
            log.trace(String.format("Requesting User Info: infoEndpoint={%s}",
                userinfoEndpoint));
        }

        // Make UserInfo request
        httpResponse = createUserInfoRequest(token, userinfoEndpoint).toHTTPRequest().send();
        userInfoResponse = parseUserInfoResponse(httpResponse);

        // Success/error handling
        if (!userInfoResponse.indicatesSuccess()) {
            ErrorObject err = userInfoResponse.toErrorResponse().getErrorObject();
            throw new LoginException(String.format("The request for UserInfo failed %s: %s",
                    err.getCode(), err.getDescription()));
        }
        // ClaimData is built only from a successful UserInfo response.
        return new ClaimData(userInfoResponse.toSuccessResponse());
    }
}
