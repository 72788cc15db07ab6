/*
 * Artifact listing of a version imported from a uBuild build life (component without VFS whose
 * source config plugin is "uBuild"). The version's name is the build life id. The listing is read
 * from the uBuild server's REST interface at
 * /rest2/buildLives/<build life id>/artifacts?path=<folder>, whose entries carry name, a directory
 * flag and size. It is read as AnthillArtifactRetriever reads its listing, except that the entries
 * may stand under "children" and folders are flagged with "directory"; its properties start with
 * "ubuild".
 */
package com.torrotix.ds.web.rest.config;

import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.subsys.deploy.config.Version;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class UBuildArtifactRetriever extends AnthillArtifactRetriever {

    public UBuildArtifactRetriever(Version version, String path) {
        super(version, path, "ubuild");
    }

    @Override
    protected JSONArray getEntries(String responseBody) throws JSONException {
        String body = responseBody.trim();
        JSONArray result = body.startsWith("[") ? null
                : JSONUtilities.getJsonArrayFromJsonObject(new JSONObject(body), "children");
        return (result == null) ? super.getEntries(body) : result;
    }

    @Override
    protected boolean isFolder(JSONObject entry) {
        Boolean directory = JSONUtilities.getBooleanFromJsonObject(entry, "directory");
        return (directory != null) ? directory.booleanValue() : super.isFolder(entry);
    }
}
