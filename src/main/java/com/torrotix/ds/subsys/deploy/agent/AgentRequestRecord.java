/*
 * Persists one link between an agent and a request in ds_agent_request_record, under its own UUID
 * primary key; all three UUIDs are stored as character columns through the uuid-char type.
 */
package com.torrotix.ds.subsys.deploy.agent;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

@Entity
@Table(name="ds_agent_request_record")
public class AgentRequestRecord extends AbstractEntity<UUID> {

	private static final long serialVersionUID = 6155534141164741897L;
	
	@Id
	@Column(name="id")
	@Type(type="uuid-char")
	private UUID id;
	
	@NotNull
	@Column(name="request_id")
	@Type(type="uuid-char")
	private UUID requestId;

	@NotNull
	@Column(name="agent_id")
	@Type(type="uuid-char")
	private UUID agentId;

	protected AgentRequestRecord() {
	}

	public AgentRequestRecord(UUID agentId, UUID requestId) {
		// The id is generated here, so a new record has its key before it is saved; null agent or
		// request ids are not rejected here and are left to the @NotNull validation.
		this.id = IDGenerator.createID();
		this.agentId = agentId;
		this.requestId = requestId;
	}

	public UUID getAgentId() {
		return agentId;
	}

	public UUID getRequestId() {
		return requestId;
	}

	@Override
	public UUID getId() {
		return id;
	}
}
