/*
 * Converts server keystore data between JSON and request or response objects for the deploy REST
 * layer. Outgoing keystore info and import tasks are built into Jettison JSONObjects and returned
 * as strings, and a private helper renders each keypair entry. Incoming import requests are parsed
 * and checked, and their passwords are encrypted before they leave this class. Parse and
 * validation failures become bad-request exceptions, while failures during output construction
 * become plain runtime exceptions. The collaborators are fixed at construction and only read
 * afterward, so one instance can be shared.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.commons.util.json.JettisonUtils;
import com.torrotix.ds.subsys.deploy.keystores.KeypairEntryInfo;
import com.torrotix.ds.subsys.deploy.keystores.ServerKeystoreImportTask;
import com.torrotix.ds.util.CryptStringUtilWrapper;

import java.util.Objects;
import java.util.Set;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Serializer for server keystore resources.
 */
class ServerKeystoreJsonSerializer {
    /**
     * Shared instance wired with the default collaborators through the no-argument constructor.
     */
    static final ServerKeystoreJsonSerializer INSTANCE = new ServerKeystoreJsonSerializer();

    /**
     * Matched exactly by Set.contains, so it is case-sensitive: "PKCS12" passes but "pkcs12" or
     * "jks" is rejected. Set.of also makes the set immutable.
     */
    private static final Set<String> SUPPORTED_KEYSTORE_FORMATS = Set.of("JKS", "PKCS12");
    private final ResponseFactory responseFactory;
    private final JettisonUtils jettisonUtils;
    private final CryptStringUtilWrapper cryptStringUtil;

    ServerKeystoreJsonSerializer() {
        this(ResponseFactory.INSTANCE, JettisonUtils.INSTANCE, CryptStringUtilWrapper.INSTANCE);
    }

    /**
     * Each collaborator is null-checked here, so a missing dependency fails at construction rather
     * than at the first request.
     */
    ServerKeystoreJsonSerializer(
            final ResponseFactory responseFactory,
            final JettisonUtils jettisonUtils,
            final CryptStringUtilWrapper cryptStringUtil) {
        this.responseFactory = Objects.requireNonNull(responseFactory);
        this.jettisonUtils = Objects.requireNonNull(jettisonUtils);
        this.cryptStringUtil = Objects.requireNonNull(cryptStringUtil);
    }

    /**
     * Produces a JSON representation for a server keystore.
     *
     * @param info server keystore information
     * @return generated JSON
     */
    String serializeServerKeystoreInfo(ServerKeystoreInfo info) {
        try {
            // Entries keep the iteration order of info.getEntries(), and an empty collection
            // yields an empty "entries" array.
            final JSONArray entries = new JSONArray();
            for (KeypairEntryInfo entry : info.getEntries()) {
                entries.put(toJSONObject(entry));
            }
            
            return new JSONObject()
                    .put("activeAlias", info.getActiveAlias())
                    .put("lastModified", info.getLastModified())
                    .put("entries", entries)
                    .toString();
        }
        catch (JSONException e) {
            // Serializing values that are already held is not treated as a client error, so the
            // checked exception becomes an unchecked one.
            throw new RuntimeException("can't construct valid json", e);
        }
    }

    /**
     * Parses and validates a JSON string containing the parameters for a server keystore import task.
     *
     * @param input JSON to parse
     * @return parameter values
     */
    ServerKeystoreImportRequest deserializeServerKeystoreImportRequest(String input) {
        try {
            final JSONObject obj = new JSONObject(input);
            final String format = jettisonUtils.getString(obj, "format");
            final String keystorePassword = jettisonUtils.getString(obj, "keystorePassword");
            final String keystoreEntryPassword = jettisonUtils.getString(obj, "keystoreEntryPassword");

            // Validation failures are thrown as JSONException so they share the catch below and
            // reach the client as the same bad-request response as malformed JSON.
            if (!SUPPORTED_KEYSTORE_FORMATS.contains(format)) {
                throw new JSONException("format is unsupported");
            }
            // Only the empty string is rejected. A password of two spaces has length 2 and passes.
            if (keystorePassword.length() == 0) {
                throw new JSONException("keystore password is empty");
            }
            if (keystoreEntryPassword.length() == 0) {
                throw new JSONException("keystore entry password is empty");
            }

            ServerKeystoreImportRequest result = new ServerKeystoreImportRequest();
            result.setFormat(format);
            // Only the encrypted forms of both passwords go onto the result, and the plaintext
            // values stay local to this method.
            result.setKeystorePasswordCrypt(cryptStringUtil.encrypt(keystorePassword));
            result.setKeystoreEntryPasswordCrypt(cryptStringUtil.encrypt(keystoreEntryPassword));
            return result;
        }
        catch (JSONException e) {
            // Covers parser errors, any JSONException from jettisonUtils, and the three validation
            // checks above.
            throw responseFactory.createBadRequestException("bad json", e);
        }
    }

    /**
     * Produces a JSON representation for a server keystore import task.
     *
     * @param task task to serialize
     * @return generated JSON
     */
    String serializeServerKeystoreImportTask(ServerKeystoreImportTask task) {
        try {
            return new JSONObject()
                    .put("id", task.getId().toString())
                    .put("status", task.getStatus())
                    .put("createdDate", task.getCreatedDate())
                    .put("modifiedDate", task.getModifiedDate())
                    .put("requester", new JSONObject()
                            .put("id", task.getRequester().getId()))
                    .put("format", task.getFormat())
                    .toString();
        }
        catch (JSONException e) {
            throw new RuntimeException("can't construct valid json", e);
        }
    }

    /**
     * Fingerprints are written as hex strings through toHex, and the validity dates are written as
     * the entry returns them.
     */
    private JSONObject toJSONObject(KeypairEntryInfo entry) throws JSONException {
        return new JSONObject()
                .put("alias", entry.getAlias())
                .put("active", entry.isActive())
                .put("publicKeyFingerprint", entry.getPublicKeyFingerprint().toHex())
                .put("certificateFingerprint", entry.getCertificateFingerprint().toHex())
                .put("subject", entry.getSubject())
                .put("issuer", entry.getIssuer())
                .put("notBefore", entry.getNotBefore())
                .put("notAfter", entry.getNotAfter());

    }
}
