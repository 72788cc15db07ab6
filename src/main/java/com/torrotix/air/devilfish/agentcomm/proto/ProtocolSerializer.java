/*
 * Converts protocol message objects to and from JSON text by looking up a TypeSerializer
 * registered for the exact class involved. The constructor registers each serializer once, mapping
 * every class it reports from getKnownTypes, and after that the map is only read. Nested values go
 * through a Context: a serializer calls back into it, and it routes to serializeToJsonType or
 * deserializeFromJsonType, so one registry covers whole object graphs. JSON errors on the
 * serialize side become unchecked RuntimeExceptions, while those on the deserialize side become
 * the checked MessageDeserializationException.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jettison.json.JSONException;

public class ProtocolSerializer {
    /**
     * Keyed by exact class, so a subclass of a registered type has no entry of its own and fails
     * the lookup in getSerializer.
     */
    private final Map<Class<?>, TypeSerializer<?>> serializers;

    public ProtocolSerializer() {
        serializers = new HashMap<Class<?>, TypeSerializer<?>>();
        addSerializer(new TypeSerializerAgentMessage());
        addSerializer(new TypeSerializerRelayMessage());
        addSerializer(new TypeSerializerSetAgentCommTestResultMessage());
        addSerializer(new TypeSerializerAgentCommandStateSummaryListMessage());
        addSerializer(new TypeSerializerAgentCommandMessage());
        addSerializer(new TypeSerializerServerMessage());
        addSerializer(new TypeSerializerSetCommandOutcomeMessage());
        addSerializer(new TypeSerializerSetCommandOutcomeConflictMessage());
        addSerializer(new TypeSerializerSetCommandStateMessage());
        addSerializer(new TypeSerializerSetCommandStateConflictMessage());
        addSerializer(new TypeSerializerSetAgentPropertiesMessage());
        addSerializer(new TypeSerializerSetCommandLogStreamingModeMessage());
        addSerializer(new TypeSerializerAgentFeatures());
        addSerializer(new TypeSerializerRelayFeatures());
        addSerializer(new TypeSerializerErrorMessage());
        addSerializer(new TypeSerializerAgentRelayInfo());
        addSerializer(new TypeSerializerAgentJavaInfo());
        addSerializer(new TypeSerializerJavaHomeInfo());
        addSerializer(new TypeSerializerVerifyServerConfigMessage());
        addSerializer(new TypeSerializerSetRelayCommTestResultMessage());
        addSerializer(new TypeSerializerJavaHomeList());
        addSerializer(new TypeSerializerServerFeatures());
        addSerializer(new TypeSerializerPluginInfo());
        addSerializer(new TypeSerializerPluginListMessage());
        addSerializer(new TypeSerializerSetPluginListVersionMessage());
        addSerializer(new TypeSerializerPinInfo());
    }

    public String serialize(Object o) {
        try {
            // Lookup uses o.getClass(), so a null o throws NullPointerException and an
            // unregistered class throws RuntimeException.
            TypeSerializer<?> ser = getSerializer(o.getClass());
            // The same serializer supplies a fresh root to write into, and toString renders the
            // finished JSON text; each call gets a new Context.
            return ser.serialize(o, ser.createSerializationRoot(),
                    new Context()).toString();
        }
        catch (JSONException e) {
            // Wrapped unchecked so serialize declares no checked exception to its callers.
            throw new RuntimeException(e);
        }
    }

    public <T> T deserialize(Class<T> type, String json)
            throws MessageDeserializationException {
        try {
            TypeSerializer<?> ser = getSerializer(type);
            // type.cast checks the serializer's result against the requested class and throws
            // ClassCastException if they differ.
            return type.cast(ser.deserialize(type,
                    ser.parseSerializationRoot(json), new Context()));
        }
        catch (JSONException e) {
            // Malformed text fails in parseSerializationRoot and surfaces here as the checked
            // exception.
            throw new MessageDeserializationException(e);
        }
    }

    private void addSerializer(TypeSerializer<?> serializer) {
        // One serializer may claim several classes, and each one is mapped to it separately.
        for (Class<?> t : serializer.getKnownTypes()) {
            TypeSerializer<?> old = serializers.put(t, serializer);
            // A class claimed twice aborts construction with both serializer class names, so
            // registration order can never silently choose between them.
            if (old != null) {
                throw new RuntimeException(String.format(
                        "duplicate serializer: type=%s oldSource=%s " +
                                "newSource=%s",
                        t.getName(),
                        old.getClass().getName(),
                        serializer.getClass().getName()));
            }
        }
    }

    protected <T> T serializeToJsonType(Object o, T root,
            SerializationContext context) {
        try {
            TypeSerializer<?> ser = getSerializer(o.getClass());
            // A null root asks for a fresh root from this type's serializer; Context.serialize
            // always passes null.
            if (root == null) {
                root = (T) ser.createSerializationRoot();
            }
            Class<?> rootType = root.getClass();
            // rootType.cast throws ClassCastException if the serializer returns a value of a
            // different class from the root it was given.
            return (T) rootType.cast(ser.serialize(o, root, context));
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same as deserialize, but starts from an already parsed JSON value, which is how nested
     * values are read through Context.
     */
    protected <T> T deserializeFromJsonType(Class<T> type, Object root,
            SerializationContext context)
            throws MessageDeserializationException {
        try {
            TypeSerializer<?> ser = getSerializer(type);
            return type.cast(ser.deserialize(type, root, context));
        }
        catch (JSONException e) {
            throw new MessageDeserializationException(e);
        }
    }

    protected TypeSerializer<?> getSerializer(Class<?> o) {
        TypeSerializer<?> ser = serializers.get(o);
        // A missing registration fails with an unchecked exception, even when reached from
        // deserialize, where it is not wrapped in MessageDeserializationException.
        if (ser == null) {
            throw new RuntimeException("no serializer for type: " +
                    o.getName());
        }
        return ser;
    }

    /**
     * Inner class, so it reaches the outer registry; serializers recurse through this callback
     * instead of holding the ProtocolSerializer itself.
     */
    class Context implements SerializationContext {
        @Override
        public Object serialize(Object o) {
            return ProtocolSerializer.this.serializeToJsonType(o, null, this);
        }

        @Override
        public <T> T deserialize(Class<T> type, Object root)
                throws MessageDeserializationException {
            return ProtocolSerializer.this.deserializeFromJsonType(type, root,
                    this);
        }
    }
}
