/*
 * Builds a JSON array string of label/value pairs, one for each login-enabled authentication realm
 * that is OIDC, using the realm's name as label and its id as value.
 */
package com.torrotix.ds.security;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.AuthenticationRealm;

import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class LoginHelper {
    public static String getAuthenticationRealms() {
        // The realm query runs inside a transaction from the lookup; the finally block ends it
        // even when the query or serialization throws.
        final TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            List<AuthenticationRealm> result = FactoryLookup.getAuthenticationRealmFactory()
                    .getAuthenticationRealmsWithLoginEnabled();
            JSONArray jsonarray = new JSONArray();
            result.stream().filter(AuthenticationRealm::isOIDC).forEach(r -> {
                JSONObject realm = new JSONObject();
                // JSONObject.put declares a checked exception, which the lambda cannot rethrow;
                // any failure simply leaves that realm out of the array.
                try {
                    realm.put("label", r.getName());
                    realm.put("value", r.getId());
                    jsonarray.put(realm);
                } catch (Exception e) {
                }
            });
            return jsonarray.toString();
        } finally {
            txman.end();
        }
    }

}
