package com.torrotix.ds.secret;

import java.util.Set;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Provider of a set of {@link SecretPrompt} objects.
 */
public interface SecretPromptProvider {
    /**
     * Get related JSON.
     * @return JSON.
     * @throws JSONException shouldn't happen.
     */
    public JSONObject toJSON() throws JSONException;

    /**
     * Get the secrets which this provider provides prompts for.
     * @return Read-only secrets set, possibly empty.
     */
    public Set<SecretPrompt> getSecretPrompts();
}
