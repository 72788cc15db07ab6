package com.torrotix.security.authentication.openid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.ds.TestServer;
import com.torrotix.stubs.oidc.SignInStandIn;

import java.io.FileInputStream;
import java.net.CookieManager;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * An OpenID Connect realm runs its browser login against the sign-in stand-in (stubs/) on loopback.
 * The server's OpenID state cookie is a secure cookie, so the browser talks to the server over HTTPS
 * (the server's own self-signed certificate is accepted).
 */
class OpenIDRealmIT {
    /**
     * A desktop-browser User-Agent sent on every request the browser helpers make.
     */
    private static final String BROWSER = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 Chrome/120.0 Safari/537.36";

    /**
     * Every check in this trust manager returns without complaint and it names no issuers, so any
     * certificate is accepted; the CookieManager keeps this client's cookies, such as the OpenID
     * state cookie and the session, between requests.
     */
    private static HttpClient browser() throws Exception {
        TrustManager acceptAll = new X509ExtendedTrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) { }
            public void checkServerTrusted(X509Certificate[] c, String a) { }
            public void checkClientTrusted(X509Certificate[] c, String a, Socket s) { }
            public void checkServerTrusted(X509Certificate[] c, String a, Socket s) { }
            public void checkClientTrusted(X509Certificate[] c, String a, SSLEngine e) { }
            public void checkServerTrusted(X509Certificate[] c, String a, SSLEngine e) { }
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, new TrustManager[] {acceptAll}, null);
        return HttpClient.newBuilder().sslContext(ssl).cookieHandler(new CookieManager()).build();
    }

    /**
     * HttpClient does not follow redirects by default, so each 302 and its Location header come
     * back to the caller to check and follow by hand.
     */
    private static HttpResponse<String> get(HttpClient browser, String url) throws Exception {
        return browser.send(HttpRequest.newBuilder(URI.create(url)).header("User-Agent", BROWSER).build(),
            HttpResponse.BodyHandlers.ofString());
    }

    /** Starts the login at the server, signs in at the provider as user, returns the callback URL. */
    private static String signIn(String base, HttpClient browser, String realm, String user) throws Exception {
        // The form names the realm and the hash to return to; the server answers with a redirect
        // to the provider's authorize URL and sets its state cookie.
        HttpResponse<String> start = browser.send(HttpRequest.newBuilder(URI.create(base + "/rest/openid/auth"))
            .header("User-Agent", BROWSER).header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString("realm=" + realm + "&requestedHash=/")).build(),
            HttpResponse.BodyHandlers.ofString());
        assertEquals(302, start.statusCode(), start.body());
        String authorize = start.headers().firstValue("Location").orElseThrow();
        assertTrue(get(browser, authorize).body().contains("Sign in"));
        HttpResponse<String> signedIn = get(browser, authorize + "&user=" + user);
        assertEquals(302, signedIn.statusCode(), signedIn.body());
        return signedIn.headers().firstValue("Location").orElseThrow();
    }

    @Test
    void openIdRealmLogsInThroughTheProvider() throws Exception {
        TestServer server = TestServer.get();
        String s = UUID.randomUUID().toString().substring(0, 8);
        String realm = "it-oidc-" + s, user = "oidc-" + s;
        // installed.properties gives the HTTPS port the base URL needs.
        Properties installed = new Properties();
        try (FileInputStream in = new FileInputStream(server.home().resolve("conf/server/installed.properties").toFile())) {
            installed.load(in);
        }
        String base = "https://localhost:" + installed.getProperty("install.server.web.https.port");
        // Saved to be put back in finally; optString gives an empty string when the field is
        // absent.
        String externalUrl = new JSONObject(server.call("GET", "/cli/systemConfiguration", null).body()).optString("externalURL");
        try (SignInStandIn provider = new SignInStandIn("ds-client", "ds-secret")) {
            provider.addUser(user, "Oidc User", user + "@example.com");
            String i = provider.issuer();
            // Setting externalURL to the HTTPS base makes the callback land there, as the
            // startsWith check below shows.
            assertEquals(204, server.call("PUT", "/cli/systemConfiguration", "{\"externalURL\":\"" + base + "\"}")
                .statusCode());
            HttpResponse<String> created = server.call("POST", "/security/authenticationRealm", "{\"name\":\"" + realm + "\","
                + "\"loginClassName\":\"com.torrotix.security.authentication.openid.OpenIDLoginModule\","
                + "\"authorizationRealms\":[\"Internal Security\"],\"properties\":{\"client-id\":\"ds-client\","
                + "\"client-secret\":\"ds-secret\",\"issuer\":\"" + i + "\",\"auth-endpoint\":\"" + i + "/authorize\","
                + "\"token-endpoint\":\"" + i + "/token\",\"jwks-uri\":\"" + i + "/jwks\","
                + "\"userinfo-endpoint\":\"" + i + "/userinfo\"}}");
            assertEquals(200, created.statusCode(), created.body());

            HttpClient browser = browser();
            String callback = signIn(base, browser, realm, user);
            assertTrue(callback.startsWith(base + "/?code="), callback);
            // Following the callback lets the server take the code and answer with a redirect; the
            // session cookie is then in this client's jar.
            HttpResponse<String> back = get(browser, callback);
            assertEquals(302, back.statusCode(), back.body());
            HttpResponse<String> whoami = get(browser, base + "/security/user/whoami");
            assertEquals(200, whoami.statusCode(), whoami.body());
            JSONObject me = new JSONObject(whoami.body());
            assertEquals(user, me.getString("name"));
            assertEquals(user + "@example.com", me.getString("email"));
            assertEquals(new JSONObject(created.body()).getString("id"), me.getString("authenticationRealm"));

            // a user the provider refuses gets no session; a replayed code is refused by the provider
            HttpClient stranger = browser();
            String refused = signIn(base, stranger, realm, "nobody-" + s);
            assertTrue(refused.contains("error=access_denied"), refused);
            get(stranger, refused);
            // Following the error callback leaves the stranger's client with no session.
            assertEquals(401, get(stranger, base + "/security/user/whoami").statusCode());
            HttpClient replay = browser();
            get(replay, callback);
            assertEquals(401, get(replay, base + "/security/user/whoami").statusCode());
        }
        finally {
            // The realm is deleted and the saved externalURL put back even when an assertion
            // fails.
            server.call("DELETE", "/security/authenticationRealm/" + realm, null);
            server.call("PUT", "/cli/systemConfiguration", "{\"externalURL\":\"" + externalUrl + "\"}");
        }
    }
}
