/*
 * Authenticates a user against LDAP within the JAAS lifecycle. initialize stores the subject,
 * callback handler and realm settings; login proves the identity; commit publishes it or abort
 * discards it; logout clears it. login reaches a user id by one of two routes: an OpenID Connect
 * authorization code exchanged for tokens, or a name and password gathered through callbacks.
 * Either route then finds the user's DN, binds through an AuthenticationHelper, reads attributes
 * into details, and creates or updates the matching local user. Only that last step sets
 * succeeded, and commit depends on it before adding the user principal and, for OIDC logins, the
 * ID token.
 */
package com.torrotix.security.authentication.ldap;

import com.nimbusds.jwt.JWT;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponse;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.authentication.OIDCAuthResponseCallback;
import com.torrotix.security.authentication.UserUpdatingLoginModule;
import com.torrotix.security.authentication.openid.ClaimData;
import com.torrotix.security.authentication.openid.OpenIDUtil;

import java.io.IOException;
import java.text.ParseException;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * JAAS login module for performing the authentication of DS users using LDAP
 */
public class LdapLoginModule implements UserUpdatingLoginModule {

    /** Logging utility */
    private final static Logger log =
            Logger.getLogger(LdapLoginModule.class);

    /** System property that allows binding with the 'PasswordIsAuthToken' user name */
    private static final String AUTH_TOKEN_USER_ALLOWED =
            "com.torrotix.security.authentication.ldap.authTokenUserAllowed";

    /** valid username does not contain any of these characters */
    private final static char[] invalidChars = {
        '!', '=', '*', '<', '>', '%', '?'
    };
    /**
     * Set in initialize. commit adds the principal here, and logout empties both the principal and
     * the private credential sets.
     */
    protected Subject subject;
    private CallbackHandler callbackHandler;
    /**
     * Filled during login. The password route sets the name and password, and the helper's
     * attribute read receives this object to complete it.
     */
    protected UserDetails details;

    /**
     * A class that contains data specific to the user being logged in.
     */
    public class UserDetails {
        public String userName;
        public String password;
        public String name;
        public String email;
        public String imId;
    }

    /**
     * Instance of inner class to use in subclasses
     * @return a new UserDetails instance.
     */
    public UserDetails getNewUserDetails() {
        // UserDetails is an inner class, so each instance needs an enclosing module; this factory
        // lets subclasses create one from the module.
        return new UserDetails();
    }

    /**
     * Set to true only in fetchOrCreateUCDUser, so commit publishes a user only after login on
     * this instance has reached user creation.
     */
    private boolean succeeded = false;
    
    // The DS/UCD user
    private SecurityUser user;

    /**
     * DN found by the helper in findAndAuthenticateUser and later passed to user creation; it is
     * protected so subclasses can read it.
     */
    protected String userDN;
    
    private AuthenticationRealm realm;
    
    private LdapAuthenticationProperties ldap;
    private OidcLdapProperties oidcProperties;

    protected LdapUtil util;
    protected OpenIDUtil openIDUtil;

    /**
     * True only when the JVM system property equals "true", ignoring case, because it is read
     * through Boolean.getBoolean.
     */
    private boolean isAuthTokenUserAllowed;
    /**
     * Records which route login took; commit and getAuthHelper read it, so login must set it
     * before either of them runs.
     */
    private boolean oidcLoginRequested;
    /**
     * User id handed to the authentication helper: the typed name on the password route, or a
     * token or userinfo claim on the OIDC route.
     */
    private String uid;
    private JWT idToken;

    public LdapLoginModule() {
        // Read once per module instance, so changing the system property affects only modules
        // created afterwards.
        isAuthTokenUserAllowed = Boolean.getBoolean(AUTH_TOKEN_USER_ALLOWED);
        util = new LdapUtil();
        details = new UserDetails();
        openIDUtil = new OpenIDUtil();

    }

    /**
     * Cancel the login
     * @return true
     * @throws LoginException
     */
    @Override
    public boolean abort()
            throws LoginException {
        // Reuses logout, so a failed or cancelled login leaves the subject without this module's
        // user and token.
        logout();
        return true;
    }

    /**
     * Associate the user principals for the authenticated user with the
     * authenicated subject.
     *
     * @return  true on success
     * @throws LoginException
     */
    @Override
    public boolean commit()
            throws LoginException {
        boolean result = false;
        
        // Without a successful login, commit returns false and changes neither the subject nor the
        // last-login date.
        if (succeeded) {
            // The last-login date is stamped before the subject is changed, so if this call
            // throws, no principal is added.
            FactoryLookup.getUserFactory().setLastLoginDate(user, 
                System.currentTimeMillis());

            if (log.isTraceEnabled()) {
                log.trace(String.format("Login success: realm={%s},user={%s}", 
                        realm.getName(), user.getName()));
            }

            // associate the user with the authenticated subject
            subject.getPrincipals().add(user);
            // Only the OIDC route sets idToken; on the password route nothing is added to the
            // private credentials.
            if (oidcLoginRequested) {
                subject.getPrivateCredentials().add(idToken);
            }
            result = true;
        }
        return result;
    }

    /**
     * Initialization
     *
     * @param subject  The authenticated subject to associate with roles
     * @param callbackHandler  Handler for login module callbacks
     * @param sharedState  Login modules sharing data
     * @param options  Options for this login module instance
     */
    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler,
                           Map<String, ?> sharedState, Map<String, ?> options) {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        // The realm comes from the options map under the "AuthenticationRealm" key. Both property
        // sets are built from it here, so login can only run after initialize.
        this.realm = (AuthenticationRealm) options.get("AuthenticationRealm");
        ldap = new LdapAuthenticationProperties(realm);
        oidcProperties = new OidcLdapProperties(realm);
    }

    /**
     * Perform the authentication portion of the login
     *
     * @return  true on success
     * @throws LoginException
     */
    @Override
    public boolean login()
            throws LoginException {
        // Both routes need the handler: the OIDC route uses it to find the authorization code, and
        // the password route uses it to prompt.
        if (callbackHandler == null) {
            throw new LdapLoginException("No CallbackHandler Specified");
        }

        OIDCAuthResponseCallback authCodeCallback = openIDUtil.resolveAuthCode(callbackHandler);

        boolean oidcConfigured = oidcProperties.isOIDC();
        // An authorization-code callback selects the OIDC route; without one, the login is a
        // name-and-password login.
        oidcLoginRequested = authCodeCallback != null;
        if (oidcLoginRequested) {
            if (!oidcConfigured) {
                // Returning false instead of throwing tells JAAS to ignore this module, so other
                // configured modules can still authenticate the user.
                return false; // OIDC not Configured for this realm.
            }
            
            if (!fullOpenIDAuth(authCodeCallback)) {
                return false;
            }

        } else {
            // When the realm forces OIDC, name-and-password attempts are declined without binding.
            if (oidcConfigured && oidcProperties.isForceOpenID()) {
                return false; // OIDC Forced for this realm. Skip LDAP Login/Auth.
            }

            if (!setUserAndPasswordFromLdapLogin()) {
                return false;
            }

        }

        // Created outside the try block, so a connection failure propagates unwrapped; once the
        // context is open, the finally block always closes it.
        InitialDirContext searchCtx = util.createContext(ldap.getConnectionProps());

        try {
            // A false result means the bind was refused; user creation is skipped and succeeded
            // stays false.
            if (!findAndAuthenticateUser(details, getAuthHelper(searchCtx))) {
                return false;
            }
            
            fetchOrCreateUCDUser(details, searchCtx);
            
            return true;

        } catch (Exception e) {
            // Any other failure, including a NamingException from search or bind, is rethrown as
            // LdapLoginException with the original exception as its cause.
            throw new LdapLoginException("Error occurred during LDAP Authentication: " + e.getMessage(), e);
        } finally {
            util.closeContext(searchCtx);
        }

    }

    // get the user and password from the standard username / password prompt
    private boolean setUserAndPasswordFromLdapLogin() throws LoginException {
        // The order matters: after the handler fills the callbacks, index 0 is read as the name
        // and index 1 as the password.
        Callback[] callbacks = new Callback[2];
        callbacks[0] = new NameCallback("username: ");
        callbacks[1] = new PasswordCallback("password: ", false);

        try {
            callbackHandler.handle(callbacks);
            details.userName = ((NameCallback) callbacks[0]).getName();
            uid = details.userName;

            // Compares exactly and case-sensitively with "PasswordIsAuthToken"; this refusal
            // returns false, while the checks below throw.
            if (!isAuthTokenUserAllowed && StringUtils.equals("PasswordIsAuthToken", details.userName)) {
                if (log.isTraceEnabled()) {
                    log.trace("Refusing to attempt to bind to LDAP with username "
                            + "'PasswordIsAuthToken' because system property "
                            + "'com.torrotix.security.authentication.ldap.authTokenUserAllowed' is false.");
                }
                return false;
            }

            // With manual import, only names already stored for this realm may log in; this lookup
            // runs before the blank-name and character checks.
            if (ldap.isManualUserImport()) {
                SecurityUser user = FactoryLookup.getUserFactory()
                        .getUserByName(realm, details.userName);
                if (user == null) {
                    throw new LdapLoginException("User must be imported before logging in");
                }
            }

            if (StringUtils.isBlank(details.userName)) {
                throw new LdapLoginException("User is null!");
            }

            // Rejects names holding any of the listed filter and DN characters before they reach a
            // search; for example "a*b" throws here.
            if (StringUtils.containsAny(details.userName, invalidChars)) {
                throw new LdapLoginException("Username cannot contain any of the following characters: " + new String(invalidChars));
            }

            // Applies the realm's name filters; a rejection throws a plain LoginException, not
            // LdapLoginException.
            if (!this.ldap.isAllowed(details.userName)) {
                throw new LoginException("Username not allowed by " + realm.getName() + " filters");
            }

            // The password is read only after every name check passes, so a rejected login never
            // copies it into details.
            char[] charPassword = ((PasswordCallback) callbacks[1]).getPassword();
            if (charPassword == null) {
                // treat a NULL password as empty password
                charPassword = new char[0];
            }
           details.password = new String(charPassword);
        } catch (IOException ioe) {
            // Handler failures are wrapped so the caller always receives a LoginException, with
            // the original exception kept as its cause.
            throw new LdapLoginException("Failed to process username and password", ioe);
        } catch (UnsupportedCallbackException uce) {
            throw new LdapLoginException("Error: Callback "
                + uce.getCallback().toString() + " Not Available", uce);
        }
        return true;
    }

    private boolean fullOpenIDAuth(OIDCAuthResponseCallback authCodeCallback) throws LoginException {
        // One callback can reach several realms; a code meant for another realm makes this module
        // decline with false.
        if (!openIDUtil.isSelectedRealm(realm, authCodeCallback)) {
            return false; // This code is for a different realm.
        }

        // Exchanges the code for tokens; the ID token is kept so commit can store it in the
        // subject's private credentials.
        OIDCTokenResponse tokenSuccessResponse = openIDUtil.performTokenFlow(realm, authCodeCallback);

        idToken = tokenSuccessResponse.getOIDCTokens().getIDToken();
        uid = resolveUID(idToken);
        // A null or empty claim in the ID token triggers a second attempt through the provider's
        // userinfo endpoint.
        if (StringUtils.isEmpty(uid)) {
            // Our user id still hasn't been resolved, try hitting the userinfo endpoint on the provider
            BearerAccessToken accessToken = tokenSuccessResponse.getOIDCTokens().getBearerAccessToken();

            try {
                ClaimData userInfo = openIDUtil.requestUserinfo(realm, accessToken);
                // A configured uid claim takes precedence; the alternate claim is used only when
                // no uid claim is set. For example, with no uid claim and an alternate claim of
                // "email", the email claim is read from userinfo.
                if (StringUtils.isNotEmpty(oidcProperties.getUidClaim()))
                    uid = userInfo.getStringClaim(oidcProperties.getUidClaim());
                else {
                    uid = userInfo.getStringClaim(oidcProperties.getAltClaim());
                }
             } catch (Exception e) {
                // Userinfo failures are logged at debug level and end the login, with the original
                // exception kept as the cause.
                if (log.isDebugEnabled()) {
                    log.debug(e);
                }
                throw new LdapLoginException("Failed to resolve user id from userinfo endpoint", e);
            }
            if (StringUtils.isEmpty(uid)) {
                throw new LdapLoginException("Unable to resolve user id from OIDC claims");
            }
        }


        log.trace("UID: " + uid);

        return true;
    }

    private String resolveUID(JWT idToken) throws LoginException {
        try {
            OidcLdapProperties.LoginMechanism mechanism = oidcProperties.getLoginMechanism();
            // OIDC_ALT reads the alternate claim; every other mechanism reads the uid claim.
            if (mechanism == OidcLdapProperties.LoginMechanism.OIDC_ALT) {
                return idToken.getJWTClaimsSet().getStringClaim(oidcProperties.getAltClaim());
            }
            // basic OIDC is the default.
            return idToken.getJWTClaimsSet().getStringClaim(oidcProperties.getUidClaim());

        } catch (ParseException e) {
            // LoginException has no constructor that takes a cause, so the ParseException is
            // attached with initCause.
            LoginException le = new LoginException("Exception extracting unique claim from ID Token");
            le.initCause(e);
            throw le;
        }
    }

    /**
     * Logout the user by clearing the login module
     *
     * @return true
     */
    @Override
    public boolean logout() {
        // Removes only the user and token this module added to the subject.
        if (user != null) {
            subject.getPrincipals().remove(user);
        }
        if (idToken != null) {
            subject.getPrivateCredentials().remove(idToken);
        }

        details.userName = null;
        details.password = null;
        details.email = null;
        details.imId = null;

        return true;
    }

    // find and bind as the user, then populate the details with this user's info
    boolean findAndAuthenticateUser(UserDetails details, AuthenticationHelper helper) throws LdapLoginException, NamingException {

        // The helper chosen in getAuthHelper decides how the DN is found and how the bind is done
        // for the route taken.
        userDN = helper.findDN();

        // A null context means the directory refused the credentials.
        InitialDirContext bindCtx = helper.bind(details, userDN);

        if (bindCtx == null) {
            return false;
        }

        // Attributes are read through the bound context, and only after a successful bind.
        helper.getAttributes(bindCtx, details, userDN);

        return true;
    }

    protected void fetchOrCreateUCDUser(UserDetails userDetails, InitialDirContext searchCtx) throws LoginException {
        // user access configured - create user if needed
       user = util.createUserAsNeeded(realm, searchCtx, userDetails.userName, userDN, 
                userDetails.name, userDetails.email, userDetails.imId, null, ldap.isUserCaseSensitive());

        // Reached only when createUserAsNeeded returns without throwing; this is what allows
        // commit to publish the user.
        succeeded = true;
    }

    /**
     * Get the list of invalid characters.
     */
    public static char[] getInvalidChars() {
        // Returns a copy, so callers cannot change the static array that the login check uses.
        return invalidChars.clone();
    }

    @Override
    public void updateUser(AuthenticationRealm r, SecurityUser u) throws Exception {
        // Uses the realm passed in, not this module's realm, so it works even on a module that was
        // never initialized.
        LdapUserCreator creator = new LdapUserCreator(r);
        creator.updateUser(u.getName());
    }

    /**
     * Protected so subclasses can supply another helper; the factory receives the route flag, the
     * user id, both property sets and the search context.
     */
    protected AuthenticationHelper getAuthHelper(InitialDirContext searchCtx) {
        return AuthenticationHelper.getAuthenticationHelper(oidcLoginRequested, oidcProperties, searchCtx, ldap, uid, util);
    }

}
