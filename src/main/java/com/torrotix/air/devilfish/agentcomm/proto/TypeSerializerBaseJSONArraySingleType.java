/*
 * Array-rooted base for serializers that handle exactly one class, fixed at construction;
 * getKnownTypes reports only that class, and a null class is rejected at once.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import java.util.Arrays;
import java.util.List;

abstract class TypeSerializerBaseJSONArraySingleType extends TypeSerializerBaseJSONArray {
    final Class<?> type;
    TypeSerializerBaseJSONArraySingleType(Class<?> type) {
        if (type == null) {
            throw new NullPointerException();
        }
        this.type = type;
    }

    @Override
    public List<Class<?>> getKnownTypes() {
        return Arrays.<Class<?>>asList(type);
    }
}
