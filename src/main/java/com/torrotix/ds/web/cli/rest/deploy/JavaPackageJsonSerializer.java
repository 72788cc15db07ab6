/*
 * Turns Java packages and per-agent preferred-package responses into JSON strings for the message
 * body writers and the response factory. Single packages, package lists and response lists all go
 * through one private per-package mapping, so field names stay the same across endpoints. A
 * JSONException is rethrown unchecked, since the fixed keys give no input-driven reason for it to
 * occur.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.ds.subsys.deploy.java.JavaPackage;

import java.util.List;
import java.util.Objects;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Serializes Java package objects to JSON.
 */
class JavaPackageJsonSerializer {

    /**
     * Shared instance with no state, used by the default constructors of the writers and the
     * response factory.
     */
    final static JavaPackageJsonSerializer INSTANCE = new JavaPackageJsonSerializer();

    String serializePreferredJavaPackageForAgentResponseList(
            List<? extends PreferredJavaPackageForAgentResponse> responses) {
        try {
            JSONArray array = new JSONArray();
            for (PreferredJavaPackageForAgentResponse response: responses) {
                array.put(toJSONObject(response));
            }
            return array.toString();
        }
        catch (JSONException e) {
            throw new RuntimeException("can't construct valid json", e); // this is a bug
        }
    }

    String serializeJavaPackage(JavaPackage pkg) {
        try {
            return toJSONObject(pkg).toString();
        }
        catch (JSONException e) {
            throw new RuntimeException("can't construct valid json", e); // this is a bug
        }
    }

    String serializeJavaPackageList(List<? extends JavaPackage> pkgs) {
        try {
            JSONArray array = new JSONArray();
            for (JavaPackage pkg: pkgs) {
                array.put(toJSONObject(pkg));
            }
            return array.toString();
        }
        catch (JSONException e) {
            throw new RuntimeException("can't construct valid json", e); // this is a bug
        }
    }

    private JSONObject toJSONObject(JavaPackage pkg)
    throws JSONException {
        JSONObject object = new JSONObject();
        // IDs and names are written as strings. OS, CPU and format are written as enum constant
        // names taken from name(), not from toString(). The version is written as its Java version
        // number.
        object.put("id", pkg.getId().toString());
        object.put("name", pkg.getName().toString());
        object.put("os", pkg.getOs().name());
        object.put("cpu", pkg.getCpu().name());
        object.put("format", pkg.getFormat().name());
        object.put("version", pkg.getVersion().getJavaVersionNumber());
        object.put("createdDate", pkg.getCreatedDate());
        object.put("sizeOnDisk", pkg.getSizeOnDisk());
        object.put("preferred", pkg.isPreferred());
        return object;
    }

    private JSONObject toJSONObject(PreferredJavaPackageForAgentResponse response)
    throws JSONException {
        Objects.requireNonNull(response);

        JSONObject object = new JSONObject();
        object.put("agent", response.getAgentOriginalParam());
        object.put("status", response.getStatus());
        // An error takes precedence and its message becomes the entity. Otherwise the package is
        // nested as the entity, unless the response is no-content, in which case the entity key is
        // left out entirely.
        if (response.isError()) {
            object.put("entity", response.getErrorMessage());
        }
        else if (!response.isNoContent()) {
            object.put("entity", toJSONObject(response.getPackage()));
        }
        return object;
    }
}
