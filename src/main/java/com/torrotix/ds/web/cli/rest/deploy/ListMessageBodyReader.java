/*
 * Base for JAX-RS readers of List<T> bodies. A subclass fixes T by extending this class with a
 * concrete type argument, and isReadable accepts only lists whose declared element class is
 * exactly that class.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.List;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.MessageBodyReader;

abstract class ListMessageBodyReader<T> implements MessageBodyReader<List<T>> {

    private final Class<?> targetClass =
        ListMessageBodyWriter.getTypeArgumentAsConcreteClass(getClass().getGenericSuperclass(), 0);

    ListMessageBodyReader() {
        // The field initializer has already run when this check happens, so a subclass that leaves
        // T as a type variable fails at construction.
        if (targetClass == null) {
            throw new RuntimeException("cannot extract target class: " + getClass().getName());
        }
    }

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations,
            MediaType mediaType) {
        if (!List.class.isAssignableFrom(type)) {
            return false;
        }
        Class<?> klass = ListMessageBodyWriter.getTypeArgumentAsConcreteClass(genericType, 0);
        if (klass == null) {
            return false;
        }
        return getTargetClass().equals(klass);
    }

    protected Class<?> getTargetClass() {
        return targetClass;
    }

}
