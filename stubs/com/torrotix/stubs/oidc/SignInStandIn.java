/*
 * Stands in for an OpenID Connect provider (the sign-in service an OpenID Connect authentication
 * realm is configured against: com.torrotix.security.authentication.openid, OpenIDConnectResource).
 * No registry serves one, so this is a small working replacement on loopback with the endpoints the
 * server calls or sends the browser to:
 *   GET  /.well-known/openid-configuration   discovery document
 *   GET  /authorize                          without "user": a plain sign-in form; with "user": signs
 *                                            that user in and redirects to redirect_uri with code and state
 *   POST /token                              authorization code (client_secret_basic, PKCE S256) for an
 *                                            access token and an RS256 ID token (iss, sub, aud, nonce, name, email)
 *   GET  /jwks                               the public signing key
 *   GET  /userinfo                           the signed-in user's claims for a Bearer access token
 * Users are added with addUser; there are no passwords (signing in is choosing a known user).
 */
package com.torrotix.stubs.oidc;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class SignInStandIn implements AutoCloseable {
    private final HttpServer http;
    private final RSAKey key;
    private final String clientId;
    private final String clientSecret;
    private final Map<String, String[]> users = new ConcurrentHashMap<>();       // sub -> name, email
    private final Map<String, Map<String, String>> codes = new ConcurrentHashMap<>(); // code -> request
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();  // token -> sub

    public SignInStandIn(String clientId, String clientSecret) throws Exception {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.key = new RSAKeyGenerator(2048).keyID(UUID.randomUUID().toString()).generate();
        this.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/.well-known/openid-configuration", ex -> send(ex, 200, "application/json", discovery()));
        http.createContext("/authorize", this::authorize);
        http.createContext("/token", this::token);
        http.createContext("/jwks", ex -> send(ex, 200, "application/json", new JWKSet(key.toPublicJWK()).toString()));
        http.createContext("/userinfo", this::userinfo);
        http.start();
    }

    public String issuer() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void addUser(String subject, String name, String email) {
        users.put(subject, new String[] {name, email});
    }

    @Override
    public void close() {
        http.stop(0);
    }

    private String discovery() {
        String i = issuer();
        return "{\"issuer\":\"" + i + "\",\"authorization_endpoint\":\"" + i + "/authorize\",\"token_endpoint\":\"" + i
            + "/token\",\"jwks_uri\":\"" + i + "/jwks\",\"userinfo_endpoint\":\"" + i + "/userinfo\","
            + "\"response_types_supported\":[\"code\"],\"subject_types_supported\":[\"public\"],"
            + "\"id_token_signing_alg_values_supported\":[\"RS256\"],\"code_challenge_methods_supported\":[\"S256\"]}";
    }

    private void authorize(HttpExchange ex) throws IOException {
        Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
        if (!clientId.equals(q.get("client_id")) || !"code".equals(q.get("response_type")) || q.get("redirect_uri") == null) {
            send(ex, 400, "text/plain", "invalid_request");
            return;
        }
        String user = q.get("user");
        if (user == null) {
            StringBuilder form = new StringBuilder("<!DOCTYPE html><html><body><h1>Sign in</h1><form method=\"get\">");
            for (Map.Entry<String, String> e : q.entrySet()) {
                form.append("<input type=\"hidden\" name=\"").append(e.getKey()).append("\" value=\"")
                    .append(e.getValue().replace("&", "&amp;").replace("\"", "&quot;")).append("\">");
            }
            send(ex, 200, "text/html", form.append("<input name=\"user\"><button>Sign in</button></form></body></html>").toString());
            return;
        }
        String location = q.get("redirect_uri") + (q.get("redirect_uri").contains("?") ? "&" : "?");
        if (!users.containsKey(user)) {
            location += "error=access_denied";
        }
        else {
            String code = UUID.randomUUID().toString();
            codes.put(code, q);
            location += "code=" + code;
        }
        if (q.get("state") != null) {
            location += "&state=" + URLEncoder.encode(q.get("state"), StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Location", location);
        send(ex, 302, "text/plain", "");
    }

    private void token(HttpExchange ex) throws IOException {
        String basic = "Basic " + Base64.getEncoder().encodeToString((enc(clientId) + ":" + enc(clientSecret))
            .getBytes(StandardCharsets.UTF_8));
        Map<String, String> form = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Map<String, String> request = form.get("code") == null ? null : codes.remove(form.get("code"));
        if (!basic.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            send(ex, 401, "application/json", "{\"error\":\"invalid_client\"}");
            return;
        }
        if (request == null || !"authorization_code".equals(form.get("grant_type"))
            || !request.get("redirect_uri").equals(form.get("redirect_uri")) || !pkceMatches(request, form.get("code_verifier"))) {
            send(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}");
            return;
        }
        try {
            String sub = request.get("user");
            String[] user = users.get(sub);
            Date now = new Date();
            JWTClaimsSet.Builder claims = new JWTClaimsSet.Builder().issuer(issuer()).subject(sub).audience(clientId)
                .issueTime(now).expirationTime(new Date(now.getTime() + 300_000L)).claim("name", user[0])
                .claim("email", user[1]);
            if (request.get("nonce") != null) {
                claims.claim("nonce", request.get("nonce"));
            }
            SignedJWT idToken = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(key.getKeyID()).build(),
                claims.build());
            idToken.sign(new RSASSASigner(key));
            String accessToken = UUID.randomUUID().toString();
            accessTokens.put(accessToken, sub);
            // The scope sent back is fixed, and the ID token always carries name and email,
            // whatever scope the authorization request asked for; the scope in the request is
            // never read.
            send(ex, 200, "application/json", "{\"access_token\":\"" + accessToken + "\",\"token_type\":\"Bearer\","
                + "\"expires_in\":300,\"scope\":\"openid profile email\",\"id_token\":\"" + idToken.serialize() + "\"}");
        }
        catch (Exception e) {
            send(ex, 500, "application/json", "{\"error\":\"server_error\"}");
        }
    }

    private void userinfo(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String sub = auth != null && auth.startsWith("Bearer ") ? accessTokens.get(auth.substring(7)) : null;
        if (sub == null) {
            send(ex, 401, "application/json", "{\"error\":\"invalid_token\"}");
            return;
        }
        String[] user = users.get(sub);
        send(ex, 200, "application/json", "{\"sub\":\"" + sub + "\",\"name\":\"" + user[0] + "\",\"email\":\"" + user[1] + "\"}");
    }

    private static boolean pkceMatches(Map<String, String> request, String verifier) {
        // The code_challenge_method of the request is never read, so every stored challenge is
        // compared as S256; a challenge sent with the plain method does not match its verifier
        // here.
        String challenge = request.get("code_challenge");
        if (challenge == null) {
            return true;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.valueOf(verifier).getBytes(StandardCharsets.US_ASCII));
            return challenge.equals(Base64.getUrlEncoder().withoutPadding().encodeToString(digest));
        }
        catch (Exception e) {
            return false;
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> result = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                result.put(k, v);
            }
        }
        return result;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            ex.getResponseBody().write(bytes);
        }
        ex.close();
    }
}
