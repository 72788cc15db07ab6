/*
 * Compares two files and renders the differences as JSON for the web UI.
 */
package com.torrotix.ds.subsys.deploy.logs;

import org.codehaus.jettison.json.JSONObject;

public interface DiffGenerator {

    /**
     * @return the differences as a JSON object whose "type" says how they are laid out
     * @throws DiffGenerationException when the files cannot be compared this way
     */
    JSONObject generateDiff() throws DiffGenerationException;
}
