package com.torrotix.security.rest.token;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.ds.TestServer;

import java.net.http.HttpResponse;
import java.util.UUID;

import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Auth tokens (/security/authtoken, /cli/teamsecurity/tokens) and restriction templates (/security/authTokenRestriction). */
class AuthTokenIT {
    /**
     * Sent as the user name with a token secret as the password; the assertions expect the server
     * to authenticate such calls as the token's owner, not as a user of this name.
     */
    private static final String TOKEN_USER = "PasswordIsAuthToken";

    /**
     * Creates an Internal Security user whose name is the prefix plus eight random hex digits, for
     * example "it-tokuser-3f9a1c2b". The test fails with the server's reply unless it gets 200, so
     * callers can rely on the user existing.
     */
    private static String newUser(TestServer server, String prefix) throws Exception {
        String name = prefix + UUID.randomUUID().toString().substring(0, 8);
        HttpResponse<String> r = server.call("POST", "/security/user", "{\"name\":\"" + name + "\",\"password\":\"T-pw-1\","
            + "\"authenticationRealm\":\"Internal Security\"}");
        assertEquals(200, r.statusCode(), r.body());
        return name;
    }

    @Test
    void restrictedTokenServesOnlyItsVerbsAndUrls() throws Exception {
        TestServer server = TestServer.get();
        String user = newUser(server, "it-tokuser-");
        // The token body needs the user id, not the name, so the new user is looked up by name and
        // its id read from the reply.
        String userId = new JSONObject(server.call("GET", "/security/user/" + user, null).body()).getString("id");
        String restriction = "it-restriction-" + UUID.randomUUID().toString().substring(0, 8);

        // A single rule in the template: the GET verb with a wildcard URL.
        HttpResponse<String> saved = server.call("PUT", "/security/authTokenRestriction", "{\"name\":\"" + restriction
            + "\",\"description\":\"only reading users\",\"restrictions\":[{\"verb\":\"GET\",\"url\":\"/security/user/*\"}]}");
        assertEquals(200, saved.statusCode(), saved.body());
        String restrictionId = new JSONObject(saved.body()).getString("id");
        // Reads the template back by the id it was given, to show it was stored under its name.
        assertTrue(server.call("GET", "/security/authTokenRestriction/" + restrictionId, null).body().contains(restriction));

        // An epoch-millisecond time 3,600,000 ms (one hour) ahead, so the token stays valid for
        // the whole test.
        long expiration = System.currentTimeMillis() + 3_600_000L;
        // The restriction is referenced by its name, not by the id returned at save.
        HttpResponse<String> created = server.call("PUT", "/security/authtoken", "{\"description\":\"it\",\"expiration\":"
            + expiration + ",\"userId\":\"" + userId + "\",\"restriction\":\"" + restriction + "\"}");
        assertEquals(200, created.statusCode(), created.body());
        JSONObject token = new JSONObject(created.body());
        // The "token" field of the reply is the secret; only the token's "id" appears in the
        // listing check below.
        String secret = token.getString("token");
        assertTrue(server.call("GET", "/security/authtoken", null).body().contains(token.getString("id")));

        HttpResponse<String> allowed = server.call("GET", "/security/user/whoami", null, TOKEN_USER, secret);
        assertEquals(200, allowed.statusCode(), allowed.body());
        // The name returned is the new user's, so the secret authenticates as its owner.
        assertEquals(user, new JSONObject(allowed.body()).getString("name"));
        HttpResponse<String> otherUrl = server.call("GET", "/security/group", null, TOKEN_USER, secret);
        // /security/group matches no rule of the template, so the call is refused with 403 rather
        // than 401.
        assertEquals(403, otherUrl.statusCode());
        assertTrue(otherUrl.body().contains("not a valid endpoint"), otherUrl.body());
        // The URL matches the rule's pattern, but PUT is not the rule's verb, so it is still
        // refused.
        assertEquals(403, server.call("PUT", "/security/user/" + user, "{}", TOKEN_USER, secret).statusCode());

        assertEquals(200, server.call("DELETE", "/security/authtoken/" + token.getString("id"), null).statusCode());
        // After deletion the same secret is no longer accepted at all: 401, not 403.
        assertEquals(401, server.call("GET", "/security/user/whoami", null, TOKEN_USER, secret).statusCode());
        assertEquals(200, server.call("DELETE", "/security/authTokenRestriction/" + restrictionId, null).statusCode());
        assertFalse(server.call("GET", "/security/authTokenRestriction", null).body().contains(restriction));
        // Cleanup only; its status is not checked.
        server.call("DELETE", "/security/user/" + user, null);
    }

    @Test
    void expiredForeignHostAndBadTokensAreRefused() throws Exception {
        TestServer server = TestServer.get();
        String user = newUser(server, "it-tokuser2-");

        // The CLI endpoint takes everything as query parameters and needs no body; the expiry is
        // written like 01-01-2099-00:00.
        HttpResponse<String> valid = server.call("PUT", "/cli/teamsecurity/tokens?user=" + user
            + "&expireDate=01-01-2099-00:00&description=valid", null);
        assertEquals(200, valid.statusCode(), valid.body());
        assertEquals(200, server.call("GET", "/security/user/whoami", null, TOKEN_USER,
            new JSONObject(valid.body()).getString("token")).statusCode());

        // Issuing a token whose expiry is already past still succeeds, since the reply is parsed
        // for its secret. Using it is what fails.
        String expired = new JSONObject(server.call("PUT", "/cli/teamsecurity/tokens?user=" + user
            + "&expireDate=01-01-2020-00:00&description=expired", null).body()).getString("token");
        assertEquals(401, server.call("GET", "/security/user/whoami", null, TOKEN_USER, expired).statusCode());

        String foreignHost = new JSONObject(server.call("PUT", "/cli/teamsecurity/tokens?user=" + user
            + "&expireDate=01-01-2099-00:00&allowedIps=10.1.0.0/16", null).body()).getString("token");
        assertEquals(401, server.call("GET", "/security/user/whoami", null, TOKEN_USER, foreignHost).statusCode());
        assertEquals(401, server.call("GET", "/security/user/whoami", null, TOKEN_USER, "not-a-token").statusCode());

        // An address without a /prefix length is not CIDR, so the request is refused with 400 and
        // a message naming CIDR.
        HttpResponse<String> badCidr = server.call("PUT", "/cli/teamsecurity/tokens?user=" + user
            + "&expireDate=01-01-2099-00:00&allowedIps=10.1.0.0", null);
        assertEquals(400, badCidr.statusCode());
        assertTrue(badCidr.body().contains("CIDR"), badCidr.body());
        // Naming a restriction template that does not exist is a bad request, not a missing
        // resource.
        assertEquals(400, server.call("PUT", "/cli/teamsecurity/tokens?user=" + user
            + "&expireDate=01-01-2099-00:00&restriction=no-such-restriction", null).statusCode());
        // An expiration of 1000 ms after the epoch is long past; the reply names the expiration
        // rule.
        HttpResponse<String> past = server.call("PUT", "/security/authtoken", "{\"expiration\":1000,\"userId\":\"x\"}");
        assertEquals(400, past.statusCode());
        assertTrue(past.body().contains("expiration date must be after"), past.body());
        server.call("DELETE", "/security/user/" + user, null);
    }
}
