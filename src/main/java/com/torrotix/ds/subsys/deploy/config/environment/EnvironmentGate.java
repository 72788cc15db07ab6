/*
 * Stores an environment gate as JSON text describing an OR of AND clauses over status UUIDs, and
 * checks versions and snapshots against it. The JSON string is the persisted source of truth. A
 * GateTree parsed from that string is cached in a transient field and rebuilt on first use after
 * loading. Constructors and setJSON build the tree eagerly, so a badly shaped gate is rejected
 * before it is kept. Conditions in the older list-of-lists-of-status-names form are converted into
 * the JSON shape. getV1Conditions turns the export form back into that list shape when the gate
 * has one.
 */
package com.torrotix.ds.subsys.deploy.config.environment;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.web.rest.status.StatusResource;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.annotations.Type;

@Entity
@Table(name="ds_environment_gate")
public class EnvironmentGate extends AbstractEntity<UUID> {

    /**
     * Constant names double as the single keys of gate JSON objects; toString yields exactly "OR",
     * "AND" and "NOT", which GateTree.createNode matches as literal strings.
     */
    public enum Operators {
        AND,
        OR,
        NOT;
    }

    private static final long serialVersionUID = -3613674722052498195L;

    @Id
    @Column(name="id")
    @Type(type = "uuid-char")
    private UUID id;

    /**
     * Full gate JSON text; toJSON and getGateTree both re-parse it, so it must always be valid
     * gate JSON.
     */
    @NotNull
    @Column(name="gate")
    @Lob
    private String gate;

    /**
     * Null after the entity is loaded through the no-argument constructor; getGateTree fills it on
     * first use.
     */
    @Transient
    private transient GateTree gateTree;

    @Transient
    private final transient StatusFactory statusFactory;

    /**
     * Captures a UUID that is wrapped in double quotes, without the quotes in group 1, so
     * replaceStatusUUIDs replaces the whole quoted token with an unquoted JSON object.
     */
    private final static String QUOTED_UUID_PATTERN_STRING =
        "\\\"([0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12})\\\"";

    private static final Pattern UUID_REGEX = Pattern.compile(QUOTED_UUID_PATTERN_STRING);

    /**
     * Used when loading; id and gate come from the column mapping, and gateTree stays null until
     * getGateTree parses gate.
     */
    protected EnvironmentGate() {
        statusFactory = FactoryLookup.getStatusFactory();
    }

    protected EnvironmentGate(JSONObject gateJSON, StatusFactory statusFactory) throws JSONException {
        this.id = IDGenerator.createID();
        this.gate = gateJSON.toString();
        // GateTree throws IllegalArgumentException or JSONException on a bad shape, so no gate
        // object exists for invalid JSON.
        this.gateTree = new GateTree(statusFactory, gateJSON);
        this.statusFactory = Objects.requireNonNull(statusFactory);
    }

    public EnvironmentGate(JSONObject gateJSON) throws JSONException {
        this(gateJSON, FactoryLookup.getStatusFactory());
    }

    /**
     * Example: [["QA","Prod"],["UAT"]] becomes {"OR":[{"AND":[idQA,idProd]},{"AND":[idUAT]}]}.
     */
    public static EnvironmentGate fromConditions(JSONArray conditions) throws JSONException {
        return fromConditions(conditions, FactoryLookup.getStatusFactory());
    }

    public static EnvironmentGate fromConditions(JSONArray conditions, StatusFactory statusFactory) throws JSONException {
        return new EnvironmentGate(convertConditionsArray(conditions, statusFactory), statusFactory);
    }

    @Override
    public UUID getId() {
        return id;
    }

    public JSONObject toJSON() throws JSONException {
        return new JSONObject(gate);
    }

    /**
     * Gate JSON with every quoted status UUID replaced by that status's JSON
     */
    public JSONObject toExportJSON() throws Exception {
        // A quoted UUID with no matching status throws a RuntimeException, so the export fails
        // rather than keeping a dangling id.
        return new JSONObject(replaceStatusUUIDs(gate));
    }

    public JSONArray getV1Conditions() {
        try {
            // Any failure here, including a missing status, gives the same empty array that means
            // "no v1 equivalent".
            return getV1Conditions(toExportJSON());
        }
        catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * Only a gate whose sole key is OR converts; each OR entry must be a status object carrying
     * "id", or a single-key AND whose entries are all status objects. Example:
     * {"OR":[{"AND":[s1,s2]},s3]} gives [[s1,s2],[s3]]. Any NOT or other nested operator empties
     * the whole result, and a gate without a single top-level OR, such as {}, also yields an empty
     * array.
     */
    private JSONArray getV1Conditions(JSONObject gateJson) throws JSONException {
        JSONArray result = new JSONArray();
        if (gateJson.length() == 1 &&
            gateJson.keys().next().equals(Operators.OR.toString())) {

            JSONArray orArray = gateJson.getJSONArray(Operators.OR.toString());

            for (int i = 0; i < orArray.length(); i++) {
                // each 'OR' entry becomes an array
                JSONArray cur = new JSONArray();
                // cur is added before it is filled; because the same array object is referenced,
                // later puts still appear in result.
                result.put(cur);
                JSONObject obj = orArray.getJSONObject(i);
                if (obj.has("id")) {
                    cur.put(obj);
                } else if (obj.has(Operators.AND.toString()) && obj.length() == 1) {
                    // 'AND' clauses are lists
                    JSONArray andArray = obj.getJSONArray(Operators.AND.toString());
                    for (int j = 0; j < andArray.length(); j++) {
                        JSONObject statusObject = andArray.getJSONObject(j);
                        if (statusObject.has("id")) {
                            cur.put(statusObject);
                        }
                        else {
                            return new JSONArray();
                        }
                    }
                }
                else {
                    // Completely empty JSONArray indicates no v1 equivalent.
                    return new JSONArray();
                }
            }
        }
        return result;
    }

    public String getGateString() {
        return gate;
    }

    public void setJSON(JSONObject gateJSON) throws JSONException {
        // The tree is built before gate is overwritten, so an invalid gate throws and leaves both
        // fields describing the old gate.
        this.gateTree = new GateTree(statusFactory, gateJSON);
        this.gate = gateJSON.toString();
    }

    /**
     * Null or empty input gives {}, which GateTree treats as a gate that passes everything. Each
     * name is resolved with getVersionStatus, and an unknown name aborts the whole conversion. An
     * empty inner array produces {"AND":[]}, which GateTree rejects when the gate is built.
     */
    public static JSONObject convertConditionsArray(JSONArray conditions, StatusFactory statusFactory) throws JSONException {
        JSONObject result = new JSONObject();
        JSONArray orArray = new JSONArray();

        if (conditions == null || conditions.length() == 0) {
            return result;
        }

        JSONArray statuses;
        for (int j = 0; j < conditions.length(); j++) {
            JSONArray andArray = new JSONArray();
            statuses = conditions.getJSONArray(j);
            for (int k = 0; k < statuses.length(); k++) {
                String statusName = statuses.getString(k);
                Status status = statusFactory.getVersionStatus(statusName);
                if (status == null) {
                    throw new TranslatableException("Gate cannot be saved. Status %s does not exist.", statusName);
                }
                andArray.put(status.getId().toString());
            }
            orArray.put(new JSONObject().put(Operators.AND.toString(), andArray));
        }
        result.put(Operators.OR.toString(), orArray);
        return result;
    }

    public boolean passes(Version version) throws JSONException {
        return getGateTree().passes(version);
    }

    public boolean passes(Snapshot snap) throws JSONException {
        return getGateTree().passes(snap);
    }

    private String replaceStatusUUIDs(String json) throws Exception {
        // appendReplacement and appendTail copy the text between matches unchanged, so only the
        // quoted UUID tokens are rewritten.
        StringBuffer result = new StringBuffer();
        Matcher matcher = UUID_REGEX.matcher(json);
        while (matcher.find()) {
            UUID statusID = UUIDUtil.fromString(matcher.group(1));
            Status status = statusFactory.getStatus(statusID);
            if (status == null) {
                throw new RuntimeException("No Status exists for ID: " + statusID);
            }
            String statusString = getStatusResource().toJSON(status).toString();
            // quoteReplacement is needed because status JSON may contain '$' or '\', which
            // appendReplacement would otherwise read as group references or escapes.
            matcher.appendReplacement(result, Matcher.quoteReplacement(statusString));
        }
        return matcher.appendTail(result).toString();
    }

    /**
     * Parses the stored string on first call and reuses the tree afterwards; there is no locking
     * around the check and assignment.
     */
    GateTree getGateTree() throws JSONException {
        if (this.gateTree == null) {
            this.gateTree = new GateTree(statusFactory, this.toJSON());
        }
        return this.gateTree;
    }

    private StatusResource getStatusResource() {
        return StatusResource.getInstance();
    }
}
