/*
 * Formats a request audit entry as JSON with its id, date, duration, URLs and method, and, when a
 * user is attached, that user rendered through the non-PII user output type instead of the default
 * user JSON. getCacheId returns a fixed name that every use of the single INSTANCE shares.
 */
package com.torrotix.ds.web.rest.logs;

import com.torrotix.commons.webext.util.JSONOutputFormatter;
import com.torrotix.ds.subsys.audit.RequestAuditEntry;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.rest.user.NonPIISecurityUserOutputType;
import com.torrotix.security.rest.user.UserResource;

import org.codehaus.jettison.json.JSONObject;

public class NonPIIRequestAuditEntryOutputType implements JSONOutputFormatter<RequestAuditEntry> {

    public static final String NAME = "REQUEST_AUDIT_ENTRY_NONPII";
    public static final NonPIIRequestAuditEntryOutputType INSTANCE = new NonPIIRequestAuditEntryOutputType();

    @Override
    public JSONObject getJSON(RequestAuditEntry target) throws Exception {
        
        JSONObject result = new JSONObject();
        result.put("id", target.getId());
        result.put("date", target.getDate());
        result.put("duration", target.getDuration());
        result.put("fullUrl", target.getFullUrl());
        result.put("method", target.getMethod());
        result.put("shortUrl", target.getShortUrl());
        
        SecurityUser user = target.getUser();
        // Entries with no user simply leave out the user key.
        if (user != null) {
            result.put("user", new UserResource().toJSON(user, NonPIISecurityUserOutputType.INSTANCE));
        }
        
        return result;
    }

    @Override
    public String getCacheId() {
        return NAME;
    }

}
