/*
 * Logs in through the server's login form as a web browser would and checks what the session
 * allows. The Browser class keeps cookies, sends a desktop User-Agent, and returns redirects
 * unfollowed so that their Location headers can be asserted. The tests cover a login with
 * remember-me, the CSRF token check on a PUT, reuse of the remember-me cookie, logout, and an
 * Accept-Language entry with an empty quality. They also cover a realm that locks a user after two
 * bad passwords and is unlocked again, and a session whose user has been deleted. The servlet
 * path() methods supply the form URLs.
 */
package com.torrotix.ds.web.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.ds.TestServer;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Browser login through the login form: session, CSRF token, remember-me cookie, logout, refusals. */
class LoginTasksIT {
    /**
     * A desktop browser User-Agent string, sent on every request the Browser makes.
     */
    private static final String BROWSER = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 Chrome/120.0 Safari/537.36";

    /** A browser: keeps cookies, sends a browser User-Agent, does not follow redirects. */
    private static final class Browser {
        /**
         * Package-visible so a test can put a cookie straight into the store, as the remember-me
         * check does.
         */
        final CookieManager cookies = new CookieManager();
        /**
         * A client built this way keeps the default policy of never following redirects, so the
         * login's 302 comes back with its Location header.
         */
        final HttpClient http = HttpClient.newBuilder().cookieHandler(cookies).build();
        final TestServer server;

        Browser(TestServer server) {
            this.server = server;
        }

        HttpResponse<String> send(String method, String path, String body, String contentType, String... headers)
        throws Exception {
            // A null body becomes noBody, so GET requests and the logout send nothing.
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(server.url(path)))
                .header("User-Agent", BROWSER)
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
            if (contentType != null) {
                b.header("Content-Type", contentType);
            }
            // Extra headers are read as name, value pairs; an odd count makes headers[i + 1] throw
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < headers.length; i += 2) {
                b.header(headers[i], headers[i + 1]);
            }
            return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
        }

        HttpResponse<String> login(String user, String password, boolean rememberMe) throws Exception {
            // Both values are URL-encoded for the form body, and rememberMe is added only when
            // asked for.
            String form = "username=" + URLEncoder.encode(user, StandardCharsets.UTF_8) + "&password="
                + URLEncoder.encode(password, StandardCharsets.UTF_8) + (rememberMe ? "&rememberMe=true" : "");
            // The Referer names the login page, as a browser posting from that page would send it.
            return send("POST", LoginServlet.path(), form, "application/x-www-form-urlencoded",
                "Referer", server.url(ViewLoginServlet.path()));
        }

        String cookie(String name) {
            // Returns the value of the first cookie with that name in the store, whatever its
            // domain or path, or null if there is none.
            return cookies.getCookieStore().getCookies().stream().filter(c -> c.getName().equals(name))
                .map(HttpCookie::getValue).findFirst().orElse(null);
        }
    }

    @Test
    void formLoginGivesASessionWithCsrfTokenAndRememberMeCookieUntilLogout() throws Exception {
        TestServer server = TestServer.get();
        Browser browser = new Browser(server);

        HttpResponse<String> page = browser.send("GET", ViewLoginServlet.path(), null, null);
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("action=\"/tasks/LoginTasks/login\""), page.body());

        // The login must answer 302 to "/" and leave both a CSRF token cookie and a login-cookie
        // in the store.
        HttpResponse<String> login = browser.login(TestServer.ADMIN, TestServer.ADMIN_PASSWORD, true);
        assertEquals(302, login.statusCode(), login.body());
        assertEquals("/", login.headers().firstValue("Location").orElse(null));
        String csrf = browser.cookie("UCD_CSRF_TOKEN");
        String loginCookie = browser.cookie("login-cookie");
        assertNotNull(csrf);
        assertNotNull(loginCookie);

        HttpResponse<String> whoami = browser.send("GET", "/security/user/whoami", null, null);
        assertEquals(200, whoami.statusCode(), whoami.body());
        assertEquals(TestServer.ADMIN, new JSONObject(whoami.body()).getString("name"));

        // a browser's PUT needs the session's CSRF token
        HttpResponse<String> noToken = browser.send("PUT", "/security/user/admin", "{}", "application/json");
        // Without the token header the PUT is refused with 401 and a message naming CSRF. The same
        // PUT with a UCD_CSRF_TOKEN header carrying the cookie's value succeeds.
        assertEquals(401, noToken.statusCode());
        assertTrue(noToken.body().contains("CSRF"), noToken.body());
        HttpResponse<String> withToken = browser.send("PUT", "/security/user/admin", "{}", "application/json",
            "UCD_CSRF_TOKEN", csrf);
        assertEquals(200, withToken.statusCode(), withToken.body());

        // the remember-me cookie alone logs a new browser in
        Browser other = new Browser(server);
        // A new client with no session gets only the remember-me value, stored with path / so it
        // is sent to whoami.
        other.cookies.getCookieStore().add(URI.create(server.url("/")), cookie("login-cookie", loginCookie));
        assertEquals(200, other.send("GET", "/security/user/whoami", null, null).statusCode());

        // Logout answers 200 with a Logged Out page, removes login-cookie from the store, and
        // leaves the old session unable to call whoami.
        HttpResponse<String> logout = browser.send("GET", LogoutServlet.path(), null, null);
        assertEquals(200, logout.statusCode());
        assertTrue(logout.body().contains("Logged Out"), logout.body());
        assertEquals(null, browser.cookie("login-cookie"));
        assertEquals(401, browser.send("GET", "/security/user/whoami", null, null).statusCode());
    }

    @Test
    void loginPageIsServedForALanguageEntryWithAnEmptyQuality() throws Exception {
        Browser browser = new Browser(TestServer.get());
        // "de;q=" is a language entry whose quality value is empty, and the login page must still
        // render.
        HttpResponse<String> page = browser.send("GET", ViewLoginServlet.path(), null, null, "Accept-Language", "de;q=");
        assertEquals(200, page.statusCode(), page.body());
        assertTrue(page.body().contains("action=\"/tasks/LoginTasks/login\""), page.body());
    }

    @Test
    void wrongPasswordAndLockedOutUserAreRefused() throws Exception {
        TestServer server = TestServer.get();
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        String realm = "it-lock-realm-" + suffix;
        String user = "it-lock-" + suffix;
        // A separate realm with allowedAttempts 2 lets two bad passwords lock this user without
        // changing the built-in realm.
        assertEquals(200, server.call("POST", "/security/authenticationRealm", "{\"name\":\"" + realm + "\","
            + "\"loginClassName\":\"com.torrotix.security.authentication.internal.InternalLoginModule\","
            + "\"allowedAttempts\":2,\"authorizationRealms\":[\"Internal Security\"],\"properties\":{}}").statusCode());
        try {
            assertEquals(200, server.call("POST", "/security/user", "{\"name\":\"" + user
                + "\",\"password\":\"Lock-pw-1\",\"authenticationRealm\":\"" + realm + "\"}").statusCode());

            Browser browser = new Browser(server);
            // A failed login redirects back to the login page and sets no CSRF cookie. The error
            // text appears on the next load of that page.
            HttpResponse<String> wrong = browser.login(user, "wrong-pw", false);
            assertEquals(302, wrong.statusCode());
            assertEquals(ViewLoginServlet.path(), wrong.headers().firstValue("Location").orElse(null));
            assertEquals(null, browser.cookie("UCD_CSRF_TOKEN"));
            String failedPage = browser.send("GET", ViewLoginServlet.path(), null, null).body();
            assertTrue(failedPage.contains("Invalid user name or password"), failedPage);

            // the second failure reaches allowedAttempts: the right password is refused too
            browser.login(user, "wrong-pw", false);
            // After the second failure even the right password is refused, and the server reports
            // the user as isLockedOut.
            HttpResponse<String> locked = browser.login(user, "Lock-pw-1", false);
            assertEquals(ViewLoginServlet.path(), locked.headers().firstValue("Location").orElse(null));
            assertTrue(browser.send("GET", ViewLoginServlet.path(), null, null).body().contains("locked out"));
            assertEquals(401, browser.send("GET", "/security/user/whoami", null, null).statusCode());
            assertTrue(new JSONObject(server.call("GET", "/security/user/" + user, null).body()).getBoolean("isLockedOut"));

            assertEquals(200, server.call("PUT", "/security/user/" + user + "/unlock", "{}").statusCode());
            // after the login the browser goes back to the page it asked for before
            HttpResponse<String> ok = browser.login(user, "Lock-pw-1", false);
            assertEquals("/security/user/whoami", ok.headers().firstValue("Location").orElse(null));
            assertEquals(200, browser.send("GET", "/security/user/whoami", null, null).statusCode());
        }
        finally {
            // Cleanup removes the user before its realm and ignores both responses.
            server.call("DELETE", "/security/user/" + user, null);
            server.call("DELETE", "/security/authenticationRealm/" + realm, null);
        }
    }

    @Test
    void aDeletedUsersSessionIsRefused() throws Exception {
        TestServer server = TestServer.get();
        String user = "it-ghost-" + UUID.randomUUID().toString().substring(0, 8);
        assertEquals(200, server.call("POST", "/security/user", "{\"name\":\"" + user
            + "\",\"password\":\"Ghost-pw-1\",\"authenticationRealm\":\"Internal Security\"}").statusCode());
        Browser browser = new Browser(server);
        assertEquals(302, browser.login(user, "Ghost-pw-1", false).statusCode());
        assertEquals(200, browser.send("GET", "/security/user/whoami", null, null).statusCode());

        // The user is deleted through the test server while the browser still holds its session,
        // which must then get 401.
        assertEquals(200, server.call("DELETE", "/security/user/" + user, null).statusCode());
        assertEquals(401, browser.send("GET", "/security/user/whoami", null, null).statusCode());
    }

    /**
     * Path "/" makes the cookie match every request path, and version 0 selects the original
     * Netscape cookie format.
     */
    private static HttpCookie cookie(String name, String value) {
        HttpCookie c = new HttpCookie(name, value);
        c.setPath("/");
        c.setVersion(0);
        return c;
    }
}
