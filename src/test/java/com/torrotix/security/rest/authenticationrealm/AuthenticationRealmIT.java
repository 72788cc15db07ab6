/*
 * Exercises the REST endpoints for authentication and authorization realms against the shared test
 * server. Each test builds unique names from an eight-character slice of a random UUID, sends JSON
 * bodies built by string concatenation, checks status codes and returned JSON, and then deletes
 * what it created. The first test links a new authorization realm into a new authentication realm,
 * logs a user in through it, moves the realm up and back down, and confirms that login fails once
 * the realm is gone. The position helper reads the server's current realm order for those checks.
 */
package com.torrotix.security.rest.authenticationrealm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.ds.TestServer;

import java.net.http.HttpResponse;
import java.util.UUID;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Authentication and authorization realms: create, order, log in through, remove. */
class AuthenticationRealmIT {
    /**
     * Login module class given to every realm these tests create; the refused create in the first
     * test shows that a realm without one is rejected.
     */
    static final String INTERNAL_MODULE = "com.torrotix.security.authentication.internal.InternalLoginModule";

    /**
     * Reads the realm list fresh on each call and returns the index of the entry whose name equals
     * realmName, or -1 if no entry matches. For a list of [Internal Security, it-realm-x], it
     * returns 1 for it-realm-x and -1 for a deleted realm.
     */
    private static int position(TestServer server, String realmName) throws Exception {
        JSONArray realms = new JSONArray(server.call("GET", "/security/authenticationRealm", null).body());
        for (int i = 0; i < realms.length(); i++) {
            if (realms.getJSONObject(i).getString("name").equals(realmName)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    void realmsAreCreatedOrderedUsedAndRemoved() throws Exception {
        TestServer server = TestServer.get();
        // For example, "3f2a9c1b" gives it-authz-3f2a9c1b, it-realm-3f2a9c1b and
        // it-realmuser-3f2a9c1b, so repeated runs on the same server do not collide on names.
        String s = UUID.randomUUID().toString().substring(0, 8);
        String authz = "it-authz-" + s, realm = "it-realm-" + s, user = "it-realmuser-" + s;

        // The response body is kept because the id it returns is compared later with the id that
        // the authentication realm reports for its authorization realm.
        HttpResponse<String> az = server.call("POST", "/security/authorizationRealm", "{\"name\":\"" + authz
            + "\",\"description\":\"d\",\"authorizationModuleClassName\":"
            + "\"com.torrotix.security.authorization.internal.InternalAuthorizationModule\",\"properties\":{}}");
        assertEquals(200, az.statusCode(), az.body());
        // Only the description changes, from d to d2; the GET that follows proves the update was
        // stored and not just accepted.
        assertEquals(200, server.call("PUT", "/security/authorizationRealm/" + authz, "{\"name\":\"" + authz
            + "\",\"description\":\"d2\",\"authorizationModuleClassName\":"
            + "\"com.torrotix.security.authorization.internal.InternalAuthorizationModule\",\"properties\":{}}").statusCode());
        assertEquals("d2", new JSONObject(server.call("GET", "/security/authorizationRealm/" + authz, null).body())
            .getString("description"));

        // The authorization realm is sent by name, but the response lists it by id under
        // authorizationRealmIds, so the assertions below check that the name was resolved to the
        // created realm.
        HttpResponse<String> created = server.call("POST", "/security/authenticationRealm", "{\"name\":\"" + realm
            + "\",\"description\":\"d\",\"loginClassName\":\"" + INTERNAL_MODULE + "\",\"allowedAttempts\":3,"
            + "\"authorizationRealms\":[\"" + authz + "\"],\"properties\":{}}");
        assertEquals(200, created.statusCode(), created.body());
        JSONObject json = new JSONObject(created.body());
        assertEquals(3, json.getInt("allowedAttempts"));
        assertEquals(new JSONObject(az.body()).getString("id"), json.getJSONArray("authorizationRealmIds").getString(0));

        // The user is placed in the new realm, so the whoami call can only succeed by logging in
        // through this realm's login module.
        assertEquals(200, server.call("POST", "/security/user", "{\"name\":\"" + user + "\",\"password\":\"Realm-pw-1\","
            + "\"authenticationRealm\":\"" + realm + "\"}").statusCode());
        // The five-argument call sends this user's name and password, so the request is made as
        // that user.
        HttpResponse<String> whoami = server.call("GET", "/security/user/whoami", null, user, "Realm-pw-1");
        assertEquals(200, whoami.statusCode(), whoami.body());
        // whoami reports the realm by id, so it is compared with the id from the create response
        // and not with the realm name.
        assertEquals(json.getString("id"), new JSONObject(whoami.body()).getString("authenticationRealm"));
        assertTrue(server.call("GET", "/security/authenticationRealm/" + realm + "/users", null).body().contains(user));
        // The CLI info call takes the realm name as a query parameter, and its body is only
        // checked for the realm's id.
        assertTrue(server.call("GET", "/cli/authenticationRealm/info?authenticationRealm=" + realm, null).body()
            .contains(json.getString("id")));

        // order: the new realm is last; up puts it before the one above, down puts it back
        int last = position(server, realm);
        // A new realm is expected to be last. If it sits at index 4, moveUp should leave it at 3
        // and moveDown should return it to 4.
        assertEquals(200, server.call("PUT", "/security/authenticationRealm/" + realm + "/moveUp", null).statusCode());
        assertEquals(last - 1, position(server, realm));
        assertEquals(200, server.call("PUT", "/security/authenticationRealm/" + realm + "/moveDown", null).statusCode());
        assertEquals(last, position(server, realm));

        // a realm without a login module class is refused; removing the realm ends its logins
        assertTrue(server.call("POST", "/security/authenticationRealm", "{\"name\":\"it-bad-" + s
            + "\",\"authorizationRealms\":[],\"properties\":{}}").statusCode() >= 400);
        // The user is not deleted, so the 401 two calls later comes from the realm being removed
        // and not from the account. The authorization realm is deleted only after the
        // authentication realm that lists it.
        assertEquals(200, server.call("DELETE", "/security/authenticationRealm/" + realm, null).statusCode());
        assertEquals(-1, position(server, realm));
        assertEquals(401, server.call("GET", "/security/user/whoami", null, user, "Realm-pw-1").statusCode());
        assertEquals(200, server.call("DELETE", "/security/authorizationRealm/" + authz, null).statusCode());
        // contains is a substring check on the whole list body, so any remaining realm whose name
        // includes authz would also fail it.
        assertFalse(server.call("GET", "/security/authorizationRealm", null).body().contains(authz));
    }

    /**
     * The login-disabled property set to "true" must show as enabled false both in the create
     * response and in a later GET. The realm uses the built-in Internal Security authorization
     * realm by name.
     */
    @Test
    void aRealmWithLoginDisabledIsShownDisabled() throws Exception {
        TestServer server = TestServer.get();
        String realm = "it-offrealm-" + UUID.randomUUID().toString().substring(0, 8);
        HttpResponse<String> created = server.call("POST", "/security/authenticationRealm", "{\"name\":\"" + realm
            + "\",\"loginClassName\":\"" + INTERNAL_MODULE + "\",\"authorizationRealms\":[\"Internal Security\"],"
            + "\"properties\":{\"login-disabled\":\"true\"}}");
        assertEquals(200, created.statusCode(), created.body());
        assertFalse(new JSONObject(created.body()).getBoolean("enabled"));
        assertFalse(new JSONObject(server.call("GET", "/security/authenticationRealm/" + realm, null).body())
            .getBoolean("enabled"));
        assertEquals(200, server.call("DELETE", "/security/authenticationRealm/" + realm, null).statusCode());
    }

    @Test
    void realmsWithoutPropertiesAreSaved() throws Exception {
        TestServer server = TestServer.get();
        String s = UUID.randomUUID().toString().substring(0, 8);
        String authz = "it-authz-np-" + s, realm = "it-realm-np-" + s;
        // The authorization realm body has no description or properties, and the realm body below
        // has no properties either.
        HttpResponse<String> az = server.call("POST", "/security/authorizationRealm", "{\"name\":\"" + authz
            + "\",\"authorizationModuleClassName\":"
            + "\"com.torrotix.security.authorization.internal.InternalAuthorizationModule\"}");
        assertEquals(200, az.statusCode(), az.body());
        String body = "{\"name\":\"" + realm + "\",\"loginClassName\":\"" + INTERNAL_MODULE
            + "\",\"authorizationRealms\":[\"" + authz + "\"]}";
        HttpResponse<String> created = server.call("POST", "/security/authenticationRealm", body);
        assertEquals(200, created.statusCode(), created.body());
        // The same body is reused for the update, so both create and update are checked without a
        // properties object.
        HttpResponse<String> updated = server.call("PUT", "/security/authenticationRealm/" + realm, body);
        assertEquals(200, updated.statusCode(), updated.body());

        // The authentication realm is removed before the authorization realm it refers to.
        assertEquals(200, server.call("DELETE", "/security/authenticationRealm/" + realm, null).statusCode());
        assertEquals(200, server.call("DELETE", "/security/authorizationRealm/" + authz, null).statusCode());
    }
}
