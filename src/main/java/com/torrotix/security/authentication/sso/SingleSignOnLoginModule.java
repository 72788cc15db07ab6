/*
 * Authenticates a user from values carried in HTTP headers, following the JAAS login module
 * lifecycle. initialize reads the realm and its configured header names. login asks the callback
 * handler, in one call, for the user header, the optional email and full-name headers and each
 * callback the realm's authorization modules request. commit turns the captured values into a
 * SecurityUser principal on the subject, and abort and logout remove that principal again.
 * updateUser reuses the authorization callbacks gathered during login, so it depends on login
 * having run first.
 */
package com.torrotix.security.authentication.sso;

import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.authentication.HttpHeaderCallback;
import com.torrotix.security.authentication.SsoUtil;
import com.torrotix.security.authentication.UserUpdatingLoginModule;
import com.torrotix.security.authentication.ldap.LdapAuthenticationProperties;
import com.torrotix.security.authorization.AuthorizationModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

import org.apache.commons.lang.StringUtils;

public class SingleSignOnLoginModule implements UserUpdatingLoginModule {
    
    private Subject subject;
    private CallbackHandler callbackHandler;
    /**
     * Set only once login has read a non-empty user header; commit does nothing while it is false.
     */
    private boolean succeeded = false;
    /**
     * True after commit has added the principal; abort uses it to tell a failed commit here from a
     * later failure elsewhere.
     */
    private boolean commitSucceeded = false;
    
    // the authenticated username
    private String username;
    
    // the authenticated user's email
    private String userEmail;
    
    private String fullName;
    
    // the principal added to the subject by this module
    private SecurityUser user;
    
    private final SsoUtil util = new SsoUtil("SSO");
    
    private AuthenticationRealm realm;
    private SingleSignOnAuthenticationProperties props;
    /**
     * Callbacks each authorization realm asked for, keyed by realm id; a realm that asked for none
     * maps to null. login fills the map, and it is later handed to user creation and to
     * updateUser.
     */
    protected Map<String, Callback[]> authorizationCallbacks = new HashMap<String, Callback[]>();
    
    /**
     * @see UserUpdatingLoginModule#initialize(Subject, CallbackHandler, Map, Map)
     */
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, 
            Map<String, ?> options) {

        this.subject = subject;
        this.callbackHandler = callbackHandler;
        // The realm comes from the module options under the key "AuthenticationRealm"; login
        // dereferences it, so it must be present.
        this.realm = (AuthenticationRealm) options.get("AuthenticationRealm");
        this.props = new SingleSignOnAuthenticationProperties(realm);
        new LdapAuthenticationProperties(realm);
    }
    
    /**
     * @see UserUpdatingLoginModule#login()
     */
    public boolean login() throws LoginException {

        if (callbackHandler == null) {
            throw new LoginException("No CallbackHandler Specified");
        }

        // request the user, email and full name headers
        List<Callback> callbacks = new ArrayList<Callback>();
        
        HttpHeaderCallback userCallback = new HttpHeaderCallback(props.getUserHeaderName());
        callbacks.add(userCallback);
        
        HttpHeaderCallback emailCallback = null;
        // Email and full-name headers are requested only when a header name is configured;
        // otherwise their callbacks stay null and the values stay unset.
        if (!StringUtils.isBlank(props.getEmailHeaderName())) {
            emailCallback = new HttpHeaderCallback(props.getEmailHeaderName());
            callbacks.add(emailCallback);
        }
        
        HttpHeaderCallback fullNameCallback = null;
        if (!StringUtils.isBlank(props.getFullNameHeaderName())) {
            fullNameCallback = new HttpHeaderCallback(props.getFullNameHeaderName());
            callbacks.add(fullNameCallback);
        }
        
        // Initialize authorization callbacks
        Set<AuthorizationRealm> authorizationRealms = realm.getAuthorizationRealms();
        
        // Each realm gets a fresh authorization module whose callbacks are sent in the same handle
        // call as the header callbacks, so their answers are filled in before any user is created.
        for (AuthorizationRealm authorizationRealm : authorizationRealms) {
            AuthorizationModule authorizationModule = authorizationRealm.newAuthorizationModule();
            Callback[] curCallbacks = authorizationModule.getCallbacks(authorizationRealm);
            authorizationCallbacks.put(authorizationRealm.getId(), curCallbacks);
            if (curCallbacks != null) {
                Collections.addAll(callbacks, curCallbacks);
            }
        }
        
        try {
            // All callbacks go to the handler in one call; the header values are then read back
            // from the same callback objects.
            callbackHandler.handle(callbacks.toArray(new Callback[0]));
            
            // capture the retrieved userHeader as the authenticated username
            username = userCallback.getHeaderValue();
            // A missing or empty user header fails the login, while the optional headers may be
            // absent.
            if (username == null || username.length() == 0) {
                throw new LoginException("User header not found for Single Sign-On Authentication");
            }
            
            if (emailCallback != null) {
                userEmail = emailCallback.getHeaderValue();
            }
            
            if (fullNameCallback != null) {
                fullName = fullNameCallback.getHeaderValue();
            }
            
            // signal success
            succeeded = true;
        }
        catch (Exception e) {
            // Any failure, including the missing-header LoginException above, is rethrown as a
            // LoginException carrying only the message.
            throw new LoginException(e.getMessage());
        }
        
        return succeeded;
    }
    
    /**
     * @see UserUpdatingLoginModule#commit()
     */
    public boolean commit()
        throws LoginException {

        boolean result = false;

        if (succeeded) {
            // The user is looked up or created from the captured name, full name and email, with
            // the authorization callbacks passed along.
            user = util.createUserAsNeeded(realm, username, fullName,
                    userEmail, authorizationCallbacks);
            util.setLastLoginDate(user);
            subject.getPrincipals().add(user);
            commitSucceeded = true;
            result = true;
        }

        return result;
    }
    
    /**
     * @see UserUpdatingLoginModule#abort()
     */
    public boolean abort() {

        boolean result = true;

        // Returns false when login never succeeded, so this module is ignored; otherwise it clears
        // its own state and returns true.
        if (!succeeded) {
            result = false;
        }
        else if (!commitSucceeded) {
            // login succeeded but commit failed
            succeeded = false;
        }
        else {
            // overall authentication succeeded and commit succeeded,
            // but someone else's commit failed
            logout();
        }

        return result;
    }
    
    /**
     * @see UserUpdatingLoginModule#logout()
     */
    public boolean logout() {

        // Removes only the principal this module added; succeeded and commitSucceeded are reset
        // either way.
        if (user != null) {
            subject.getPrincipals().remove(user);
            user = null;
        }
        succeeded = false;
        commitSucceeded = false;

        return true;
    }
    
    @Override
    public void updateUser(AuthenticationRealm realm, SecurityUser user) {
        // Uses the callbacks filled during login; before login the map is empty.
        util.updateUser(realm, user, authorizationCallbacks);
    }
}
