package com.torrotix.ds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The server started as the README does answers authenticated requests and refuses bad ones. */
class ServerStartIT {

    @Test
    void adminIsServedAndAWrongPasswordIsRefused() throws Exception {
        TestServer server = TestServer.get();

        HttpResponse<String> settings = server.call("GET", "/cli/systemConfiguration", null);
        assertEquals(200, settings.statusCode(), settings.body());
        assertEquals("ibm", new JSONObject(settings.body()).getString("vendorName"));

        HttpResponse<String> refused = server.call("GET", "/cli/systemConfiguration", null,
            TestServer.ADMIN, "not-the-password");
        assertEquals(401, refused.statusCode());
    }

    @Test
    void cliLoginGivesATokenThatAuthenticates() throws Exception {
        TestServer server = TestServer.get();

        HttpResponse<String> login = server.call("PUT", "/cli/login", "{}");
        assertEquals(200, login.statusCode(), login.body());
        String token = login.body().trim();
        assertTrue(!token.isEmpty());

        HttpResponse<String> withToken = server.call("GET", "/cli/systemConfiguration", null,
            "PasswordIsAuthToken", token);
        assertEquals(200, withToken.statusCode(), withToken.body());

        HttpResponse<String> logout = server.call("PUT", "/cli/login/logout", "{\"token\":\"" + token + "\"}",
            "PasswordIsAuthToken", token);
        assertEquals(204, logout.statusCode(), logout.body());
        assertEquals(401, server.call("GET", "/cli/systemConfiguration", null, "PasswordIsAuthToken", token).statusCode());
    }
}
