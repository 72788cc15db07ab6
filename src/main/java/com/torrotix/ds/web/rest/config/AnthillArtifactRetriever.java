/*
 * Artifact listing of a version imported from an AnthillPro build life (component without VFS
 * whose source config plugin is "AnthillPro"). The version's name is the build life id. The
 * listing is read from the AnthillPro server's REST interface at
 * /rest2/buildLives/<build life id>/artifacts?path=<folder>, whose entries carry name, type
 * (file or directory) and size.
 */
package com.torrotix.ds.web.rest.config;

import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.subsys.deploy.config.Version;

import java.util.Arrays;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class AnthillArtifactRetriever extends AbstractBuildArtifactRetriever {

    /** Starts the property names the server's own address and credentials go under first. */
    private final String propertyPrefix;

    public AnthillArtifactRetriever(Version version, String path) {
        this(version, path, "anthill");
    }

    protected AnthillArtifactRetriever(Version version, String path, String propertyPrefix) {
        super(version, path);
        this.propertyPrefix = propertyPrefix;
    }

    @Override
    protected List<String> getUrlPropertyNames() {
        return Arrays.asList(propertyPrefix + "Url", "serverUrl", "url");
    }

    @Override
    protected List<String> getUserPropertyNames() {
        return Arrays.asList(propertyPrefix + "User", "username", "user");
    }

    @Override
    protected List<String> getPasswordPropertyNames() {
        return Arrays.asList(propertyPrefix + "Password", "password");
    }

    @Override
    protected String getListingPath(String buildId, String artifactPath) {
        return "/rest2/buildLives/" + buildId + "/artifacts?path=" + artifactPath;
    }

    @Override
    protected JSONArray getEntries(String responseBody) throws JSONException {
        String body = responseBody.trim();
        if (body.startsWith("[")) {
            return new JSONArray(body);
        }
        JSONArray result = JSONUtilities.getJsonArrayFromJsonObject(new JSONObject(body), "artifacts");
        return (result == null) ? new JSONArray() : result;
    }

    @Override
    protected String getEntryName(JSONObject entry) {
        return JSONUtilities.getStringFromJsonObject(entry, "name");
    }

    @Override
    protected boolean isFolder(JSONObject entry) {
        String type = JSONUtilities.getStringFromJsonObject(entry, "type");
        return "directory".equalsIgnoreCase(type) || "folder".equalsIgnoreCase(type);
    }
}
