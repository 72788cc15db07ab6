/*
 * A blueprint offered by a landscaper pattern integration: its id, name, description, version,
 * url and location as the provider reports them, and the id of the integration provider it came
 * from. Immutable.
 */
package com.torrotix.ds.domain.integration.pattern.model;

import java.util.Objects;
import java.util.UUID;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Keeps the seven constructor values unchanged, returns them from getters and renders them with
 * getJSON. Equality and the hash code use all seven fields, so blueprints sharing an id but
 * differing in version or provider are distinct.
 */
public class ULBlueprint {

    private final String id;
    private final String name;
    private final String description;
    private final String version;
    private final String url;
    private final UUID integrationProviderId;
    private final String location;

    /**
     * No argument is checked; any of them may be null.
     */
    public ULBlueprint(String id, String name, String description, String version, String url, UUID integrationProviderId, String location) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.version = version;
        this.url = url;
        this.integrationProviderId = integrationProviderId;
        this.location = location;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }

    public UUID getIntegrationProviderId() {
        return integrationProviderId;
    }

    public String getLocation() {
        return location;
    }

    /**
     * The blueprint as JSON, with the same keys the landscaper uses: id, name, description,
     * version, url and location, plus integrationProviderId. Null fields are left out.
     */
    public JSONObject getJSON() {
        JSONObject result = new JSONObject();
        try {
            // putOpt stores nothing for a null value instead of a JSON null, so readers must treat
            // a missing key as unset.
            result.putOpt("id", id);
            result.putOpt("name", name);
            result.putOpt("description", description);
            result.putOpt("version", version);
            result.putOpt("url", url);
            result.putOpt("location", location);
            // The UUID is converted here, not inside putOpt, so a null provider id stays null and
            // its key is skipped too.
            result.putOpt("integrationProviderId", integrationProviderId == null ? null : integrationProviderId.toString());
        }
        catch (JSONException e) {
            // The checked JSONException is rethrown unchecked, so callers of getJSON need no
            // catch.
            throw new IllegalStateException("Failed to build the JSON of blueprint " + id, e);
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ULBlueprint)) {
            return false;
        }
        ULBlueprint other = (ULBlueprint) obj;
        // Objects.equals treats two nulls as equal, so blueprints with the same missing fields
        // still compare equal.
        return Objects.equals(id, other.id) &&
                Objects.equals(name, other.name) &&
                Objects.equals(description, other.description) &&
                Objects.equals(version, other.version) &&
                Objects.equals(url, other.url) &&
                Objects.equals(integrationProviderId, other.integrationProviderId) &&
                Objects.equals(location, other.location);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, keeping equal objects on equal hash
        // codes.
        return Objects.hash(id, name, description, version, url, integrationProviderId, location);
    }

    @Override
    public String toString() {
        // Only id, name and version are shown, so two unequal blueprints can print the same text.
        return getClass().getSimpleName() + "[" + id + ", " + name + ", " + version + "]";
    }
}
