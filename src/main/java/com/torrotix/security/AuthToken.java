/*
 * Persists an authentication token for a SecurityUser in table sec_auth_token. The constructor
 * draws a random UUID as the secret. It keeps the raw value only in a transient field and stores
 * its SHA-256 hex digest in the unique token column, so the raw value is never persisted. Optional
 * request restrictions live in a JSON metadata column holding a verbToUrlStorage array and an
 * overrideMaintenanceMode flag. Every writer reads that object, changes it and stores the whole
 * text back. isValidAuthTokenRequest rebuilds VerbToUrl objects from the array and accepts a
 * request when any one of them matches.
 */
package com.torrotix.security;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.web.util.PercentCodec;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.security.token.RequiredQueryParamValue;
import com.torrotix.security.token.Verb;
import com.torrotix.security.token.VerbToUrl;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.validator.constraints.Length;

/**
 * An authentication token.
 */
@Entity
@Table(name = "sec_auth_token",
       uniqueConstraints = {
           @UniqueConstraint(columnNames = {"token"})})
public class AuthToken extends AbstractEntity<String> {
    //////////////////////////////////////////////////////////////////////////
    // Constants
    //

    private static final long serialVersionUID = 1333537317909093308L;

    private static final String VERB_TO_URL_STORAGE = "verbToUrlStorage";
    private static final String OVERRIDE_MAINTENANCE_MODE = "overrideMaintenanceMode";

    //////////////////////////////////////////////////////////////////////////
    // Fields
    //

    @Id
    @Column(name = "id")
    private String id;

    @Basic
    @Length(max = 1024)
    @Column(name = "description")
    private String description;

    @ManyToOne
    @NotNull
    @JoinColumn(name = "sec_user_id")
    private SecurityUser user;

    // Holds the hex SHA-256 of the raw token, not the token itself, despite the column name; the
    // unique constraint applies to this digest.
    @Basic
    @NotNull
    @Column(name = "token")
    private String hash;

    // Milliseconds since the epoch, compared against System.currentTimeMillis in isExpired.
    @Basic
    @NotNull
    @Column(name = "expiration")
    private Long expiration;

    @Basic
    @Column(name = "os_user")
    private String sysUser;

    @Basic
    @Column(name = "host")
    private String host;

    @Basic
    @Column(name = "date_created")
    private Long dateCreated;

    // JSON text, or null when nothing was ever written; null means requests are not checked
    // against any list.
    @Lob
    @Column(name = "metadata")
    private String authTokenMetadata;

    // --- Only available after creation
    @Transient
    private transient String token;

    // Returns true as soon as one entry matches the verb, URL and parameters; an empty list
    // rejects every request.
    public static boolean isValidRequest(String verbString, String url,
                                         Map<String, String[]> params, List<VerbToUrl> verbToUrls) {
        Verb verb = Verb.valueOf(verbString);

        for (VerbToUrl verbToUrl : verbToUrls ) {
            if (verbToUrl.isMatch(verb, url, params)) {
                return true;
            }
        }
        return false;
    }

    // Strips every trailing slash before decoding, so "/rest/a%20b//" becomes "/rest/a%20b" and
    // then "/rest/a b". Because stripping runs first, a trailing slash produced by decoding is
    // kept. A URI made only of slashes becomes empty.
    public static String sanitizeUriForAuthTokenRestrictionCheck(String uri) throws DecoderException {
        String result = uri;
        // Remove all trailing forward slashes
        while (result.length() > 0 && result.lastIndexOf('/') == result.length() - 1) {
            result = result.substring(0, result.length() - 1);
        }
        // Decode percent-encoded characters
        result = new PercentCodec().decode(result);
        return result;
    }

    //////////////////////////////////////////////////////////////////////////
    // Construction
    //

    // for Hibernate
    protected AuthToken() {
    }

    public AuthToken(SecurityUser user, Long expiration, String description,
            String sysUser, String host) throws GeneralSecurityException, JSONException {
        this(user, expiration, description, sysUser, host, null);
    }

    // Records the creation time, then stores only the hash of a random UUID; getToken gives the
    // raw value only on this new instance, since that field is not persisted. A null urlList
    // leaves metadata null. Any non-null list writes metadata, and an empty list stores the
    // default all-verbs "*" entry.
    public AuthToken(SecurityUser user, Long expiration, String description,
            String sysUser, String host, Collection<VerbToUrl> urlList) throws GeneralSecurityException, JSONException {
        this.id = IDGenerator.createID().toString();
        this.dateCreated = System.currentTimeMillis();

        this.user = user;
        this.expiration = expiration;
        this.description = description;
        this.sysUser = sysUser;
        this.host = host;

        this.token = UUID.randomUUID().toString();
        this.hash = hash(token);

        if (urlList != null) {
            setVerbToUrlStorage(urlList);
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // Public interface
    //

    @Override
    public String getId() {
        return this.id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getToken() {
        return token;
    }

    public Long getExpiration() {
        return expiration;
    }

    public void setExpiration(Long expiration) {
        this.expiration = expiration;
    }

    public SecurityUser getUser() {
        return this.user;
    }

    public String getSystemUser() {
        return this.sysUser;
    }

    public String getHost() {
        return this.host;
    }

    // Only a time strictly later than the expiration counts: with expiration 1000, a check at 1000
    // ms returns false and at 1001 returns true.
    public boolean isExpired() {
        if (System.currentTimeMillis() > expiration) {
            return true;
        }

        return false;
    }

    public Long getDateCreated() {
        return this.dateCreated;
    }

    //////////////////////////////////////////////////////////////////////////
    // Java Beans
    //

    @Override
    public String toString() {
        return "AuthToken for user " + getUser().getName();
    }

    // Digests the UTF-8 bytes with SHA-256 and renders the 32-byte result as 64 lowercase hex
    // characters. The same input always yields the same string, which is what the token column
    // holds.
    public static String hash(String token) throws GeneralSecurityException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(token.getBytes(StandardCharsets.UTF_8));
        return new String(Hex.encodeHex(digest.digest()));
    }

    // Rebuilds one VerbToUrl per stored entry and adds each optional queryParams pair as a
    // required parameter value. A missing verb, url, param or value key throws JSONException.
    public List<VerbToUrl> getVerbToUrls() throws JSONException {
        List<VerbToUrl> result = new ArrayList<VerbToUrl>();

        JSONArray array = getVerbToUrlStorageFromMetadata();

        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            String verb = json.getString("verb");
            String url = json.getString("url");
            VerbToUrl vtu = new VerbToUrl(Verb.valueOf(verb), url);

            JSONArray paramArray = json.optJSONArray("queryParams");

            if (paramArray != null) {
                for (int j = 0; j < paramArray.length(); j++) {
                    JSONObject paramJson = paramArray.getJSONObject(j);
                    String paramName = paramJson.getString("param");
                    String paramValue = paramJson.getString("value");
                    vtu.requireQueryParamValue(new RequiredQueryParamValue(paramName, paramValue));
                }
            }

            result.add(vtu);
        }

        return result;
    }

    // Any JSONException, from unparsable text or a missing key, yields false, so the flag is off
    // unless it is stored as true.
    public boolean getOverrideMaintenanceMode() {
        try {
            JSONObject json = getAuthTokenMetadata();
            return json.getBoolean(OVERRIDE_MAINTENANCE_MODE);
        } catch (JSONException jsonE) {
            return false;
        }
    }

    // Reads, sets and writes back the whole object. When metadata was null, this also stores the
    // default verb entry, which turns on the list check in isValidAuthTokenRequest.
    public void enableOverrideMaintenanceMode() throws JSONException {
        JSONObject json = getAuthTokenMetadata();
        json.put(OVERRIDE_MAINTENANCE_MODE, true);
        this.authTokenMetadata = json.toString();
    }

    // A null metadata column accepts the request without checks; otherwise the stored list
    // decides. A parsing failure surfaces as a TranslatableException rather than as a rejection.
    public boolean isValidAuthTokenRequest(String verbString, String url,
                                           Map<String, String[]> params) {
        if (authTokenMetadata == null) {
            return true;
        }

        try {
            return isValidRequest(verbString, url, params, getVerbToUrls());
        } catch (JSONException e) {
            throw new TranslatableException("Could not validate auth token request", e);
        }
    }

    // A non-empty collection replaces the stored array. An empty one leaves any existing array in
    // place, or the default entry when metadata was null. Other keys such as
    // overrideMaintenanceMode are kept.
    protected void setVerbToUrlStorage(Collection<VerbToUrl> verbToUrls) throws JSONException {
        JSONArray array = new JSONArray();
        for (VerbToUrl verbToUrl : verbToUrls) {
            array.put(verbToUrl.toJsonObject());
        }

        JSONObject json = getAuthTokenMetadata();
        if (array.length() > 0) {
            json.put(VERB_TO_URL_STORAGE, array);
        }

        this.authTokenMetadata = json.toString();
    }

    /**
     * Return an existing JSONObject for the metadata or create a new one
     * if it has not been created yet.
     */
    private JSONObject getAuthTokenMetadata() throws JSONException {
        // Parses a new object on every call, so changes reach the column only when the caller
        // writes toString back, as both writers here do.
        if (this.authTokenMetadata == null) {
            return getDefaultMetadata();
        }
        return new JSONObject(this.authTokenMetadata);
    }

    private JSONArray getVerbToUrlStorageFromMetadata() throws JSONException {
        JSONObject json = getAuthTokenMetadata();
        return json.getJSONArray(VERB_TO_URL_STORAGE);
    }

    // The default holds one entry with verb ALL and url "*", and stores the maintenance override
    // as false.
    private JSONObject getDefaultMetadata() throws JSONException {
        JSONObject json = new JSONObject();

        JSONArray verbToUrlArray = new JSONArray();
        JSONObject verbToUrlObject = new JSONObject();
        verbToUrlObject.put("verb", Verb.ALL.toString());
        verbToUrlObject.put("url", "*");
        verbToUrlArray.put(verbToUrlObject);
        json.put(VERB_TO_URL_STORAGE, verbToUrlArray);

        json.put(OVERRIDE_MAINTENANCE_MODE, false);

        return json;
    }
}
