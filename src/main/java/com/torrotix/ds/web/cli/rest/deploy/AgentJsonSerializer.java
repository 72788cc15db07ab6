/*
 * Turns agent maintenance tasks, per-agent maintenance responses, java home listings and
 * get-java-homes responses into JSON text. Each package-level serialize method calls a private
 * toJSONObject or toJSONArray builder and rethrows the checked JSONException as a
 * RuntimeException, so the message body writers never handle it. Each builder writes the common
 * fields first, then checks the concrete subclass and calls an overloaded extend method that adds
 * that subclass's fields; an unrecognized subclass throws. A response puts either its error
 * message or its task's full JSON under "entity", so response output reuses the task builder. The
 * class holds no state.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.ds.subsys.deploy.agent.AgentAddServerPinTask;
import com.torrotix.ds.subsys.deploy.agent.AgentInstallJavaTask;
import com.torrotix.ds.subsys.deploy.agent.AgentJavaHomeListMember;
import com.torrotix.ds.subsys.deploy.agent.AgentMaintenanceTask;
import com.torrotix.ds.subsys.deploy.agent.AgentRemoveServerPinTask;
import com.torrotix.ds.subsys.deploy.agent.AgentSetJavaHomeTask;
import com.torrotix.ds.subsys.deploy.agent.AgentUninstallJavaTask;

import java.util.List;
import java.util.Objects;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/*
 * Builds the JSON forms of agent maintenance tasks, their responses and
 * java home listings.
 */
class AgentJsonSerializer {

	/**
	 * A null task fails in requireNonNull with a NullPointerException, which is not wrapped
	 * because only JSONException is caught.
	 */
	String serializeAgentMaintenanceTask(AgentMaintenanceTask task) {
		try {
			return toJSONObject(task).toString();
		} catch (JSONException e) {
			throw new RuntimeException("can't construct valid json", e);
		}
	}

	/**
	 * An empty list gives "[]". If any one task fails, the whole array is abandoned and nothing is
	 * returned.
	 */
	String serializeAgentMaintenanceTaskList(List<? extends AgentMaintenanceTask> tasks) {
		try {
			JSONArray array = new JSONArray();
			for (AgentMaintenanceTask task : tasks) {
				array.put(toJSONObject(task));
			}
			return array.toString();
		} catch (JSONException e) {
			throw new RuntimeException("can't construct valid json", e);
		}
	}

	/**
	 * Uses the same toJSONArray helper that builds the success entity of a get-java-homes
	 * response, so both outputs list homes in the same shape.
	 */
	String serializeAgentJavaHomeListMemberList(List<? extends AgentJavaHomeListMember> homes) {
		try {
			return toJSONArray(homes).toString();
		} catch (JSONException e) {
			throw new RuntimeException("can't construct valid json", e);
		}
	}

	/**
	 * Each element becomes an object holding agent, status and entity; successful and failed
	 * agents appear side by side in one array.
	 */
	String serializeAgentGetJavaHomesResponseList(List<? extends AgentGetJavaHomesResponse> responses) {
		try {
			JSONArray array = new JSONArray();
			for (AgentGetJavaHomesResponse response : responses) {
				array.put(toJSONObject(response));
			}
			return array.toString();
		} catch (JSONException e) {
			throw new RuntimeException("can't construct valid json", e);
		}
	}

	String serializeAgentMaintenanceResponseList(List<? extends AgentMaintenanceResponse<?, ?, ?>> responses) {
		try {
			JSONArray array = new JSONArray();
			for (AgentMaintenanceResponse<?, ?, ?> response : responses) {
				array.put(toJSONObject(response));
			}
			return array.toString();
		} catch (JSONException e) {
			throw new RuntimeException("can't construct valid json", e);
		}
	}

	/**
	 * Builds keys in the order agent, type-specific fields, status, entity. For example, a
	 * successful install-java response yields agent, package, status and an entity object carrying
	 * the task's id, agent, packageName and other fields. An unknown subclass throws a plain
	 * RuntimeException, which the serialize methods do not catch, so it reaches the caller
	 * unwrapped.
	 */
	private JSONObject toJSONObject(AgentMaintenanceResponse<?, ?, ?> response) throws JSONException {
		Objects.requireNonNull(response);
		JSONObject object = new JSONObject();

		object.put("agent", response.getAgentOriginalParam());

		if (response instanceof AgentInstallJavaResponse) {
			extend(object, (AgentInstallJavaResponse)response);
		} else if (response instanceof AgentSetJavaHomeResponse) {
			extend(object, (AgentSetJavaHomeResponse)response);
		} else if (response instanceof AgentUninstallJavaResponse) {
			extend(object, (AgentUninstallJavaResponse)response);
		} else if (response instanceof AgentAddServerPinResponse) {
			extend(object, (AgentAddServerPinResponse)response);
		} else if (response instanceof AgentRemoveServerPinResponse) {
			extend(object, (AgentRemoveServerPinResponse)response);
		} else {
			throw new RuntimeException("unimplemented: class=" + response.getClass().getSimpleName());
		}

		object.put("status", response.getStatus());
		// The type of "entity" depends on the outcome: a string message on error, a nested task
		// object otherwise. Clients must look at status or isError to know which one they get.
		if (response.isError()) {

			object.put("entity", response.getErrorMessage());

		} else {

			object.put("entity", toJSONObject(response.getTask()));

		}

		return object;
	}

	private void extend(JSONObject object, AgentInstallJavaResponse response) throws JSONException {
		object.put("package", response.getPackageOriginalParam());
	}

	private void extend(JSONObject object, AgentUninstallJavaResponse response) throws JSONException {
		object.put("package", response.getPackageOriginalParam());
	}

	private void extend(JSONObject object, AgentSetJavaHomeResponse response) throws JSONException {
		object.put("javahome", response.getJavahomeOriginalParam());
	}

	private void extend(JSONObject object, AgentAddServerPinResponse response) throws JSONException {
		object.put("host", response.getHostOriginalParam());
		object.put("alias", response.getAliasOriginalParam());

		// This value is a Boolean that can be null. When it is null the key is left out entirely
		// rather than written as a JSON null.
		Boolean allowUnknownHost = response.getAllowUnknownHostOriginalParam();
		if (allowUnknownHost != null) {
			object.put("allowUnknownHost", allowUnknownHost);
		}
	}

	private void extend(JSONObject object, AgentRemoveServerPinResponse response) throws JSONException {
		object.put("host", response.getHostOriginalParam());
		object.put("publicKeyFingerprint", response.getPublicKeyFingerprintOriginalParam());
	}

	/**
	 * Writes the id as a string and the agent as both its id and its name. The task type is
	 * written as its enum constant name, so renaming a constant changes the JSON.
	 */
	private JSONObject toJSONObject(AgentMaintenanceTask task) throws JSONException {
		Objects.requireNonNull(task);
		JSONObject object = new JSONObject();

		object.put("id", task.getId().toString());
		object.put("agent", task.getAgent().getId());
		object.put("agentName", task.getAgent().getName());
		object.put("createdDate", task.getCreatedDate());
		object.put("modifiedDate", task.getModifiedDate());
		object.put("status", task.getStatus());
		object.put("type", task.getType().name());

		if (task instanceof AgentInstallJavaTask) {
			extend(object, (AgentInstallJavaTask)task);
		} else if (task instanceof AgentUninstallJavaTask) {
			extend(object, (AgentUninstallJavaTask)task);
		} else if (task instanceof AgentSetJavaHomeTask) {
			extend(object, (AgentSetJavaHomeTask)task);
		} else if (task instanceof AgentAddServerPinTask) {
			extend(object, (AgentAddServerPinTask)task);
		} else if (task instanceof AgentRemoveServerPinTask) {
			extend(object, (AgentRemoveServerPinTask)task);
		} else {
			throw new RuntimeException("unimplemented: class=" + task.getClass().getSimpleName());
		}
		return object;
	}

	private void extend(JSONObject object, AgentInstallJavaTask task) throws JSONException {
		// Unlike the uninstall case below, the package name is converted with toString before it
		// is stored.
		object.put("packageName", task.getPackageName().toString());
	}

	private void extend(JSONObject object, AgentUninstallJavaTask task) throws JSONException {
		object.put("packageName", task.getPackageName());
	}

	private void extend(JSONObject object, AgentSetJavaHomeTask task) throws JSONException {
		object.put("javaHome", task.getJavaHome());
	}

	private void extend(JSONObject object, AgentAddServerPinTask task) throws JSONException {
		object.put("host", task.getHost().toString());
		object.put("alias", task.getAlias());
		object.put("allowUnknownHost", task.isAllowUnknownHost());
		// Both fingerprints are written as hex strings produced by toHex, not as raw objects.
		object.put("publicKeyFingerprint", task.getPublicKeyFingerprint().toHex());
		object.put("certificateFingerprint", task.getCertificateFingerprint().toHex());
		object.put("subject", task.getSubject());
		object.put("issuer", task.getIssuer());
		object.put("notBefore", task.getNotBefore());
		object.put("notAfter", task.getNotAfter());
	}

	private void extend(JSONObject object, AgentRemoveServerPinTask task) throws JSONException {
		object.put("host", task.getHost().toString());
		object.put("publicKeyFingerprint", task.getPublicKeyFingerprint().toHex());
	}

	/**
	 * Has the same outer shape as a maintenance response, but its success entity is an array of
	 * java homes instead of a task object.
	 */
	private JSONObject toJSONObject(AgentGetJavaHomesResponse response) throws JSONException {
		Objects.requireNonNull(response);
		JSONObject object = new JSONObject();

		object.put("agent", response.getAgentOriginalParam());

		object.put("status", response.getStatus());
		if (response.isError()) {

			object.put("entity", response.getErrorMessage());

		} else {

			object.put("entity", toJSONArray(response.getJavaHomes()));
		}

		return object;
	}

	/**
	 * An empty list yields an empty array. A null member fails requireNonNull in the per-home
	 * builder.
	 */
	private JSONArray toJSONArray(List<? extends AgentJavaHomeListMember> homes) throws JSONException {
		JSONArray array = new JSONArray();
		for (AgentJavaHomeListMember home : homes) {
			array.put(toJSONObject(home));
		}

		return array;
	}

	/**
	 * Writes six fixed keys; the three flags are written as JSON booleans.
	 */
	private JSONObject toJSONObject(AgentJavaHomeListMember home) throws JSONException {
		Objects.requireNonNull(home);
		JSONObject object = new JSONObject();

		object.put("name", home.getName());
		object.put("vendor", home.getVendor());
		object.put("version", home.getVersion());
		object.put("active", home.isActive());
		object.put("configured", home.isConfigured());
		object.put("usable", home.isUsable());

		return object;
	}
}
