/*
 * Turns a bulk REST body into a list of typed request objects, where the body is a JSON array of 1
 * to 250 request objects. Each list method creates a fresh Deserializer and passes one of its
 * per-type methods to the shared deserialize loop, which parses the array, checks its size and
 * converts each element in order. The Deserializer reads required string fields through
 * getRequiredString. It maps agent, package, alias, hash and host strings through DedupMap, so
 * equal strings within one call share one parameter object. Every malformed input ends as a
 * WebApplicationException from the ResponseFactory, so callers see a bad request rather than a
 * parsing exception.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import static java.util.Objects.requireNonNull;

import com.torrotix.ds.web.param.agent.AgentParam;
import com.torrotix.ds.web.param.agent.JavaPackageParam;
import com.torrotix.ds.web.param.pubkeypins.HostNameParam;
import com.torrotix.ds.web.param.pubkeypins.SHA256HashParam;
import com.torrotix.ds.web.param.pubkeypins.ServerKeystoreAliasParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.ws.rs.WebApplicationException;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Deserialize "bulk" JSON requests into lists of request objects created by {@link BulkRequestFactory}.
 * Perform deduplication of identical parameter values.
 * <p>
 * Bulk requests are JSON arrays which means request JSON must take the following form:
 * <pre>
 *     [
 *       [request JSON object],
 *       [request JSON object],
 *       [request JSON object],
 *       ...
 *     ]
 * </pre>
 * <p>
 * Format of request JSON objects is specific to requests.
 * <p>
 * Instances of this class are safe for use by multiple threads.
 */
class BulkRequestJsonDeserializer {
  /**
   * Maximum number of requests allowed per bulk request REST request.
   *
   * @see #deserialize(String, Function)
   */
  static final int MAX_BULK_REQUEST_SIZE = 250;

  /**
   * Factory for the {@link BulkRequest} objects created by this object.
   */
  private final BulkRequestFactory bulkRequestFactory;

  /**
   * Factory for the bad request exceptions thrown by this object.
   */
  private final ResponseFactory responseFactory;

  /**
   * Simple deduplication map. MUST NOT hold onto parameter objects after request list has been deserialized.
   * Implementation does NOT do any synchronization.
   */
  static final class DedupMap<T> {
    /**
     * Backing map for duplicate object detection.
     */
    private final Map<String, T> map = new HashMap<>();

    /**
     * Parameter object ctor.
     */
    private final Function<String, T> ctor;

    /**
     * A null ctor is rejected with NullPointerException; the check runs after the field is
     * assigned, but the constructor then never returns an instance.
     */
    DedupMap(Function<String, T> ctor) {
      this.ctor = ctor;
      requireNonNull(ctor);
    }

    /**
     * @return parameter object for key value
     */
    T dedup(String value) {
      // computeIfAbsent calls ctor only for a string not seen before in this map and returns the
      // stored object afterwards, so two requests naming agent "a1" run ctor once and receive the
      // same AgentParam. Matching is exact, so strings that differ by case or spacing produce
      // separate objects; if ctor returns null, nothing is stored and null is returned.
      return map.computeIfAbsent(value, ctor);
    }
  }

  /**
   * Default wiring uses a new BulkRequestFactory and the shared ResponseFactory.INSTANCE.
   */
  BulkRequestJsonDeserializer() {
    this(new BulkRequestFactory(), ResponseFactory.INSTANCE);
  }

  /**
   * Both collaborators are required; a null one throws NullPointerException here rather than on
   * first use.
   */
  BulkRequestJsonDeserializer(BulkRequestFactory bulkRequestFactory, ResponseFactory responseFactory) {
    this.bulkRequestFactory = bulkRequestFactory;
    requireNonNull(bulkRequestFactory);

    this.responseFactory = responseFactory;
    requireNonNull(responseFactory);
  }

  /**
   * @return list of {@link AgentInstallJavaRequest} objects
   */
  List<AgentInstallJavaRequest> deserializeAgentInstallJavaRequestList(String input) {
    // A new Deserializer per call keeps its dedup maps local to this one input, so parameter
    // objects are never reused across calls or held after the list is returned; every list method
    // below follows the same pattern.
    Deserializer deserializer = new Deserializer();
    return deserialize(input, obj -> deserializer.deserializeAgentInstallJavaRequest(obj));
  }

  /**
   * @return list of {@link AgentSetJavaHomeRequest} objects
   */
  List<AgentSetJavaHomeRequest> deserializeAgentSetJavaHomeRequestList(String input) {
    Deserializer deserializer = new Deserializer();
    return deserialize(input, obj -> deserializer.deserializeAgentSetJavaHomeRequest(obj));
  }

  /**
   * @return list of {@link AgentAddServerPinRequest} objects
   */
  List<AgentAddServerPinRequest> deserializeAgentAddServerPinRequestList(String input) {
    Deserializer deserializer = new Deserializer();
    return deserialize(input, obj -> deserializer.deserializeAgentAddServerPinRequest(obj));
  }

  /**
   * @return list of {@link AgentRemoveServerPinRequest} objects
   */
  List<AgentRemoveServerPinRequest> deserializeAgentRemoveServerPinRequestList(String input) {
    Deserializer deserializer = new Deserializer();
    return deserialize(input, obj -> deserializer.deserializeAgentRemoveServerPinRequest(obj));
  }

  /**
   * @return list of {@link PreferredJavaPackageForAgentRequest} objects
   */
  List<PreferredJavaPackageForAgentRequest> deserializePreferredJavaPackageForAgentRequestList(String input) {
    Deserializer deserializer = new Deserializer();
    return deserialize(input, obj -> deserializer.deserializePreferredJavaPackageForAgent(obj));
  }

  /**
   * @return list of {@link AgentGetJavaHomesRequest} objects
   */
  List<AgentGetJavaHomesRequest> deserializeAgentGetJavaHomesRequestList(String input) {
    Deserializer deserializer = new Deserializer();
    return deserialize(input, obj -> deserializer.deserializeAgentGetJavaHomesRequest(obj));
  }

  /**
   * @return list of {@link AgentUninstallJavaRequest} objects
   */
  List<AgentUninstallJavaRequest> deserializeAgentUninstallJavaRequestList(String input) {
    Deserializer deserializer = new Deserializer();
    return deserialize(input, obj -> deserializer.deserializeAgentUninstallJavaRequest(obj));
  }

  /**
   * Converts JSON input into a lists of request objects. Performed in two phases (JSON and object deserialization).
   *
   * @param input JSON input. MUST BE a JSON array (aka no bare objects).
   * @param deserializer function to convert raw JSON objects into request objects
   * @return list of resulting request objects
   * @throws javax.ws.rs.WebApplicationException if request array size out of range, JSON cannot be parsed, or
   *                                             something is missing in the JSON
   */
  private <R> List<R> deserialize(String input, Function<JSONObject, R> deserializer) {
    // Only JSONException is caught and turned into a "bad json" bad request;
    // WebApplicationExceptions raised while reading fields pass through unchanged with their own
    // messages.
    try {
      List<R> result = new ArrayList<>();
      // The JSONArray constructor throws JSONException when the text is not a JSON array, so a
      // bare object such as {"agent":"a1"} is rejected as bad json.
      JSONArray array = new JSONArray(input);
      // Size is checked before any element is converted, so an oversized array fails without
      // creating any parameter objects.
      checkBulkRequestSize(array);
      for (int i = 0; i < array.length(); i++) {
        // An element that is not a JSON object, such as a string or number, makes getJSONObject
        // throw JSONException, which is reported as bad json.
        JSONObject obj = array.getJSONObject(i);
        R req = deserializer.apply(obj);
        // A per-type function that returns null fails here with NullPointerException rather than
        // adding a null entry.
        requireNonNull(req);
        result.add(req);
      }
      // Result order matches array order; one failing element aborts the whole call, so no partial
      // list is ever returned.
      return result;

    } catch (JSONException e) {
      throw responseFactory.createBadRequestException("bad json", e);
    }
  }

  /**
   * Encapsulated stateful deserialization operations.
   * Performs deduplication of repeated parameters (agents, packages, aliases, hashes, hosts).
   */
  private final class Deserializer {
    /**
     * Deduplication map for agent parameter objects.
     */
    private final DedupMap<AgentParam> agentDedupMap = new DedupMap<>(AgentParam::new);

    /**
     * Deduplication map for package parameter objects.
     */
    private final DedupMap<JavaPackageParam> pkgDedupMap = new DedupMap<>(JavaPackageParam::new);

    /**
     * Deduplication map for only Server Keystore Alias parameters objects.
     */
    private final DedupMap<ServerKeystoreAliasParam> aliasDedupMap = new DedupMap<>(ServerKeystoreAliasParam::new);

    /**
     * Deduplication map for only SHA-256 Hash parameters objects.
     */
    private final DedupMap<SHA256HashParam> sha256HashDedupMap = new DedupMap<>(SHA256HashParam::new);

    /**
     * Deduplication map for only Host parameters objects.
     */
    private final DedupMap<HostNameParam> hostDedupMap = new DedupMap<>(HostNameParam::new);

    Deserializer() {
    }

    /**
     * Deserialize JSON into {@link AgentSetJavaHomeRequest} object.
     *
     * @return deserialized request object
     */
    AgentSetJavaHomeRequest deserializeAgentSetJavaHomeRequest(JSONObject obj) {
      // Fields are read in order, so a body missing both agent and javahome reports the agent
      // error. The javahome string is passed on as read, without dedup or trimming.
      AgentParam agentParam = getRequiredAgentParam(obj, "agent");
      String javahome = getRequiredString(obj, "javahome");
      return bulkRequestFactory.createAgentSetJavaHomeRequest(agentParam, javahome);
    }

    /**
     * Deserialize JSON into {@link AgentAddServerPinRequest} object.
     *
     * @return deserialized request object
     */
    AgentAddServerPinRequest deserializeAgentAddServerPinRequest(JSONObject obj) {
      // Agent, host and alias are required and deduplicated. allowUnknownHost is optional and
      // reaches the factory as null when absent, while an explicit null or a non-boolean value is
      // rejected.
      AgentParam agentParam = getRequiredAgentParam(obj, "agent");
      HostNameParam hostParam = getRequiredHostParam(obj, "host");
      ServerKeystoreAliasParam aliasParam = getRequiredServerKeystoreAliasParam(obj, "alias");
      Boolean allowUnknownHost = getOptionalBoolean(obj, "allowUnknownHost");

      return bulkRequestFactory.createAgentAddServerPinRequest(agentParam, hostParam, aliasParam, allowUnknownHost);
    }

    /**
     * Deserialize JSON into {@link AgentRemoveServerPinRequest} object.
     *
     * @return deserialized request object
     */
    AgentRemoveServerPinRequest deserializeAgentRemoveServerPinRequest(JSONObject obj) {
      AgentParam agentParam = getRequiredAgentParam(obj, "agent");
      HostNameParam hostParam = getRequiredHostParam(obj, "host");
      // The fingerprint string goes through the SHA-256 dedup map, so repeated fingerprints in one
      // body share one SHA256HashParam.
      SHA256HashParam publicKeyFingerprintParam = getRequiredSHA256HashParam(obj, "publicKeyFingerprint");

      return bulkRequestFactory.createAgentRemoveServerPinRequest(agentParam, hostParam, publicKeyFingerprintParam);
    }

    /**
     * Deserialize JSON into {@link AgentInstallJavaRequest} object.
     *
     * @return deserialized request object
     */
    AgentInstallJavaRequest deserializeAgentInstallJavaRequest(JSONObject obj) {
      AgentParam agentParam = getRequiredAgentParam(obj, "agent");
      // Unlike the uninstall request, the package here goes through the package dedup map.
      JavaPackageParam pkgParam = getRequiredJavaPackageParam(obj, "package");
      return bulkRequestFactory.createAgentInstallJavaRequest(agentParam, pkgParam);
    }

    /**
     * Deserialize JSON into {@link PreferredJavaPackageForAgentRequest} object.
     *
     * @return deserialized request object
     */
    PreferredJavaPackageForAgentRequest deserializePreferredJavaPackageForAgent(JSONObject obj) {
      // Only the agent field is read; any other keys in the object are ignored.
      return deserializeAgentRequestObject(obj, bulkRequestFactory::createPreferredJavaPackageForAgentRequest);
    }

    /**
     * Deserialize JSON into {@link AgentGetJavaHomesRequest} object.
     *
     * @return deserialized request object
     */
    AgentGetJavaHomesRequest deserializeAgentGetJavaHomesRequest(JSONObject obj) {
      return deserializeAgentRequestObject(obj, bulkRequestFactory::createAgentGetJavaHomesRequest);
    }

    /**
     * Deserialize JSON into {@link AgentUninstallJavaRequest} object.
     *
     * @return deserialized request object
     */
    AgentUninstallJavaRequest deserializeAgentUninstallJavaRequest(JSONObject obj) {
      AgentParam agentParam = getRequiredAgentParam(obj, "agent");
      // The package name stays a plain string here rather than a JavaPackageParam, so it is
      // neither deduplicated nor wrapped.
      String pkg = getRequiredString(obj, "package");
      return bulkRequestFactory.createAgentUninstallJavaRequest(agentParam, pkg);
    }

    /**
     * Deserialize JSON into user-defined request object containing nothing more than a deduplicated agent parameter.
     *
     * @return deserialized request object
     */
    private <T> T deserializeAgentRequestObject(JSONObject obj, Function<AgentParam, T> ctor) {
      // Serves request types that carry only an agent; the caller's factory method reference acts
      // as the constructor.
      AgentParam agentParam = getRequiredAgentParam(obj, "agent");
      return ctor.apply(agentParam);
    }

    /**
     * @return deduplicated {@link AgentParam} object
     */
    private AgentParam getRequiredAgentParam(JSONObject obj, String key) {
      return getRequiredParam(agentDedupMap, obj, key);
    }

    /**
     * @return deduplicated {@link JavaPackageParam} object
     */
    private JavaPackageParam getRequiredJavaPackageParam(JSONObject obj, String key) {
      return getRequiredParam(pkgDedupMap, obj, key);
    }

    /**
     * @return deduplicated {@link ServerKeystoreAliasParam} object
     */
    private ServerKeystoreAliasParam getRequiredServerKeystoreAliasParam(JSONObject obj, String key) {
      return getRequiredParam(aliasDedupMap, obj, key);
    }

    /**
     * @return deduplicated {@link SHA256HashParam} object
     */
    private SHA256HashParam getRequiredSHA256HashParam(JSONObject obj, String key) {
      return getRequiredParam(sha256HashDedupMap, obj, key);
    }

    /**
     * @return deduplicated {@link HostNameParam} object
     */
    private HostNameParam getRequiredHostParam(JSONObject obj, String key) {
      return getRequiredParam(hostDedupMap, obj, key);
    }

    /**
     * @return deduplicated object
     */
    private <T> T getRequiredParam(DedupMap<T> map, JSONObject obj, String key) {
      // Every required parameter lookup passes through here. The value must pass
      // getRequiredString's missing, null and blank checks first, so the dedup maps never receive
      // null or blank keys.
      return map.dedup(getRequiredString(obj, key));
    }
  }

  /**
   * Return required, non-null key from JSON object.
   *
   * @param key name of parameter to return
   * @return parameter string value
   * @throws javax.ws.rs.WebApplicationException if parameter missing/null/blank
   */
  private String getRequiredString(JSONObject obj, String key) {
    // getString already maps absent and JSON-null values to null and rejects non-strings, so this
    // method only adds the null and blank checks.
    String value = getString(obj, key);
    if (value == null) {
      throw createBadRequestException(key + " parameter missing or null");
    }
    // isBlank catches empty and whitespace-only values, so "   " gives "agent parameter blank".
    // Non-blank values are returned untrimmed.
    if (StringUtils.isBlank(value)) {
      throw createBadRequestException(key + " parameter blank");
    }
    return value;
  }

  /**
   * @param object JSON object to query
   * @param key    name of parameter to return
   * @return parameter string value or null
   * @throws javax.ws.rs.WebApplicationException if value not null and not a JSON string
   */
  public String getString(JSONObject object, String key) {
    // opt returns null for an absent key instead of throwing.
    Object value = object.opt(key);

    // Absent keys and JSON nulls are treated alike, so a required field set to null reports
    // "missing or null".
    if (value == null || JSONObject.NULL.equals(value) || JSONObject.EXPLICIT_NULL.equals(value)) {
      return null;
    }
    // Numbers, booleans, arrays and objects are rejected without conversion; for example, "agent":
    // 5 gives "agent parameter not a string".
    if (!(value instanceof String)) {
      throw createBadRequestException(key + " parameter not a string");
    }
    return (String) value;
  }

  /**
   * Return optional Boolean field from JSON object.
   *
   * @param key name of parameter to return
   * @return parameter Boolean value or null if the field is absent
   * @throws WebApplicationException if field value is an explicit JSON null or not a JSON Boolean
   */
  public Boolean getOptionalBoolean(JSONObject object, String key) {
    Object value = object.opt(key);
    // Only absence counts as "not given" here.
    if (value == null) {
      return null;
    }

    // Unlike getString, this method treats an explicit JSON null as an error rather than as
    // absence, so "allowUnknownHost": null is rejected with "allowUnknownHost parameter null".
    if (JSONObject.NULL.equals(value) || JSONObject.EXPLICIT_NULL.equals(value)) {
      throw createBadRequestException(key + " parameter null");
    }

    // A quoted "true" is a JSON string, not a Boolean, and is rejected.
    if (!(value instanceof Boolean)) {
      throw createBadRequestException(key + " parameter not a boolean");
    }

    return (Boolean) value;
  }

  /**
   * Validate size of bulk request array.
   *
   * @throws javax.ws.rs.WebApplicationException if array size out of range
   */
  private void checkBulkRequestSize(JSONArray array) {
    // error string changes depending on true size
    if (array.length() == 0) {
      // An empty array [] is rejected. Together with the next check, the accepted size range is 1
      // to 250 inclusive, so 250 passes and 251 fails.
      throw createBadRequestException("bulk request too small: min=1");
    }
    if (array.length() > MAX_BULK_REQUEST_SIZE) {
      throw createBadRequestException("bulk request too large: max=" + MAX_BULK_REQUEST_SIZE);
    }
  }

  /**
   * Create a broken request exception.
   *
   * @param message English explanation of problem
   * @return created exception
   */
  private WebApplicationException createBadRequestException(String message) {
    // Passes a null cause, since these errors come from validation rather than from a caught
    // exception.
    return responseFactory.createBadRequestException(message, null);
  }
}
