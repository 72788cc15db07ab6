/*
 * Persists an agent maintenance task of type REMOVE_SERVER_PIN in ds_agent_remove_pin_task. The
 * task records a server host name and a SHA-256 public key fingerprint, both stored through custom
 * Hibernate types. Both values are mandatory: the setters reject null and both columns are
 * declared not nullable.
 */
package com.torrotix.ds.subsys.deploy.agent;

import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.HostName;
import com.torrotix.air.devilfish.jms.secure.registration.SHA256Hash;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "ds_agent_remove_pin_task")
public class AgentRemoveServerPinTask extends AgentMaintenanceTask {

	@Column(name = "host", nullable = false)
	@Type(type = "com.torrotix.ds.persistence.types.HostNameType")
	private HostName host;

	@Column(name = "pubkey_fp", nullable = false)
	@Type(type = "com.torrotix.ds.persistence.types.SHA256HashType")
	private SHA256Hash publicKeyFingerprint;

	/**
	 * The no-argument constructor Hibernate uses to create the entity when it loads rows; both
	 * fields stay null until they are populated.
	 */
	protected AgentRemoveServerPinTask() {
	}

	public AgentRemoveServerPinTask(Agent agent, AgentCommand cmd, HostName host,
			SHA256Hash publicKeyFingerprint) {
		super(agent, cmd);
		setHost(host);
		setPublicKeyFingerprint(publicKeyFingerprint);
	}

	public HostName getHost() {
		return host;
	}

	protected void setHost(HostName host) {
		this.host = Objects.requireNonNull(host);
	}

	public SHA256Hash getPublicKeyFingerprint() {
		return publicKeyFingerprint;
	}

	protected void setPublicKeyFingerprint(SHA256Hash publicKeyFingerprint) {
		this.publicKeyFingerprint = Objects.requireNonNull(publicKeyFingerprint);
	}

	@Override
	public TaskType getType() {
		return TaskType.REMOVE_SERVER_PIN;
	}

}
