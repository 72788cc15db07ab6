/*
 * Lists one level of the artifacts of a component version whose files were not copied into the
 * server's artifact store (a component without VFS) but stay on the build server the version was
 * imported from. The build server's address and credentials are the component's source config
 * properties; the version's name is the build's identifier there. The listing is asked from the
 * build server over HTTP (basic authentication) and returned in the same shape as the server's own
 * file tree: {"children": [{name, path, version, $ref, type, children, length}]}.
 *
 * Subclasses know one build server: which properties hold its address and credentials, the path
 * of its artifact listing, and how its listing entries read.
 */
package com.torrotix.ds.web.rest.config;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.network.UDHttpClientFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Version;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public abstract class AbstractBuildArtifactRetriever {
    private static final Logger log = Logger.getLogger(AbstractBuildArtifactRetriever.class);

    private final Version version;
    private final String path;

    protected AbstractBuildArtifactRetriever(Version version, String path) {
        this.version = version;
        this.path = normalize(path);
    }

    /** Source config property names that may hold the build server's URL, in order. */
    protected abstract List<String> getUrlPropertyNames();

    /** Source config property names that may hold the user name, in order. */
    protected abstract List<String> getUserPropertyNames();

    /** Source config property names that may hold the password, in order. */
    protected abstract List<String> getPasswordPropertyNames();

    /**
     * The path and query of the listing request, relative to the server URL.
     *
     * @param buildId the build's identifier, URL-encoded
     * @param artifactPath the folder to list, URL-encoded, "" for the top
     */
    protected abstract String getListingPath(String buildId, String artifactPath);

    /**
     * The entries of the listing response, each a JSON object.
     */
    protected abstract JSONArray getEntries(String responseBody) throws JSONException;

    /** Name of an entry. */
    protected abstract String getEntryName(JSONObject entry);

    /** Whether the entry is a folder. */
    protected abstract boolean isFolder(JSONObject entry);

    /** Size of a file entry in bytes, -1 if unknown. */
    protected long getEntryLength(JSONObject entry) {
        Long length = JSONUtilities.getLongFromJsonObject(entry, "size");
        return (length == null) ? -1L : length.longValue();
    }

    public JSONObject retrieve() throws JSONException, IOException, URISyntaxException {
        Component component = version.getComponent();
        PropSheet sourceProperties = component.getSourceConfigPropSheet();
        String serverUrl = firstValue(sourceProperties, getUrlPropertyNames());
        if (StringUtils.isBlank(serverUrl)) {
            throw new IOException("The component " + component.getName()
                    + " names no build server URL in its source configuration.");
        }
        String user = firstValue(sourceProperties, getUserPropertyNames());
        String password = firstValue(sourceProperties, getPasswordPropertyNames());

        URI uri = new URI(StringUtils.removeEnd(serverUrl.trim(), "/")
                + getListingPath(encode(version.getName()), encode(path)));

        UDHttpClientFactory clientFactory = FactoryLookup.getUDHttpClientFactory();
        CloseableHttpClient client = StringUtils.isEmpty(user)
                ? clientFactory.getHttpClient()
                : clientFactory.getHttpClient(user, password);
        String body;
        try {
            HttpGet get = new HttpGet(uri);
            get.setHeader("Accept", "application/json");
            HttpResponse response = client.execute(get);
            int status = response.getStatusLine().getStatusCode();
            body = (response.getEntity() == null) ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            if (status < 200 || status >= 300) {
                throw new IOException("The build server answered " + status + " for " + uri + ": " + body);
            }
        }
        finally {
            clientFactory.closeClient(client);
        }
        if (log.isDebugEnabled()) {
            log.debug("Artifact listing from " + uri + ": " + body);
        }

        JSONArray children = new JSONArray();
        JSONArray entries = getEntries(body);
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            String name = getEntryName(entry);
            if (StringUtils.isEmpty(name)) {
                continue;
            }
            String childPath = path.isEmpty() ? name : path + "/" + name;
            JSONObject child = new JSONObject();
            child.put("name", name);
            child.put("path", childPath);
            child.put("version", 1);
            child.put("$ref", childPath + "/");
            if (isFolder(entry)) {
                child.put("type", "folder");
                child.put("children", true);
            }
            else {
                child.put("type", "file");
                child.put("children", false);
                long length = getEntryLength(entry);
                if (length >= 0) {
                    child.put("length", length);
                }
            }
            children.put(child);
        }
        return new JSONObject().put("children", children);
    }

    private static String firstValue(PropSheet properties, List<String> names) {
        if (properties == null) {
            return null;
        }
        for (String name : names) {
            String value = properties.getPropValue(name);
            if (StringUtils.isNotBlank(value)) {
                return value;
            }
        }
        return null;
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20").replace("%2F", "/");
    }

    private static String normalize(String path) {
        String result = (path == null) ? "" : path.trim();
        while (result.startsWith("/")) {
            result = result.substring(1);
        }
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }
}
