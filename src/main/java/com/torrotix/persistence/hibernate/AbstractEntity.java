/*
 * Common base of the mapped entities. Each subclass declares and maps its own id field (the
 * column, its type and how it is assigned differ between tables) and returns it from getId().
 * Equality here is identity of the persistent row: two entities are equal when they are of the
 * same persistent class (Hibernate proxies are looked through) and carry the same non-null id. An
 * entity whose id is still null equals only itself. Subclasses with their own notion of equality
 * override equals and hashCode together.
 */
package com.torrotix.persistence.hibernate;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.Version;

import org.hibernate.Hibernate;

/**
 * Base class of entities identified by an id of type T.
 *
 * @param <T> id type.
 */
@MappedSuperclass
public abstract class AbstractEntity<T extends Serializable>
    implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** Optimistic-lock version of the row (column "version" of every entity table). */
    @Version
    @Column(name = "version", nullable = false)
    private long version;

    protected AbstractEntity()
    {
        super();
    }

    /**
     * @return the id, or null before one is assigned.
     */
    public abstract T getId();

    /**
     * @return the row's optimistic-lock version, raised by Hibernate on each update.
     */
    public long getVersion()
    {
        return version;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AbstractEntity)) {
            return false;
        }
        if (Hibernate.getClass(this) != Hibernate.getClass(obj)) {
            return false;
        }
        T id = getId();
        return id != null && id.equals(((AbstractEntity<?>) obj).getId());
    }

    @Override
    public int hashCode()
    {
        T id = getId();
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }

    @Override
    public String toString()
    {
        return Hibernate.getClass(this).getSimpleName() + "[id=" + getId() + "]";
    }
}
