/*
 * Base for JAX-RS writers of List bodies, plus static helpers that both list readers and writers
 * use to pull an element class out of a generic type. The element class comes from the subclass's
 * generic superclass when the object is built, and isWriteable compares it with the element class
 * of the type being written.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.List;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.MessageBodyWriter;

abstract class ListMessageBodyWriter<T> implements MessageBodyWriter<List<? extends T>> {

    static Type getTypeArgument(Type type, int index) {
        if (type instanceof ParameterizedType) {
            ParameterizedType paramType = (ParameterizedType) type;
            Type[] typeArgs = paramType.getActualTypeArguments();
            if (typeArgs.length > index) {
                return typeArgs[index];
            }
        }
        return null;
    }

    /**
     * Reduces a type argument to a Class: List<Map<K,V>> gives Map, List<? extends Foo> gives Foo,
     * and List<?> gives Object. A type variable, an absent argument, or a wildcard bounded by a
     * parameterized type such as ? extends List<X> yields null, because the raw type is unwrapped
     * before the bound is taken.
     */
    static Class<?> getTypeArgumentAsConcreteClass(Type type, int index) {
        Type t = getTypeArgument(type, index);
        if (t instanceof ParameterizedType) {
            ParameterizedType pt = (ParameterizedType) t;
            t = pt.getRawType();
        }
        if (t instanceof WildcardType) {
            WildcardType wt = (WildcardType) t;
            Type[] bounds = wt.getUpperBounds();
            if (bounds.length == 1) {
                t = bounds[0];
            }
        }
        if (t instanceof Class<?>) {
            return (Class<?>) t;
        }
        return null;
    }

    private final Class<?> targetClass =
        getTypeArgumentAsConcreteClass(getClass().getGenericSuperclass(), 0);

    ListMessageBodyWriter() {
        if (targetClass == null) {
            throw new RuntimeException("cannot extract target class: " + getClass().getName());
        }
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations,
            MediaType mediaType) {
        if (!List.class.isAssignableFrom(type)) {
            return false;
        }
        Class<?> klass = getTypeArgumentAsConcreteClass(genericType, 0);
        if (klass == null) {
            return false;
        }
        // Subtypes match as well. A writer for Number accepts List<Integer>, whereas the reader
        // side requires an exact class match.
        return getTargetClass().isAssignableFrom(klass);
    }

    protected Class<?> getTargetClass() {
        return targetClass;
    }

}
