/*
 * JAX-RS provider that writes a list of maintenance responses as one JSON array. The public
 * no-argument constructor is the one the JAX-RS runtime uses, while the package-level constructor
 * lets a different serializer be passed in. writeTo builds the whole JSON string in memory first
 * and then writes it out according to the media type.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.commons.webext.util.EntityStreamUtil;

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
public
class AgentMaintenanceResponseListMessageBodyWriter extends ListMessageBodyWriter<AgentMaintenanceResponse<?, ?, ?>> {

	private final AgentJsonSerializer serializer;

	public AgentMaintenanceResponseListMessageBodyWriter() {
		this(new AgentJsonSerializer());
	}

	AgentMaintenanceResponseListMessageBodyWriter(AgentJsonSerializer serializer) {
		this.serializer = Objects.requireNonNull(serializer);
	}

	@Override
	public void writeTo(List<? extends AgentMaintenanceResponse<?, ?, ?>> list, Class<?> type,
		Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> httpHeaders,
		OutputStream entityStream) throws WebApplicationException, IOException {

		// A response of an unrecognized subclass makes this throw a RuntimeException before any
		// bytes are written to the stream.
		String json = serializer.serializeAgentMaintenanceResponseList(list);

		EntityStreamUtil.writeString(json, mediaType, entityStream);
	}
}
