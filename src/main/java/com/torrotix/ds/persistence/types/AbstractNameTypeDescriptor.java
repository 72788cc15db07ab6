/*
 * Base of the Hibernate descriptors for the validated name value classes (pipeline, pipeline
 * block, Java package, log and logger names). A name is stored as its string form (toString) and
 * read back through the subclass's constructor call, which validates it. Null maps to null in both
 * directions, and any Java type other than String or the name class is refused. The descriptors
 * are typed Object because the basic types that use them are.
 */
package com.torrotix.ds.persistence.types;

import org.hibernate.type.descriptor.WrapperOptions;
import org.hibernate.type.descriptor.java.AbstractTypeDescriptor;
import org.hibernate.type.descriptor.java.ImmutableMutabilityPlan;

public abstract class AbstractNameTypeDescriptor extends AbstractTypeDescriptor<Object> {

    private static final long serialVersionUID = 1L;

    private final Class<?> nameClass;

    @SuppressWarnings("unchecked")
    protected AbstractNameTypeDescriptor(Class<?> nameClass) {
        // Names are immutable, so Hibernate may reuse them instead of deep-copying for dirty
        // checks.
        super((Class<Object>) nameClass, ImmutableMutabilityPlan.INSTANCE);
        this.nameClass = nameClass;
    }

    /**
     * Builds the name object from its stored string, validating it.
     */
    protected abstract Object fromName(String name);

    @Override
    public Object fromString(String string) {
        return (string == null) ? null : fromName(string);
    }

    @Override
    public String toString(Object value) {
        return (value == null) ? null : value.toString();
    }

    @Override
    public <X> X unwrap(Object value, Class<X> type, WrapperOptions options) {
        if (value == null) {
            return null;
        }
        if (String.class.isAssignableFrom(type)) {
            return type.cast(value.toString());
        }
        if (type.isInstance(value)) {
            return type.cast(value);
        }
        throw unknownUnwrap(type);
    }

    @Override
    public <X> Object wrap(X value, WrapperOptions options) {
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            return fromName((String) value);
        }
        if (nameClass.isInstance(value)) {
            return value;
        }
        throw unknownWrap(value.getClass());
    }
}
