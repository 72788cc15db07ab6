/*
 * JAX-RS provider that writes a list of maintenance tasks as a JSON array of task objects. The
 * no-argument constructor is the one the runtime uses; the package-level one takes a serializer to
 * use instead. The array is built completely in memory and then written with the request's media
 * type, so a failure on any task leaves the stream untouched.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.commons.webext.util.EntityStreamUtil;
import com.torrotix.ds.subsys.deploy.agent.AgentMaintenanceTask;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Objects;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;

@Provider
@Produces(MediaType.APPLICATION_JSON)
public class AgentMaintenanceTaskListMessageBodyWriter extends ListMessageBodyWriter<AgentMaintenanceTask> {

	private final AgentJsonSerializer agentJsonSerializer;

	public AgentMaintenanceTaskListMessageBodyWriter() {
		this(new AgentJsonSerializer());
	}

	AgentMaintenanceTaskListMessageBodyWriter(AgentJsonSerializer agentJsonSerializer) {
		this.agentJsonSerializer = Objects.requireNonNull(agentJsonSerializer);
	}

	// encodes a list of AgentMaintenanceTask into a JSON array
	@Override
	public void writeTo(List<? extends AgentMaintenanceTask> list, Class<?> type, Type genericType,
		Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> httpHeaders,
		OutputStream entityStream) throws WebApplicationException, IOException {

		// Each element goes through the same per-task builder as the single-task writer, so list
		// entries and single responses have identical fields.
		String json = agentJsonSerializer.serializeAgentMaintenanceTaskList(list);

		EntityStreamUtil.writeString(json, mediaType, entityStream);
	}
}
