/*
 * JAX-RS provider that writes one maintenance task as a JSON object. isWriteable accepts any class
 * assignable to AgentMaintenanceTask, including every subclass. Whether a subclass can actually be
 * written is only found out when writeTo runs, because the serializer throws for subclasses it
 * does not recognize. The no-argument constructor is for the runtime and the package-level one
 * takes a serializer.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.commons.webext.util.EntityStreamUtil;
import com.torrotix.ds.subsys.deploy.agent.AgentMaintenanceTask;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Objects;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

@Provider
@Produces(MediaType.APPLICATION_JSON)
public class AgentMaintenanceTaskMessageBodyWriter implements MessageBodyWriter<AgentMaintenanceTask> {

	private final AgentJsonSerializer agentJsonSerializer;

	public AgentMaintenanceTaskMessageBodyWriter() {
		this(new AgentJsonSerializer());
	}

	AgentMaintenanceTaskMessageBodyWriter(AgentJsonSerializer agentJsonSerializer) {
		this.agentJsonSerializer = Objects.requireNonNull(agentJsonSerializer);
	}

	@Override
	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		// Only the declared class is checked; the generic type, annotations and media type are
		// ignored here and left to the @Produces annotation.
		return AgentMaintenanceTask.class.isAssignableFrom(type);
	}

	// encodes a singular AgentMaintenanceTask into a JSON object
	@Override
	public void writeTo(AgentMaintenanceTask list, Class<?> type, Type genericType, Annotation[] annotations,
		MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream)
		throws WebApplicationException, IOException {

		// Despite its name, the list parameter holds a single task, and it is serialized as one
		// object, not as an array.
		String json = agentJsonSerializer.serializeAgentMaintenanceTask(list);

		EntityStreamUtil.writeString(json, mediaType, entityStream);
	}
}
