/*
 * Holds a realm id and an auth-in-progress counter, and converts them to and from a JSON object
 * keyed "realm" and "authInProgress". A cookie written by toJSON and read back by fromJSON
 * therefore yields the same values.
 */
package com.torrotix.security;

import com.torrotix.commons.webext.util.JSONUtilities;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class OpenIDCookie {
    private String realmId; 
    private int authInProgress;
    
    public static OpenIDCookie fromJSON(JSONObject obj) {
        return new OpenIDCookie(JSONUtilities.getStringFromJsonObject(obj, "realm"),
                JSONUtilities.getIntegerFromJsonObject(obj, "authInProgress"));
    }
    
    public OpenIDCookie(String realmId, int authInProgress) {
        this.realmId = realmId;
        // null check
        realmId.getClass();
        this.authInProgress = authInProgress;
    }
    
    public int getAuthInProgress() {
    	return this.authInProgress;
    }

	public String getRealmId() {
		return this.realmId;
	}
	
	public JSONObject toJSON() throws JSONException {
	    JSONObject obj = new JSONObject();
	    obj.put("realm", this.realmId);
	    obj.put("authInProgress", this.authInProgress);
	    return obj;
	}
}
