/*
 * Contract for one serializer: it lists the classes it handles, creates or parses a JSON root of
 * type R, and converts objects to and from that root, recursing through the context for nested
 * values.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import java.util.List;

import org.codehaus.jettison.json.JSONException;

interface TypeSerializer<R> {
    public R serialize(Object o, Object root, SerializationContext context)
        throws JSONException;
    public Object deserialize(Class<?> type, Object root,
            SerializationContext context)
        throws JSONException, MessageDeserializationException;
    public R parseSerializationRoot(String json) throws JSONException;
    public R createSerializationRoot();
    public List<Class<?>> getKnownTypes();
}
