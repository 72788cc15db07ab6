/*
 * Immutable pairing of a provider and a prompt name, both required to be non-null. Two prompts are
 * equal when both name and provider are equal, so they work as set and map keys.
 */
package com.torrotix.ds.secret;

import static java.util.Objects.requireNonNull;

import java.util.Objects;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class SecretPrompt {
    private static final Logger log = Logger.getLogger(SecretPrompt.class);

    private final SecretPromptProvider provider;
    private final String name;

    public SecretPrompt(SecretPromptProvider provider, String secretPromptName) {
        this.provider = requireNonNull(provider);
        this.name = requireNonNull(secretPromptName);
    }

    /**
     * Serializes as an object with provider and name keys; a JSONException, including one thrown
     * by provider.toJSON, is logged and null is returned, so callers must handle null.
     */
    public JSONObject toJSON() {
        try {
            return new JSONObject()
                    .put("provider", provider.toJSON())
                    .put("name", name);
        } catch (JSONException e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    public SecretPromptProvider getProvider() {
        return provider;
    }

    public String getSecretPromptName() {
        return name;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, keeping hashing consistent with
        // equality.
        return Objects.hash(name, provider);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison means a subclass instance never equals a plain SecretPrompt.
        if (getClass() != obj.getClass()) {
            return false;
        }
        SecretPrompt other = (SecretPrompt) obj;
        return Objects.equals(name, other.name) && Objects.equals(provider, other.provider);
    }
}
