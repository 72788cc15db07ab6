/*
 * Holds what must survive the round trip to the OpenID provider: the state value, the redirect URL
 * to return to, the realm ID and an optional PKCE code verifier. It converts to and from JSON,
 * with fromJSON and toJSON mirroring each other on the keys state, redirect, realmId and
 * codeVerifier. OpenIDUtil reads the realm ID and verifier from it and compares its state with the
 * provider's response.
 */
package com.torrotix.security.authentication.openid;

import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.pkce.CodeVerifier;
import com.torrotix.commons.webext.util.JSONUtilities;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class StateCookie {
    /** Type-safe State value */
    private State state;
    
    /** Redirect URL */
    private String redirect;  
    
    /** Authentication realm ID */
    private String realmId;
    
    /** Proof key for code exchange code verifier */
    private CodeVerifier codeVerifier;
    
    public static StateCookie fromJSON(JSONObject obj) {
        // The codeVerifier key is optional, matching toJSON, which omits it when null; without it
        // the cookie carries no verifier and the token request is sent without one.
        if (obj.has("codeVerifier")) {
            return new StateCookie(
                    new State(JSONUtilities.getStringFromJsonObject(obj, "state")), 
                    JSONUtilities.getStringFromJsonObject(obj, "redirect"),
                    JSONUtilities.getStringFromJsonObject(obj, "realmId"),
                    new CodeVerifier(JSONUtilities.getStringFromJsonObject(obj, "codeVerifier")));
        }
        else {
            return new StateCookie(
                    new State(JSONUtilities.getStringFromJsonObject(obj, "state")), 
                    JSONUtilities.getStringFromJsonObject(obj, "redirect"),
                    JSONUtilities.getStringFromJsonObject(obj, "realmId"),
                    null);
        }
    }
    
    /**
     * Creates a new state cookie.
     * 
     * @param state     The state.
     * @param redirect  The redirect URL.
     * @param realmId   The authentication realm ID.
     * @param codeVerifier  The PKCE codeVerifier.
     */
    public StateCookie(State state, String redirect, String realmId, CodeVerifier codeVerifier) {
        this.state = state;
        // Each getClass() call dereferences its argument, so a null state, redirect or realmId
        // throws NullPointerException here; only codeVerifier may be null.
        state.getClass();
        this.redirect = redirect;
        redirect.getClass();
        this.realmId  = realmId;
        realmId.getClass();
        this.codeVerifier = codeVerifier;
    }
    
    /**
     * Gets the state.
     * 
     * @return  The value.
     */
    public State getState() {
        return state;
    }
    
    /**
     * Gets the redirect URL.
     * 
     * @return  The URL.
     */
    public String getRedirect() {
        return redirect;
    }
    
    /**
     * Gets the authentication realm ID.
     * 
     * @return  The ID.
     */
    public String getRealmId() {
        return realmId;
    }
    
    /**
     * Gets the PKCE code verifier.
     * 
     * @return  The code verifier
     */
    public CodeVerifier getCodeVerifier() {
        return codeVerifier;
    }
    
    /**
     * Encodes this object in JSON.
     * 
     * @return  The JSON representation.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject obj = new JSONObject();
        // State is stored as its raw string value and rewrapped in a State object by fromJSON.
        obj.put("state", state.getValue());
        obj.put("redirect", redirect);
        obj.put("realmId", realmId);
        if (codeVerifier != null) {
            obj.put("codeVerifier", codeVerifier.getValue());
        }
        
        return obj;
    }
}
