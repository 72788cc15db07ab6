/*
 * Persists one named Java home entry reported for an agent, with its vendor, version and usable,
 * active and configured flags. Rows are keyed by the pair of agent metadata and name; the nested
 * Key class is the matching id class and also holds the name rules, which the public constructor
 * enforces by building a throwaway Key. Equality, hashing and ordering all use that same pair, so
 * entries sort by agent id and then by name.
 */
package com.torrotix.ds.subsys.deploy.agent;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

@Entity
@Table(name="ds_agent_java")
@IdClass(AgentJavaHomeListMember.Key.class)
public class AgentJavaHomeListMember
implements Serializable, Comparable<AgentJavaHomeListMember> {

    private static final long serialVersionUID = 1L;

    public static class Key
    implements Serializable {

        private static final long serialVersionUID = 1L;

        @Type(type="uuid-char")
        private UUID metadata;
        private String name;

        protected Key() {}

        public Key(UUID metadata, String name) {
            this.metadata = metadata;
            // Calling getClass makes a null metadata or name throw NullPointerException.
            metadata.getClass();

            this.name = name;
            name.getClass();

            // Names must be non-empty and free of leading or trailing whitespace: " jdk8" fails
            // here, "" passes here but fails the next check, and "   " fails here because trimming
            // changes it.
            if (!name.trim().equals(name)) {
                throw new IllegalArgumentException();
            }
            if (name.isEmpty()) {
                throw new IllegalArgumentException();
            }
        }

        public Key(AgentMetadata metadata, String name) {
            this(metadata.getAgent().getId(), name);
        }

        /**
         * Objects.equals lets keys built by the no-argument constructor, whose fields are null,
         * compare without throwing.
         */
        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            else if (obj instanceof Key) {
                final Key rhs = (Key) obj;
                return Objects.equals(getMetadata(), rhs.getMetadata())
                        && Objects.equals(getName(), rhs.getName());
            }
            else {
                return false;
            }
        }

        @Override
        public int
        hashCode() {
            return Objects.hash(getMetadata(), getName());
        }

        @Override
        public String
        toString() {
            // Yields text such as AgentJavaHomeListMember.Key{<uuid>#[jdk8]}.
            return String.format(
                    "%s.%s{%s#[%s]}",
                    getClass().getEnclosingClass().getSimpleName(),
                    getClass().getSimpleName(),
                    getMetadata(),
                    getName()
                    );
        }

        public UUID getMetadata() {
            return this.metadata;
        }

        public String getName() {
            return this.name;
        }
    }

    @ManyToOne(fetch=FetchType.LAZY, optional = false)
    @JoinColumn(name="metadata_id", nullable=false)
    @Id
    private AgentMetadata metadata;

    @Column(name="name", nullable=false)
    @Id
    @Length(max=128)
    private String name;

    /**
     * Optimistic-lock counter the persistence provider maintains on each update.
     */
    @Version
    @Column(name="version", nullable=false)
    private int dbVersion;

    @Column(name="java_vendor")
    @Length(max=64)
    private String vendor;

    @Column(name="java_version")
    @Length(max=64)
    private String version;

    /**
     * This flag and the two below are stored as Y or N through Hibernate's yes_no type.
     */
    @Column(name="usable", nullable=false)
    @Type(type="yes_no")
    private boolean usable;

    @Column(name="active", nullable=false)
    @Type(type="yes_no")
    private boolean active;

    @Column(name="config", nullable=false)
    @Type(type="yes_no")
    private boolean configured;

    protected
    AgentJavaHomeListMember() {
    }

    public
    AgentJavaHomeListMember(AgentMetadata metadata, String name) {
        // Built only to run Key's null, empty and whitespace checks; a null metadata fails on
        // metadata.getAgent(), and the Key itself is discarded.
        new Key(metadata, name);

        this.metadata = metadata;
        this.name = name;
    }

    @Override
    public boolean
    equals(Object obj) {
        if (obj == this) {
            return true;
        }
        else if (obj instanceof AgentJavaHomeListMember) {
            AgentJavaHomeListMember rhs = (AgentJavaHomeListMember) obj;
            // Uses the same pair as hashCode, so equal members always hash alike.
            return getMetadata().equals(rhs.getMetadata())
                    && getName().equals(rhs.getName());
        }
        else {
            return false;
        }
    }

    @Override
    public int
    hashCode() {
        return Objects.hash(getMetadata(), getName());
    }

    @Override
    public int
    compareTo(
            AgentJavaHomeListMember rhs) {
        UUID lhsId = getMetadata().getAgent().getId();
        UUID rhsId = rhs.getMetadata().getAgent().getId();
        // UUID.compareTo orders by the signed high and then low 64-bit halves, not by the text
        // form, and names only break ties within one agent.
        int cmp = lhsId.compareTo(rhsId);

        if (cmp != 0) {
            return cmp;
        }

        return getName().compareTo(rhs.getName());
    }

    public String
    getName() {
        return this.name;
    }

    public String
    getVendor() {
        return this.vendor;
    }

    public void
    setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String
    getVersion() {
        return this.version;
    }

    public void
    setVersion(String version) {
        this.version = version;
    }

    public boolean
    isUsable() {
        return this.usable;
    }

    public void
    setUsable(boolean usable) {
        this.usable = usable;
    }

    public boolean
    isActive() {
        return this.active;
    }

    public void
    setActive(boolean active) {
        this.active = active;
    }

    public boolean
    isConfigured() {
        return this.configured;
    }

    public void
    setConfigured(boolean configured) {
        this.configured = configured;
    }

    protected AgentMetadata
    getMetadata() {
        return this.metadata;
    }

    protected int
    getDbVersion() {
        return this.dbVersion;
    }
}
