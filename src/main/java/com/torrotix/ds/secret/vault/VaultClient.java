/*
 * Reads key-value secrets from a Vault server over HTTP using AppRole login. A lookup logs in
 * lazily, caches the client token, fetches "<url>/v1/<container>", and returns one key from the
 * response's data.data object. A 403 clears the token, logs in once more and retries; a second 403
 * is reported as an error. close() revokes the token, if one was obtained, and then closes the
 * HTTP client, so one instance serves many lookups and should be closed after the last one.
 */
package com.torrotix.ds.secret.vault;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.util.IO;
import com.torrotix.ds.network.UDHttpClientFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;

import java.io.Closeable;
import java.io.IOException;
import java.util.function.Supplier;

import javax.ws.rs.ForbiddenException;

import org.apache.http.HttpRequest;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class VaultClient
    implements Closeable {

    private static final Logger log = Logger.getLogger(VaultClient.class);

    /**
     * Every request after login carries the token in this header; the login request itself does
     * not.
     */
    private static final String VAULT_TOKEN = "X-Vault-Token";
    private static final String VAULT_NAMESPACE = "X-Vault-Namespace";
    /**
     * Relative to the base url; revoking through this path ends the token this client holds.
     */
    private static final String REVOKE_URL = "v1/auth/token/revoke-self";

    private final String url;
    private final String role;
    private final String secret;
    private final CloseableHttpClient http;
    private final RequestFactory reqFactory;
    /**
     * Unlike the other fields these are not final: clientToken is set by login and cleared on a
     * 403, and namespace may be null or empty to mean none.
     */
    String namespace;
    String clientToken;

    /**
     * Separate only so that tests can give the package-private constructor their own request
     * objects.
     */
    static class RequestFactory {

        HttpPost post(String url) {
            return new HttpPost(url);
        }

        HttpGet get(String url) {
            return new HttpGet(url);
        }
    }

    public VaultClient(String url, String role, String secret, String namespace) {
        this(url, role, secret, namespace,
                FactoryLookup.getUDHttpClientFactory(), new RequestFactory());
    }

    VaultClient(String url, String role, String secret,
                String namespace, UDHttpClientFactory udHttpClientFactory,
                RequestFactory reqFact) {
        // Null check: getClass() throws NullPointerException on a null url, before the slash loop
        // would dereference it.
        url.getClass();
        // remove any trailing slashes
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        this.url = url;
        this.role = role;
        role.getClass();
        this.secret = secret;
        secret.getClass();
        (http = udHttpClientFactory.getHttpClient()).getClass();
        (this.reqFactory = reqFact).getClass();
        this.namespace = namespace;
    }

    public String getSecretV2(String path) {
        // Only the first slash counts, so the mount is the first path segment;
        // "secret/app/db:pass" becomes "secret/data/app/db:pass", the KV version 2 layout.
        int idx = path.indexOf("/");
        if (idx == -1) {
            debug(() -> String.format("Ignoring impossible vault path %s", path));
            return null;
        }

        // The result still needs a colon and a slash, which getSecret checks next.
        return getSecret(String.format("%s/data/%s", path.substring(0, idx),
                                       path.substring(idx + 1)));
    }

    /**
     * Gets a secret from vault.
     * @param path
     * @return if found, the secret; if not found, null.
     * @throws TranslatableException on any error communicating with the vault.
     */
    public String getSecret(String path) {
        // The first colon splits container and key; for "secret/data/app:pass" the container is
        // "secret/data/app" and the key is "pass".
        int cIdx = path.indexOf(":");
        if (cIdx == -1) {
            debug(() -> String.format("Ignoring impossible vault path %s", path));
            return null;
        }

        String keyName = path.substring(cIdx + 1);
        String containerPath = path.substring(0, cIdx);

        // A container without a slash can't name a mount plus a path, so it returns null without
        // contacting Vault.
        if (containerPath.indexOf("/") == -1) {
            debug(() -> String.format("Ignoring impossible vault path %s", path));
            return null;
        }

        JSONObject obj = getSecretsObject(containerPath);

        // A key missing from the data object gives null, not an error.
        return getSecret(obj, keyName);
    }

    private String getSecret(JSONObject obj, String keyName) {
        return obj.optString(keyName, null);
    }

    private JSONObject getSecretsObject(String path) {
        // A cached token is reused; login() only calls Vault when clientToken is null.
        login();

        try {
            return getSecretsObjectOnce(path);
        }
        catch (ForbiddenException e) {
            // in case the token expired, try to login again, and get a new token.
            // This time, the error message will not be swallowed.
            clientToken = null;

            login();

            try {
                return getSecretsObjectOnce(path);
            }
            catch (ForbiddenException ie) {
                throw new TranslatableException("Error retrieving secret", ie);
            }
        }
    }

    private JSONObject getSecretsObjectOnce(String path) {
        // A KV version 2 read returns the secret's fields under data.data, which
        // getSecretsObjectOnce returns.
        String kvUrl = String.format("%s/v1/%s", url, path);
        debug(() -> String.format("Retrieving vault secret from %s", path));

        HttpGet get = reqFactory.get(kvUrl);
        setClientToken(get);
        setNamespace(get);

        try (CloseableHttpResponse resp = http.execute(get)) {
            int code = resp.getStatusLine().getStatusCode();
            switch (code) {
                case 200:
                    // A 200 without data.data makes getJSONObject throw JSONException, which ends
                    // up as the "Error retrieving key-values" exception.
                    JSONObject result = new JSONObject(
                            IO.readText(resp.getEntity().getContent()));
                    return result
                            .getJSONObject("data")
                            .getJSONObject("data");
                case 403:
                    // Only 403 is mapped to ForbiddenException, the signal that getSecretsObject
                    // retries on; every other non-200 fails without a retry.
                    throw new ForbiddenException();
                default:
                    throw new TranslatableException("Error retrieving key-values: Status Code %1", code);
            }
        }
        catch (JSONException | IOException e) {
            throw new TranslatableException("Error retrieving key-values", e);
        }
    }

    @Override
    public void close() {
        // A client that never logged in has no token and sends no revoke request.
        if (clientToken != null) {
            revokeClientToken();
        }

        try {
            http.close();
        }
        catch (IOException e) {
            // Failures while closing are only debug-logged, so close() does not throw.
            debug(() -> "Error closing http client", e);
        }
    }

    private void revokeClientToken() {
        String revUrl = String.format("%s/%s", url, REVOKE_URL);
        try {
            HttpPost post = reqFactory.post(revUrl);
            setClientToken(post);
            setNamespace(post);

            try (CloseableHttpResponse resp = http.execute(post)) {
                int code = resp.getStatusLine().getStatusCode();
                // Revocation is a best-effort step: a non-200 answer or any exception is logged at
                // debug level and never stops close().
                switch (code) {
                    case 200:
                        break;
                    default:
                        debug(() -> String.format("Error revoking vault token: Status Code %d", code));
                }
            }
        }
        catch (Exception e) {
            debug(() -> "Error revoking vault token", e);
        }
    }

    private void setClientToken(HttpRequest req) {
        req.setHeader(VAULT_TOKEN, clientToken);
    }

    private void setNamespace(HttpRequest req) {
        // Null and empty both mean no namespace, so the header is left out.
        if (namespace == null || namespace.isEmpty()) {
            return;
        }
        req.setHeader(VAULT_NAMESPACE, namespace);
    }

    private void login() {
        // The token stays in use until a 403 clears it or close() revokes it.
        if (clientToken != null) {
            return;
        }

        String loginUrl = String.format("%s/%s",
                  url,
                  "v1/auth/approle/login");
        debug(() -> String.format("Logging in in to vault app role %s at url: %s", role, loginUrl));

        try {
            HttpPost post = reqFactory.post(loginUrl);
            setNamespace(post);

            // Vault's AppRole login takes role_id and secret_id in a JSON body; the response
            // carries the new token at auth.client_token.
            final JSONObject obj = new JSONObject()
                    .put("role_id", role)
                    .put("secret_id", secret);

            post.setEntity(new StringEntity(obj.toString()));

            try (CloseableHttpResponse resp = http.execute(post)) {
                int code = resp.getStatusLine().getStatusCode();
                if (code != 200) {
                    // Any non-200 status, including a bad role or secret, fails at once; login
                    // makes no retry of its own.
                    throw new TranslatableException("Error attempting to login to Vault: Status Code %1",
                            String.valueOf(code));
                }

                JSONObject respObj = new JSONObject(
                        IO.readText(resp.getEntity().getContent()));
                clientToken = respObj
                        .getJSONObject("auth")
                        .getString("client_token");
            }
        }
        catch (IOException | JSONException e) {
            // IO and JSON failures during login are reported with the same message as failures
            // reading secrets.
            throw new TranslatableException("Error retrieving key-values", e);
        }
    }

    /**
     * Messages are built by a Supplier, so format strings are only evaluated when debug logging is
     * on.
     */
    private void debug(Supplier<String> message) {
        debug(message, null);
    }

    private void debug(Supplier<String> message, Exception e) {
        if (log.isDebugEnabled()) {
            if (e != null) {
                log.debug(message.get(), e);
            }
            else {
                log.debug(message.get());
            }
        }
    }
}
