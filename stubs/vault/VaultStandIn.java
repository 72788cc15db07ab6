/*
 * Stands in for a HashiCorp Vault server, which no package registry serves, for the three calls that
 * com.torrotix.ds.secret.vault.VaultClient makes. A JDK HttpServer on 127.0.0.1 (a free port):
 *   POST v1/auth/approle/login {"role_id","secret_id"}: 200 {"auth":{"client_token":...}} for a
 *        role id with its own secret id, else 400 {"errors":["invalid role or secret ID"]}.
 *   GET  v1/<mount>/data/<path> (KV version 2) with X-Vault-Token: 200 {"data":{"data":{...}}};
 *        403 for a missing, unknown, revoked or expired token; 404 when no secret is stored there.
 *   POST v1/auth/token/revoke-self with X-Vault-Token: 204, the token stops working.
 * The X-Vault-Namespace header is accepted and not used.
 */
package vault;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.jettison.json.JSONObject;

public final class VaultStandIn implements AutoCloseable {

    private final HttpServer server;
    /** role id -> secret id */
    private final Map<String, String> appRoles = new ConcurrentHashMap<>();
    /** "<mount>/data/<path>" -> key-values */
    private final Map<String, Map<String, String>> kv = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public VaultStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/", this::handle);
        server.start();
    }

    /** Base URL, as a Vault secret store's url. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public VaultStandIn appRole(String roleId, String secretId) {
        appRoles.put(roleId, secretId);
        return this;
    }

    /** Stores a KV version 2 secret at <mount>/<path>. */
    public VaultStandIn secret(String mount, String path, Map<String, String> values) {
        kv.put(mount + "/data/" + path, Map.copyOf(values));
        return this;
    }

    /** Tokens that are neither revoked nor expired. */
    public int liveTokens() {
        return tokens.size();
    }

    /** Ends every token, as when their TTL runs out. */
    public void expireTokens() {
        tokens.clear();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring("/v1/".length());
            String method = ex.getRequestMethod();
            String token = ex.getRequestHeaders().getFirst("X-Vault-Token");
            if ("POST".equals(method) && path.equals("auth/approle/login")) {
                JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String secretId = appRoles.get(body.optString("role_id"));
                if (secretId == null || !secretId.equals(body.optString("secret_id"))) {
                    send(ex, 400, "{\"errors\":[\"invalid role or secret ID\"]}");
                    return;
                }
                String newToken = "hvs." + UUID.randomUUID();
                tokens.add(newToken);
                send(ex, 200, new JSONObject().put("auth", new JSONObject()
                    .put("client_token", newToken).put("lease_duration", 3600).put("renewable", true)).toString());
            }
            else if (token == null || !tokens.contains(token)) {
                send(ex, 403, "{\"errors\":[\"permission denied\"]}");
            }
            else if ("POST".equals(method) && path.equals("auth/token/revoke-self")) {
                tokens.remove(token);
                send(ex, 204, null);
            }
            else if ("GET".equals(method) && kv.containsKey(path)) {
                send(ex, 200, new JSONObject().put("data", new JSONObject()
                    .put("data", new JSONObject(kv.get(path)))
                    .put("metadata", new JSONObject().put("version", 1))).toString());
            }
            else {
                send(ex, 404, "{\"errors\":[]}");
            }
        }
        catch (Exception e) {
            send(ex, 500, "{\"errors\":[\"" + e + "\"]}");
        }
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, json == null ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
