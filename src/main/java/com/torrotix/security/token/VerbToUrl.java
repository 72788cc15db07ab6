/*
 * Holds one allowed request rule of an auth token restriction: an HTTP verb, a URL pattern with an
 * optional trailing wildcard, and optional query parameter values kept only in memory. isMatch
 * combines the verb, URL and parameter checks, and toJsonObject serializes the same data.
 */
package com.torrotix.security.token;

import com.torrotix.persistence.IDGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.annotations.Type;

@Entity
@Table(name = "sec_verb_to_url")
public class VerbToUrl {

    /**
     * Key names used by toJsonObject for the rule and for each required parameter.
     */
    public static final String VERB = "verb";
    public static final String URL = "url";
    public static final String QUERY_PARAMS = "queryParams";
    public static final String PARAM = "param";
    public static final String VALUE = "value";

    public static final String WILDCARD = "*";

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;

    @Column(name = "verb")
    @Enumerated(EnumType.STRING)
    private Verb verb;

    @NotNull
    @Column(name = "url")
    private String url;

    @NotNull
    @ManyToOne
    @JoinColumn(name = "restriction_id", updatable = false)
    private AuthTokenRestriction restriction;

    /**
     * Marked transient, so required parameter values are not stored with the entity and exist only
     * on this instance.
     */
    @Transient
    private List<RequiredQueryParamValue> queryParams;

    @SuppressWarnings("unused")
    protected VerbToUrl() {
    }

    public VerbToUrl(AuthTokenRestriction restriction, Verb verb, String url) {
        this(verb, url);
        this.restriction = restriction;
    }

    /**
     * Rejects any pattern whose wildcard is not its last character, before an id is assigned.
     */
    public VerbToUrl(Verb verb, String url) {
        if (!isValidUrlPattern(url)) {
            throw new IllegalArgumentException("url only allows wildcards as last character.");
        }

        this.id = IDGenerator.createID();
        this.verb = verb;
        this.url = url;
    }

    public UUID getId() {
        return id;
    }

    public Verb getVerb() {
        return verb;
    }

    public String getUrl() {
        return url;
    }

    public AuthTokenRestriction getRestriction() {
        return restriction;
    }

    public void requireQueryParamValue(RequiredQueryParamValue value) {
        // The getter may have set this to an immutable empty list, so an empty list is replaced
        // with a new modifiable one before adding.
        if (queryParams == null || queryParams.isEmpty()) {
            queryParams = new ArrayList<>();
        }
        queryParams.add(value);
    }

    public List<RequiredQueryParamValue> getRequiredQueryParamValues() {
        if (queryParams == null) {
            queryParams = Collections.emptyList();
        }
        return queryParams;
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        // Requires a non-null verb, since its toString is called.
        json.put(VERB, verb.toString());
        json.put(URL, url);

        JSONArray array = new JSONArray();

        for (RequiredQueryParamValue queryParam : getRequiredQueryParamValues()) {
            JSONObject paramJson = new JSONObject();
            paramJson.put(PARAM, queryParam.getName());
            paramJson.put(VALUE, queryParam.getValue());
            array.put(paramJson);
        }
        json.put(QUERY_PARAMS, array);

        return json;
    }

    /**
     * Short-circuits in the order verb, URL, parameters, so later checks run only when earlier
     * ones pass.
     */
    public boolean isMatch(Verb verb, String url, Map<String, String[]> params) {
        return isVerbMatch(verb) && isUrlMatch(url) && isParamsMatch(params);
    }

    private boolean isVerbMatch(Verb verb) {
        // Verb.ALL on the rule matches any request verb.
        return verb.equals(this.verb) || this.verb.equals(Verb.ALL);
    }

    private boolean isUrlMatch(String url) {
        int wildcardIndex = this.url.indexOf(WILDCARD);

        if (wildcardIndex == -1) {
            return this.url.equals(url); // no wildcard, must be an exact match
        }

        if (url.length() < wildcardIndex) {
            return false; // request url is shorter than the fixed prefix
        }

        // A pattern of just "*" has index 0 and skips this check, so it matches any URL, including
        // ones containing "/../".
        if (url.contains("/../") && wildcardIndex != 0) {
            return false; // prevent access to parent directories
        }

        String acceptableSubstring = this.url.substring(0, wildcardIndex);
        String questionableSubstring = url.substring(0, wildcardIndex);
        return acceptableSubstring.equals(questionableSubstring);
    }

    private boolean isParamsMatch(Map<String, String[]> params) {
        if (getRequiredQueryParamValues().isEmpty()) {
            return true;
        }

        // When required values are set, a request carrying no parameters at all fails.
        if (params.isEmpty()) {
            return false;
        }

        // Every required parameter must be present and every request parameter must pass. Example:
        // with env=prod required, env=prod&x=1 matches, and env=dev or x=1 alone fails.
        return getRequiredQueryParamValues().stream().allMatch(qp -> params.containsKey(qp.getName()))
                && params.entrySet().stream()
                .allMatch(this::isParamMatch);
    }

    private boolean isParamMatch(Map.Entry<String, String[]> entry) {
        String paramName = entry.getKey();
        Optional<RequiredQueryParamValue> paramRestrictionWithSameName = getRequiredQueryParamValues().stream()
                .filter(qp -> qp.getName().equals(paramName)).findAny();

        if (!paramRestrictionWithSameName.isPresent()) {
            // parameters without a restriction are not checked
            return true;
        }

        String[] paramValues = entry.getValue();
        if (paramValues.length > 1) {
            // a restricted parameter may only be given once
            return false;
        }

        // Exact, case-sensitive string comparison against the single supplied value.
        return paramRestrictionWithSameName.get().getValue().equals(paramValues[0]);
    }

    private boolean isValidUrlPattern(String url) {
        int indexOfWildcard = url.indexOf(WILDCARD);
        return indexOfWildcard == url.length() - 1 || indexOfWildcard == -1;
    }
}
