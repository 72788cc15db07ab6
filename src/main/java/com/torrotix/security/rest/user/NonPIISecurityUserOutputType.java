/*
 * Turns a SecurityUser into a JSON object holding only identity and account-state fields: id,
 * realm id, deletion and lockout state, last login and deletability. It leaves out the name, email
 * and other personal details that UserResource.getBasicJSON includes. Callers share the single
 * INSTANCE, and NAME also serves as the cache id.
 */
package com.torrotix.security.rest.user;

import com.torrotix.commons.webext.util.JSONOutputFormatter;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;

import org.codehaus.jettison.json.JSONObject;

public class NonPIISecurityUserOutputType implements JSONOutputFormatter<SecurityUser> {
    public static final String NAME = "USER_NONPII";
    public static final NonPIISecurityUserOutputType INSTANCE = new NonPIISecurityUserOutputType();
    
    @Override
    public JSONObject getJSON(SecurityUser target) throws Exception {
        JSONObject result = new JSONObject();
        
        result.put("id", target.getId());
        result.put("authenticationRealm", target.getAuthenticationRealm().getId());
        // "deleted" reports the ghosted flag, under the same key the full user output uses.
        result.put("deleted", target.isGhosted());
        result.put("deletedDate", target.getGhostedDate());
        result.put("isLockedOut", target.isLockedOut());
        result.put("lastLoginDate", target.getLastLoginDate());
        result.put("isDeletable", SecurityConfiguration.getInstance().isDeletable(target.getId()));

        return result;
    }

    @Override
    public String getCacheId() {
        return NAME;
    }
}
