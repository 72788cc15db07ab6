/*
 * A base Hibernate UserType for endpoint ID classes. Subclasses supply only the class and a
 * string-to-ID factory, and this class handles reading and binding the one VARCHAR column,
 * equality, hashing and caching. Because IDs are treated as immutable, deepCopy, disassemble,
 * assemble and replace all hand back the same instance.
 */
package com.torrotix.air.agent_topology.hibernate;

import com.torrotix.air.devilfish.agentcomm.EndpointId;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Objects;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.UserType;

/**
 * Maps an immutable endpoint ID class to a single VARCHAR column holding its string form. The
 * string read from the database must be a valid ID of that kind, or HibernateException is thrown.
 */
abstract class AbstractEndpointIdUserType<T extends EndpointId & Serializable> implements UserType {

    private static final int[] SQL_TYPES = { Types.VARCHAR };

    private final Class<T> idClass;

    AbstractEndpointIdUserType(Class<T> idClass) {
        this.idClass = idClass;
    }

    /**
     * Builds an ID from its string form; invalid strings make the ID constructor throw.
     */
    protected abstract T fromString(String id);

    @Override
    public int[] sqlTypes() {
        // Cloned so a caller that changes the returned array cannot alter the shared constant.
        return SQL_TYPES.clone();
    }

    @Override
    public Class<T> returnedClass() {
        return idClass;
    }

    @Override
    public boolean equals(Object x, Object y) throws HibernateException {
        return Objects.equals(x, y);
    }

    @Override
    public int hashCode(Object x) throws HibernateException {
        return x == null ? 0 : x.hashCode();
    }

    @Override
    public Object nullSafeGet(ResultSet rs, String[] names, SharedSessionContractImplementor session, Object owner)
    throws HibernateException, SQLException {
        String value = rs.getString(names[0]);
        // Either a null string or the driver's wasNull flag yields a null ID, so the factory is
        // never called for SQL NULL.
        if (value == null || rs.wasNull()) {
            return null;
        }
        try {
            return fromString(value);
        }
        catch (RuntimeException e) {
            throw new HibernateException(String.format(
                    "invalid %s in column %s: %s", idClass.getSimpleName(), names[0], value), e);
        }
    }

    @Override
    public void nullSafeSet(PreparedStatement st, Object value, int index, SharedSessionContractImplementor session)
    throws HibernateException, SQLException {
        if (value == null) {
            st.setNull(index, Types.VARCHAR);
        }
        else {
            // cast throws ClassCastException for a value of another class; otherwise the ID's
            // string form is bound.
            st.setString(index, idClass.cast(value).getId());
        }
    }

    @Override
    public Object deepCopy(Object value) throws HibernateException {
        // IDs are immutable.
        return value;
    }

    @Override
    public boolean isMutable() {
        return false;
    }

    @Override
    public Serializable disassemble(Object value) throws HibernateException {
        // The type bound on T requires Serializable, so this cast holds for any value of the
        // mapped class.
        return (Serializable) value;
    }

    @Override
    public Object assemble(Serializable cached, Object owner) throws HibernateException {
        return cached;
    }

    @Override
    public Object replace(Object original, Object target, Object owner) throws HibernateException {
        return original;
    }
}
