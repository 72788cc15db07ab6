/*
 * Artifact listing of a version imported from a uBuild build life (component without VFS whose
 * source config plugin is "uBuild"). The version's name is the build life id. The listing is read
 * from the uBuild server's REST interface at
 * /rest2/buildLives/<build life id>/artifacts?path=<folder>, whose entries carry name, a directory
 * flag and size.
 */
package com.torrotix.ds.web.rest.config;

import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.subsys.deploy.config.Version;

import java.util.Arrays;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class UBuildArtifactRetriever extends AbstractBuildArtifactRetriever {

    public UBuildArtifactRetriever(Version version, String path) {
        super(version, path);
    }

    @Override
    protected List<String> getUrlPropertyNames() {
        return Arrays.asList("ubuildUrl", "serverUrl", "url");
    }

    @Override
    protected List<String> getUserPropertyNames() {
        return Arrays.asList("ubuildUser", "username", "user");
    }

    @Override
    protected List<String> getPasswordPropertyNames() {
        return Arrays.asList("ubuildPassword", "password");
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
        JSONObject json = new JSONObject(body);
        JSONArray result = JSONUtilities.getJsonArrayFromJsonObject(json, "children");
        if (result == null) {
            result = JSONUtilities.getJsonArrayFromJsonObject(json, "artifacts");
        }
        return (result == null) ? new JSONArray() : result;
    }

    @Override
    protected String getEntryName(JSONObject entry) {
        return JSONUtilities.getStringFromJsonObject(entry, "name");
    }

    @Override
    protected boolean isFolder(JSONObject entry) {
        Boolean directory = JSONUtilities.getBooleanFromJsonObject(entry, "directory");
        if (directory != null) {
            return directory.booleanValue();
        }
        String type = JSONUtilities.getStringFromJsonObject(entry, "type");
        return "directory".equalsIgnoreCase(type) || "folder".equalsIgnoreCase(type);
    }
}
