/*
 * Immutable pair of a record id and its agent id, as returned by AgentRequestRecordFactory.
 * Equality and hashing use both fields, so pairs can be compared and kept in hash-based
 * collections.
 */
package com.torrotix.ds.subsys.deploy.agent;

import java.util.UUID;

public final class AgentRequestRecordIdPair {
	private final UUID recordId;
	private final UUID agentId;

	public AgentRequestRecordIdPair(UUID recordId, UUID agentId) {
		this.recordId = recordId;
		// Calling getClass on the newly assigned field throws NullPointerException if it is null,
		// so both ids are required.
		this.recordId.getClass();
		this.agentId = agentId;
		this.agentId.getClass();
	}

	public UUID getRecordId() {
		return recordId;
	}

	public UUID getAgentId() {
		return agentId;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof AgentRequestRecordIdPair) {
			AgentRequestRecordIdPair rhs = (AgentRequestRecordIdPair) obj;
			return eq(recordId, rhs.recordId) && eq(agentId, rhs.agentId);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Folds both field hashes together by multiplying by 31, consistent with equals comparing
		// both fields.
		int result = 0xd;
		result *= 31;
		result += hash(recordId);
		result *= 31;
		result += hash(agentId);
		return result;
	}

	private boolean eq(Object x, Object y) {
		if (x == null) {
			return y == null;
		}
		return x.equals(y);
	}

	private int hash(Object o) {
		if (o == null) {
			return 0;
		}
		return o.hashCode();
	}
}
