/*
 * Authenticates a user through the OpenID Connect authorization code flow as a JAAS login module.
 * The container calls initialize to supply the subject, callback handler and realm, then login,
 * then commit or abort, and later logout. login exchanges the authorization code for tokens
 * through OpenIDUtil and fills username, fullName and userEmail from the ID token, falling back to
 * the userinfo endpoint. commit turns those fields into a SecurityUser through SsoUtil and stores
 * it, with the ID token, in the subject. The succeeded and commitSucceeded flags carry state
 * between these phases.
 */
package com.torrotix.security.authentication.openid;

import com.nimbusds.jwt.JWT;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponse;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.authentication.OIDCAuthResponseCallback;
import com.torrotix.security.authentication.SsoUtil;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * OpenID Connect (code flow) login module for SSO
 */
public class OpenIDLoginModule implements LoginModule {

    private CallbackHandler callbackHandler;

    protected Subject subject;
    
    /**
     * ID token from the token response; login sets it and commit adds it to the subject's private
     * credentials.
     */
    private JWT idToken;
    private SecurityUser committedUser;
    private boolean succeeded = false;
    
    /**
     * Names of realm properties that hold the provider's endpoints, client credentials, key set
     * location and issuer.
     */
    public final static String AUTH_ENDPOINT_PROPERTY = "auth-endpoint";
    public final static String TOKEN_ENDPOINT_PROPERTY = "token-endpoint";
    public final static String USERINFO_ENDPOINT_PROPERTY = "userinfo-endpoint";
    public final static String CLIENT_ID_PROPERTY = "client-id";
    public final static String CLIENT_SECRET_PROPERTY = "client-secret";
    public final static String JWKS_URI_PROPERTY = "jwks-uri";
    public final static String ISSUER_PROPERTY = "issuer";
    
    
    private String username;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    private String userEmail;

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }
    
    private String fullName;

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    private static final Logger log = Logger.getLogger(OpenIDLoginModule.class);

    /**
     * Passed unchanged to createUserAsNeeded during commit.
     */
    protected Map<String, Callback[]> authorizationCallbacks = 
            new HashMap<String, Callback[]>();
    
    private AuthenticationRealm realm;
    
    /**
     * Set by commit once a user has been added; abort uses it to decide whether that user and the
     * token must be removed from the subject.
     */
    private boolean commitSucceeded;
    
    protected SsoUtil util;
    protected OpenIDUtil openIDUtil;

    /**
     * Constructor
     */
    public OpenIDLoginModule() {
        util = new SsoUtil("OpenID");
        openIDUtil = new OpenIDUtil();
    }

    /**
     * Initialize
     */
    @Override
    public void initialize(
            Subject pSubject,
            CallbackHandler pCallbackHandler,
            Map<String, ?> pSharedState,
            Map<String, ?> pOptions) {

        callbackHandler = pCallbackHandler;
        subject = pSubject;

        // The realm comes from the login option named AuthenticationRealm. It supplies the
        // claim-name settings and is handed to every OpenIDUtil call.
        realm = (AuthenticationRealm) pOptions.get("AuthenticationRealm");
    }

    /**
     * Login
     */
    @Override
    public boolean login() throws LoginException {
        OIDCAuthResponseCallback authCodeCallback = openIDUtil.resolveAuthCode(callbackHandler);
        
        // Under the LoginModule contract, returning false means this module is ignored rather than
        // failing the login, which is the outcome when there is no authorization code callback.
        if (authCodeCallback == null) {
            return false;
        }
        
        // see if this authorization code's parent realm matches the SSO realm we're trying to use
        if (!openIDUtil.isSelectedRealm(realm,authCodeCallback)) {
            // An authorization code issued for a different realm is likewise ignored instead of
            // failing the login.
            return false;
        }

        OIDCTokenResponse tokenSuccessResponse = openIDUtil.performTokenFlow(realm, authCodeCallback);
        idToken = tokenSuccessResponse.getOIDCTokens().getIDToken();
        
        try {
            // The ID token's subject claim becomes the username. The name and email claim names
            // come from the realm properties name-claim and email-claim, which default to name and
            // email; a missing claim leaves the field null.
            username = idToken.getJWTClaimsSet().getSubject();
            String nameClaim = realm.getProperty("name-claim", "name");
            fullName = idToken.getJWTClaimsSet().getStringClaim(nameClaim);
            String emailClaim = realm.getProperty("email-claim", "email");            
            userEmail = idToken.getJWTClaimsSet().getStringClaim(emailClaim);           
        }
        catch (ParseException e) {
            // Only the message of the parse error is kept in the LoginException.
            throw new LoginException(e.getMessage());
        }
        
        //attempt to obtain name and email from userinfo endpoint if informaton is not found 
        //in the id_token claims.
        if (StringUtils.isEmpty(userEmail) || StringUtils.isEmpty(fullName))
        {
			// When either value is empty, the missing ones are read from the userinfo response using the
			// same claim names, keeping any value the ID token already supplied. Any
			// failure is logged only at debug level, so login still succeeds with whatever values
			// were set so far.
			BearerAccessToken accessToken = tokenSuccessResponse.getOIDCTokens().getBearerAccessToken();
			try 
			{
			    ClaimData userInfo = openIDUtil.requestUserinfo(realm, accessToken);
			
	            String nameClaim = realm.getProperty("name-claim", "name");
	            if (StringUtils.isEmpty(fullName)) {
	                fullName = userInfo.getStringClaim(nameClaim);
	            }
	            String emailClaim = realm.getProperty("email-claim", "email");
	            if (StringUtils.isEmpty(userEmail)) {
	                userEmail = userInfo.getStringClaim(emailClaim);
	            }
			}
			catch (Exception e)
			{
				if (log.isDebugEnabled())
				{
					log.debug(e);
				}
			}
        }
        
        if (log.isTraceEnabled()) {
            log.trace("Subject: " + username); //$NON-NLS-1$
            log.trace("Email: " + userEmail);
            log.trace("Name: " + fullName);
        }

        // Records success for commit; no user record is created until commit runs.
        succeeded = true;
        return true;
    }

    @Override
    public boolean commit() throws LoginException {
        if (log.isTraceEnabled()) {
            log.trace("Committing subject");
        }
        
        boolean result = false;
        // A user is added only if login succeeded. createUserAsNeeded returns the SecurityUser for
        // these values, and its last login date is then set before it goes into the subject.
        if (succeeded) {
            SecurityUser user =
                util.createUserAsNeeded(realm,
                                        username,
                                        fullName,
                                        userEmail,
                                        authorizationCallbacks);
            
            util.setLastLoginDate(user);

            subject.getPrincipals().add(user);
            subject.getPrivateCredentials().add(idToken);
            committedUser = user;
            commitSucceeded = true;
            result = true;
        }
        else {
            // After a failed login, commit clears the identity fields and returns false; fullName
            // keeps its value.
            username = null;
            userEmail = null;
        }

        return result;
    }

    @Override
    public boolean abort() {
        boolean result = true;

        if (!succeeded) {
            // Login never succeeded, so this module has nothing to undo and reports false.
            result = false;
        }
        else if (!commitSucceeded) {
            // Login succeeded but commit did not, so only the flag is reset because nothing was
            // added to the subject.
            succeeded = false;
        }
        else {
            // login succeeded but overall authentication failed
            logout();
        }

        username = null;
        userEmail = null;

        return result;
    }

    /**
     * Logout
     */
    @Override
    public boolean logout() {
        // Removes only the user and token this module added to the subject.
        if (committedUser != null) {
            subject.getPrincipals().remove(committedUser);
            committedUser = null;
        }
        if (idToken != null) {
            subject.getPrivateCredentials().remove(idToken);
        }
        succeeded = false;
        commitSucceeded = false;

        return true;
    }
}
